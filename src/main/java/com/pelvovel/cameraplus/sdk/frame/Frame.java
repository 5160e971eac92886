/*
 * Holds everything needed to draw one frame: its info, properties, font files, frame and sticker
 * images, and the list of texts to print on it. The full constructor fills each visible text slot
 * from the SpaceTimeLocation or the frame info, in city, date, time, non-partner order. It then
 * builds a key from the frame id, the content type and a SHA-1 of those texts, so frames with the
 * same id, type and texts share a key. The short constructor sets only the info, id and a key
 * without the text hash.
 */
package com.pelvovel.cameraplus.sdk.frame;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class Frame {

    private String id;
    private String key;
    private FrameInfo frameInfo;
    private FrameProperties frameProperties;
    private List<TextProperties> frameTexts;
    private Map<String, File> fontMap;
    private File imageFile;
    private File stickerFile;

    /**
     * Leaves properties, texts, fonts and images null; only the info, id and base key are set.
     */
    public Frame(FrameInfo frameInfo) {
        this.frameInfo = frameInfo;
        this.id = Integer.toString(frameInfo.getId());
        this.key = "f_" + id + frameInfo.getContentType();
    }

    public Frame(
            FrameInfo frameInfo,
            FrameProperties frameProperties,
            Map<String, File> fontMap,
            File imageFile,
            File stickerFile,
            SpaceTimeLocation spaceTimeLocation) {

        this.frameInfo = frameInfo;
        this.frameProperties = frameProperties;
        this.fontMap = fontMap;
        this.imageFile = imageFile;
        this.stickerFile = stickerFile;
        this.id = Integer.toString(frameInfo.getId());

        frameTexts = new ArrayList<>();
        // setText changes the TextProperties objects inside the given FrameProperties, so the
        // filled texts remain on that object after construction. The order in which texts are
        // added here also fixes the order of the hash input below.
        if (frameProperties.getCity() != null && frameProperties.getCity().isVisible()) {
            frameProperties.getCity().setText(spaceTimeLocation.getGeoLocation().getCity());
            frameTexts.add(frameProperties.getCity());
        }
        if (frameProperties.getDate() != null && frameProperties.getDate().isVisible()) {
            String format;
            if (frameProperties.getDate().getFormat() != null) {
                format = frameProperties.getDate().getFormat();
            } else {
                // Default pattern used when the date slot gives no format of its own.
                format = "yyyy-MM-dd";
            }
            // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException. It is
            // logged with the pattern and rethrown, so the Frame is not created.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                sdf.setTimeZone(spaceTimeLocation.getTimeZone());
                frameProperties.getDate().setText(sdf.format(spaceTimeLocation.getDate()));
                frameTexts.add(frameProperties.getDate());
            } catch (Exception e) {
                Timber.e("Invalid date format %s", frameProperties.getDate().getFormat());
                Timber.e(e);
                throw e;
            }
        }
        if (frameProperties.getTime() != null && frameProperties.getTime().isVisible()) {
            String format;
            boolean shouldReplaceAMMarker = false;
            if (frameProperties.getTime().getFormat() != null) {
                format = frameProperties.getTime().getFormat();
                // SimpleDateFormat has no pattern letter A and would throw, so A is changed to the
                // am/pm marker letter a. The flag records that uppercase AM/PM output is wanted;
                // for example, "h:mm A" prints "2:05 PM".
                if (format.contains("A")) {
                    format = format.replace("A", "a");
                    shouldReplaceAMMarker = true;
                }
            } else {
                // The 24-hour default has no am/pm marker, so the lowercase step below does not
                // apply; for example, it prints "14:05:09".
                format = "HH:mm:ss";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(spaceTimeLocation.getTimeZone());
            String timeText = sdf.format(spaceTimeLocation.getDate());
            // a lowercase "a" in the given format asks for a lowercase am/pm marker
            if (!shouldReplaceAMMarker && format.contains("a")) {
                if (timeText.contains("AM")) {
                    timeText = timeText.replace("AM", "am");
                } else if (timeText.contains("PM")) {
                    timeText = timeText.replace("PM", "pm");
                }
            }
            frameProperties.getTime().setText(timeText);
            frameTexts.add(frameProperties.getTime());
        }
        // The non-partner text shows the retailer name from the frame info, not a location value.
        if (frameProperties.getNonPartner() != null && frameProperties.getNonPartner().isVisible()) {
            frameProperties.getNonPartner().setText(frameInfo.getRetailerName());
            frameTexts.add(frameProperties.getNonPartner());
        }

        // Example: visible city "Paris" and time "14:05:09" give a hash input of
        // "_Paris_14:05:09", whose SHA-1 is appended after "f_", the id and the content type. Any
        // change in a visible text changes the key, and with no visible text there is no hash part
        // at all.
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append("f_").append(id).append(frameInfo.getContentType());
        if (frameTexts.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (TextProperties tp : frameTexts) {
                sb.append("_");
                sb.append(tp.getText());
            }
            keyBuilder.append(StringUtils.createSha1(sb.toString()));
        }
        this.key = keyBuilder.toString();
    }

    /**
     * Keyed by font name as given in the properties; fonts that failed to load are simply absent.
     */
    public Map<String, File> getFontMap() {
        return fontMap;
    }

    public FrameInfo getFrameInfo() {
        return frameInfo;
    }

    public FrameProperties getFrameProperties() {
        return frameProperties;
    }

    public List<TextProperties> getFrameTexts() {
        return frameTexts;
    }

    public String getId() {
        return id;
    }

    public File getImageFile() {
        return imageFile;
    }

    public String getKey() {
        return key;
    }

    public File getStickerFile() {
        return stickerFile;
    }
}
