/*
 * Starts the game when the activity is created: it records the screen width, builds the sound hub,
 * loads level 0, starts that level's music and shows a view that draws the level's map from the
 * top-left corner. Pausing stops the music and resuming brings it back, so sound follows the
 * activity's lifecycle.
 */
package app;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import app.sound.SoundHub;
import app.sound.SoundPlayer;

import javax.microedition.lcdui.Graphics;

/**
 * The launcher: turns sound on, starts level 0 with its music and shows its map.
 */
public final class GameActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Game.screenWidth = getResources().getDisplayMetrics().widthPixels;
        new SoundHub(this);
        SoundHub.enabled = true;
        SoundPlayer.musicOn = true;
        // The level must exist before playMusic reads its musicId and before the view first draws
        // it.
        Game.currentLevel = new Level(0);
        SoundPlayer.playMusic(Game.currentLevel.musicId);
        setContentView(new View(this)
        {
            @Override
            protected void onDraw(Canvas canvas)
            {
                Game.currentLevel.map.draw(new Graphics(canvas), 0, 0);
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        SoundHub.stopMusic();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SoundPlayer.restoreMusic();
    }
}
