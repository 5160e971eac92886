/*
 * Adds a plain landscape-photo flag to the shared pager view model; the gallery fragment reads it
 * when loading and rendering frames.
 */
package com.pelvovel.goldcamera.gallery;

import com.pelvovel.goldcamera.framepager.FramePagerViewModel;

public class GalleryFramePagerViewModel extends FramePagerViewModel {

  private boolean landscapePhoto;

  public boolean isLandscapePhoto() {
    return landscapePhoto;
  }

  public void setLandscapePhoto(boolean landscapePhoto) {
    this.landscapePhoto = landscapePhoto;
  }
}
