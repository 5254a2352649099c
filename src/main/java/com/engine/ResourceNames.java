/*
 * Holds the class-path location of the packed tile-map data.
 */
package com.engine;

/**
 * Names of the data files shipped as class resources, for Resources.open.
 */
public final class ResourceNames
{
    public static final String tileMaps = "/bin/maps.bin";
}
