/*
 * Enumerates four blend modes, starting with NONE, as plain constants without data.
 */
package com.peltenix.challa.neon.effects;

public enum BlendMode {
    NONE,
    NORMAL,
    SOFTLIGHT,
    OVERLAY
}
