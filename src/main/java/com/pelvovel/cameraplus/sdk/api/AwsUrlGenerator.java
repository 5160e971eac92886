package com.pelvovel.cameraplus.sdk.api;

/**
 * Produces presigned URL strings, one from an id and one from a bucket and object name.
 */
public interface AwsUrlGenerator {

    String generatePresignedURL(String id);
    String generateUploadPresignedUrl(String bucketName, String name);
}
