/*
 * Reads one sprite strip from a data stream and draws single frames by cutting that frame's column
 * out of the strip. Frame n starts at x = n * frameWidth, so frame 2 of a 32-pixel-wide strip
 * begins at pixel 64.
 */
package com.engine;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite: a PNG image whose frames stand side by side, each frameWidth x frameHeight.
 */
public final class Sprite
{
    short frameWidth;
    short frameHeight;
    Image image;

    /**
     * Reads one sprite entry and nothing more: frame width and height (shorts), the PNG's length
     * (int), then the PNG.
     */
    public static Sprite load(DataInputStream stream) throws IOException
    {
        Sprite sprite = new Sprite();
        sprite.frameWidth = stream.readShort();
        sprite.frameHeight = stream.readShort();
        byte[] png = new byte[stream.readInt()];
        stream.readFully(png);
        sprite.image = Image.createImage(png, 0, png.length);
        return sprite;
    }

    /**
     * Drops the image so its bitmap can be collected, while the frame sizes stay. drawFrame needs
     * the image, so it must not be called after this.
     */
    public void release()
    {
        image = null;
    }

    /**
     * Draws a frame with its top-left at (x, y); flip is the MIDP transform.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, byte flip)
    {
        // 20 is MIDP's TOP|LEFT anchor; only the strip's first row (y 0) is ever read.
        g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, flip, x, y, 20);
    }
}
