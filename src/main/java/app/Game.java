/*
 * Holds the screen width in pixels and the level being played, as shared static state.
 */
package app;

/**
 * The game's static state, set by GameActivity at the start.
 */
public final class Game
{
    public static int screenWidth;
    public static Level currentLevel;
}
