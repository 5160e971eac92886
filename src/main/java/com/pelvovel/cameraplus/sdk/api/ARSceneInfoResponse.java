/*
 * Gson target for the scene-info JSON. toARScene turns each name in the scenes array into an
 * ARAsset with only its name set, keeping array order.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.ar.ARAsset;
import com.pelvovel.cameraplus.sdk.ar.ARScene;

import java.util.ArrayList;
import java.util.List;

public class ARSceneInfoResponse {

    private String[] scenes;

    public ARScene toARScene() {
        List<ARAsset> arAssets = new ArrayList<>();

        // A missing array gives an empty scene, never a null one.
        if (scenes != null) {
            for (String sceneName : scenes) {
                ARAsset asset = new ARAsset();
                asset.setName(sceneName);
                arAssets.add(asset);
            }
        }

        return new ARScene(arAssets);
    }

}
