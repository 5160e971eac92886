/*
 * Lists the device's photo albums from ImageAlbumsUtils in a two-column grid. Each cell shows the
 * album's last image, loaded through Glide, along with its name and item count. Tapping a cell
 * opens ActivityGallery for that bucket with canHandleBack set, then finishes this screen. The
 * adapter can also run a background ThumbLoaderTask that fills a bitmap list and refreshes the
 * grid after each album; onDestroy cancels that task if it is still running. Because this class
 * extends AbstractAppPauseActivity, its lifecycle is counted toward the application's pause and
 * resume callbacks.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.userevent.BackEvent;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.components.ItemOffsetDecoration;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityAlbums extends AbstractAppPauseActivity {

    List<ImageAlbumsUtils.GalleryPhotoAlbum> albums;
    AlbumsRecyclerAdapter adapter;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Albums");
        // The album list is fetched once at creation and is not refreshed on resume.
        albums = ImageAlbumsUtils.getInstance().getPhotoAlbumList();

        recyclerView = findViewById(R.id.recyclerViewAlbums);

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);

        // The 2dp gap is converted to pixels for the screen density; at density 3.0 it becomes
        // 6px.
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics()));

        recyclerView.addItemDecoration(itemDecoration);

        adapter = new AlbumsRecyclerAdapter(getApplicationContext(), albums);

        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover an adapter whose loader was never started. cancel(true) may
        // interrupt the worker thread, and doInBackground also checks isCancelled between albums.
        if (adapter != null && adapter.getThumbLoaderAsync() != null &&
                adapter.getThumbLoaderAsync().getStatus() == AsyncTask.Status.RUNNING) {
            adapter.getThumbLoaderAsync().cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up button closes the screen without reporting a BackEvent; only onBackPressed
            // reports one.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The event is reported after super.onBackPressed has already begun finishing the
        // activity.
        GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new BackEvent());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive sticky mode is reapplied each time the window regains focus, because the
            // flags can be cleared while focus is away.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }


    /**
     * Binds album rows to the grid and owns the optional thumbnail loading task.
     */
    public class AlbumsRecyclerAdapter extends RecyclerView.Adapter<AlbumViewHolder> {

        private List<ImageAlbumsUtils.GalleryPhotoAlbum> albums;
        private List<Bitmap> thumbnails;
        private ThumbLoaderTask thumbLoader;

        public AlbumsRecyclerAdapter(Context context, List<ImageAlbumsUtils.GalleryPhotoAlbum> albums) {
            this.albums = albums;
            thumbnails = new ArrayList<Bitmap>();
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflating with a null parent means layout params declared on the item's root view
            // are not applied.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_album, null);
            AlbumViewHolder albumViewHolder = new AlbumViewHolder(v, new IAlbumHolderClick() {
                @Override
                public void onAlbumClick(int position) {
                    Intent intent = new Intent(ActivityAlbums.this, ActivityGallery.class);
                    intent.putExtra("bucketName", albums.get(position).getBucketName());
                    // canHandleBack makes the gallery reopen this screen on back or up, since this
                    // activity finishes right after starting it.
                    intent.putExtra("canHandleBack", true);
                    startActivity(intent);
                    finish();
                }
            });
            return albumViewHolder;
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder viewHolder, int position) {
            // Glide ties the request to this activity's lifecycle and shows the loading drawable
            // until the bitmap is decoded.
            Glide.with(ActivityAlbums.this).asBitmap()
                    .placeholder(R.drawable.ic_loading)
                    .load(Uri.parse(albums.get(position).getLastImageUri()))
                    .into(viewHolder.imageViewAlbumPreview);

            viewHolder.textViewAlbumName.setText(albums.get(position).getBucketName());
            // A count of 12 is shown as "(12)".
            viewHolder.textViewAlbumCount.setText(String.format("(%d)", albums.get(position).getTotalCount()));
        }

        @Override
        public int getItemCount() {
            // A null album list yields zero rows instead of throwing.
            return (null != albums ? albums.size() : 0);
        }

        public ThumbLoaderTask getThumbLoaderAsync() {
            return thumbLoader;
        }

        public void startThumbLoader() {
            // The task runs at most once per adapter; the finished task stays referenced, so later
            // calls do nothing.
            if (thumbLoader == null) {
                thumbLoader = new ThumbLoaderTask(albums, thumbnails, this);
                thumbLoader.execute();
            }
        }

        private class ThumbLoaderTask extends AsyncTask<Void, Void, Void> {
            private List<ImageAlbumsUtils.GalleryPhotoAlbum> albums;
            private List<Bitmap> thumbnails;
            private AlbumsRecyclerAdapter adapter;

            ThumbLoaderTask(List<ImageAlbumsUtils.GalleryPhotoAlbum> albums, List<Bitmap> thumbnails, AlbumsRecyclerAdapter adapter) {
                this.albums = albums;
                this.thumbnails = thumbnails;
                this.adapter = adapter;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // After cancellation the loop keeps iterating but skips the thumbnail work for the
                // remaining albums.
                for (ImageAlbumsUtils.GalleryPhotoAlbum album : albums) {
                    if (!isCancelled()) {
                        thumbnails.add(ImageAlbumsUtils.getInstance().getImageThumbsForUri(album.getLastImageUri()));
                        // publishProgress runs onProgressUpdate on the main thread, which
                        // refreshes the whole grid after each thumbnail.
                        publishProgress();
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The card is the click target, and each click passes the holder's position to the adapter's
     * listener.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ImageView imageViewAlbumPreview;
        protected TextView textViewAlbumName;
        protected TextView textViewAlbumCount;
        protected CardView cardView;
        public IAlbumHolderClick mListener;

        public AlbumViewHolder(View v, IAlbumHolderClick listener) {
            super(v);
            mListener = listener;
            imageViewAlbumPreview = v.findViewById(R.id.imageViewAlbumPreview);
            textViewAlbumName = v.findViewById(R.id.textViewAlbumName);
            textViewAlbumCount = v.findViewById(R.id.textViewAlbumCount);
            cardView = v.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects where the holder is bound now.
            mListener.onAlbumClick(getPosition());
        }
    }

    public interface IAlbumHolderClick {
        void onAlbumClick(int position);
    }

}
