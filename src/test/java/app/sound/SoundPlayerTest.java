/*
 * Tests SoundPlayer's player bookkeeping and its listener with a fake MIDP Player, without
 * Robolectric. stopPlayer is checked against the static currentIndex and pendingIndex into
 * playerCache. It stops a slot only when that slot is current or pending, promotes the pending
 * index to current, clears pending, and prints a failed stop instead of throwing it.
 */
package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundPlayerTest
{
    /**
     * Records stop and removePlayerListener calls; when failure is set, stop marks itself stopped
     * and then throws it.
     */
    static final class FakePlayer implements Player
    {
        boolean stopped;
        PlayerListener removed;
        RuntimeException failure;

        public void stop()
        {
            stopped = true;
            if(failure != null)
            {
                throw failure;
            }
        }

        public void removePlayerListener(PlayerListener listener)
        {
            removed = listener;
        }
    }

    @Test
    public void stopPlayerKeepsTheCurrentAndPendingIndices()
    {
        FakePlayer current = new FakePlayer();
        FakePlayer pending = new FakePlayer();
        SoundPlayer.playerCache[2] = current;
        SoundPlayer.playerCache[5] = pending;

        // -1 means no current player, so stopPlayer(2) must leave slot 2 untouched.
        SoundPlayer.currentIndex = -1;
        SoundPlayer.stopPlayer(2);
        assertFalse("nothing current, nothing stopped", current.stopped);

        SoundPlayer.currentIndex = 2;
        SoundPlayer.pendingIndex = 3;
        SoundPlayer.stopPlayer(2);
        assertTrue(current.stopped);
        assertEquals("the pending index is promoted", 3, SoundPlayer.currentIndex);
        assertEquals(-1, SoundPlayer.pendingIndex);

        SoundPlayer.pendingIndex = 5;
        SoundPlayer.stopPlayer(5);
        assertTrue(pending.stopped);
        assertEquals(3, SoundPlayer.currentIndex);
        assertEquals("a stopped slot is no longer pending", -1, SoundPlayer.pendingIndex);

        // A throwing stop must not escape: its message goes to System.err, which is captured here
        // and restored in finally so later output reaches the real stream, and current is still
        // cleared to -1.
        pending.failure = new IllegalStateException("stop failed");
        SoundPlayer.currentIndex = 5;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        try
        {
            SoundPlayer.stopPlayer(5);
        } finally
        {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("stop failed"));
        assertEquals(-1, SoundPlayer.currentIndex);
    }

    @Test
    public void endOfMediaDetachesTheListenerAndOtherEventsAreIgnored()
    {
        SoundPlayer listener = new SoundPlayer();
        FakePlayer player = new FakePlayer();
        // Only the endOfMedia event removes the listener; started and stopped events leave it
        // attached.
        listener.playerUpdate(player, "started", null);
        listener.playerUpdate(player, "stopped", null);
        assertNull(player.removed);
        listener.playerUpdate(player, "endOfMedia", null);
        assertSame(listener, player.removed);
    }
}
