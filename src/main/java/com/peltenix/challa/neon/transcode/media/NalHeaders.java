/*
 * Returns a buffer's first byte by absolute index, leaving its position unchanged.
 */
package com.peltenix.challa.neon.transcode.media;

import java.nio.ByteBuffer;

public class NalHeaders {

  public static byte peekNalHeader(ByteBuffer target) {
    return target.get(0);
  }
}
