/*
 * Shows a grid of the media in one bucket, or in the "Recent" timeline. The bucket comes from the
 * intent extra; failing that, from ImageAlbumsUtils' current bucket; and with neither, the screen
 * falls back to the timeline. Each onResume reloads the list and hands it to the adapter. Tapping
 * an item copies the shown list into ImageAlbumsUtils' shared list and records the current image
 * and bucket. It then either opens ActivityGalleryPreview or finishes, depending on AppState's
 * gallery-selector flag. When the screen is launched from ActivityAlbums, canHandleBack makes both
 * back and up reopen the albums.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.userevent.BackEvent;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityGallery extends AbstractAppPauseActivity {
    private GridView gridView;
    private String bucketName;
    private GalleryRecyclerAdapter adapter;
    private boolean recentShown;
    private List<ImageAlbumsUtils.GalleryPhoto> photos;
    private boolean canHandleBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_gallery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bucketName = getIntent().getStringExtra("bucketName");
        getSupportActionBar().setTitle(bucketName);
        canHandleBack = getIntent().getBooleanExtra("canHandleBack", false);
        gridView = findViewById(R.id.gridViewGallery);

        adapter = new GalleryRecyclerAdapter(getApplicationContext());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // "Recent" is compared case-insensitively and stored as null, which sends a later
            // resume with no extra down the timeline path.
            ImageAlbumsUtils.getInstance().setCurrentBucketName(bucketName.equalsIgnoreCase("recent") ? null : bucketName);
            // The shared list is refilled in place with this screen's photos in grid order, so the
            // recorded position matches its index.
            ImageAlbumsUtils.getInstance().getListImages().clear();
            ImageAlbumsUtils.getInstance().getListImages().addAll(photos);
            // photos is the list loaded in the last onResume, the same one the adapter shows, so
            // the grid position picks the tapped item.
            ImageAlbumsUtils.getInstance().setCurrentImageUri(photos.get(position));

            // The selector flag chooses between opening the preview screen and finishing back to
            // the screen below.
            if (GoldCamera.getInstance().getAppState().isShowGallerySelector()) {
                Intent intent = new Intent(this, ActivityGalleryPreview.class);
                startActivity(intent);
            } else {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            // ActivityAlbums finished itself when it opened this screen, so it is started again
            // here.
            if (canHandleBack) {
                startActivity(new Intent(this, ActivityAlbums.class));
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // A BackEvent is reported only from the back key, not from the up button.
        GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new BackEvent());

        if (canHandleBack) {
            startActivity(new Intent(this, ActivityAlbums.class));
        }

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // bucketName is null only when the intent carried no extra; the current bucket from
        // ImageAlbumsUtils is used in that case.
        if (bucketName == null) {
            bucketName = ImageAlbumsUtils.getInstance().getCurrentBucketName();
        }

        // Once the timeline has been shown, recentShown keeps later resumes on it. With no extra
        // and no current bucket, the first resume sets "Recent" and recentShown, and every later
        // resume takes the else branch again.
        if (bucketName != null && !recentShown) {
            photos = ImageAlbumsUtils.getInstance().getPhotoImagesForBucket(bucketName);
        } else {
            bucketName = "Recent";
            recentShown = true;
            photos = ImageAlbumsUtils.getInstance().getGalleryTimelineImages();
        }

        // The adapter keeps this same list reference, which the click handler also indexes.
        adapter.update(photos);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * BaseAdapter that feeds the GridView, reusing the album item layout for each media cell.
     */
    public class GalleryRecyclerAdapter extends BaseAdapter {

        private Context context;
        private List<ImageAlbumsUtils.GalleryPhoto> photos;
        private LayoutInflater inflater;

        public GalleryRecyclerAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            List<Integer> selectedImagePosition = new ArrayList<>();

            // The list starts empty, so getCount returns 0 until the first update in onResume.
            photos = new ArrayList<>();

        }

        public void update(List<ImageAlbumsUtils.GalleryPhoto> photos) {
            this.photos = photos;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageViewHolder imageViewHolder;

            // The holder is stored as the view's tag, so a recycled cell skips the findViewById
            // lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_album, parent, false);
                imageViewHolder = new ImageViewHolder(convertView);
                convertView.setTag(imageViewHolder);
            } else {
                imageViewHolder = (ImageViewHolder) convertView.getTag();
            }

            //Video
            if (photos.get(position).getMediaType() != ImageAlbumsUtils.MediaType.PHOTO) {
                long durationInMs = photos.get(position).getDuration();
                // This computes minutes within the hour and seconds within the minute. For
                // 3,725,000 ms, that is 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, giving
                // "02:05".
                String duration = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(durationInMs) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationInMs)),
                        TimeUnit.MILLISECONDS.toSeconds(durationInMs) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMs))
                );

                // With a whole hour or more, the label gains an hour field, so the example above
                // becomes "01:02:05".
                if (TimeUnit.MILLISECONDS.toHours(durationInMs) > 0) {
                    duration = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(durationInMs),
                            TimeUnit.MILLISECONDS.toMinutes(durationInMs) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationInMs)),
                            TimeUnit.MILLISECONDS.toSeconds(durationInMs) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMs))
                    );
                }

                imageViewHolder.textViewAlbumName.setText(duration);
            } else {
                // A blank space overwrites any duration left in a recycled cell.
                imageViewHolder.textViewAlbumName.setText(" ");
            }

            // The error drawable replaces the image when the URI cannot be loaded.
            Glide.with(ActivityGallery.this)
                    .asBitmap()
                    .load(Uri.parse(photos.get(position).getUri()))
                    .placeholder(R.drawable.ic_loading)
                    .error(R.drawable.ic_error)
                    .into(imageViewHolder.imageViewAlbumPreview);

            return convertView;
        }
    }

    /**
     * Caches the views of the reused album item layout for one grid cell.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        protected ImageView imageViewAlbumPreview;
        protected TextView textViewAlbumName;
        protected TextView textViewAlbumCount;

        public ImageViewHolder(View v) {
            super(v);
            imageViewAlbumPreview = v.findViewById(R.id.imageViewAlbumPreview);
            textViewAlbumName = v.findViewById(R.id.textViewAlbumName);
            textViewAlbumCount = v.findViewById(R.id.textViewAlbumCount);
            // The count view in the album layout is hidden because media cells show no count.
            textViewAlbumCount.setVisibility(View.GONE);
        }
    }
}
