// Stand-in for MIDP's javax.microedition.media.control.VolumeControl: SoundPlayer only keeps
// fields of this type and calls none of its members.
package javax.microedition.media.control;

/**
 * This stub is empty, unlike MIDP's, which declares setLevel, getLevel, setMute and isMute.
 */
public interface VolumeControl
{
}
