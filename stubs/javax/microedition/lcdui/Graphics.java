// Stand-in for MIDP's javax.microedition.lcdui.Graphics over an android.graphics.Canvas, with only
// the members that this game calls. Anchors are taken as TOP|LEFT (20), the only one it passes.
package javax.microedition.lcdui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

public class Graphics
{
    private final Canvas canvas;
    private int saveCount;
    // Reused by drawRegion, which runs once per tile drawn.
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final Rect from = new Rect();
    private final Rect to = new Rect();

    public Graphics(Canvas canvas)
    {
        this.canvas = canvas;
        saveCount = canvas.save();
    }

    /** As in MIDP, the new clip replaces the old one rather than intersecting it. */
    public void setClip(int x, int y, int width, int height)
    {
        canvas.restoreToCount(saveCount);
        saveCount = canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
    }

    public void drawImage(Image img, int x, int y, int anchor)
    {
        canvas.drawBitmap(img.bitmap, x, y, null);
    }

    /**
     * Draws the region (xSrc, ySrc, width, height) of src with its top-left at (x, y), after the
     * MIDP transform: 0 none, 1 vertical flip, 2 mirror, 3 rotate 180, 4..7 the same over the
     * region's diagonal (so width and height trade places).
     */
    public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor)
    {
        // There are no checks in this stub: MIDP's drawRegion throws IllegalArgumentException for
        // a transform outside 0..7 or a region past the image's bounds, while this one draws
        // anyway.
        boolean swap = transform >= 4;
        int dx = (swap ? transform & 1 : transform & 2) != 0 ? -1 : 1;
        int dy = (swap ? transform & 2 : transform & 1) != 0 ? -1 : 1;
        int w = swap ? height : width;
        int h = swap ? width : height;
        values[Matrix.MSCALE_X] = swap ? 0 : dx;
        values[Matrix.MSKEW_X] = swap ? dx : 0;
        values[Matrix.MTRANS_X] = x + (dx < 0 ? w : 0);
        values[Matrix.MSKEW_Y] = swap ? dy : 0;
        values[Matrix.MSCALE_Y] = swap ? 0 : dy;
        values[Matrix.MTRANS_Y] = y + (dy < 0 ? h : 0);
        values[Matrix.MPERSP_2] = 1;
        matrix.setValues(values);
        from.set(xSrc, ySrc, xSrc + width, ySrc + height);
        to.set(0, 0, width, height);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(src.bitmap, from, to, null);
        canvas.restore();
    }
}
