/*
 * Holds what one alert displays (title, title color, styled description, icon name) along with its
 * alert type. A tap is passed on to an optional listener as that type, and the type has no getter.
 */
package com.pelvovel.goldcamera.alertbox;

import android.text.Spanned;

public class AlertBox {
    private String title;
    private int titleColor;
    private Spanned description;
    private String icon;
    private AlertType type;
    private OnTapListener onTapListener;

    public AlertBox(AlertType type, String title, int titleColor, Spanned description, String iconName) {
        this.type = type;
        this.title = title;
        this.titleColor = titleColor;
        this.description = description;
        this.icon = iconName;
    }

    public Spanned getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleColor() {
        return titleColor;
    }

    /**
     * Does nothing until a listener has been set; the listener receives the type given in the
     * constructor.
     */
    public void onTapped() {
        if (onTapListener != null) {
            onTapListener.onTap(type);
        }
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    public interface OnTapListener {
        void onTap(AlertType type);
    }
}
