/*
 * Shows a bottom panel of share targets and sends the selected gallery item through a Sharer
 * chosen by the tapped row. The panel's visibility follows a ShareDialogViewModel shared with the
 * host activity. When watermarking is on and a photo's stored post has a nonzero frame id, a
 * single background thread draws the watermark, writes a JPEG into a temp folder under app storage
 * and exposes it through a FileProvider URI. Every path returns to the main thread via
 * shareView.post before shareContent runs. The chosen sharer is kept in a field so that activity
 * results, pause and resume reach it later.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.cameraplus.sdk.post.PostEntity;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;
import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.goldcamera.AppState;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;
import com.pelvovel.goldcamera.watermark.WatermarkMerger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class ShareDialogFragment extends Fragment {
    /**
     * Obtained at activity scope, so the screen that calls show() and this fragment read the same
     * item and visibility flag.
     */
    private ShareDialogViewModel viewModel;
    private TextView facebookTextView;
    private TextView twitterTextView;
    private TextView instagramTextView;
    private TextView snapchatTextView;
    private TextView emailTextView;
    private TextView messageTextView;
    private TextView moreTextView;
    private View shareView;
    private AppState appState;
    /**
     * Sharer from the last accepted tap. It stays set after the share so onActivityResult, onPause
     * and onResume can forward to it.
     */
    private Sharer sharer;
    /**
     * Created in onCreateView and shut down in onDestroyView. Its single thread runs watermark
     * jobs off the main thread one at a time.
     */
    private ExecutorService executor;

    /**
     * Animates out only when the panel is currently visible, so a repeated false from the LiveData
     * does not replay the animation.
     */
    private void hideShareView() {
        if (this.shareView.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);
            this.shareView.startAnimation(anim);
            this.shareView.setVisibility(View.GONE);
        }
    }

    /**
     * Decides whether a watermarked copy is needed, then calls shareContent on the main thread. It
     * passes either the copy's content URI and file path, or two nulls, which make shareContent
     * fall back to the view model's original content URI.
     */
    private void prepareAndShare() {
        if (appState.isShowWatermark()) {
            executor.execute(() -> {
                PostEntity postEntity = null;
                // Only photos are looked up. For videos postEntity stays null, so videos are
                // always shared unwatermarked.
                if(viewModel.getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                    postEntity = GoldCamera.getInstance().getPlatform().getPostRepository().getPost(viewModel.getFileUri());
                }
                // A missing post, or a frame id of 0, means no watermark is applied.
                if(postEntity == null || postEntity.getFrameId() == 0){
                    shareView.post(() -> shareContent(null, null));
                    return;
                }
                Bitmap watermarkedBitmap = WatermarkMerger.addWatermark(viewModel.getRealPath(), getResources());
                // Temp folder under the app's private files dir. It is emptied before each new
                // write, so only the latest copy is kept there.
                File dir = new File(getContext().getFilesDir().getPath() + "/temp");
                if (!dir.exists()) {
                    dir.mkdirs();
                } else {
                    File[] children = dir.listFiles();
                    for (File file : children) {
                        Timber.d(file.getPath());
                        file.delete();
                    }
                }
                // A random 12-character name gives every copy a fresh path and therefore a fresh
                // URI.
                File file = new File(dir, String.format("%s.jpg", StringUtils.createRandomString(12)));
                try {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    // Quality 100 is the highest JPEG quality setting.
                    watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                    // The authority is the package name plus ".fileprovider". It must match the
                    // FileProvider authority the app declares, or getUriForFile cannot build the
                    // URI.
                    String authority = getContext().getPackageName() + ".fileprovider";
                    Uri uri = FileProvider.getUriForFile(getContext(), authority, file);
                    // Posted to the view's queue so shareContent, which observes LiveData and
                    // starts activities, runs on the main thread.
                    shareView.post(() -> shareContent(uri.toString(), file.getPath()));
                } catch (IOException e) {
                    Timber.e(e);
                    // If writing the copy fails, the share still goes ahead with the unwatermarked
                    // original.
                    shareView.post(() -> shareContent(null, null));
                }
            });
        } else {
            shareView.post(() -> shareContent(null, null));
        }
    }

    /**
     * Animates in only from GONE. This is why onCreateView starts the panel hidden.
     */
    private void showShareView() {
        if (this.shareView.getVisibility() == View.GONE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
            this.shareView.startAnimation(anim);
            this.shareView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports the share event first. It then hands the URI to the sharer's photo or video entry
     * and shows whichever dialog or toast the returned result carries.
     */
    private void shareContent(String watermarkedPhotoUri, String watermarkedPhotoPath) {
        Activity activity = getActivity();
        GoldCamera.getInstance().getPlatform().getUserEventReporter()
                .reportEvent(new SharePostEvent(viewModel.getFileUri(), sharer.getShareMethod()));
        LiveData<ShareResult> resultLiveData;
        // A null watermark URI selects the original content URI from the view model.
        String uri = watermarkedPhotoUri == null ? viewModel.getContentUri() : watermarkedPhotoUri;
        if (viewModel.getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
            // Photo sharers also receive the copy's file path, which is null when no copy was
            // written.
            resultLiveData = sharer.share(activity, uri, watermarkedPhotoPath);
        } else {
            resultLiveData = sharer.shareVideo(activity, uri);
        }
        // The sharers post their value, so it arrives on a later main-loop pass. Observing with
        // this fragment as owner delivers it only while the fragment is at least started.
        resultLiveData.observe(this, shareResult -> {
            if (shareResult != null) {
                if (shareResult.getDialogViewModel() != null) {
                    QuickDialog.show(shareResult.getDialogViewModel(), activity);
                }
                if (shareResult.getToastViewModel() != null) {
                    Toast.makeText(activity, shareResult.getToastViewModel().getMessage(),
                            shareResult.getToastViewModel().getDuration()).show();
                }
            }
        });
    }

    /**
     * Ignores taps until show() has supplied both URIs, then maps the tapped row to a new sharer.
     * The Twitter row leaves sharer null when no app name is set, so that tap does nothing.
     */
    private void onShareOptionClicked(View view) {
        if (viewModel.getFileUri() == null || viewModel.getContentUri() == null) {
            return;
        }
        sharer = null;
        if (view == facebookTextView) {
            sharer = new FacebookSharer();
        } else if (view == twitterTextView) {
            // The app name becomes a hashtag: an app name "Cam" gives "#Cam".
            if (viewModel.getAppName() != null)
                sharer = new TwitterSharer("", "#" + viewModel.getAppName());
        } else if (view == instagramTextView) {
            sharer = new InstagramSharer();
        } else if (view == snapchatTextView) {
            sharer = new SnapchatSharer();
        } else if (view == emailTextView) {
            sharer = new EmailSharer();
        } else if (view == messageTextView) {
            sharer = new TextSharer();
        } else if (view == moreTextView) {
            sharer = new MoreSharer();
        }
        // hide() runs right after prepareAndShare starts, so the panel closes while any watermark
        // work continues in the background.
        if (sharer != null) {
            prepareAndShare();
            viewModel.hide();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.viewModel = ViewModelProviders.of(getActivity()).get(ShareDialogViewModel.class);
        this.appState = GoldCamera.getInstance().getAppState();
        // A null value is treated the same as false and hides the panel.
        this.viewModel.isVisible().observe(this, visible -> {
            if (visible != null && visible) {
                showShareView();
            } else {
                hideShareView();
            }
        });
    }

    /**
     * Forwards results to the current sharer so one that launched an activity for result can
     * handle the reply.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sharer != null) {
            sharer.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The executor is created together with the view, matching its shutdown in onDestroyView.
        this.shareView = inflater.inflate(R.layout.share_dialog, container, false);
        executor = Executors.newSingleThreadExecutor();
        this.facebookTextView = shareView.findViewById(R.id.shareFacebookTextView);
        this.twitterTextView = shareView.findViewById(R.id.shareTwitterTextView);
        this.instagramTextView = shareView.findViewById(R.id.shareInstagramTextView);
        this.snapchatTextView = shareView.findViewById(R.id.shareSnapchatTextView);
        this.emailTextView = shareView.findViewById(R.id.shareEmailTextView);
        this.messageTextView = shareView.findViewById(R.id.shareMessageTextView);
        this.moreTextView = shareView.findViewById(R.id.shareMoreTextView);
        // Starts hidden. After this, the ViewModel's flag drives the panel through the observer
        // set in onActivityCreated.
        this.shareView.setVisibility(View.GONE);
        facebookTextView.setOnClickListener(view -> onShareOptionClicked(view));
        twitterTextView.setOnClickListener(view -> onShareOptionClicked(view));
        instagramTextView.setOnClickListener(view -> onShareOptionClicked(view));
        snapchatTextView.setOnClickListener(view -> onShareOptionClicked(view));
        emailTextView.setOnClickListener(view -> onShareOptionClicked(view));
        messageTextView.setOnClickListener(view -> onShareOptionClicked(view));
        moreTextView.setOnClickListener(view -> onShareOptionClicked(view));
        return this.shareView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Only the most recently chosen sharer receives the pause and resume calls.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (sharer != null) {
            sharer.onPause(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sharer != null) {
            sharer.onResume(getActivity());
        }
    }
}
