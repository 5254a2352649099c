/*
 * Plays short sound effects through a SoundPool and looping background music through one
 * MediaPlayer, all held in static state shared by every caller. Constructing an instance with a
 * context stores it and, on screens wider than 320 pixels, loads every effect file and sets
 * loaded; effects play only after that and while enabled is true. playEffect goes through
 * loadAndPlay, which loads an effect on first use when it has no entry yet. playMusic and
 * stopMusic replace or release the single music player, and musicActive and musicTrack record what
 * was last requested.
 */
package app.sound;

import app.Game;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.ycum.R;

import java.io.IOException;
import java.util.HashMap;

public final class SoundHub
{

    private static Context context;
    private static SoundPool soundPool;
    /**
     * Maps an effect index into soundFiles to the sound ID that SoundPool returned for it.
     */
    private static HashMap<Integer, Integer> soundIds;
    public static MediaPlayer musicPlayer;
    private static AssetFileDescriptor fileDescriptor;
    /**
     * Track held by musicPlayer; playMusic compares against it so the same track is not restarted.
     */
    private static int currentTrack = 0;
    public static boolean loaded = false;
    public static boolean enabled = false;
    public static boolean musicActive = false;
    public static int musicTrack = 0;
    private static String[] soundFiles =
    {
        "explosion.ogg", "clear.wav", "loading.ogg", "lsns.wav", "menuback.ogg", "menuselect.ogg", "pick.wav", "font.wav"
    };
    private static int[] musicRes =
    {
        R.raw.m1, R.raw.m2, R.raw.m3, R.raw.m4, R.raw.m5, R.raw.m6, R.raw.m7, R.raw.mainmenu
    };

    public SoundHub(Context ctx)
    {
        if(ctx == null)
        {
            return;
        }
        context = ctx;
        // On screens 320 pixels wide or less no pool is made and loaded stays false, so
        // loadAndPlay returns -1 for every effect while music can still play.
        if(Game.screenWidth <= 320)
        {
            return;
        }
        // One stream per effect file.
        soundPool = new SoundPool(soundFiles.length, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap<>();
        for(int i = 0; i < soundFiles.length; ++i)
        {
            try
            {
                loadEffect(i);
            } catch(IOException e)
            {
                Log.e("error", e.toString());
            }
        }
        // Set even when some files failed to load; those indices have no entry in soundIds and
        // loadAndPlay tries them again on first use.
        loaded = true;
    }

    public static void stopMusic()
    {
        // Cleared even when there is no player to stop.
        musicActive = false;
        if(context != null && enabled && (musicPlayer != null))
        {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    public static void playEffect(int index)
    {
        loadAndPlay(index);
    }

    public static void playMusic(int index)
    {
        if(enabled)
        {
            musicActive = true;
            // Recorded before the context check, so the requested track is remembered even when
            // nothing can play yet.
            musicTrack = index;
            if(context == null || !enabled)
            {
                return;
            }
            if(musicPlayer != null)
            {
                // Requesting the track already loaded leaves it playing from where it is.
                if(currentTrack == index)
                {
                    return;
                }
                musicPlayer.stop();
                musicPlayer.release();
                musicPlayer = null;
                musicPlayer = MediaPlayer.create(context, musicRes[index]);
                currentTrack = index;
            } else
            {
                currentTrack = index;
                musicPlayer = MediaPlayer.create(context, musicRes[index]);
                // MediaPlayer.create returns null when the resource cannot be prepared; the method
                // then returns with musicActive still true.
                if(musicPlayer == null)
                {
                    return;
                }
            }

            musicPlayer.setLooping(true);
            musicPlayer.start();

        }
    }

    /**
     * Loads effect index from its file in assets/bin/sound/ and records its SoundPool ID.
     */
    private static void loadEffect(int index) throws IOException
    {
        fileDescriptor = context.getAssets().openFd("bin/sound/" + soundFiles[index]);
        int soundId = soundPool.load(fileDescriptor, 0);
        soundIds.put(index, soundId);
        // SoundPool keeps its own copy of the descriptor.
        fileDescriptor.close();
    }

    /**
     * Returns the SoundPool stream ID, or -1 when effects are not loaded or are disabled, or when
     * the index names no effect file that opens.
     */
    private static int loadAndPlay(int index)
    {
        if(loaded && enabled)
        {
            int soundId;
            if(!soundIds.containsKey(index))
            {
                try
                {
                    loadEffect(index);
                } catch(IOException | ArrayIndexOutOfBoundsException e)
                {
                    Log.e("error", e.toString());
                    return -1;
                }
                try
                {
                    // SoundPool.load works asynchronously; the short pause gives a freshly loaded
                    // effect time to become playable before play is called.
                    Thread.sleep(100);
                }
                catch(InterruptedException e)
                {
                }
            }
            soundId = soundIds.get(index);
            AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Plays at the music stream's current level as a fraction of its maximum; for example
            // 6 of 15 gives 0.4 on both channels.
            float volume = (float)mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            return soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
        }
        return -1;
    }
}
