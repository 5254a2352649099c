// Stand-in for MIDP's javax.microedition.media.Player, with only the members that SoundPlayer calls.
package javax.microedition.media;

public interface Player
{
    /**
     * MIDP's stop throws the checked MediaException; this one declares none.
     */
    void stop();

    void removePlayerListener(PlayerListener listener);
}
