/*
 * Shares a photo or video to Facebook, logging in first when needed. startShare checks the current
 * access token; if there is none or it has expired, it logs out, registers a login callback and
 * starts login. On login success that callback continues into doShare; on cancel or error it posts
 * a failed ShareResult. doShare builds photo or video content and uses the ShareDialog when that
 * can show the content class, and otherwise posts through ShareApi; a success or error outcome
 * carries a toast. All callbacks go through one CallbackManager, which receives results only when
 * the hosting activity forwards onActivityResult here.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.pelvovel.cameraplus.sdk.common.ToastViewModel;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.util.Collections;

public class FacebookSharer implements Sharer {
    /**
     * Created once per instance and shared by the login and share-dialog callbacks, so the same
     * instance that started a share must be the one given that activity's results.
     */
    private CallbackManager callbackManager;

    public FacebookSharer() {
        callbackManager = CallbackManager.Factory.create();
    }

    private LiveData<ShareResult> startShare(Activity activity, String filePath, ImageAlbumsUtils.MediaType mediaType) {
        MutableLiveData<ShareResult> shareResult = new MutableLiveData<>();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A missing token means no login; an expired one is cleared by logOut before a fresh login
        // is started.
        if (accessToken == null || accessToken.isExpired()) {
            LoginManager.getInstance().logOut();
            // Registered before login starts so the outcome of logInWithPublishPermissions reaches
            // this callback; it captures shareResult, so the LiveData returned below is filled in
            // only after login and sharing finish.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            doShare(activity, filePath, mediaType, shareResult);
                        }

                        @Override
                        public void onCancel() {
                            shareResult.postValue(
                                    new ShareResult(getShareMethod(), false));
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            shareResult.postValue(
                                    new ShareResult(getShareMethod(), false,
                                            new ToastViewModel("Error while sharing to " +
                                                    "Facebook.", Toast.LENGTH_SHORT)));
                        }
                    });
            LoginManager.getInstance().logInWithPublishPermissions(activity,
                    Collections.singletonList("publish_actions"));
        } else {
            doShare(activity, filePath, mediaType, shareResult);
        }
        // Returned at once and may still be empty; on the login path its value arrives only after
        // the callbacks run.
        return shareResult;
    }

    private void doShare(Activity activity, String filePath, ImageAlbumsUtils.MediaType mediaType,
                         MutableLiveData<ShareResult> shareResult) {

        String message;
        ShareContent content;
        // Any media type other than PHOTO is handled as video.
        if (mediaType == ImageAlbumsUtils.MediaType.PHOTO) {
            // Photo content takes the path as an image URL, while the video branch below passes it
            // with setLocalUrl.
            SharePhoto sharePhoto = new SharePhoto.Builder().setImageUrl(Uri.parse(filePath)).build();
            content = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
            message = "Photo shared to Facebook successfully.";
        } else {
            ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.parse(filePath)).build();
            content = new ShareVideoContent.Builder().setVideo(video).build();
            message = "Video shared to Facebook successfully.";
        }

        // canShow decides whether the dialog can present this content type; the ShareApi fallback
        // posts without showing any dialog.
        if (ShareDialog.canShow(content.getClass())) {
            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager,
                    new com.facebook.FacebookCallback<com.facebook.share.Sharer.Result>() {
                        @Override
                        public void onSuccess(com.facebook.share.Sharer.Result result) {
                            shareResult.postValue(
                                    new ShareResult(getShareMethod(), true, new ToastViewModel(message, Toast.LENGTH_SHORT)));
                        }

                        @Override
                        public void onCancel() {
                            shareResult.postValue(
                                    new ShareResult(getShareMethod(), false));
                        }

                        @Override
                        public void onError(FacebookException error) {
                            shareResult.postValue(
                                    new ShareResult(getShareMethod(), false,
                                            new ToastViewModel("Error while sharing to " +
                                                    "Facebook.", Toast.LENGTH_SHORT)));
                        }
                    });
            // The dialog's result comes back through callbackManager, so it depends on
            // onActivityResult being forwarded.
            shareDialog.show(content);
        } else {
            ShareApi.share(content, new FacebookCallback<com.facebook.share.Sharer.Result>() {
                @Override
                public void onSuccess(com.facebook.share.Sharer.Result result) {
                    shareResult.postValue(
                            new ShareResult(getShareMethod(), true, new ToastViewModel(message, Toast.LENGTH_SHORT)));
                }

                @Override
                public void onCancel() {
                    shareResult.postValue(
                            new ShareResult(getShareMethod(), false));
                }

                @Override
                public void onError(FacebookException exception) {
                    shareResult.postValue(
                            new ShareResult(getShareMethod(), false,
                                    new ToastViewModel("Error while sharing to " +
                                            "Facebook.", Toast.LENGTH_SHORT)));
                }
            });
        }
    }

    @Override
    public ShareMethod getShareMethod() {
        return ShareMethod.FACEBOOK;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the login callback and the ShareDialog callback fire only after this forwarding.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public LiveData<ShareResult> share(Activity activity, String filePath, String shareExtra) {
        // shareExtra is ignored; only the path and media type reach startShare.
        return startShare(activity, filePath, ImageAlbumsUtils.MediaType.PHOTO);
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String filePath) {
        return startShare(activity, filePath, ImageAlbumsUtils.MediaType.VIDEO);
    }


}
