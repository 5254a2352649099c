// Stand-in for MIDP's javax.microedition.lcdui.Image over an android.graphics.Bitmap, with only
// the members that this game calls.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Image
{
    final Bitmap bitmap;

    private Image(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    /** Decodes an image file (PNG) held in data. */
    public static Image createImage(byte[] data, int offset, int length)
    {
        // BitmapFactory gives null for data it cannot decode, so this stub returns an image with
        // no bitmap, where MIDP throws IllegalArgumentException.
        return new Image(BitmapFactory.decodeByteArray(data, offset, length));
    }

    /**
     * Unlike MIDP's, this image is mutable and takes getGraphics(), since TileMap draws into the
     * buffer it makes this way.
     */
    public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(rgb, 0, width, 0, 0, width, height);
        bitmap.setHasAlpha(processAlpha);
        return new Image(bitmap);
    }

    public Graphics getGraphics()
    {
        return new Graphics(new android.graphics.Canvas(bitmap));
    }
}
