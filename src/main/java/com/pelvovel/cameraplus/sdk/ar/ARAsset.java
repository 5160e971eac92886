/*
 * Holds one AR asset's name and local file path; the path is set only once the file is stored, and
 * assets read from disk carry no name.
 */
package com.pelvovel.cameraplus.sdk.ar;

public class ARAsset {

  private String name;

  private String path;

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPath(String path) {
    this.path = path;
  }

}
