/*
 * Share channels. Each sharer reports one, and SharePostEvent maps it to an event name.
 */
package com.pelvovel.goldcamera.share;

public enum ShareMethod {
    FACEBOOK,
    TWITTER,
    INSTAGRAM,
    SNAPCHAT,
    EMAIL,
    TEXT,
    MORE
}
