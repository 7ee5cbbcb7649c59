/*
 * Carries a remote-config success or failure result, set at construction and read back unchanged
 * through its getter.
 */
package com.peltenix.challa.neon.export.model;

public class RemoteConfigHolder {

  public enum RemoteConfigResult {
    RemoteConfig_Success,
    RemoteConfig_Failed
  }

  private RemoteConfigResult result;

  public RemoteConfigHolder(RemoteConfigResult result){
    this.result  = result;
  }

  public RemoteConfigResult getResult() {
    return result;
  }


}
