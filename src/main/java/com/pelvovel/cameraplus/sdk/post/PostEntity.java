package com.pelvovel.cameraplus.sdk.post;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A photo or video the app saved, keyed by what the caller passed: a photo's content Uri string or
 * a video's file path. frameId is 0 for media saved without a frame; postId stays 0 until the
 * server has created the post.
 */
@Entity(tableName = "post")
public class PostEntity {

    @PrimaryKey
    @NonNull
    private String path = "";

    @ColumnInfo(name = "frame_id")
    private int frameId;

    @ColumnInfo(name = "post_id")
    private long postId;

    @NonNull
    public String getPath() {
        return path;
    }

    public void setPath(@NonNull String path) {
        this.path = path;
    }

    public int getFrameId() {
        return frameId;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    public long getPostId() {
        return postId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }
}
