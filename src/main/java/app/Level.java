/*
 * Ties one index to both a tile map and a music track, so switching levels changes the two
 * together.
 */
package app;

import com.engine.TileMap;

/**
 * A level: its map and its music track (an index into SoundHub's tracks).
 */
public final class Level
{
    public final TileMap map;
    public final byte musicId;

    /** Loads map index and sizes its view; level i plays track i. */
    public Level(int index)
    {
        map = TileMap.load((byte)index);
        musicId = (byte)index;
        map.updateBuffer();
    }
}
