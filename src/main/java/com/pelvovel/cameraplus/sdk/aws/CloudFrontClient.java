package com.pelvovel.cameraplus.sdk.aws;

import android.util.Base64;

import com.amazonaws.services.cloudfront.CloudFrontUrlSigner;
import com.pelvovel.cameraplus.sdk.config.AppConfig;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import timber.log.Timber;

/**
 * Signs CloudFront URLs with a canned policy from the app config's distribution domain, key-pair
 * id and private key (base64 of a PKCS#8 DER RSA key). Until a config with all three arrives,
 * generatePresignedUrl gives null and callers fall back to S3.
 */
public class CloudFrontClient {

    private static final long EXPIRY_MILLIS = 60 * 60 * 1000;

    private String domain;
    private String keyPairId;
    private PrivateKey privateKey;

    public synchronized void setAppConfig(AppConfig config) {
        if (config.getCloudFrontDomain() == null || config.getCloudFrontKeypairId() == null
                || config.getCloudFrontPK() == null) {
            return;
        }
        try {
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(config.getCloudFrontPK(), Base64.DEFAULT)));
            domain = config.getCloudFrontDomain();
            keyPairId = config.getCloudFrontKeypairId();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public synchronized String generatePresignedUrl(String key) {
        if (privateKey == null) {
            return null;
        }
        return CloudFrontUrlSigner.getSignedURLWithCannedPolicy("https://" + domain + "/" + key,
                keyPairId, privateKey, new Date(System.currentTimeMillis() + EXPIRY_MILLIS));
    }
}
