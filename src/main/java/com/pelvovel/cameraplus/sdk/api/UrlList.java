/*
 * Formats API endpoint URLs from a base URL that can be replaced, and builds presigned asset URLs
 * through a CloudFront client and an AWS generator. The endpoint getters place the base URL into a
 * path template. The asset getters without a version try CloudFront first and use the AWS
 * generator when CloudFront returns null. The versioned getters pick one signer with no fallback,
 * or return a base-URL path when version is null. When forceCloudFront is true, CloudFront is
 * skipped and the AWS generator is used.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.aws.CloudFrontClient;

import java.util.Locale;

/**
 * Builds the endpoint and asset URLs used by the API requests.
 */
class UrlList
{
    private static final String REGISTER_USER = "%s/user/register";
    private static final String REFRESH_TOKEN = "%s/user/token/refresh";
    /**
     * Formatted with Locale.US, so coordinates use a dot and six decimals: latitude 40.7128 and
     * longitude -74.006 give q=40.712800,-74.006000.
     */
    private static final String REVERSE_GEOCODE = "%s/google/geocode/reverse?apikey=%s&q=%f,%f";
    private static final String CONFIG = "%s/app/config/list?apikey=%s&client=android";

    /**
     * Example: retailer 12, venue 34 and frame 56 give retailers/12/34/frames/56_tb.png.
     */
    private static final String FRAME_IMAGE = "retailers/%d/%d/frames/%d_tb.png";
    private static final String FRAME_PROPERTIES = "%s/gc/sys/objblob/frame/%d/tb_props";
    /**
     * The int frame id is filled into %s, so version v2 and frame 56 give BLOBS/v2/56_tb_props.
     */
    private static final String FRAME_PROPERTIES_AWS = "BLOBS/%s/%s_tb_props";
    private static final String FILTER_IMAGE = "%s/gc/sys/objblob/frame/%d/bi";
    private static final String FILTER_IMAGE_AWS = "BLOBS/%s/%s_bi";
    private static final String FONT_FILE = "files/fonts/%s.ttf";
    private static final String STICKER_IMAGE = "%s/gc/sys/objblob/frame/%d/sticker";
    private static final String STICKER_IMAGE_AWS = "BLOBS/%s/%s_sticker";

    private static final String AR_SCENE = "retailers/%d/%d/frames/%d_scene_info.json";
    private static final String AR_ASSET = "retailers/%d/%d/frames/%d_%s";

    private static final String CHECKIN_LIST = "%s/v3/checkin/list";
    private static final String TIME_TRAVEL_CHECKIN_LIST = "%s/timetravel/checkin/list";
    private static final String CREATE_POST = "%s/v3/post/create";
    private static final String POST_EVENT = "%s/events/post/save";
    private static final String SESSION_EVENT = "%s/events/session/save";

    private CloudFrontClient cloudFrontClient;
    private AwsUrlGenerator awsUrlGenerator;

    /**
     * Read each time an endpoint or a null-version asset URL is built, so setBaseUrl affects only
     * URLs built after it; URLs already returned keep the old base.
     */
    private String baseUrl;

    UrlList(String baseUrl, AwsUrlGenerator awsUrlGenerator, CloudFrontClient cloudFrontClient)
    {
        this.baseUrl = baseUrl;
        this.awsUrlGenerator = awsUrlGenerator;
        this.cloudFrontClient = cloudFrontClient;
    }

    String getUserRegistrationUrl()
    {
        return String.format(REGISTER_USER, baseUrl);
    }

    String getRefreshTokenUrl()
    {
        return String.format(REFRESH_TOKEN, baseUrl);
    }

    String getReverseGeocodeUrl(String apiKey, double latitude, double longitude)
    {
        return String.format(Locale.US, REVERSE_GEOCODE, baseUrl, apiKey, latitude, longitude);
    }

    String getConfigUrl(String apiKey)
    {
        return String.format(CONFIG, baseUrl, apiKey);
    }

    /**
     * Returns the CloudFront URL unless forceCloudFront is true or CloudFront returns null; in
     * either case it returns the AWS presigned URL instead.
     */
    String getFrameImageUrl(int retailerId, int venueId, int frameId, boolean forceCloudFront)
    {
        String path = String.format(Locale.US, FRAME_IMAGE, retailerId, venueId, frameId);
        String url = null;

        if (!forceCloudFront)
        {
            url = cloudFrontClient.generatePresignedUrl(path);
        }

        if (url == null)
        {
            url = awsUrlGenerator.generatePresignedURL(path);
        }

        return url;
    }

    String getFramePropertiesUrl(String version, int frameId, boolean forceCloudFront)
    {
        // A non-null version selects the blob path and exactly one signer; a null version selects
        // the base-URL endpoint, with no presigning.
        if (version != null)
        {
            String path = String.format(FRAME_PROPERTIES_AWS, version, frameId);

            if (!forceCloudFront)
            {
                // The CloudFront result is returned as it is, even when null, without trying the
                // AWS generator.
                return cloudFrontClient.generatePresignedUrl(path);
            }
            else
            {
                return awsUrlGenerator.generatePresignedURL(path);
            }
        }

        return String.format(Locale.US, FRAME_PROPERTIES, baseUrl, frameId);
    }

    String getFilterImageUrl(String version, int frameId, boolean forceCloudFront)
    {
        if (version != null)
        {
            String path = String.format(FILTER_IMAGE_AWS, version, frameId);

            if (!forceCloudFront)
            {
                return cloudFrontClient.generatePresignedUrl(path);
            }
            else
            {
                return awsUrlGenerator.generatePresignedURL(path);
            }
        }

        return String.format(Locale.US, FILTER_IMAGE, baseUrl, frameId);
    }

    String getFontFileUrl(String font, boolean forceCloudFront)
    {
        // The font name is inserted unescaped; for example, roboto gives files/fonts/roboto.ttf.
        String path = String.format(FONT_FILE, font);
        String url = null;

        if (!forceCloudFront)
        {
            url = cloudFrontClient.generatePresignedUrl(path);
        }

        if (url == null)
        {
            url = awsUrlGenerator.generatePresignedURL(path);
        }

        return url;
    }

    String getStickerImageUrl(String version, int frameId, boolean forceCloudFront)
    {
        if (version != null)
        {
            String path = String.format(STICKER_IMAGE_AWS, version, frameId);

            if (!forceCloudFront)
            {
                return cloudFrontClient.generatePresignedUrl(path);
            }
            else
            {
                return awsUrlGenerator.generatePresignedURL(path);
            }
        }

        return String.format(Locale.US, STICKER_IMAGE, baseUrl, frameId);
    }

    String getPostEventUrl()
    {
        return String.format(POST_EVENT, baseUrl);
    }

    String getSessionEventUrl()
    {
        return String.format(SESSION_EVENT, baseUrl);
    }

    String getCheckinListUrl()
    {
        return String.format(CHECKIN_LIST, baseUrl);
    }

    String getTimeTravelCheckinList()
    {
        return String.format(TIME_TRAVEL_CHECKIN_LIST, baseUrl);
    }

    String getCreatePostUrl()
    {
        return String.format(CREATE_POST, baseUrl);
    }

    String getARSceneUrl(int retailerId, int adBoothId, int frameId, boolean forceCloudFront)
    {
        // Holds the finished object path, for example retailers/1/2/frames/3_scene_info.json for
        // retailer 1, booth 2 and frame 3.
        final String format = String.format(Locale.US, AR_SCENE, retailerId, adBoothId, frameId);
        String url = null;

        if (!forceCloudFront)
        {
            url = cloudFrontClient.generatePresignedUrl(format);
        }

        if (url == null)
        {
            url = awsUrlGenerator.generatePresignedURL(format);
        }

        return url;
    }

    String getArAssetUrl(int retailerId, int venueId, int frameId, String assetFilename, boolean forceCloudFront)
    {
        // The asset file name follows the frame id and an underscore: frame 3 and model.glb give
        // retailers/1/2/frames/3_model.glb.
        final String format = String.format(Locale.US, AR_ASSET, retailerId, venueId, frameId, assetFilename);
        String url = null;

        if (!forceCloudFront)
        {
            url = cloudFrontClient.generatePresignedUrl(format);
        }

        if (url == null)
        {
            url = awsUrlGenerator.generatePresignedURL(format);
        }

        return url;
    }

    /**
     * Only endpoint URLs and null-version asset paths use the base URL; presigned asset paths do
     * not depend on it.
     */
    void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }
}
