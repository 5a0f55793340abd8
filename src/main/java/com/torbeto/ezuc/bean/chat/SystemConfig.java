/*
 * Holds a single mode string, read and written through plain accessors.
 */
package com.torbeto.ezuc.bean.chat;

public class SystemConfig {
  String mode;

  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }
}
