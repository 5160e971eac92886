/*
 * Keeps the app config in memory and in a config.json file under a /config FileDao folder.
 * getConfigCache reads the file with Gson the first time it is called. If there is no file, or
 * reading fails or yields nothing, it falls back to a default AppConfig, so it never returns null.
 * loadConfig sends a ConfigRequest through CameraPlusClient. On success it merges the server's
 * values into that cached config and saves it back to the file. It then passes the resource to the
 * optional listener.
 */
package com.pelvovel.cameraplus.sdk.config;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.ConfigRequest;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import timber.log.Timber;

public class ConfigLoader {

    private final static String FILENAME = "config.json";
    private final static String PATH = "/config";

    private FileDao dao;
    private CameraPlusClient client;
    private AppConfig configCache;
    private Gson gson;

    public ConfigLoader(Context context, CameraPlusClient client) {
        this.client = client;
        // Null means the file has not been read yet; getConfigCache fills it on first use.
        this.configCache = null;
        this.dao = new FileDao(context, PATH);
        this.gson = new Gson();
    }

    public AppConfig getConfigCache() {
        if (configCache == null) {
            File configFile = dao.getFile(FILENAME);
            if (configFile != null) {
                try (FileReader reader = new FileReader(configFile)) {
                    configCache = gson.fromJson(reader, AppConfig.class);
                } catch (IOException e) {
                    // A read error is only logged, which leaves the cache null for the fallback
                    // below.
                    Timber.e(e);
                }
            }
        }
        // Reached when no file exists, when reading failed, and when Gson returned null. The
        // default is cached, so later calls don't touch the file again.
        if (configCache == null) {
            configCache = new AppConfig();
        }
        return configCache;
    }

    public void loadConfig(@Nullable final Resource.Listener<AppConfig> listener) {
        client.processRequest(new ConfigRequest(), resource -> {
            if (resource.getStatus() == Resource.Status.SUCCESS) {
                // Starts from the stored config: the time-travel flag and the video settings are
                // taken from the server, and the CloudFront keys are not stored.
                configCache = getConfigCache();
                configCache.setTimeTravelDefaultEnabled(resource.getData().isTimeTravelDefaultEnabled());
                VideoConfig video = resource.getData().getVideoConfig();
                configCache.getVideoConfig().setWidth(video.getWidth());
                configCache.getVideoConfig().setHeight(video.getHeight());
                configCache.getVideoConfig().setFps(video.getFps());
                configCache.getVideoConfig().setBitrate(video.getBitrate());
                configCache.getVideoConfig().setEnabled(video.isEnabled());
                // Writes the merged config to disk, so the next start reads these server values
                // from the file even before a new request completes.
                String configJson = gson.toJson(configCache);
                dao.saveFile(configJson.getBytes(), FILENAME);
            }

            // The listener receives the server resource on both success and failure; on success
            // this happens after the file is saved.
            if (listener != null) {
                listener.onUpdate(resource);
            }
        });
    }
}
