/*
 * Mutable model of one frame's layout: its integer size and position, a float sticker offset,
 * orientation, vertical and horizontal alignment, a photo layer name, and five optional
 * TextProperties blocks. FramePropertiesRepository builds it from JSON and turns it back into JSON
 * through JsonUtil. Setters store values directly with no checks, and containsDateOrTime is the
 * only method that derives a value.
 */
package com.pelvovel.cameraplus.sdk.frameproperties;

/**
 * A data model representation of the frame properties.
 *
 */

public class FrameProperties {

    /**
     * A block that is null counts as absent, so with date null and a visible time the result is
     * true, while two present but hidden blocks give false.
     */
    public boolean containsDateOrTime() {
        return ((date != null && date.isVisible()) || (time != null && time.isVisible()));
    }

    /**
     * May return null when no city block was set; the same holds for the other TextProperties
     * getters.
     */
    public TextProperties getCity() {return city;}

    public TextProperties getDate() { return date; }

    public TextProperties getFreeform() { return freeform; }

    public int getHeight() {
        return height;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public TextProperties getNonPartner() {
        return nonPartner; }

    public Orientation getOrientation() {
        return orientation;
    }

    public String getPhotoLayer() { return photoLayer; }

    /**
     * A float, unlike the integer x and y below.
     */
    public float getStickerX() {
        return stickerX;
    }

    public float getStickerY() {
        return stickerY;
    }

    public TextProperties getTime() { return time; }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public int getWidth() { return width; }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setCity(TextProperties city) {this.city = city;}

    public void setDate(TextProperties date) { this.date = date; }

    public void setFreeform(TextProperties freeform) { this.freeform = freeform; }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setNonPartner(TextProperties nonPartner) {
        this.nonPartner = nonPartner; }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setPhotoLayer(String layer) { photoLayer = layer; }

    public void setStickerX(float stickerX) {
        this.stickerX = stickerX;
    }

    public void setStickerY(float stickerY) {
        this.stickerY = stickerY;
    }

    public void setTime(TextProperties time) { this.time = time; }

    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public void setWidth(int width) { this.width = width; }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Each TextProperties field stays null unless set, which containsDateOrTime guards against for
     * date and time.
     */
    private TextProperties city;
    private TextProperties date;
    private TextProperties freeform;
    private TextProperties nonPartner;
    private TextProperties time;
    /**
     * Plain ints default to 0 when never set.
     */
    private int height;
    private int width;
    private int x;
    private int y;
    private float stickerX;
    private float stickerY;
    /**
     * These three defaults apply whenever the setters are not called, so the getters never return
     * null for them unless null is set explicitly.
     */
    private Orientation orientation = Orientation.VERTICAL;
    private VerticalAlignment verticalAlignment = VerticalAlignment.NONE;
    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.NONE;
    /**
     * Null until set.
     */
    private String photoLayer;
}
