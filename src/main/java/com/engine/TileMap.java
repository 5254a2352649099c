/*
 * Loads one tile map and the sprites it needs from a packed resource stream, and draws the map's
 * visible part onto a fixed 384 by 640 screen. load reads the map layers and the chosen animation
 * and frame tables, then loads or releases sprites so that the static loadedSpriteBits set, shared
 * across maps, matches what this map uses. Drawing runs in one of two modes chosen by cached:
 * direct, where every visible tile is drawn on each call, or buffered, where tiles go into a
 * wrap-around off-screen image and only newly visible columns and rows are painted. updateBuffer
 * must run before draw, since it sets the view size and allocates the buffer, and markDirty forces
 * the next buffered draw to repaint everything.
 */
package com.engine;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Size in pixels of the shared wrap-around buffer; zero when none is allocated.
     */
    private static short bufferWidth;
    private static short bufferHeight;
    private static Image buffer;
    private static Graphics bufferGraphics;
    /**
     * Tile range last painted into the buffer; draw compares it with the new view to find the
     * columns and rows still to paint.
     */
    private static int dirtyMinX;
    private static int dirtyMaxX;
    private static int dirtyMinY;
    private static int dirtyMaxY;
    /**
     * When set, the next buffered draw repaints the whole view and then clears it.
     */
    private static boolean dirtyAll;
    /**
     * One bit per sprite index, set while that sprite is loaded in Resources.sprites; sprite s is
     * bit s % 64 of word s / 64.
     */
    protected static long[] loadedSpriteBits;
    /**
     * Selects buffered drawing in draw and buffer allocation in updateBuffer.
     */
    public static boolean cached = false;
    public byte tileW = 32;
    public byte tileH = 32;
    private int endCol;
    private int endRow;
    private byte viewCols;
    private byte viewRows;
    public short width;
    public short height;
    public short pixelWidth;
    public short pixelHeight;
    /**
     * Per-tile layers stored row by row, so tile (col, row) is at width * row + col.
     */
    public byte[] tiles;
    public byte[] attributes;
    public byte[] flags;
    protected byte animTableIndex;
    /**
     * Pairs of sprite ID and frame index, one pair per frame f at animIds[2f] and animIds[2f + 1].
     */
    protected byte[] animIds;
    /**
     * Pairs of frame number and flip value, one pair per tile index; the frame number selects a
     * pair in animIds.
     */
    protected byte[] animFrames;
    protected byte animCount;
    protected short[] animStarts;
    protected short[][] animTiles;
    protected byte frameTableIndex;
    protected byte[] frameIds;
    protected byte[] frameData;
    protected byte frameCount;
    protected short[] frameStarts;
    protected short[][] frameTiles;
    private int startCol;
    private int startRow;
    private int offsetX;
    private int offsetY;

    /**
     * Tile to pixel: a size of 16 multiplies by 16 and any other size by 32, so tile 3 is at 48
     * with 16-pixel tiles and at 96 otherwise.
     */
    private static final int toPixels(int tile, byte sizeLog)
    {
        return sizeLog == 16 ? tile << 4 : tile << 5;
    }

    /**
     * Reads one map from a sequential stream in this order: offset tables, the map's layers,
     * animation tables by animTableIndex, frame tables by frameTableIndex, then all sprite
     * data. Each section is reached by skipping relative to the end of its offset table, so the
     * reads must keep this order. Any exception is printed, and the partly filled map (or null) is
     * returned.
     */
    public static TileMap load(byte mapIndex)
    {
        TileMap _tileMap = null;

        try
        {
            DataInputStream stream = Resources.open(ResourceNames.tileMaps);
            _tileMap = new TileMap();
            if(loadedSpriteBits == null)
            {
                // Allocated once for all maps; with 100 sprites it holds 100 / 64 + 1 = 2 words.
                loadedSpriteBits = new long[Resources.spriteCount / 64 + 1];
            }
            long[] neededBits = new long[loadedSpriteBits.length];
            long[] releaseBits = new long[loadedSpriteBits.length];
            long[] loadBits = new long[loadedSpriteBits.length];
            int compressedCount = stream.readByte();
            int[] compressedOffsets = new int[compressedCount + 1];
            int i;
            for(i = 0; i < compressedOffsets.length; ++i)
            {
                compressedOffsets[i] = stream.readInt();
            }

            int mapCount = stream.readByte();
            // Each offset table has one more entry than its count; the last entry marks the end of
            // the section, which lets the code skip past whatever follows the chosen entry.
            int[] mapOffsets = new int[mapCount + 1];
            for(i = 0; i < mapOffsets.length; ++i)
            {
                mapOffsets[i] = stream.readInt();
            }

            stream.skip(mapOffsets[mapIndex]);

            _tileMap.width = stream.readShort();
            _tileMap.height = stream.readShort();
            _tileMap.tileW = stream.readByte();
            _tileMap.tileH = stream.readByte();
            _tileMap.pixelWidth = (short)(_tileMap.width * _tileMap.tileW);
            _tileMap.pixelHeight = (short)(_tileMap.height * _tileMap.tileH);
            _tileMap.animTableIndex = stream.readByte();
            _tileMap.frameTableIndex = stream.readByte();
            _tileMap.tiles = new byte[_tileMap.width * _tileMap.height];
            stream.read(_tileMap.tiles);
            _tileMap.attributes = new byte[_tileMap.width * _tileMap.height];
            stream.read(_tileMap.attributes);
            _tileMap.flags = new byte[_tileMap.width * _tileMap.height];
            stream.read(_tileMap.flags);

            // Moves to the end of the map section: with offsets {0, 200, 450} and map 0, nothing
            // is skipped before reading, the map takes its 200 bytes, and 450 - 200 = 250 bytes
            // are skipped here.
            stream.skip(mapOffsets[mapCount] - mapOffsets[mapIndex + 1]);
            int animTableCount = stream.readByte() & 0xFF;
            int[] animTableOffsets = new int[animTableCount + 1];
            for(i = 0; i < animTableOffsets.length; ++i)
            {
                animTableOffsets[i] = stream.readInt();
            }

            stream.skip(animTableOffsets[_tileMap.animTableIndex]);
            _tileMap.animCount = stream.readByte();
            _tileMap.animStarts = new short[_tileMap.animCount];
            _tileMap.animTiles = new short[(int)_tileMap.animCount][];
            int animCount;
            for(i = 0; i < _tileMap.animCount; ++i)
            {
                _tileMap.animStarts[i] = stream.readShort();
                // Marks each animation's start sprite as needed; sprite 70 sets bit 6 of word 1.
                neededBits[_tileMap.animStarts[i] / 64] |= 1L << _tileMap.animStarts[i] % 64;
            }

            for(i = 0; i < (int)_tileMap.animCount; ++i)
            {
                animCount = stream.readShort();
                _tileMap.animTiles[i] = new short[animCount];
                for(int j = 0; j < animCount; ++j)
                {
                    _tileMap.animTiles[i][j] = stream.readShort();
                }

            }

            // The stored byte counts pairs, so the array is twice as long; a count of 5 gives 10
            // bytes.
            int length = (stream.readByte() & 0xFF) << 1;
            _tileMap.animIds = new byte[length];
            stream.read(_tileMap.animIds);
            length = (stream.readByte() & 0xFF) << 1;
            _tileMap.animFrames = new byte[length];
            stream.read(_tileMap.animFrames);

            stream.skip(animTableOffsets[animTableCount] - animTableOffsets[_tileMap.animTableIndex + 1]);
            // animCount is reused here for the number of frame tables.
            animCount = stream.readByte() & 0xFF;
            int[] frameTableOffsets = new int[animCount + 1];
            for(i = 0; i < frameTableOffsets.length; ++i)
            {
                frameTableOffsets[i] = stream.readInt();
            }

            stream.skip(frameTableOffsets[_tileMap.frameTableIndex]);
            _tileMap.frameCount = stream.readByte();
            _tileMap.frameStarts = new short[_tileMap.frameCount];
            _tileMap.frameTiles = new short[(int)_tileMap.frameCount][];
            for(i = 0; i < _tileMap.frameCount; ++i)
            {
                _tileMap.frameStarts[i] = stream.readShort();
                neededBits[_tileMap.frameStarts[i] / 64] |= 1L << _tileMap.frameStarts[i] % 64;
            }

            for(i = 0; i < (int)_tileMap.frameCount; ++i)
            {
                int frameLen = stream.readShort();
                _tileMap.frameTiles[i] = new short[frameLen];
                for(int j = 0; j < frameLen; ++j)
                {
                    _tileMap.frameTiles[i][j] = stream.readShort();
                }

            }

            stream.read(_tileMap.frameIds = new byte[(stream.readByte() & 0xFF) << 1]);
            stream.read(_tileMap.frameData = new byte[(stream.readByte() & 0xFF) << 1]);
            stream.skip(frameTableOffsets[animCount] - frameTableOffsets[_tileMap.frameTableIndex + 1]);

            // One start offset per sprite plus an end entry, so each sprite's length is the
            // difference of two neighbours and a sprite that is not loaded can be skipped whole.
            int[] compressedDataOffsets = new int[Resources.spriteCount + 1];
            for(i = 0; i < compressedDataOffsets.length; ++i)
            {
                compressedDataOffsets[i] = stream.readInt();
            }

            // compare the currently loaded sprites with the ones this map needs
            for(int k = 0; k < loadedSpriteBits.length; ++k)
            {
                releaseBits[k] = (loadedSpriteBits[k] ^ neededBits[k]) & loadedSpriteBits[k];
                // Sprites that are needed but not loaded yet. Afterwards loadedSpriteBits equals
                // neededBits. Example: loaded 0110 and needed 0011 give release 0100, load 0001, and
                // loadedSpriteBits 0011.
                loadBits[k] = (loadedSpriteBits[k] ^ neededBits[k]) & neededBits[k];
                // loadBits and releaseBits never overlap, since one holds only unloaded bits and
                // the other only loaded ones, so these two updates can run in either order.
                loadedSpriteBits[k] |= loadBits[k];
                loadedSpriteBits[k] &= ~releaseBits[k];
            }

            // Every release happens before any new sprite is read.
            for(i = 0; i < Resources.spriteCount; ++i)
            {
                if((releaseBits[i / 64] & 1L << i % 64) != 0L)
                {
                    Resources.sprites[i].release();
                }
            }

            // Sprites sit in the stream in index order, so this pass walks every index, reading
            // the ones to load and skipping the rest.
            for(i = 0; i < Resources.spriteCount; ++i)
            {
                if((loadBits[i / 64] & 1L << i % 64) != 0L)
                {
                    Resources.sprites[i] = Sprite.load(stream);
                } else
                {
                    stream.skip(compressedDataOffsets[i + 1] - compressedDataOffsets[i]);
                }
            }

            stream.close();
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        return _tileMap;
    }

    /**
     * Paints the tiles of an inclusive tile range into the wrap-around buffer after clamping the
     * range to the map. A tile's buffer position is its pixel position modulo the buffer size, so
     * with a 416-pixel buffer and 32-pixel tiles column 14 lands at 448 % 416 = 32 and overwrites
     * the column that used that slot before. Needs a buffer allocated by updateBuffer.
     */
    private void drawTiles(int left, int top, int right, int bottom)
    {
        if(left < 0)
        {
            left = 0;
        }

        if(top < 0)
        {
            top = 0;
        }

        if(right >= width)
        {
            right = width - 1;
        }

        if(bottom >= height)
        {
            bottom = height - 1;
        }

        int y;
        for(y = toPixels(top, tileH) % bufferHeight; top <= bottom; ++top)
        {
            int x = toPixels(left, tileW) % bufferWidth;
            for(int tx = left; tx <= right; ++tx)
            {
                int frame;
                int index = tiles[width * top + tx];
                // A byte of -1 marks an empty tile and is skipped; every other byte is read
                // unsigned, so -2 becomes 254.
                if(index != -1)
                {
                    index = index & 255;
                }

                if(index >= 0)
                {
                    // The tile index picks a (frame, flip) pair, and the frame picks a (sprite ID,
                    // frame index) pair in animIds.
                    frame = animFrames[index << 1] & 255;
                    byte flip = animFrames[(index << 1) + 1];
                    index = frame << 1;
                    byte imgID = animIds[index];
                    int frameIndex = animIds[index + 1] & 255;
                    Resources.sprites[imgID].drawFrame(bufferGraphics, frameIndex, x, y, flip);
                }

                x += tileW;
                // A single subtraction suffices because each step adds one tile, as long as the
                // buffer is at least one tile wide.
                if(x >= bufferWidth)
                {
                    x -= bufferWidth;
                }

            }

            y += tileH;
            if(y >= bufferHeight)
            {
                y -= bufferHeight;
            }

        }

    }

    /**
     * Shows a clipWidth x clipHeight piece of the buffer. The buffer is offset so buffer point
     * (bufferX, bufferY) lands at screen (x, y). Anchor 20 is TOP|LEFT. The clip is then reset to
     * the full screen.
     */
    private static void drawClipped(Graphics g, int bufferX, int bufferY, int clipWidth, int clipHeight, int x, int y)
    {
        g.setClip(x, y, clipWidth, clipHeight);
        g.drawImage(buffer, x - bufferX, y - bufferY, 20);
        g.setClip(0, 0, 384, 640);
    }

    /**
     * Pixel to tile by the same rule as toPixels: pixel 100 is tile 6 with 16-pixel tiles and tile
     * 3 otherwise.
     */
    private static final int toTile(int pixel, byte sizeLog)
    {
        return sizeLog == 16 ? pixel >> 4 : pixel >> 5;
    }

    /**
     * Makes the next buffered draw repaint the whole view instead of only what scrolled in.
     */
    public static void markDirty()
    {
        dirtyAll = true;
    }

    /**
     * Drops the shared buffer; the zero sizes make the next updateBuffer with caching on see a
     * size change and allocate a new one.
     */
    public static void releaseBuffers()
    {
        bufferGraphics = null;
        buffer = null;
        bufferWidth = 0;
        bufferHeight = 0;
    }

    /**
     * Sets how many tiles the view spans and, in buffered mode, sizes the buffer and marks it for
     * a full repaint; an existing buffer is kept when the computed dimensions match it.
     */
    public final void updateBuffer()
    {
        // One extra tile covers partial tiles at the edges: with 32-pixel tiles, toTile(415) + 1
        // gives 13 columns and toTile(671) + 1 gives 21 rows.
        viewCols = (byte)(toTile(tileW + 384 - 1, tileW) + 1);
        viewRows = (byte)(toTile(tileH + 640 - 1, tileH) + 1);

        if(cached)
        {
            dirtyAll = true;
            short bw;
            // A map narrower than the screen gets a buffer exactly its width; otherwise the buffer
            // is one tile wider than the screen when 384 divides evenly by the tile width, for
            // example 416 with 32-pixel tiles, and two tiles more than the whole tiles that fit
            // when it does not.
            if(384 > pixelWidth)
            {
                bw = pixelWidth;
            } else if(384 % tileW == 0)
            {
                bw = (short)(tileW + 384);
            } else
            {
                bw = (short)((toTile(384, tileW) + 2) * tileW);
            }

            short bh;
            // Heights follow the same choice, except that an even division adds two tiles, so 640
            // with 32-pixel tiles gives 704.
            if(640 > pixelHeight)
            {
                bh = pixelHeight;
            } else if(640 % tileH == 0)
            {
                bh = (short)(tileH * 2 + 640);
            } else
            {
                bh = (short)((toTile(640, tileH) + 2) * tileH);
            }

            if(bw != bufferWidth || bh != bufferHeight)
            {
                bufferWidth = bw;
                bufferHeight = bh;
                buffer = null;

                // The zeroed pixel array with alpha processing on gives a fully transparent image.
                int[] bufferData = new int[bufferWidth * bufferHeight];

                buffer = Image.createRGBImage(bufferData, bufferWidth, bufferHeight, true);
                bufferGraphics = buffer.getGraphics();
            }
        }
    }

    /**
     * Draws the map with map pixel (drawX, drawY) at the screen's top-left corner. startCol and
     * offsetX split the position into a whole tile and a remainder: drawX 100 with 32-pixel tiles
     * gives column 3 and offset -4, so that column starts 4 pixels left of the screen.
     */
    public final void draw(Graphics graphics, int drawX, int drawY)
    {
        startRow = toTile(drawY, tileH);
        startCol = toTile(drawX, tileW);
        endRow = startRow + (int)(viewRows);
        endCol = startCol + (int)(viewCols);
        offsetY = -(drawY % tileH);
        offsetX = -(drawX % tileW);

        int index;
        int frame;
        byte flip;
        int imageID;
        int rowOffset;

        // Direct mode: every tile in the view is drawn straight to the screen, rows and columns
        // outside the map are skipped, and nothing is kept between calls.
        if(!cached)
        {
            for(int ty = startRow; ty < endRow; ++ty)
            {
                if(ty < 0)
                {
                    continue;
                }

                if(ty >= height)
                {
                    break;
                }

                rowOffset = ty * width;
                for(int tx = startCol; tx < endCol; ++tx)
                {
                    if(tx < 0)
                    {
                        continue;
                    }
                    if(tx >= width)
                    {
                        break;
                    }
                    index = tiles[rowOffset + tx];
                    if(index != -1)
                    {
                        index &= 255;
                    }

                    int x = toPixels((tx - startCol), tileW) + offsetX;
                    int y = toPixels((ty - startRow), tileH) + offsetY;
                    if(index >= 0)
                    {
                        frame = animFrames[index << 1] & 255;
                        flip = animFrames[(index << 1) + 1];
                        index = frame << 1;
                        imageID = animIds[index];
                        int frameIndex = animIds[index + 1] & 255;
                        Resources.sprites[imageID].drawFrame(graphics, frameIndex, x, y, flip);
                    }
                }
            }
            return;
        }
        boolean forceRedraw = dirtyAll;
        int diffTop;
        int diffRight;
        if(cached)
        {
            // Tile range covering the view on this call, compared below with the range already in
            // the buffer.
            int newMinX = toTile(drawX, tileW);
            int newMaxX = toTile(tileW + 384 - 1, tileW) + newMinX;
            int newMinY = toTile(drawY, tileH);
            int newMaxY = toTile(640, tileH) + newMinY + 1;
            if(forceRedraw)
            {
                drawTiles(newMinX, newMinY, newMaxX, newMaxY);
                dirtyAll = false;
                dirtyMinX = newMinX;
                dirtyMinY = newMinY;
                dirtyMaxX = newMaxX;
                dirtyMaxY = newMaxY;
            } else
            {
                // redraw only the columns and rows that scrolled into view
                if(dirtyMinX != newMinX || dirtyMaxX != newMaxX)
                {
                    // Scrolling right paints from the old last column + 1 to the new last;
                    // scrolling left paints from the new first column to the old first - 1. With
                    // old 3 to 15 and new 4 to 16, only column 16 is painted, into the slot column
                    // 3 used.
                    if(dirtyMinX < newMinX)
                    {
                        diffTop = dirtyMaxX + 1;
                        diffRight = newMaxX;
                    } else
                    {
                        diffTop = newMinX;
                        diffRight = dirtyMinX - 1;
                    }

                    drawTiles(diffTop, newMinY, diffRight, newMaxY);
                    dirtyMinX = newMinX;
                    dirtyMaxX = newMaxX;
                }

                if(dirtyMinY != newMinY || dirtyMaxY != newMaxY)
                {
                    // Rows follow the same rule across the already updated column range, so a
                    // diagonal scroll paints the new rows over the full current width.
                    if(dirtyMinY < newMinY)
                    {
                        diffTop = dirtyMaxY + 1;
                        diffRight = newMaxY;
                    } else
                    {
                        diffTop = newMinY;
                        diffRight = dirtyMinY - 1;
                    }

                    drawTiles(newMinX, diffTop, newMaxX, diffRight);
                    dirtyMinY = newMinY;
                    dirtyMaxY = newMaxY;
                }

            }

        }

        // the buffer wraps around, so the view may need up to four blits
        int newViewX = drawX % bufferWidth;
        // The view's edges in buffer coordinates; when viewRight is not past newViewX the view
        // wraps horizontally, and likewise viewBottom vertically.
        int newViewY = drawY % bufferHeight;
        int viewRight = (drawX + 384) % bufferWidth;
        int viewBottom = (drawY + 640) % bufferHeight;
        // No horizontal wrap: one blit when the view also fits vertically, otherwise a top piece
        // and a bottom piece.
        if(viewRight > newViewX)
        {
            if(viewBottom > newViewY)
            {
                drawClipped(graphics, newViewX, newViewY, 384, 640, 0, 0);
            } else
            {
                drawClipped(graphics, newViewX, newViewY, 384, 640 - viewBottom, 0, 0);
                drawClipped(graphics, newViewX, 0, 384, viewBottom, 0, 640 - viewBottom);
            }

        } else if(viewBottom > newViewY)
        {
            // Horizontal wrap only, for example with a 416-pixel buffer and drawX 100: newViewX is
            // 100 and viewRight is 484 % 416 = 68, so buffer columns 100 to 415 fill screen 0 to
            // 315 and buffer columns 0 to 67 fill screen 316 to 383.
            drawClipped(graphics, newViewX, newViewY, 384 - viewRight, 640, 0, 0);
            drawClipped(graphics, 0, newViewY, viewRight, 640, 384 - viewRight, 0);
        } else
        {
            // Wrapping both ways splits the view into four corner pieces, one from each part of
            // the buffer.
            drawClipped(graphics, newViewX, newViewY, 384 - viewRight, 640 - viewBottom, 0, 0);
            drawClipped(graphics, newViewX, 0, 384 - viewRight, viewBottom, 0, 640 - viewBottom);
            drawClipped(graphics, 0, newViewY, viewRight, 640 - viewBottom, 384 - viewRight, 0);
            drawClipped(graphics, 0, 0, viewRight, viewBottom, 384 - viewRight, 640 - viewBottom);
        }
    }

    /**
     * Frees this map's layers and tables; the shared buffer and the sprites recorded in
     * loadedSpriteBits stay in place for the next map.
     */
    public final void dispose()
    {
        tiles = null;
        attributes = null;
        flags = null;
        animIds = null;
        animFrames = null;
        animStarts = null;
        animTiles = null;
        frameIds = null;
        frameData = null;
        frameStarts = null;
        frameTiles = null;
        System.gc();
    }

}
