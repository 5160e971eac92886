/*
 * Groups the assets of one AR scene as ARAssetRepository returns them; the list reference is kept
 * as given.
 */
package com.pelvovel.cameraplus.sdk.ar;

import java.util.List;

public class ARScene {

  private List<ARAsset> assets;

  public ARScene(List<ARAsset> assets) {
    this.assets = assets;
  }

  public List<ARAsset> getAssets() {
    return assets;
  }

}
