/*
 * Tests TileMap against the shipped map data: sizes and cell values, loading and releasing sprites
 * between maps, disposal, a bad index, and drawing. Drawing is checked pixel by pixel on a 384x640
 * bitmap, either against colours worked out from the map's formula or, in cached mode, against a
 * direct draw at the same camera. reset clears every piece of static state first, so no test sees
 * another's sprites or buffer.
 */
package com.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import app.MidpTestRunner;

@RunWith(MidpTestRunner.class)
public class TileMapTest
{
    // Map 0's tile values 0..3 show sprite 0 frame 0, sprite 0 frame 1, sprite 1 frame 0, sprite 1 frame 1.
    private static final int[] MAP0_COLOURS = { 0xFFD03030, 0xFF30A030, 0xFF3040D0, 0xFFE0D020 };

    @Before
    public void reset()
    {
        TileMap.loadedSpriteBits = null;
        Resources.sprites = new Sprite[Resources.spriteCount];
        TileMap.cached = false;
        TileMap.releaseBuffers();
    }

    private static TileMap loadMap0()
    {
        TileMap map = TileMap.load((byte)0);
        map.updateBuffer();
        return map;
    }

    private static int[] pixels(TileMap map, int x, int y)
    {
        Bitmap screen = Bitmap.createBitmap(384, 640, Bitmap.Config.ARGB_8888);
        map.draw(new Graphics(new Canvas(screen)), x, y);
        int[] out = new int[384 * 640];
        screen.getPixels(out, 0, 384, 0, 0, 384, 640);
        return out;
    }

    private static void assertCachedMatchesDirect(TileMap map, int x, int y)
    {
        int[] cachedPixels = pixels(map, x, y);
        // Draws again with caching off, then turns it back on, so the buffer's wrapped copy is
        // compared with a fresh paint.
        TileMap.cached = false;
        int[] direct = pixels(map, x, y);
        TileMap.cached = true;
        assertArrayEquals("camera " + x + "," + y, direct, cachedPixels);
    }

    @Test
    public void loadsMapsAndSwapsSprites()
    {
        TileMap map0 = TileMap.load((byte)0);
        assertEquals(20, map0.width);
        assertEquals(30, map0.height);
        assertEquals(960, map0.pixelHeight);
        // Cells are row-major at y * width + x, and 30 rows of 32 pixels give 960. Map 0 holds
        // tile (x + 3y) % 4, attribute x % 3 and flag y % 2, so (7, 5) has tile 22 % 4 = 2.
        assertEquals((7 + 3 * 5) % 4, map0.tiles[5 * 20 + 7]);
        assertEquals(7 % 3, map0.attributes[5 * 20 + 7]);
        assertEquals(5 % 2, map0.flags[5 * 20 + 7]);
        Sprite kept = Resources.sprites[1];
        Sprite released = Resources.sprites[0];
        assertNotNull(released.image);
        assertNull(Resources.sprites[2]);

        // Map 1 uses sprites 1 and 2. Sprite 1 stays the same object, sprite 2 is loaded and
        // sprite 0 loses its image. Bit i of loadedSpriteBits[0] marks sprite i, hence 0b110.
        TileMap map1 = TileMap.load((byte)1);
        assertEquals(24, map1.width);
        assertEquals(36, map1.height);
        assertEquals((3 * 7 + 5) % 4, map1.tiles[5 * 24 + 7]);
        assertSame(kept, Resources.sprites[1]);
        assertNotNull(kept.image);
        assertNotNull(Resources.sprites[2].image);
        assertNull(released.image);
        assertEquals(0b110L, TileMap.loadedSpriteBits[0]);

        map1.dispose();
        assertNull(map1.tiles);
        assertNull(map1.attributes);
        assertNull(map1.flags);
    }

    @Test
    public void mapIndexPastTheDataIsPrintedNotThrown()
    {
        // Index 5 is past the data: load prints the error and still returns a map, which has no
        // tiles.
        TileMap map = TileMap.load((byte)5);
        assertNotNull(map);
        assertNull(map.tiles);
    }

    @Test
    public void directDrawPaintsTheTilesAtTheCamera()
    {
        int[] screen = pixels(loadMap0(), 70, 100);
        for(int y = 0; y < 640; y += 7)
        {
            for(int x = 0; x < 384; x += 7)
            {
                // Tiles are 32 pixels square and the camera is added before dividing: at camera
                // (70, 100), screen (0, 0) is map (2, 3), which is tile (2 + 9) % 4 = 3.
                int tile = ((x + 70) / 32 + 3 * ((y + 100) / 32)) % 4;
                assertEquals(x + "," + y, MAP0_COLOURS[tile], screen[y * 384 + x]);
            }
        }
    }

    @Test
    public void cachedDrawsMatchDirectDrawsAcrossTheBufferWrap()
    {
        TileMap.cached = true;
        TileMap map = loadMap0();
        // none, right, right and down (both wrap), left, up, then jumps
        int[][] cameras = { { 0, 0 }, { 40, 0 }, { 40, 100 }, { 10, 100 }, { 10, 30 }, { 250, 300 }, { 0, 0 } };
        for(int[] c : cameras)
        {
            assertCachedMatchesDirect(map, c[0], c[1]);
        }
    }

    @Test
    public void cachedDrawRepaintsOnlyWhatScrolledInUntilMarkedDirty()
    {
        TileMap.cached = true;
        TileMap map = loadMap0();
        int[] before = pixels(map, 0, 0);
        // Without markDirty, the buffer keeps the old tile: the same camera shows it unchanged,
        // and after scrolling to (10, 0) pixel 0 still shows it.
        map.tiles[0] = 1;
        assertArrayEquals(before, pixels(map, 0, 0));
        assertNotEquals(MAP0_COLOURS[1], pixels(map, 10, 0)[0]);

        TileMap.markDirty();
        assertCachedMatchesDirect(map, 10, 0);
    }

    @Test
    public void releasedBuffersAreAllocatedAgain()
    {
        TileMap.cached = true;
        TileMap map = loadMap0();
        pixels(map, 0, 0);
        // After the buffers are freed, calling updateBuffer again lets cached drawing resume and
        // still match direct drawing.
        TileMap.releaseBuffers();
        map.updateBuffer();
        assertCachedMatchesDirect(map, 40, 100);
    }
}
