/*
 * Full-screen preview of gallery media that pages through photos and videos, runs check-ins for
 * the shown photo and opens frame editing, sharing, editing and deleting. In album mode it pages
 * through the shared list held by the ImageAlbumsUtils singleton; in single-photo mode, chosen by
 * a "photoUri" intent extra, it shows only that one photo. The list and the current item live in
 * that singleton and are read and written by the pager listener, the delete flow, the lifecycle
 * methods and reloadImages, so changes to one must keep the others in step. View models tie the
 * parts together: menu and share-dialog visibility drive the bar visibility, which in turn drives
 * the blocking overlay. A selected check-in cell triggers frame-page loading, which launches
 * ActivityFrames once for each user selection.
 */
package com.pelvovel.goldcamera.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelvovel.cameraplus.sdk.appstate.UpdateViewModel;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.post.PostEntity;
import com.pelvovel.cameraplus.sdk.userevent.BackEvent;
import com.pelvovel.cameraplus.sdk.userevent.GalleryButton;
import com.pelvovel.cameraplus.sdk.userevent.Screen;
import com.pelvovel.cameraplus.sdk.userevent.SelectButtonEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.cameraplus.sdk.userevent.ViewMenuEvent;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;
import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.goldcamera.AppState;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.adapter.RecyclePagerAdapter;
import com.pelvovel.goldcamera.alertbox.AlertBoxController;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.alertbox.AlertTapHandler;
import com.pelvovel.goldcamera.alertbox.AlertType;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.components.ZoomImageView;
import com.pelvovel.goldcamera.framepager.FramePageLoader;
import com.pelvovel.goldcamera.gallery.GalleryCheckinController;
import com.pelvovel.goldcamera.gallery.GalleryCheckinViewModel;
import com.pelvovel.goldcamera.gallery.GalleryFragment;
import com.pelvovel.goldcamera.gallery.GalleryViewModel;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.permission.PermissionChangeReporter;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.share.MoreSharer;
import com.pelvovel.goldcamera.share.ShareDialogFragment;
import com.pelvovel.goldcamera.share.ShareDialogViewModel;
import com.pelvovel.goldcamera.share.ShareResult;
import com.pelvovel.goldcamera.util.DepthPageTransformer;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;
import com.pelvovel.goldcamera.util.PhotoUtils;
import com.pelvovel.goldcamera.watermark.WatermarkMerger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class ActivityGalleryPreview extends AbstractAppPauseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Target ratio 3:4 (width:height) for portrait images. A landscape image matches when its
     * reduced ratio is the inverse, 4:3. Images that don't match get a lower minimum zoom in
     * bindPage.
     */
    private static final Rational ASPECT_RATIO = new Rational(3, 4);

    private AppState appState;
    private GalleryFragment galleryFragment;
    private RecyclerGalleryAdapter adapter;
    private ExecutorService executor;
    /**
     * Current item read back from saved state by onRestoreInstanceState. reloadImages makes it
     * current again after it refills an empty list.
     */
    private ImageAlbumsUtils.GalleryPhoto restoredImage;
    /**
     * Album name kept across process death. When set, reloadImages loads only that bucket; when
     * null, it loads the timeline.
     */
    private String bucketName;
    /**
     * Set from the "isAppetize" intent extra. It hides the back button and makes the system back
     * key do nothing after the back event is reported.
     */
    private boolean appetizeMode;
    private UserEventReporter eventReporter;
    /**
     * Non-null means single-photo mode. In that mode the pager gets no page-change listener and
     * the adapter holds a single item. It is saved and restored under the key "photoUri".
     */
    private String photoUri;
    private GalleryCheckinViewModel checkinViewModel;
    private LoadingStatus loadingStatus;
    private LocationStatus locationStatus;
    private View blockingView;
    /**
     * Point of interest of the last selected check-in cell. Its key goes into the ActivityFrames
     * intent.
     */
    private PointOfInterest poi;
    private GalleryCheckinController checkinController;
    /**
     * Generation counter used to debounce check-ins. Each page selection and each filter tap bumps
     * it, so a delayed check-in runs only if no newer event has happened since it was scheduled.
     */
    private AtomicInteger checkinCounter;
    private GalleryViewModel galleryViewModel;
    /**
     * Becomes true the first time the check-in menu is shown. Only after that can hiding the menu
     * clear the time-travel feature dot.
     */
    private boolean menuWasVisible;
    private ShareDialogViewModel shareDialogViewModel;

    /**
     * Shares a photo or video through MoreSharer and shows the resulting dialog or toast when the
     * LiveData emits. A null shareUri falls back to the item's own URI, so callers pass null for
     * an unmodified share. For videos the real file path replaces the URI as the local path, and
     * the watermark path is ignored. The observer is bound to this activity's lifecycle, so
     * results that arrive after destruction are not delivered.
     */
    private void shareItem(ImageAlbumsUtils.GalleryPhoto image, String shareUri, String watermarkedPath){
        String imageUriPath = image.getUri();
        if(image.getMediaType() == ImageAlbumsUtils.MediaType.VIDEO){
            imageUriPath = image.getRealPath();
        }
        if(shareUri == null){
            shareUri = image.getUri();
        }
        MoreSharer moreSharer = new MoreSharer();
        LiveData<ShareResult> shareLiveData;
        if(image.getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
            shareLiveData = moreSharer.share(this, shareUri, imageUriPath, watermarkedPath);
        }else{
            shareLiveData = moreSharer.shareVideo(this, shareUri, imageUriPath);
        }
        shareLiveData.observe(this, shareResult -> {
            if(shareResult != null){
                if(shareResult.getDialogViewModel() != null){
                    QuickDialog.show(shareResult.getDialogViewModel(), this);
                }
                if(shareResult.getToastViewModel() != null){
                    Toast.makeText(this, shareResult.getToastViewModel().getMessage(),
                            shareResult.getToastViewModel().getDuration())
                            .show();
                }
            }
        });
    }

    /**
     * Immersive sticky full screen: swiping shows the bars only for a moment. It is reapplied on
     * resume, on regaining focus and after the delete dialog closes, because those events can
     * bring the bars back.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //hide navigation bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * An empty shared list shows the no-content dialog instead of navigating. When the gallery
     * selector is enabled, this activity simply finishes; otherwise ActivityGallery is started on
     * top.
     */
    private void openGallery(){
        eventReporter.reportEvent(new SelectButtonEvent(GalleryButton.ALBUM));
        if(ImageAlbumsUtils.getInstance().getListImages().size() <=0) {
            showNoContentDialog();
        }else if(appState.isShowGallerySelector()) {
            finish();
        }
        else {
            startActivity(new Intent(ActivityGalleryPreview.this, ActivityGallery.class));
        }
    }

    /**
     * Decides whether a watermarked copy is needed. That happens only when watermarks are on and
     * the item is a photo whose stored post has a non-zero frame id; every other case shares the
     * original on the UI thread. The post lookup, bitmap merge and file write run on the
     * single-thread executor, so they stay off the main thread. The shareItem call is then posted
     * back to the UI thread because it observes LiveData and shows UI.
     */
    private void shareWithWatermark(ImageAlbumsUtils.GalleryPhoto image) {
        if (appState.isShowWatermark()) {
            executor.execute(() -> {
                PostEntity postEntity = null;
                if (image.getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                    postEntity = GoldCamera.getInstance().getPlatform().getPostRepository().getPost(image.getUri());
                }
                if (postEntity != null && postEntity.getFrameId() != 0) {
                    Bitmap watermarked = WatermarkMerger.addWatermark(image.getRealPath(), getResources());
                    File cachePath = new File(getFilesDir().getPath() + "/temp"); // temp directory
                    if (!cachePath.exists()) {
                        cachePath.mkdirs();
                    }else{
                        // The temp directory is emptied before each write, so it holds at most the
                        // latest watermarked copy. Deleting the previous share's file here assumes
                        // that share has already read it.
                        for (File f : cachePath.listFiles()) {
                            Timber.d(f.getPath());
                            f.delete();
                        }
                    }
                    // Random 12-character name, so a new share never reuses the URI of an earlier
                    // file.
                    File tempFile = new File(cachePath, String.format("%s.jpg", StringUtils.createRandomString(12)));
                    try {
                        FileOutputStream stream = new FileOutputStream(tempFile);
                        watermarked.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        stream.close();
                        // The authority is the package name plus ".fileprovider". It must match
                        // the FileProvider declared for the app, or getUriForFile throws.
                        Uri tempPath = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", tempFile);
                        runOnUiThread(() -> {
                            shareItem(image, tempPath.toString(), tempFile.getPath());
                        });
                    } catch (IOException ex) {
                        // On a write failure the error is only logged and nothing is shared.
                        Timber.e(ex);
                    }
                } else {
                    runOnUiThread(() -> {
                        shareItem(image, null, null);
                    });
                }
            });
        }else{
            runOnUiThread(() -> {
                shareItem(image, null, null);
            });
        }
    }

    /**
     * Pager adapter over a snapshot list of gallery items. Callers pass copies of the singleton
     * list, so edits to the singleton don't reach the pager until updateListImages hands over a
     * new copy.
     */
    public class RecyclerGalleryAdapter extends RecyclePagerAdapter<RecyclerGalleryAdapter.PageViewHolder> {

        List<ImageAlbumsUtils.GalleryPhoto> photos;
        public static final String TAG = "RecyclerGalleryAdapter";
        private  Context context;

        public RecyclerGalleryAdapter(Context context, List<ImageAlbumsUtils.GalleryPhoto> photos){
            this.context = context;
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int position) {
            holder.bindPage(position);
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent) {
            // The context is replaced with the parent's, so Glide loads and intents in bindPage
            // use the pager's context rather than the one given to the constructor.
            context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_gallery_view_page, parent, false);
            return new PageViewHolder(itemView);
        }

        /**
         * Cancels both the view load and the bitmap FutureTarget, so a late result from a recycled
         * page cannot land in a holder that is now showing another position.
         */
        @Override
        public void onRecycleViewHolder(@NonNull PageViewHolder holder) {
            Glide.with(ActivityGalleryPreview.this).clear(holder.zoomImage);
            Glide.with(ActivityGalleryPreview.this).clear(holder.loadTarget);
            holder.loadTarget = null;
        }

        class PageViewHolder extends RecyclePagerAdapter.ViewHolder{
            ImageButton videoPlayButton;
            ZoomImageView zoomImage;
            /**
             * Pending Glide bitmap request for this page. It is kept so recycling can cancel it.
             */
            FutureTarget<Bitmap> loadTarget;
            /**
             * True when the loaded bitmap is wider than tall. The frame-page load and the
             * ActivityFrames intent read it from the current page's holder.
             */
            private boolean isLandscape;

            PageViewHolder(View itemView) {
                super(itemView);
                videoPlayButton = itemView.findViewById(R.id.imageButtonVideoPlay);
                zoomImage = itemView.findViewById(R.id.imageView);
            }

            /**
             * Resets the bitmap and zoom left by the previous position before loading. It falls
             * back to the real path when the item has no URI. The bitmap is fetched at up to
             * 1080x1440 and applied in the listener rather than through a view target, so the
             * scale type and minimum zoom can follow the image's shape and the display rotation.
             */
            public void bindPage(int position) {
                zoomImage.setImageBitmap(null);
                zoomImage.setZoom(1.0f);
                String uriPath = photos.get(position).getUri();
                if(uriPath == null){
                    uriPath = photos.get(position).getRealPath();
                }

                loadTarget = Glide.with(context)
                        .asBitmap()
                        .load(uriPath)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                Timber.d("Load failed %d", position);
                                // Returning false lets Glide go on with its normal failure
                                // handling; the page simply stays blank.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // The listener runs outside the main thread's control, so the
                                // bitmap and the scale settings are applied through runOnUiThread.
                                runOnUiThread(() -> {
                                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                                    zoomImage.setImageBitmap(resource);
                                    // Posted so the scale type and zoom limits are set after the
                                    // new bitmap has been laid out.
                                    zoomImage.post(() -> {
                                        Rational rational = new Rational(resource.getWidth(), resource.getHeight());
                                        // Rational reduces its terms. For example, 4032x3024
                                        // becomes 4/3, a landscape image: FIT_CENTER when the
                                        // device is upright, CENTER_CROP when it is rotated 90 or
                                        // 270 degrees.
                                        if(rational.floatValue() > 1){
                                            isLandscape = true;
                                            if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                                zoomImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            }else{
                                                zoomImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            }
                                            // The numerator and denominator are compared crosswise
                                            // against 3/4, so 4/3 counts as a match and keeps a
                                            // minimum zoom of 1.0. A 1920x1080 image reduces to
                                            // 16/9, fails the check and gets a minimum zoom of
                                            // 0.75, so it can be zoomed out past the crop.
                                            if(rational.getNumerator() != ASPECT_RATIO.getDenominator() || rational.getDenominator() != ASPECT_RATIO.getNumerator()) {
                                                zoomImage.setMinZoom(0.75f);
                                                return;
                                            }

                                        }else{
                                            // Portrait or square images get the opposite scale
                                            // types to landscape ones: CENTER_CROP when upright,
                                            // FIT_CENTER when rotated. Only an exact 3:4 image,
                                            // such as 3024x4032, keeps a minimum zoom of 1.0.
                                            isLandscape = false;
                                            if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                                zoomImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            }else{
                                                zoomImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            }
                                            if(!rational.equals(ASPECT_RATIO)) {
                                                zoomImage.setMinZoom(0.75f);
                                                return;
                                            }
                                        }
                                        zoomImage.setMinZoom(1.0f);
                                    });

                                });
                                return false;
                            }
                        })
                        .submit(1080, 1440);

                // Photos can be zoomed, and a tap toggles the bars; a null bar state counts as
                // hidden, so the first tap shows them. Videos lock zoom at 1.0 and show a play
                // button that opens ActivityVideoPlayer with the item's URI.
                if (photos.get(position).getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                    videoPlayButton.setVisibility(View.GONE);
                    zoomImage.setMaxZoom(ZoomImageView.MAX_ZOOM);
                    zoomImage.setOnClickListener(view -> {
                        galleryViewModel.setBarsVisible(galleryViewModel.areBarsVisible().getValue() == null || !galleryViewModel.areBarsVisible().getValue());
                    });
                } else {
                    videoPlayButton.setVisibility(View.VISIBLE);
                    videoPlayButton.setOnClickListener(view -> {
                        Intent intent = new Intent(context, ActivityVideoPlayer.class);
                        intent.putExtra("videoUri", photos.get(position).getUri());
                        startActivity(intent);
                    });
                    zoomImage.setMinZoom(1.0f);
                    zoomImage.setMaxZoom(1.0f);
                }
            }
        }

        /**
         * Replaces the snapshot and rebinds every page. Callers pass a fresh copy of the singleton
         * list.
         */
        public void updateListImages(List<ImageAlbumsUtils.GalleryPhoto> imagesList) {
            photos = imagesList;
            notifyDataSetChanged();
        }
    }

    /**
     * Reloads the pager from the shared image list. onPreExecute detaches the adapter on the main
     * thread. doInBackground fills the singleton list only if it is empty. onPostExecute attaches
     * a new adapter over a copy of the list and restores the current item. It runs on the
     * thread-pool executor, so it does not queue behind other AsyncTasks.
     */
    private void reloadImages() {
        new AsyncTask<Void, Void, Void>() {

            private ViewPager pager;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pager = galleryFragment.getPhotoViewPager();
                // The adapter field is cleared together with the pager, so code such as the
                // frame-page mapping sees no adapter while loading.
                adapter = null;
                pager.setAdapter(null);
            }

            @Override
            protected Void doInBackground(Void... params) {

                // A non-empty list is reused as is, so returning from another screen keeps the
                // same list and order without querying again.
                if (ImageAlbumsUtils.getInstance().getListImages() == null
                        || ImageAlbumsUtils.getInstance().getListImages().size() <= 0) {

                    List<ImageAlbumsUtils.GalleryPhoto> photoImages;
                    if (bucketName != null) {// load photos from album
                        ImageAlbumsUtils.getInstance().setCurrentBucketName(bucketName);
                        photoImages = ImageAlbumsUtils.getInstance().getPhotoImagesForBucket(bucketName);
                    } else {
                        photoImages = ImageAlbumsUtils.getInstance().getGalleryTimelineImages();
                    }
                    // The result is copied into the singleton list in place rather than by
                    // replacing the list, so every holder of that list sees it.
                    ImageAlbumsUtils.getInstance().getListImages().clear();
                    ImageAlbumsUtils.getInstance().getListImages().addAll(photoImages);
                    // After process death the saved current item is made current again, so the
                    // pager can return to it below.
                    if (restoredImage != null) {
                        ImageAlbumsUtils.getInstance().setCurrentImageUri(restoredImage);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (ImageAlbumsUtils.getInstance().getListImages().size() > 0) {
                    adapter = new RecyclerGalleryAdapter(ActivityGalleryPreview.this, new ArrayList<>(ImageAlbumsUtils.getInstance().getListImages()));
                    pager.setAdapter(adapter);

                    // With no current item yet, the first item becomes current.
                    if (ImageAlbumsUtils.getInstance().getCurrentImageUri() == null) {
                        ImageAlbumsUtils.getInstance().setCurrentImageUri(ImageAlbumsUtils.getInstance().getListImages().get(0));
                    }

                    // indexOf greater than 0 jumps to that page. Both 0 and -1 (current item not
                    // in the list, e.g. deleted elsewhere) fall to the else branch. That branch
                    // resets to the first item and sets the filter and edit buttons itself,
                    // because those buttons are otherwise updated only by the page-change
                    // listener.
                    if (ImageAlbumsUtils.getInstance().getListImages().indexOf(ImageAlbumsUtils.getInstance().getCurrentImageUri()) > 0) {
                        int currentItem = ImageAlbumsUtils.getInstance().getListImages().indexOf(ImageAlbumsUtils.getInstance().getCurrentImageUri());
                        pager.setCurrentItem(currentItem, true);
                    } else {
                        ImageAlbumsUtils.getInstance().setCurrentImageUri(ImageAlbumsUtils.getInstance().getListImages().get(0));
                        pager.setCurrentItem(0, true);
                        int visibility;
                        if (ImageAlbumsUtils.getInstance().getCurrentImageUri().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                            visibility = View.VISIBLE;
                        } else {
                            visibility = View.INVISIBLE;
                        }
                        galleryFragment.getFilterButtonContainer().setVisibility(visibility);
                        galleryFragment.getEditButton().setVisibility(visibility);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Plain informational dialog; the OK button only dismisses it.
     */
    private void showNoContentDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Content to display");
        builder.setMessage("Please capture photos to explore more.");
        builder.setPositiveButton("Ok", (dialog, which) -> {

        });
        builder.show();
    }

    /**
     * Results are forwarded to the share dialog fragment, so share flows it started through other
     * apps can finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShareDialogFragment fragment = (ShareDialogFragment) getSupportFragmentManager().findFragmentById(R.id.shareDialogFragment);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back handling in priority order. An open share dialog is closed first. An open check-in menu
     * is closed only when the app was not launched from the launch screen; when it was, back falls
     * through and finishes. When launched with a photo current and the menu closed, back reopens
     * the menu instead of leaving. Anything else finishes the activity.
     */
    @Override
    public void onBackPressed() {
        eventReporter.reportEvent(new BackEvent());
        if(appetizeMode){
            return;
        }
        boolean handled = false;
        if (shareDialogViewModel.isVisible().getValue() != null && shareDialogViewModel.isVisible().getValue()) {
            shareDialogViewModel.hide();
            handled = true;
        }else if(checkinViewModel.isMenuVisible().getValue() != null && checkinViewModel.isMenuVisible().getValue()){
            if(!appState.isLaunched()) {
                checkinViewModel.hideMenu(true);
                handled = true;
            }
        }else if(appState.isLaunched() && ImageAlbumsUtils.getInstance().getCurrentImageUri() != null && ImageAlbumsUtils.getInstance().getCurrentImageUri().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO){
            handled = true;
            checkinViewModel.showMenu(true);
        }
        if(!handled) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery_preview);
        getSupportActionBar().hide();

        // Must exist before the pager listener and the filter button use it to debounce check-ins.
        checkinCounter = new AtomicInteger();

        // Clear the permanent menu key flag via reflection.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }

        appetizeMode = getIntent().getBooleanExtra("isAppetize", false);
        photoUri = getIntent().getStringExtra("photoUri");

        galleryFragment = ((GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.galleryFragment));
        this.blockingView = findViewById(R.id.blockingView);

        // Config
        final CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        appState = GoldCamera.getInstance().getAppState();
        eventReporter = platform.getUserEventReporter();
        // Single thread, so watermark jobs run one at a time in order and cannot clear the temp
        // directory while another job is writing to it.
        executor = Executors.newSingleThreadExecutor();
        // The shared album state is released unless the gallery selector flow is active, in which
        // case the list built earlier is kept.
        if(!appState.isShowGallerySelector()){
            ImageAlbumsUtils.release();
        }
        this.loadingStatus = new LoadingStatus();
        galleryViewModel = ViewModelProviders.of(this).get(GalleryViewModel.class);
        checkinViewModel = ViewModelProviders.of(this).get(GalleryCheckinViewModel.class);
        // The menu starts hidden. Single-photo mode below may show it again.
        checkinViewModel.hideMenu(false);
        // Menu visible hides the bars, which shows the blocking overlay. Menu hidden restores the
        // bars. The time-travel dot is cleared for good only after the menu has actually been seen
        // at least once.
        checkinViewModel.isMenuVisible().observe(this, again -> {
            if(again != null && again) {
                Timber.d("Menu visible");
                menuWasVisible = true;
                galleryViewModel.setBarsVisible(false);
            }else{
                Timber.d("Menu invisible");
                galleryViewModel.setBarsVisible(true);
                if(menuWasVisible && appState.isTimeTravelDotVisible()){
                    appState.setTimeTravelDotVisible(false);
                    galleryViewModel.setTimeTravelFeatureDotVisible(false);
                    checkinViewModel.setTimeTravelFeatureDotVisible(false);
                }
            }
        });
        //update user location
        GoldCamera.getInstance().getLocation().observe(this, location -> {
            if (location != null) {
                GeoLocation geoLocation = new GeoLocation();
                geoLocation.setLocation(location);
                checkinController.updateLocation(geoLocation);
            }
        });

        shareDialogViewModel = ViewModelProviders.of(this).get(ShareDialogViewModel.class);

        if(appetizeMode) {
            galleryFragment.getBackButton().setVisibility(View.INVISIBLE);
        }else{
            galleryViewModel.setTimeTravelFeatureDotVisible(appState.isTimeTravelDotVisible());
            checkinViewModel.setTimeTravelFeatureDotVisible(appState.isTimeTravelDotVisible());
            galleryFragment.getBackButton().setOnClickListener(view -> {
                if(appState.isLaunched()
                        && ImageAlbumsUtils.getInstance().getCurrentImageUri() != null
                        && ImageAlbumsUtils.getInstance().getCurrentImageUri().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {// before go back, pop up filter panel again
                    eventReporter.reportEvent(new ViewMenuEvent(false, false));
                    checkinViewModel.showMenu(true);
                }else{
                    eventReporter.reportEvent(new SelectButtonEvent(GalleryButton.BACK));
                    finish();
                }
            });
        }
        // Starts the loading spinner only for a fresh user selection. Selections made by code, or
        // already handled, are ignored here. The frame-page observer below ends the spinner.
        checkinViewModel.getSelectedCell().observe(this, cell -> {
            if(cell != null) {
                if (!checkinViewModel.isUserSelected() ||checkinViewModel.hasSelectionBeenHandled()) {
                    return;
                }
                poi = cell.getPoi();
                loadingStatus.startLoadingTimer(cell.getTitle());
            }
        });

        final AndroidPermissionChecker permissionChecker = new AndroidPermissionChecker(this);
        final AndroidPermissionRequester permissionRequester = new AndroidPermissionRequester(this);

        locationStatus = new LocationStatus(permissionChecker, GoldCamera.getInstance().getLocation());
        // Combines location, network and loading state into alerts. Both the check-in controller
        // and the alert box controller share this monitor.
        final AlertMonitor alertMonitor = new AlertMonitor(
                locationStatus,
                platform.getNetworkStatus(),
                loadingStatus.getLoadingState());
        checkinController = new GalleryCheckinController(
                platform,
                checkinViewModel,
                loadingStatus,
                alertMonitor);

        // Get a FramePageLoader for generating ready-to-render pages from Frames.
        final FrameLoader frameLoader = platform.getFrameLoader();
        final FramePageLoader framePageLoader = new FramePageLoader(
                frameLoader,
                platform.getFrameCacheRepository(),
                platform.getStickerCacheRepository(),
                platform.getFrameRenderer());

        // Load the frame pages.
        Transformations.switchMap(checkinViewModel.getSelectedCell(), selectedPoiPack -> {
            if (selectedPoiPack != null) {
                this.poi = selectedPoiPack.getPoi();
                boolean isLandscape = false;
                if (adapter != null && galleryFragment != null && galleryFragment.getPhotoViewPager() != null) {
                    final RecyclerGalleryAdapter.PageViewHolder pageViewHolder = adapter.getViewHolder(galleryFragment.getPhotoViewPager().getCurrentItem());
                    if(pageViewHolder != null){
                        isLandscape = pageViewHolder.isLandscape;
                    }
                }
                return framePageLoader.loadFramePages(poi, ScreenOrientation.PORTRAIT, checkinController.getSpaceTimeLocation(), isLandscape);
            } else {
                return null;
            }
        }).observe(this, pages -> {
            if (pages != null) {
                // If frames are waiting to be generated, launch ActivityFrames
                if (checkinViewModel.isUserSelected() && !checkinViewModel.hasSelectionBeenHandled()) {
                    checkinViewModel.setSelectionHandled(true);
                    Intent intent = new Intent(this, ActivityFrames.class);
                    String currentImage;
                    // In album mode the image is taken from the shared list at the pager's current
                    // position. In single-photo mode it is photoUri.
                    if(photoUri == null) {
                        currentImage = ImageAlbumsUtils.getInstance().getListImages().get(galleryFragment.getPhotoViewPager().getCurrentItem()).getUri();
                    }else{
                        currentImage = photoUri;
                    }
                    intent.putExtra("imageURL", currentImage);
                    final RecyclerGalleryAdapter.PageViewHolder pageViewHolder = adapter.getViewHolder(galleryFragment.getPhotoViewPager().getCurrentItem());
                    // Zoom, visible-region centre, POI, time-travel state, rotation and
                    // orientation are sent only when the current page's holder exists. Without it,
                    // ActivityFrames gets just the image URL.
                    if(pageViewHolder != null) {
                        intent.putExtra("zoom", pageViewHolder.zoomImage.getCurrentZoom());
                        RectF region = pageViewHolder.zoomImage.getZoomedRect();
                        intent.putExtra("scrollX", region.centerX());
                        intent.putExtra("scrollY", region.centerY());
                        intent.putExtra("poiKey", poi.getKey());
                        intent.putExtra("useTimeTravel", checkinController.isShowingTimeTravel());
                        intent.putExtra("rotation", getWindowManager().getDefaultDisplay().getRotation());
                        intent.putExtra("landscape", pageViewHolder.isLandscape);
                    }
                    startActivity(intent);
                    checkinViewModel.hideMenu(true);
                }
                // After pages are processed, update badge
                if (!appState.isFilterBadgeHidden() && pages.size() > 0) {
                    galleryViewModel.setBadgeCount(pages.size());
                    galleryViewModel.setBadgeVisible(true);
                }
                // Dismiss any loading spinner
                loadingStatus.finishLoadingTimer();
            }
        });
        // Observe whether frame loading is complete, to dismiss the loading spinner.
        framePageLoader.areAllPagesProcessed().observe(this, isAllProcessed -> {
            if (isAllProcessed != null && isAllProcessed) {
                // Stop loading when we know we're done processing page frames.
                loadingStatus.finishLoadingTimer();
            }
        });

        //observe update dialog view model
        if(!appState.isLaunched()) {
            platform.getUpdateViewModel().observe(this, event -> {
                if (event != null) {
                    UpdateViewModel updateViewModel = event.getDataIfNotHandled();
                    if (updateViewModel != null) {
                        QuickDialog.show(updateViewModel.getDialogViewModel(this), this);
                    }
                }
            });
        }

        if(appState.isLaunched()){///only show more button if it's launch from launch activity.
            galleryFragment.getLaunchMoreButton().setVisibility(View.VISIBLE);
        }

        final ViewPager pager = galleryFragment.getPhotoViewPager();
        // Album mode: neighbour pages are preloaded one on each side, and each page selection
        // updates the current item, the buttons and a debounced check-in.
        if(photoUri == null) {
            pager.setOffscreenPageLimit(1);
            pager.setPageTransformer(true, new DepthPageTransformer());
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Guards against positions beyond the shared list, which can lag behind the
                    // adapter's snapshot.
                    if (ImageAlbumsUtils.getInstance().getListImages().size() > position) {

                        if(position != 0) {// need slide at least one time then hide the badge
                            galleryViewModel.setBadgeVisible(false);
                            appState.setFilterBadgeHidden(true);
                        }
                        ImageAlbumsUtils.getInstance().setCurrentImageUri(ImageAlbumsUtils.getInstance().getListImages().get(position));
                        if (ImageAlbumsUtils.getInstance().getListImages().get(position).getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {// media image
                            galleryFragment.getFilterButtonContainer().setVisibility(View.VISIBLE);
                            galleryFragment.getEditButton().setVisibility(View.VISIBLE);

                            // Example: selecting page 2 stores count 5; swiping to page 3 within
                            // the second bumps the counter to 6, so page 2's delayed task sees 6,
                            // not 5, and skips. Only page 3 checks in, 1000 ms after it settled.
                            int checkinCount = checkinCounter.incrementAndGet();
                            blockingView.postDelayed(() -> {
                                // Only check in if no newer page has been selected meanwhile.
                                if (checkinCounter.get() == checkinCount) {
                                    checkinController.runTimeTravelCheckin(ImageAlbumsUtils.getInstance().getCurrentImageUri());
                                }
                            }, 1000);
                        } else{//video
                            galleryFragment.getFilterButtonContainer().setVisibility(View.INVISIBLE);
                            galleryFragment.getEditButton().setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }else{
            galleryFragment.getLaunchMoreButton().setVisibility(View.GONE);
            galleryFragment.getEditButton().setVisibility(View.GONE);
            galleryFragment.getDeleteButton().setVisibility(View.GONE);
            checkinViewModel.showMenu(false);
            if(savedInstanceState != null){
                String photoPath = savedInstanceState.getString("photoUri");
                if(photoPath != null){
                    photoUri = photoPath;
                }
            }
            ImageAlbumsUtils.GalleryPhoto photo = PhotoUtils.loadPhoto(this, Uri.parse(photoUri));
            checkinController.runTimeTravelCheckin(photo);
            // The photo is added to the shared list and made current, so the option-panel code,
            // which reads the singleton, works on it too. onResume trims the list back to its
            // first item if it grows beyond one.
            ImageAlbumsUtils.getInstance().getListImages().add(photo);
            ImageAlbumsUtils.getInstance().setCurrentImageUri(photo);
            adapter = new RecyclerGalleryAdapter(this, Collections.singletonList(photo));
            pager.setAdapter(adapter);
        }

        galleryFragment.getAlbumButton().setOnClickListener(view -> openGallery());

        galleryFragment.getLaunchMoreButton().setOnClickListener(view -> openGallery());

        galleryFragment.getMoreButton().setOnClickListener(v -> {

            eventReporter.reportEvent(new SelectButtonEvent(GalleryButton.MORE));
            // Opens the album list only when at least one album exists; otherwise it shows the
            // no-content dialog.
            if(ImageAlbumsUtils.getInstance().getPhotoAlbumSize() <= 0)
                showNoContentDialog();
            else
                startActivity(new Intent(ActivityGalleryPreview.this, ActivityAlbums.class));
        });

        // The filter button reports no select event of its own; onOptionPanelMenuClicked reports a
        // menu-view event for it.
        galleryFragment.getFilterButton().setOnClickListener(this::onOptionPanelMenuClicked);
        galleryFragment.getShareButton().setOnClickListener(view -> {
            eventReporter.reportEvent(new SelectButtonEvent(GalleryButton.SHARE));
            onOptionPanelMenuClicked(view);
        });
        galleryFragment.getEditButton().setOnClickListener(view -> {
            eventReporter.reportEvent(new SelectButtonEvent(GalleryButton.EDIT));
            onOptionPanelMenuClicked(view);
        });
        galleryFragment.getDeleteButton().setOnClickListener(view -> {
            eventReporter.reportEvent(new SelectButtonEvent(GalleryButton.DELETE));
            onOptionPanelMenuClicked(view);
        });
        // The overlay is shown only while the menu or share dialog hides the bars. Tapping it
        // closes both, which brings the bars back and removes the overlay.
        blockingView.setOnClickListener(view -> {
            checkinViewModel.hideMenu(true);
            shareDialogViewModel.hide();
        });

        // An open share dialog hides the bars. A null value counts as closed.
        shareDialogViewModel.isVisible().observe(this, aBoolean -> {
            galleryViewModel.setBarsVisible(!(aBoolean != null && aBoolean));
        });

        // When the menu shows/hides update the blocking view and bars.
        galleryViewModel.areBarsVisible().observe(this, barsVisible -> {
            if(barsVisible != null && barsVisible) {
                blockingView.setVisibility(View.GONE);
                Timber.d("Blocking gone");
            }else {
                Timber.d("Blocking visible");
                blockingView.setVisibility(View.VISIBLE);
            }
        });

        // Dismissing an alert turns time travel off in the check-in view model.
        final AlertTapHandler alertTapHandler = new AlertTapHandler(
                this,
                permissionRequester,
                permissionChecker,
                GoldCamera.getInstance().getLocation(),
                () -> {
                    // On dismissed.
                    checkinViewModel.setUseTimeTravel(false);
                });
        final AlertBoxController alertBoxController = new AlertBoxController(this, alertMonitor);
        alertBoxController.getAlertBox().observe(this, alert -> {
            if (alert != null) {
                // A tap on a poor-connection alert first resends the latest location, or an empty
                // GeoLocation when none is known, so the check-in can be retried. The shared tap
                // handler runs afterwards for every alert type.
                alert.setOnTapListener(type -> {
                    if(type == AlertType.PoorInternetConnection) {
                        GeoLocation geoLocation = new GeoLocation();
                        Location location = GoldCamera.getInstance().getLocation().getValue();
                        if (location != null) {
                            geoLocation.setLocation(location);
                        }
                        checkinController.updateLocation(geoLocation);
                    }
                    alertTapHandler.handleAlert(type);
                });
            }
            // Passed on even when null, so a cleared alert also clears the alert shown in the
            // menu.
            checkinViewModel.setAlert(alert);
        });
        eventReporter.setCurrentScreen(Screen.GALLERY);
    }

    /**
     * Shared click handler for the filter, share, edit and delete buttons; it branches on which
     * view was clicked. Content counts as missing only when the shared list exists but is empty
     * and no single photo is shown.
     */
    public void onOptionPanelMenuClicked(View v) {
        boolean hasPost = true;
        if ((ImageAlbumsUtils.getInstance().getListImages() != null && ImageAlbumsUtils.getInstance().getListImages().size() <= 0) && photoUri == null) {
            hasPost = false;
        }
        if (!hasPost) {
            showNoContentDialog();
        } else {
            if (v == galleryFragment.getFilterButton()) {
                // Bumping the counter cancels any pending delayed check-in from the pager, so only
                // this immediate check-in runs for the current item.
                checkinCounter.incrementAndGet();
                checkinController.runTimeTravelCheckin(ImageAlbumsUtils.getInstance().getCurrentImageUri());
                checkinViewModel.showMenu(true);

                eventReporter.reportEvent(new ViewMenuEvent(false, false));
                // The badge is dismissed permanently only if it was actually showing a non-zero
                // count.
                if (!appState.isFilterBadgeHidden() && galleryViewModel.getBadgeCount().getValue() != null
                        && galleryViewModel.getBadgeCount().getValue() != 0) {
                    galleryViewModel.setBadgeVisible(false);
                    appState.setFilterBadgeHidden(true);
                }
            } else if (v == galleryFragment.getShareButton()) {

                checkinViewModel.hideMenu(true);
                ImageAlbumsUtils.GalleryPhoto photo = ImageAlbumsUtils.getInstance().getCurrentImageUri();
                shareWithWatermark(photo);
            } else if (v == galleryFragment.getEditButton()) {
                checkinViewModel.hideMenu(true);
                Intent editIntent = new Intent(Intent.ACTION_EDIT);
                // The read grant lets the chosen editor open the content URI. The chooser opens
                // only if some activity handles ACTION_EDIT for images; otherwise a toast explains
                // why nothing happens.
                editIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                editIntent.setDataAndType(Uri.parse(ImageAlbumsUtils.getInstance().getCurrentImageUri().getUri()), "image/*");
                if(editIntent.resolveActivity(getPackageManager()) != null){
                    startActivity(Intent.createChooser(editIntent, "Select Application to Edit"));
                }else{
                    Toast.makeText(getApplicationContext(),"Your device does not have any application which can perform edit",Toast.LENGTH_SHORT).show();
                }

            } else if (v == galleryFragment.getDeleteButton()) {
                checkinViewModel.hideMenu(true);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The message matches the media type. The title is set to empty in both cases.
                if (ImageAlbumsUtils.getInstance().getCurrentImageUri().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                    builder.setTitle("");
                    builder.setMessage("Image will be deleted.");
                } else if (ImageAlbumsUtils.getInstance().getCurrentImageUri().getMediaType() == ImageAlbumsUtils.MediaType.VIDEO) {
                    builder.setTitle("");
                    builder.setMessage("Video will be deleted.");
                }

                builder.setPositiveButton("Delete", (dialog, which) -> {

                    // The index is taken before removal so a neighbour can be chosen afterwards.
                    // The content provider row is deleted, the item is removed from the shared
                    // list, and the pager gets a fresh copy.
                    int currentIndex = ImageAlbumsUtils.getInstance().getListImages().indexOf(ImageAlbumsUtils.getInstance().getCurrentImageUri());
                    ActivityGalleryPreview.this.getContentResolver().delete(Uri.parse(ImageAlbumsUtils.getInstance().getCurrentImageUri().getUri()), null, null);
                    ImageAlbumsUtils.getInstance().getListImages().remove(ImageAlbumsUtils.getInstance().getCurrentImageUri());
                    adapter.updateListImages(new ArrayList<>(ImageAlbumsUtils.getInstance().getListImages()));

                    if (ImageAlbumsUtils.getInstance().getListImages().size() > 0) {
                        // The previous item becomes current, or the new item at 0 when the first
                        // item was deleted. Example: deleting index 3 of 5 leaves 4 items and
                        // selects index 2; deleting index 0 selects the former second item.
                        // Deleting the only item leaves the list empty and nothing is selected.
                        int index = currentIndex > 0 ? (currentIndex - 1) : currentIndex;
                        if (ImageAlbumsUtils.getInstance().getListImages().get(index).getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                            galleryFragment.getFilterButtonContainer().setVisibility(View.VISIBLE);
                            galleryFragment.getEditButton().setVisibility(View.VISIBLE);
                        } else {
                            galleryFragment.getFilterButtonContainer().setVisibility(View.INVISIBLE);
                            galleryFragment.getEditButton().setVisibility(View.INVISIBLE);
                        }
                        ImageAlbumsUtils.getInstance().setCurrentImageUri(ImageAlbumsUtils.getInstance().getListImages().get(index));
                        if (ImageAlbumsUtils.getInstance().getListImages().size() > 1) {
                            // Jumping one page ahead without animation and then back with
                            // animation makes the pager visibly slide to the new current item,
                            // even when its position did not change.
                            galleryFragment.getPhotoViewPager().setCurrentItem(index + 1, false);
                            galleryFragment.getPhotoViewPager().setCurrentItem(index, true);
                        }
                    }

                    dialog.dismiss();
                    // Both dialog buttons reapply immersive mode and close the menu, because
                    // showing the dialog can bring the system bars back.
                    hideSystemUi();
                    checkinViewModel.hideMenu(true);
                });

                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    hideSystemUi();
                    checkinViewModel.hideMenu(true);
                });
                builder.setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Reads back the keys written in onSaveInstanceState. reloadImages uses them once it runs from
     * onResume.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //restore current image when activity is killed by OS.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentBucketName"))
                bucketName = savedInstanceState.getString("currentBucketName");
            if (savedInstanceState.containsKey("currentImageUri"))
                restoredImage = (ImageAlbumsUtils.GalleryPhoto) savedInstanceState.getSerializable("currentImageUri");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In landscape the check-in view gets 60% of the screen width and the full height. The
        // orientation passed is always PORTRAIT.
        Point point = new Point();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(point);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            checkinViewModel.setScreenOrientation(ScreenOrientation.PORTRAIT, (int)(point.x * .6), point.y);
        }else{
            checkinViewModel.setScreenOrientation(ScreenOrientation.PORTRAIT, point.x, point.y);
        }
        // Album mode reloads on every resume, so deletions or captures made on other screens show
        // up. In single-photo mode, a shared list that has grown past one item is cut back to its
        // first photo, which becomes current and the new photoUri.
        if(photoUri == null) {
            reloadImages();
        }else if(ImageAlbumsUtils.getInstance().getListImages().size() > 1) {
            ImageAlbumsUtils.GalleryPhoto photo = ImageAlbumsUtils.getInstance().getListImages().get(0);
            ImageAlbumsUtils.getInstance().setCurrentImageUri(photo);
            photoUri = photo.getUri();
            adapter.updateListImages(Collections.singletonList(photo));
        }
        PermissionChangeReporter.onResume(eventReporter, new AndroidPermissionChecker(this), Screen.GALLERY);
        locationStatus.onActivityResume();
        hideSystemUi();
    }

    /**
     * Saves the bucket, the current item and the single-photo URI only when each is non-null. The
     * keys are read back in onRestoreInstanceState and onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (ImageAlbumsUtils.getInstance().getCurrentBucketName() != null)
            outState.putString("currentBucketName", ImageAlbumsUtils.getInstance().getCurrentBucketName());
        if (ImageAlbumsUtils.getInstance().getCurrentImageUri() != null)
            outState.putSerializable("currentImageUri", ImageAlbumsUtils.getInstance().getCurrentImageUri());
        if (photoUri != null)
            outState.putString("photoUri", photoUri);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets an already queued watermark job finish but refuses new ones.
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus returns after dialogs and other windows close; immersive mode is reapplied then
        // because those can reveal the system bars.
        if (hasFocus) {
            hideSystemUi();
        }
    }
}
