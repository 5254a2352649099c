/*
 * Keeps global sound and music switches and a cache of per-sound players, and forwards music and
 * effect requests to SoundHub. restoreMusic restarts the current level's music when musicOn is
 * set, stopPlayer stops one cached player and moves the current and pending slots, and an
 * instance, as a PlayerListener, counts activeCount down when a player reaches the end of its
 * media.
 */
package app.sound;

import app.Game;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
    public static boolean soundOn = false;
    public static boolean musicOn = false;
    public static byte volumeStep = 0;
    public static byte volume = 50;
    private static SoundPlayer listener = null;
    public static SoundPlayer instance = null;
    private static VolumeControl volumeControl = null;
    private static VolumeControl volumeControlAlt = null;
    public static byte pendingStep = 0;
    private static final String[] soundFiles =
    {
        "font.ogg", "0.wav", "1.wav", "2.wav", "3.wav", "4.wav", "5.wav", "6.wav", "7.wav", "8.wav", "9.wav", "10.wav", "11.wav", "12.wav", "13.wav", "14.wav", "x-1.wav", "x-2.wav", "x-3.wav", "x-4.wav",
        "x-5.wav"
    };
    public static Player[] players = null;
    private static byte activeCount = 0;
    private static byte unusedCount = 0;
    public static Player[] playerCache = new Player[soundFiles.length];
    public static byte loopFlag = 0;
    public static int currentIndex = -1;
    private static int[] unusedIndices = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    public static int pendingIndex = -1;
    /**
     * Pairs of file extension and MIME type.
     */
    private static final String[][] mimeTypes =
    {
        {
            "mid", "audio/midi"
        }, {
            "amr", "audio/amr"
        }, {
            "wav", "audio/x-wav"
        }, {
            "ogg", "audio/ogg"
        }
    };

    public static void restoreMusic()
    {
        if(musicOn)
        {
            try
            {
                // Uses track 0 when no level is active, otherwise that level's musicId; failures
                // are printed and ignored.
                SoundHub.playMusic(Game.currentLevel == null ? 0 : Game.currentLevel.musicId);

            } catch(Exception e)
            {
                e.printStackTrace();
            }

        }

    }

    public static void setSfxVolume(byte volume)
    {
        // The byte is handed on unchanged, and SoundHub treats it as an effect index.
        SoundHub.playEffect(volume);
    }
    public static void playMusic(int index)
    {
        SoundHub.playMusic(index);
    }

    public static void stopPlayer(int index)
    {
        // Does nothing unless index is non-negative, some sound is current and a player is cached
        // at index.
        if(index >= 0 && currentIndex >= 0 && playerCache[index] != null)
        {
            if(currentIndex == index)
            {
                currentIndex = -1;
                // Stopping the current sound promotes the pending one when it is above zero; a
                // pending index of 0 is not promoted and currentIndex stays -1.
                if(pendingIndex > 0)
                {
                    currentIndex = pendingIndex;
                    pendingIndex = -1;

                }

            }

            // A pending entry for the stopped index is dropped so it cannot be promoted later.
            if(pendingIndex == index)
            {
                pendingIndex = -1;
            }

            try
            {
                playerCache[index].stop();
            } catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    @Override
    public final void playerUpdate(Player player, String state, Object data)
    {
        // Only endOfMedia is acted on: the finished player leaves activeCount and stops reporting
        // to this listener; started and every other event are ignored.
        if(!state.equals("started"))
        {
            if(state.equals("endOfMedia"))
            {
                --activeCount;
                player.removePlayerListener(this);

            }

        }
    }

}
