/*
 * Carries one export option (video, GIF, photo or cancel), fixed at construction and read back
 * through its getter.
 */
package com.peltenix.challa.neon.export.model;

public class ExportChoice {

  public enum ExportOption {
    Editor_Export_Video,
    Editor_Export_GIF,
    Editor_Export_Photo,
    Editor_Export_Cancel
  }

  private ExportOption option;

  public ExportChoice(ExportOption option){
    this.option = option;
  }

  public ExportOption getOption() {
    return option;
  }
}
