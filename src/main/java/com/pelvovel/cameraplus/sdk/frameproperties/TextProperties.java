/*
 * Mutable model of one text element of a frame: its fill, stroke and shadow styling, font, size,
 * format, alignment, position, visibility and line breaking. FrameProperties holds several of
 * these blocks and uses isVisible to decide whether date or time text is shown. Setters store
 * values directly with no checks; strings default to null, floats to 0 and booleans to false when
 * never set.
 */
package com.pelvovel.cameraplus.sdk.frameproperties;

/**
 * A data model representation of the text properties.
 *
 */

public class TextProperties {

    public String getAlignment() {
        return alignment;
    }

    public String getColor() {
        return color;
    }

    public String getFont() {
        return font;
    }

    public String getFormat() {
        return format;
    }

    public float getLength() {
        return length;
    }

    /**
     * Kept with its setter; the annotation silences unused warnings for both.
     */
    @SuppressWarnings("unused")
    public float getMinimumSize() {
        return minimumSize;
    }

    public float getShadowBlur() {
        return shadowBlur;
    }

    public String getShadowColor() {
        return shadowColor;
    }

    public float getShadowOffsetX() {
        return shadowOffsetX;
    }

    public float getShadowOffsetY() {
        return shadowOffsetY;
    }

    public float getShadowOpacity() {
        return shadowOpacity;
    }

    public float getSize() {
        return size;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public String getText() {
        return text;
    }

    /**
     * Reads positionX; the accessor name and field name differ, and setX writes the same field.
     */
    public float getX() {
        return positionX;
    }

    /**
     * Reads positionY, written by setY.
     */
    public float getY() {
        return positionY;
    }

    /**
     * False unless setLineBreak(true) was called.
     */
    public boolean hasLineBreak() {
        return lineBreak;
    }

    /**
     * Defaults to false, so a block whose visibility is never set counts as hidden in
     * containsDateOrTime.
     */
    public boolean isVisible() {
        return visible;
    }

    public void setAlignment(String value) {
        alignment = value;
    }

    public void setColor(String value) {
        color = value;
    }

    public void setFont(String value) {
        font = value;
    }

    public void setFormat(String value) {
        format = value;
    }

    public void setLength(float length) { this.length = length; }

    public void setLineBreak(boolean lineBreak) {this.lineBreak = lineBreak; }

    @SuppressWarnings("unused")
    public void setMinimumSize(float minimumSize) {
        this.minimumSize = minimumSize;
    }

    public void setShadowBlur(float value) {
        shadowBlur = value;
    }

    public void setShadowColor(String value) {
        shadowColor = value;
    }

    public void setShadowOffsetX(float value) {
        shadowOffsetX = value;
    }

    public void setShadowOffsetY(float value) {
        shadowOffsetY = value;
    }

    public void setShadowOpacity(float value) {
        shadowOpacity = value;
    }

    public void setSize(float value) {
        size = value;
    }

    public void setStrokeColor(String value) {
        strokeColor = value;
    }

    public void setStrokeWidth(float value) {
        strokeWidth = value;
    }

    public void setText(String value) {
        text = value;
    }

    /**
     * This is the only place visible changes after construction.
     */
    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    /**
     * Writes positionX, which getX reads back.
     */
    public void setX(float value) {
        positionX = value;
    }

    public void setY(float value) {
        positionY = value;
    }

    private String color;
    private String strokeColor;
    private String shadowColor;
    private float strokeWidth;
    private float shadowBlur;
    private float shadowOffsetX;
    private float shadowOffsetY;
    private float shadowOpacity;
    private float minimumSize;
    /**
     * Floats, unlike the integer frame position in FrameProperties.
     */
    private float positionX;
    private float positionY;
    private float length;
    private float size;
    private String text;
    private String font;
    private String format;
    private String alignment;
    /**
     * Default false means hidden until set.
     */
    private boolean visible;
    private boolean lineBreak;
}
