package com.pelvovel.cameraplus.sdk.api;

import com.google.gson.annotations.SerializedName;

/**
 * The data of a create-post reply: the id the server gave the post.
 */
public class PostResponse {

    @SerializedName("post_id")
    private long postId;

    public long getPostId() {
        return postId;
    }
}
