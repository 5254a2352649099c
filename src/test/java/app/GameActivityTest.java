/*
 * Runs the real activity under Robolectric on a 384dp-wide screen and checks start-up and the
 * music across the lifecycle. Start-up must record the width, load the sounds, loop level 0's
 * track and paint map 0's tiles. Pause must release the music player, and resume must restart the
 * current level's track, or level 0's when there is no level. setUp resets the static sound and
 * game state, which each test would otherwise inherit from the one before.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import app.sound.SoundHub;
import app.sound.SoundPlayer;

import com.ycum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(MidpTestRunner.class)
@Config(qualifiers = "w384dp-h640dp")
public class GameActivityTest
{
    @Before
    public void setUp()
    {
        // Gives every shadowed MediaPlayer a 1000 ms length and no preparation delay, so
        // Robolectric can prepare and play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundHub.musicPlayer = null;
        SoundHub.loaded = false;
        SoundHub.enabled = false;
        SoundPlayer.musicOn = false;
        Game.currentLevel = null;
    }

    static void assertPlaying(int track)
    {
        assertEquals(track, shadowOf(SoundHub.musicPlayer).getSourceResId());
        assertTrue(SoundHub.musicPlayer.isPlaying());
        assertTrue(SoundHub.musicPlayer.isLooping());
    }

    @Test
    public void startPlaysLevelZeroAndShowsItsMap()
    {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        // w384dp at the default mdpi density gives 384 pixels, the widthPixels that onCreate
        // stores.
        assertEquals(384, Game.screenWidth);
        assertTrue(SoundHub.loaded);
        assertPlaying(R.raw.m1);

        Bitmap screen = Bitmap.createBitmap(384, 640, Bitmap.Config.ARGB_8888);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        content.getChildAt(0).draw(new Canvas(screen));
        // map 0's tiles (0,0), (1,0) and (0,1): sprite 0 frames 0 and 1, sprite 1 frame 1
        assertEquals(0xFFD03030, screen.getPixel(5, 5));
        assertEquals(0xFF30A030, screen.getPixel(40, 5));
        assertEquals(0xFFE0D020, screen.getPixel(5, 40));
    }

    @Test
    public void pauseStopsTheMusicAndResumeBringsBackTheLevelsTrack()
    {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        MediaPlayer started = SoundHub.musicPlayer;
        controller.pause();
        assertNull(SoundHub.musicPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(started).getState());

        // The level is swapped while paused, so resume picks the new level's track: m2 for level
        // 1.
        Game.currentLevel = new Level(1);
        controller.resume();
        assertPlaying(R.raw.m2);

        controller.pause();
        // With no level set, resume falls back to m1, level 0's track.
        Game.currentLevel = null;
        controller.resume();
        assertPlaying(R.raw.m1);
    }
}
