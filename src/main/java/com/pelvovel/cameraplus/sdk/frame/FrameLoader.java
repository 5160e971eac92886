/*
 * Builds a Frame asynchronously from three parts: the frame properties, the fonts those properties
 * name, and the frame image, plus a sticker image for sticker frames. loadFrame fetches the
 * properties first and starts the font and image loads only after that succeeds. A per-request
 * FrameLoadState gathers the results and counts finished parts. When all three parts have
 * succeeded, it builds the Frame with the given or current SpaceTimeLocation and passes it to the
 * callback. The first failure passes null instead.
 */
package com.pelvovel.cameraplus.sdk.frame;

import android.util.ArrayMap;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.common.TimeController;
import com.pelvovel.cameraplus.sdk.font.FontRepository;
import com.pelvovel.cameraplus.sdk.frameimage.FrameImageRepository;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.FramePropertiesRepository;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FrameLoader {

    private FramePropertiesRepository framePropertiesRepository;
    private FontRepository fontRepository;
    private FrameImageRepository frameImageRepository;
    private TimeController timeController;

    public FrameLoader(
            FramePropertiesRepository framePropertiesRepository,
            FontRepository fontRepository,
            FrameImageRepository frameImageRepository,
            TimeController timeController) {

        this.framePropertiesRepository = framePropertiesRepository;
        this.fontRepository = fontRepository;
        this.frameImageRepository = frameImageRepository;
        this.timeController = timeController;
    }

    /**
     * Collects the font of each visible slot with a non-empty font name, in non-partner, city,
     * time, date order. A name can appear twice: if city and time both use "Roboto", the list is
     * ["Roboto", "Roboto"]. That gives two loads, a count of 2 and one map entry.
     */
    private List<String> collectFontNames(FrameProperties frameProperties) {
        List<String> fonts = new ArrayList<>();
        TextProperties tp = frameProperties.getNonPartner();
        if (tp != null
                && tp.isVisible()
                && tp.getFont() != null
                && tp.getFont().length() > 0) {
            fonts.add(tp.getFont());
        }
        tp = frameProperties.getCity();
        if (tp != null
                && tp.isVisible()
                && tp.getFont() != null
                && tp.getFont().length() > 0) {
            fonts.add(tp.getFont());
        }
        tp = frameProperties.getTime();
        if (tp != null
                && tp.isVisible()
                && tp.getFont() != null
                && tp.getFont().length() > 0) {
            fonts.add(tp.getFont());
        }
        tp = frameProperties.getDate();
        if (tp != null
                && tp.isVisible()
                && tp.getFont() != null
                && tp.getFont().length() > 0) {
            fonts.add(tp.getFont());
        }
        return fonts;
    }

    private void loadFonts(final FrameLoadState state) {
        List<String> fonts = collectFontNames(state.frameProperties);
        // The map is created before any load starts, so listeners that fire right away for stored
        // files already have somewhere to put their results.
        state.fontFiles = new ArrayMap<>(fonts.size());
        // Counts finished font loads whether or not they succeeded. The fonts part reports success
        // once the count equals the list size, so a failed font is only missing from the map and
        // does not fail the frame.
        AtomicInteger numFontsLoaded = new AtomicInteger();
        for (final String fontName : fonts) {
            fontRepository.loadFont(fontName, new Resource.Listener<File>() {
                @Override
                public void onUpdate(Resource<File> fileResource) {
                    if (fileResource.getStatus() == Resource.Status.SUCCESS) {
                        state.fontFiles.put(fontName, fileResource.getData());
                    }
                    if (numFontsLoaded.incrementAndGet() == fonts.size()) {
                        state.onPartLoaded(true);
                    }
                }
            });
        }
        // With no fonts no listener ever runs, so the part is reported here; otherwise the count
        // would never reach 3.
        if (fonts.size() == 0) {
            state.onPartLoaded(true);
        }
    }

    private void loadImages(final FrameLoadState state) {
        // a sticker frame needs both the standard frame image and the sticker image
        if (state.frameInfo.getContentType() == FrameInfo.ContentType.STICKER) {
            // Both sticker-case listeners share this counter, and the part succeeds when it
            // reaches 2. Only a sticker failure reports false; the standard image's listener
            // counts its response whatever the status.
            AtomicInteger numImagesLoaded = new AtomicInteger();

            frameImageRepository.loadFrameImage(state.frameInfo, FrameInfo.ContentType.DEFAULT, new Resource.Listener<File>() {
                @Override
                public void onUpdate(Resource<File> resource) {
                    state.frameImageFile = resource.getData();
                    if (numImagesLoaded.incrementAndGet() == 2) {
                        state.onPartLoaded(true);
                    }
                }
            });

            frameImageRepository.loadFrameImage(state.frameInfo, FrameInfo.ContentType.STICKER, new Resource.Listener<File>() {
                @Override
                public void onUpdate(Resource<File> resource) {
                    if (resource.getStatus() == Resource.Status.SUCCESS) {
                        state.stickerFile = resource.getData();
                        if (numImagesLoaded.incrementAndGet() == 2) {
                            state.onPartLoaded(true);
                        }
                    } else {
                        state.onPartLoaded(false);
                    }
                }
            });
        } else {
            // Non-sticker frames need only the standard image, and its status alone decides the
            // part.
            frameImageRepository.loadFrameImage(state.frameInfo, FrameInfo.ContentType.DEFAULT, new Resource.Listener<File>() {
                @Override
                public void onUpdate(Resource<File> resource) {
                    if (resource.getStatus() == Resource.Status.SUCCESS) {
                        state.frameImageFile = resource.getData();
                    }
                    state.onPartLoaded(resource.getStatus() == Resource.Status.SUCCESS);
                }
            });
        }
    }

    /**
     * Uses the time controller's current space-time location.
     */
    public void loadFrame(FrameInfo frameInfo, Callback<Frame> callback) {
        loadFrame(frameInfo, null, callback);
    }

    /**
     * The location object is chosen when the request is made and passed on unchanged to the Frame
     * constructor.
     */
    public void loadFrame(FrameInfo frameInfo, final SpaceTimeLocation spaceTimeLocation, Callback<Frame> callback) {
        final SpaceTimeLocation loadedSpaceTimeLocation;
        if (spaceTimeLocation != null) {
            loadedSpaceTimeLocation = spaceTimeLocation;
        } else {
            loadedSpaceTimeLocation = timeController.getCurrentSpaceTimeLocation();
        }

        final FrameLoadState frameLoadState = new FrameLoadState(frameInfo, loadedSpaceTimeLocation, callback);

        framePropertiesRepository.loadFrameProperties(frameInfo, new Resource.Listener<FrameProperties>() {
            @Override
            public void onUpdate(Resource<FrameProperties> resource) {
                // Properties count as the first part. Fonts and images start only afterwards
                // because they read the state's properties and info. A properties failure skips
                // both and ends with null.
                if (resource.getStatus() == Resource.Status.SUCCESS) {
                    frameLoadState.frameProperties = resource.getData();
                    frameLoadState.onPartLoaded(true);
                    loadFonts(frameLoadState);
                    loadImages(frameLoadState);
                } else {
                    frameLoadState.onPartLoaded(false);
                }
            }
        });
    }

    private static class FrameLoadState {
        /**
         * Set once null has been delivered; any later report is then ignored.
         */
        private boolean finished;
        private FrameInfo frameInfo;
        private FrameProperties frameProperties;
        private Map<String, File> fontFiles;
        private File frameImageFile;
        private File stickerFile;
        private Callback<Frame> callback;
        /**
         * Counts successful parts only; a failure never increments it.
         */
        private AtomicInteger pendingCount;
        private SpaceTimeLocation location;

        FrameLoadState(FrameInfo frameInfo, SpaceTimeLocation location, Callback<Frame> callback) {
            this.frameInfo = frameInfo;
            this.location = location;
            this.callback = callback;
            this.pendingCount = new AtomicInteger();
        }

        // properties, fonts and images each report once; the frame is built after all three
        void onPartLoaded(boolean success) {
            // Example: properties succeed (count 1), then a sticker failure delivers null and sets
            // finished. A later fonts success falls into this first branch and is dropped, so the
            // callback runs at most once.
            if (!success || finished) {
                if (!finished) {
                    finished = true;
                    callback.onComplete(null);
                }
            } else {
                if (pendingCount.incrementAndGet() == 3) {
                    // Built on whichever thread delivers the third success. An invalid date
                    // pattern throws out of that listener, and the callback is not reached.
                    callback.onComplete(new Frame(frameInfo, frameProperties, fontFiles, frameImageFile, stickerFile, location));
                }
            }
        }
    }
}
