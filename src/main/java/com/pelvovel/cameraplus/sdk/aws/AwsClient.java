package com.pelvovel.cameraplus.sdk.aws;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.pelvovel.cameraplus.sdk.api.AwsUrlGenerator;

import org.apache.http.conn.socket.PlainConnectionSocketFactory;

import java.util.Date;

/**
 * Presigns S3 URLs for the asset bucket. Endpoint, region, bucket and keys are manifest meta-data;
 * presigning is local, so no call reaches the network here.
 */
public class AwsClient implements AwsUrlGenerator {

    private static final long EXPIRY_MILLIS = 60 * 60 * 1000;

    private AmazonS3 s3;
    private String bucket;

    public AwsClient(Context context) throws PackageManager.NameNotFoundException {
        Bundle metaData = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        bucket = metaData.getString("com.pelvovel.aws.s3.bucket");
        // This client only presigns and never connects. Its TLS socket factory is set so that
        // Apache's own one is never loaded: its hostname verifiers clash with the older ones of the
        // same names that Android itself carries.
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.getApacheHttpClientConfig().setSslSocketFactory(PlainConnectionSocketFactory.getSocketFactory());
        s3 = AmazonS3ClientBuilder.standard()
                .withClientConfiguration(clientConfiguration)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        metaData.getString("com.pelvovel.aws.s3.endpoint"),
                        metaData.getString("com.pelvovel.aws.s3.region")))
                .withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                        metaData.getString("com.pelvovel.aws.accessKey"),
                        metaData.getString("com.pelvovel.aws.secretKey"))))
                .build();
    }

    /**
     * A GET of the object key, valid for an hour.
     */
    @Override
    public String generatePresignedURL(String id) {
        return s3.generatePresignedUrl(bucket, id, expiry(), HttpMethod.GET).toString();
    }

    /**
     * A PUT of the object key (SdkLogger passes the key first, then the content type the upload
     * must send), valid for an hour.
     */
    @Override
    public String generateUploadPresignedUrl(String bucketName, String name) {
        GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(bucket, bucketName, HttpMethod.PUT)
                .withExpiration(expiry())
                .withContentType(name);
        return s3.generatePresignedUrl(request).toString();
    }

    private Date expiry() {
        return new Date(System.currentTimeMillis() + EXPIRY_MILLIS);
    }
}
