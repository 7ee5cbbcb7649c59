/*
 * Declares an empty class with no fields, constructors or methods of its own.
 */
package com.peltenix.challa.neon.album;

public class PreloadMarker {
}
