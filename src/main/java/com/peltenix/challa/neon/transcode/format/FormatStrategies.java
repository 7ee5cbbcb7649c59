/*
 * Static factory methods that each return a new strategy instance; the static block builds one
 * scaled strategy and keeps no reference to it.
 */
package com.peltenix.challa.neon.transcode.format;

public class FormatStrategies {

  static {
    new ScaledVideoFormatStrategy();
  }

  public static FormatStrategy createBasicStrategy(){
    return new BasicFormatStrategy();
  };

  public static FormatStrategy createCustomStrategy(){
    return new CustomFormatStrategy();
  };

  public static FormatStrategy createAvcStrategy(){
    return new AvcFormatStrategy();
  };

}
