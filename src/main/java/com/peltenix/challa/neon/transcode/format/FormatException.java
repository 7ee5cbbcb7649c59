/*
 * Unchecked exception carrying a message about an unusable media format.
 */
package com.peltenix.challa.neon.transcode.format;

public class FormatException extends RuntimeException {

  public FormatException(String message) {
    super(message);
  }
}
