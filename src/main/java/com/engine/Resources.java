/*
 * Reads a bundled resource wholly into memory and serves it as a DataInputStream. It also keeps
 * one sprite table that is shared by every loaded map and that map loading fills and empties.
 */
package com.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the shipped data and holds the sprites that the loaded maps share.
 */
public final class Resources
{
    /** Number of sprite entries in the map data. */
    public static final int spriteCount = 3;
    /** Slot i holds sprite i once a map has needed it. */
    public static Sprite[] sprites = new Sprite[spriteCount];

    /**
     * The whole resource is read first: TileMap moves through it with skip, which a buffered or
     * inflating resource stream may do only in part.
     */
    public static DataInputStream open(String name) throws IOException
    {
        InputStream in = Resources.class.getResourceAsStream(name);
        // getResourceAsStream gives null when nothing is at that path. Raising IOException here
        // lets callers treat a missing file like a failed read.
        if(in == null)
        {
            throw new IOException("missing resource " + name);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // read returns -1 at the end of the stream, and with a 4096-byte chunk it never returns 0,
        // so the loop stops only at the end.
        for(int n; (n = in.read(chunk)) > 0;)
        {
            data.write(chunk, 0, n);
        }
        in.close();
        return new DataInputStream(new ByteArrayInputStream(data.toByteArray()));
    }
}
