/*
 * Routes one asset download's callback back to ARAssetRepository.onAssetDownloaded. It carries the
 * per-asset state, the scene key and the asset, and also the per-scene state shared with every
 * other listener of the same scene: the collected asset list, the pending countdown and the
 * finished flag. Raw types let the resource and listener pass through unchecked.
 */
package com.pelvovel.cameraplus.sdk.ar;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class AssetDownloadListener implements Resource.Listener {
  private final ARAssetRepository repository;
  private final String sceneKey;
  private final ARAsset asset;
  private final List downloadedAssets;
  private final AtomicInteger pendingCount;
  private final FrameInfo frameInfo;
  private final Resource.Listener listener;
  private final AtomicBoolean finished;

  public AssetDownloadListener(
            ARAssetRepository repository,
            String sceneKey,
            ARAsset asset,
            List downloadedAssets,
            AtomicInteger pendingCount,
            FrameInfo frameInfo,
            Resource.Listener listener,
            AtomicBoolean finished) {
      this.repository = repository;
      this.sceneKey = sceneKey;
      this.asset = asset;
      this.downloadedAssets = downloadedAssets;
      this.pendingCount = pendingCount;
      this.frameInfo = frameInfo;
      this.listener = listener;
      this.finished = finished;
  }

  /**
   * Every callback, success or failure, is forwarded unchanged; the repository decides whether to
   * save, retry or report.
   */
  @Override
  public final void onUpdate(Resource resource) {
    repository.onAssetDownloaded(
            this.sceneKey,
            this.asset,
            this.downloadedAssets,
            this.pendingCount,
            this.frameInfo,
            this.listener,
            this.finished,
            resource);
  }
}
