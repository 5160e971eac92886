/*
 * Loads the AR scene for a frame, preferring files already stored in a per-frame subdirectory of
 * the "/ar-asset" file store. When that directory is empty or absent and remote loading is
 * allowed, it requests the scene info, retrying once, and then downloads every listed asset in
 * parallel. Each download result goes through an AssetDownloadListener back into
 * onAssetDownloaded. All downloads of one scene share the assets list, the countdown and the sent
 * flag, so at most one final result is reported: a success with every saved asset, or an error
 * once the saved files are deleted. Each stored asset path is also registered in the cache
 * repository under the frame id.
 */
package com.pelvovel.cameraplus.sdk.ar;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.ARAssetRequest;
import com.pelvovel.cameraplus.sdk.api.ARSceneInfoRequest;
import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class ARAssetRepository {

  private CameraPlusClient cameraPlusClient;

  private FileDao fileDao;

  private CacheRepository cacheRepository;

  public ARAssetRepository(Context context, CameraPlusClient cameraPlusClient, CacheRepository cacheRepository) {
    this.cameraPlusClient = cameraPlusClient;
    this.cacheRepository = cacheRepository;
    // All scene files live under this store, so a scene key names a subdirectory within it.
    this.fileDao = new FileDao(context, "/ar-asset");
  }

  private String sceneKey(FrameInfo frameInfo) {
    // A frame with id 42, for example, uses the subdirectory "scene_42".
    return "scene_" + frameInfo.getId();
  }

  private File saveAsset(String sceneKey, ARAsset asset, byte[] data) {
    // String.valueOf turns a null name into "null", so the path check below does not fail on null.
    String name = String.valueOf(asset.getName());
    try {
      // Rejects names that resolve outside the scene directory, such as "../other", by comparing
      // canonical paths; the trailing separator keeps a sibling such as "scene_42x" from passing
      // the prefix test.
      File base = new File(sceneKey);
      String basePath = base.getCanonicalPath() + File.separator;
      if (!new File(base, name).getCanonicalPath().startsWith(basePath)) {
        return null;
      }
    } catch (IOException e) {
      Timber.e(e);
      return null;
    }
    // The result may be null or missing, which onAssetDownloaded checks before using the path.
    return fileDao.saveFile(data, String.format("%s%s%s", sceneKey, File.separatorChar, asset.getName()));
  }

  private void downloadAssets(FrameInfo frameInfo, String sceneKey, Resource<ARScene> sceneResource, Resource.Listener<ARScene> listener) {
    List<ARAsset> assets = new ArrayList<>();
    if (sceneResource.getData().getAssets().size() == 0) {
      listener.onUpdate(Resource.createSuccess(new ARScene(assets), "200"));
      return;
    }
    // Starts at the asset count, and each handled asset decrements it: 3 assets go 3, 2, 1, 0.
    // With no assets, no request is sent and an empty scene is reported at once.
    AtomicInteger responseCountDown = new AtomicInteger(sceneResource.getData().getAssets().size());
    // Guards the error report so only the first failing callback notifies the listener; later
    // callbacks still see a negative count.
    AtomicBoolean resourceSent = new AtomicBoolean(false);
    for (ARAsset asset : sceneResource.getData().getAssets()) {
      // Requests go out together and may finish in any order; each has its own listener but shares
      // the list, countdown and flag.
      cameraPlusClient.processRequest(new ARAssetRequest(frameInfo, asset),
          new AssetDownloadListener(this, sceneKey, asset, assets, responseCountDown, frameInfo, listener, resourceSent));
    }
  }

  // Saves a downloaded asset and reports the scene once every asset is handled; a failed download is retried once.
  public void onAssetDownloaded(String sceneKey, ARAsset asset, List<ARAsset> assets, AtomicInteger responseCountDown,
      FrameInfo frameInfo, Resource.Listener<ARScene> listener, AtomicBoolean resourceSent, Resource<byte[]> resource) {
    if (resource.getStatus() == Resource.Status.SUCCESS) {
      File file = saveAsset(sceneKey, asset, resource.getData());
      if (file != null && file.exists()) {
        asset.setPath(file.getPath());
        assets.add(asset);
      } else {
        Timber.e("Something went wrong with saving the asset.");
        // A save failure forces the count to 0, so the decrement below drops it to -1 and takes
        // the error path even while other assets are pending.
        responseCountDown.set(0);
      }
      // With 3 assets, if the first fails to save, the count goes to -1 and the error is sent; the
      // remaining results push it to -2 and -3, each deleting the saved files again, while the
      // flag blocks any further report.
      int responseCount = responseCountDown.decrementAndGet();
      if (responseCount == 0) {
        // Cache entries are added only once the whole scene is complete, so a partial scene never
        // reaches the cache.
        for (ARAsset savedAsset : assets) {
          cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.AR, savedAsset.getPath(), null);
        }
        listener.onUpdate(Resource.createSuccess(new ARScene(assets), "200"));
      } else if (responseCount < 0) {
        for (ARAsset savedAsset : assets) {
          File toDelete = new File(savedAsset.getPath());
          toDelete.delete();
        }
        if (!resourceSent.getAndSet(true)) {
          listener.onUpdate(Resource.createError(resource.getCode(), "Something went wrong with downloading the ar asset.", null));
        }
      }
    } else {
      Timber.e("Something went wrong with downloading the ar asset. Attempting again.");
      // The retry passes true to ARAssetRequest; its own failure counts like a save failure, so
      // there is no third attempt.
      cameraPlusClient.processRequest(new ARAssetRequest(frameInfo, asset, true), new Resource.Listener<byte[]>() {
        @Override
        public void onUpdate(Resource<byte[]> resource) {
          if (resource.getStatus() == Resource.Status.SUCCESS) {
            File file = saveAsset(sceneKey, asset, resource.getData());
            if (file != null && file.exists()) {
              asset.setPath(file.getPath());
              assets.add(asset);
            } else {
              Timber.e("Something went wrong with saving the asset.");
              responseCountDown.set(0);
            }
          } else {
            responseCountDown.set(0);
          }

          int responseCount = responseCountDown.decrementAndGet();
          if (responseCount == 0) {
            for (ARAsset savedAsset : assets) {
              cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.AR, savedAsset.getPath(), null);
            }
            listener.onUpdate(Resource.createSuccess(new ARScene(assets), "200"));
          } else if (responseCount < 0) {
            for (ARAsset savedAsset : assets) {
              File toDelete = new File(savedAsset.getPath());
              toDelete.delete();
            }
            if (!resourceSent.getAndSet(true)) {
              // The error carries the retry's status code, not the first attempt's.
              listener.onUpdate(Resource.createError(resource.getCode(), "Something went wrong with downloading the ar asset.", null));
            }
          }
        }
      });
    }
  }

  public void loadScene(FrameInfo frameInfo, boolean fromCanvasOnly, Resource.Listener<ARScene> listener) {
    String sceneKey = sceneKey(frameInfo);
    File directory = fileDao.getFile(sceneKey);
    Resource<ARScene> resource;
    // A non-empty scene directory counts as a full cache hit; each file in it becomes an asset
    // with a path but no name and is registered in the cache again.
    if (directory != null && directory.isDirectory() && directory.list().length > 0) {
      File[] files = directory.listFiles();
      List<ARAsset> arAssets = new ArrayList<>();
      for (File file : files) {
        cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.AR, file.getPath(), null);
        ARAsset arAsset = new ARAsset();
        arAsset.setPath(file.getPath());
        arAssets.add(arAsset);
      }
      resource = Resource.createSuccess(new ARScene(arAssets), "200");
    } else if (!fromCanvasOnly) {
      cameraPlusClient.processRequest(new ARSceneInfoRequest(frameInfo), resource1 -> {
        if (resource1.getStatus() == Resource.Status.SUCCESS) {
          downloadAssets(frameInfo, sceneKey, resource1, listener);
        } else {
          Timber.e("Something went wrong with downloading the ar scene info. Attempting again.");
          // A failed scene-info request is retried once with the flag set; if that also fails, its
          // error resource is passed on unchanged.
          cameraPlusClient.processRequest(new ARSceneInfoRequest(frameInfo, true), resource2 -> {
            if (resource2.getStatus() == Resource.Status.SUCCESS) {
              downloadAssets(frameInfo, sceneKey, resource2, listener);
            } else {
              Timber.e("Something went wrong with downloading the ar scene info.");
              listener.onUpdate(resource2);
            }
          });
        }
      });
      // The network path reports through its callbacks, so it returns before the listener call
      // below.
      return;
    } else {
      resource = Resource.createError("404", "Cache does not exist", null);
    }

    listener.onUpdate(resource);
  }

}
