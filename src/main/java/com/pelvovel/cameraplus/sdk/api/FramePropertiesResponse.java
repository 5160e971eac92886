/*
 * Mirrors the frame properties JSON and converts it into the SDK's FrameProperties. Gson fills the
 * fields by name, and most text settings arrive as strings. toFrameProperties copies the frame
 * box, converts each text block through convertToTextProperties and maps the integer settings to
 * enums. Strings become floats through parseFloat, which turns unparsable values into zero.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.HorizontalAlignment;
import com.pelvovel.cameraplus.sdk.frameproperties.Orientation;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.VerticalAlignment;

@SuppressWarnings("ALL")
public class FramePropertiesResponse {
    private int x;
    private int y;
    private int w;
    private int h;
    private String photolayer;
    private ApiFrame frame;
    private Variables variables;
    private Settings settings;
    private Sticker sticker;
    private ApiTextProperties nonPartnerConfig;

    /**
     * Returns null for a missing block, so the matching FrameProperties slot stays null. Numeric
     * strings go through parseFloat, while shadowBlur and shadowOpacity already arrive as numbers
     * and are copied as they are.
     */
    private TextProperties convertToTextProperties(ApiTextProperties apiTextProperties) {
        if (apiTextProperties == null) {
            return null;
        }
        TextProperties textProperties = new TextProperties();
        textProperties.setFont(apiTextProperties.textFont);
        textProperties.setColor(apiTextProperties.textColor);
        textProperties.setSize(parseFloat(apiTextProperties.textSize));
        textProperties.setMinimumSize(parseFloat(apiTextProperties.textSizeMin));
        textProperties.setX(parseFloat(apiTextProperties.x));
        textProperties.setY(parseFloat(apiTextProperties.y));
        textProperties.setStrokeColor(apiTextProperties.strokeColor);
        textProperties.setStrokeWidth(parseFloat(apiTextProperties.strokeWidth));
        textProperties.setShadowColor(apiTextProperties.shadowColor);
        textProperties.setShadowBlur(apiTextProperties.shadowBlur);
        textProperties.setShadowOffsetX(parseFloat(apiTextProperties.shadowOffsetX));
        textProperties.setShadowOffsetY(parseFloat(apiTextProperties.shadowOffsetY));
        textProperties.setShadowOpacity(apiTextProperties.shadowOpacity);
        textProperties.setAlignment(apiTextProperties.alignment);
        textProperties.setLength(parseFloat(apiTextProperties.length));
        textProperties.setText(apiTextProperties.text);
        textProperties.setFormat(apiTextProperties.format);
        // lineBreak is false unless the string is "true" in any letter case. A missing display
        // defaults to visible, while an explicit "false" or any other text hides the block.
        textProperties.setLineBreak(Boolean.parseBoolean(apiTextProperties.lineBreak));
        textProperties.setVisible(apiTextProperties.display != null ? Boolean.parseBoolean(apiTextProperties.display) : true);
        return textProperties;
    }

    /**
     * Returns the parsed value, or 0 when the string is null or not a number. For example, "12.5"
     * gives 12.5f, and both "abc" and null give 0f.
     */
    private float parseFloat(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException e) {
            // Ignored
        }
        return 0f;
    }

    public FrameProperties toFrameProperties() {
        FrameProperties frameProperties = new FrameProperties();
        // The box fields are ints, so absent keys leave them at 0.
        frameProperties.setX(x);
        frameProperties.setY(y);
        frameProperties.setWidth(w);
        frameProperties.setHeight(h);
        frameProperties.setPhotoLayer(photolayer);
        if (variables != null) {
            frameProperties.setCity(convertToTextProperties(variables.city));
            frameProperties.setDate(convertToTextProperties(variables.date));
            frameProperties.setTime(convertToTextProperties(variables.time));
            frameProperties.setFreeform(convertToTextProperties(variables.freeformtext));
            // nonPartnerConfig is a top-level key, yet it is converted only when a variables block
            // is present.
            frameProperties.setNonPartner(convertToTextProperties(nonPartnerConfig));
        }
        if (settings != null) {
            // Each integer goes through the enum's fromInt. type selects the orientation, the JSON
            // key orienation feeds the vertical alignment, and alignment feeds the horizontal one.
            frameProperties.setOrientation(Orientation.fromInt(settings.type));
            frameProperties.setVerticalAlignment(VerticalAlignment.fromInt(settings.orienation));
            frameProperties.setHorizontalAlignment(HorizontalAlignment.fromInt(settings.alignment));
        }

        if (sticker != null) {
            // Each sticker coordinate is set only when its key is present. A missing one keeps
            // whatever default FrameProperties holds instead of being forced to 0 by parseFloat.
            if (sticker.x != null) {
                frameProperties.setStickerX(parseFloat(sticker.x));
            }
            if (sticker.y != null) {
                frameProperties.setStickerY(parseFloat(sticker.y));
            }
        }
        return frameProperties;
    }

    /**
     * Holds the text blocks under the JSON keys time, date, city and freeformtext; a block missing
     * from the JSON stays null here.
     */
    private static class Variables {
        private ApiTextProperties time;
        private ApiTextProperties date;
        private ApiTextProperties city;
        private ApiTextProperties freeformtext;
    }

    private static class ApiTextProperties {
        private String textFont;
        private String textColor;
        private String textSize;
        private String textSizeMin;
        private String x;
        private String y;
        private String shadowColor;
        private float shadowBlur;
        private String shadowOffsetX;
        private String shadowOffsetY;
        private float shadowOpacity;
        private String strokeColor;
        private String strokeWidth;
        private boolean showPin;
        private String alignment;
        private String length;
        private String text;
        private String format;
        private String lineBreak;
        private String display;
    }

    private static class Settings {
        private int type;
        private int alignment;
        private int orienation;
    }

    private static class ApiFrame {
        private String width;
        private String height;
    }

    private static class Sticker {
        private String x;
        private String y;
    }
}
