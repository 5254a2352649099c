/*
 * Checks SoundHub's music and effect rules through Robolectric's MediaPlayer and SoundPool
 * shadows. Each test starts from a newly built hub on a 384-pixel screen with sound enabled. The
 * tests cover keeping or swapping the music player by track, stopping it, the volume of effects,
 * the on/off switch, and narrow screens that load no effects.
 */
package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import app.Game;
import app.MidpTestRunner;

import com.ycum.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(MidpTestRunner.class)
public class SoundHubTest
{
    private Application context;

    @Before
    public void setUp()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        context = RuntimeEnvironment.getApplication();
        // soundPool is private and static, so it is reset through reflection, and each test's
        // constructor starts without one.
        ReflectionHelpers.setStaticField(SoundHub.class, "soundPool", null);
        SoundHub.musicPlayer = null;
        SoundHub.loaded = false;
        Game.screenWidth = 384;
        new SoundHub(context);
        SoundHub.enabled = true;
    }

    private static List<ShadowSoundPool.Playback> effectsPlayed()
    {
        SoundPool pool = ReflectionHelpers.getStaticField(SoundHub.class, "soundPool");
        // playedSounds is a private list on ShadowSoundPool that records each play call with its
        // volumes, so it is read by reflection.
        return ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
    }

    @Test
    public void playMusicKeepsTheSameTrackAndSwapsAnother()
    {
        SoundHub.playMusic(2);
        MediaPlayer first = SoundHub.musicPlayer;
        assertEquals(R.raw.m3, shadowOf(first).getSourceResId());
        // Asking again for the track that is already playing keeps the same player running.
        SoundHub.playMusic(2);
        assertSame(first, SoundHub.musicPlayer);
        assertTrue(first.isPlaying());

        // Track 7 is R.raw.mainmenu. Switching tracks releases the old player (state END) and
        // loops a new one.
        SoundPlayer.playMusic(7);
        assertNotSame(first, SoundHub.musicPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(R.raw.mainmenu, shadowOf(SoundHub.musicPlayer).getSourceResId());
        assertTrue(SoundHub.musicPlayer.isPlaying());
        assertTrue(SoundHub.musicPlayer.isLooping());

        MediaPlayer playing = SoundHub.musicPlayer;
        // With sound off, asking for a new track keeps the current player, and musicTrack stays 7.
        SoundHub.enabled = false;
        SoundHub.playMusic(3);
        assertSame(playing, SoundHub.musicPlayer);
        assertEquals(7, SoundHub.musicTrack);
    }

    @Test
    public void stopMusicReleasesThePlayer()
    {
        SoundHub.playMusic(0);
        MediaPlayer playing = SoundHub.musicPlayer;
        SoundHub.stopMusic();
        assertNull(SoundHub.musicPlayer);
        assertFalse(SoundHub.musicActive);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void effectsPlayAtTheMusicVolumeOnlyWithSoundOn()
    {
        // The music stream is set to 5. setSfxVolume then plays one sample effect, whose expected
        // level is 5/15 ≈ 0.333, the music volume over a maximum of 15, not the 3 passed in.
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        SoundPlayer.setSfxVolume((byte)3);
        assertEquals(1, effectsPlayed().size());
        assertEquals(5f / 15, effectsPlayed().get(0).leftVolume, 1e-6f);

        // With sound off, playEffect adds no playback.
        SoundHub.enabled = false;
        SoundHub.playEffect(3);
        assertEquals(1, effectsPlayed().size());
    }

    @Test
    public void narrowScreensLoadNoEffects()
    {
        // Rebuilt on a 320-pixel screen, the hub leaves loaded false and no pool, and playEffect
        // does not create one.
        ReflectionHelpers.setStaticField(SoundHub.class, "soundPool", null);
        SoundHub.loaded = false;
        Game.screenWidth = 320;
        new SoundHub(context);
        assertFalse(SoundHub.loaded);
        SoundHub.playEffect(3);
        assertNull(ReflectionHelpers.getStaticField(SoundHub.class, "soundPool"));
    }
}
