package com.pelvovel.cameraplus.sdk.post;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.PostRequest;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.userevent.PostEventDatabase;
import com.pelvovel.cameraplus.sdk.venue.VenueRepository;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Records each saved photo or video as a post, locally at once and then on the server, whose post
 * id post events wait for. Stored in the PostEventDatabase.
 */
public class PostRepository {

    private CameraPlusClient client;
    private UserRepository userRepository;
    private VenueRepository venueRepository;
    private PostDao postDao;
    private Executor executor;

    public PostRepository(Context context, CameraPlusClient client, UserRepository userRepository,
                          VenueRepository venueRepository) {
        this.client = client;
        this.userRepository = userRepository;
        this.venueRepository = venueRepository;
        this.postDao = PostEventDatabase.getDatabase(context).postDao();
        this.executor = Executors.newSingleThreadExecutor();
    }

    public void addNewPost(String path, FrameInfo frameInfo, int orientation, boolean fromCamera, boolean isPhoto) {
        addNewPost(path, frameInfo, orientation, fromCamera, isPhoto, false);
    }

    /**
     * path is the key getPost finds the post by: the photo's content Uri string or the video's file
     * path. frameInfo is null for media saved without a frame. The server gets the source
     * "camera", "gallery" or, for a time-travel frame, "gallery_past", and the type "photo" or
     * "video".
     */
    public void addNewPost(String path, FrameInfo frameInfo, int orientation, boolean fromCamera,
                           boolean isPhoto, boolean timeTravel) {
        executor.execute(() -> {
            PostEntity post = new PostEntity();
            post.setPath(path);
            post.setFrameId(frameInfo != null ? frameInfo.getId() : 0);
            postDao.insert(post);

            String source = fromCamera ? "camera" : timeTravel ? "gallery_past" : "gallery";
            PostRequest request = new PostRequest(userRepository.getUser(), post.getFrameId(),
                    frameInfo != null ? frameInfo.getRetailerLocationId() : 0, orientation, source,
                    frameInfo != null ? venueRepository.getVenue(frameInfo.getVenueId()) : null,
                    isPhoto ? "photo" : "video");
            client.processRequest(request, resource -> executor.execute(() -> {
                if (resource.getStatus() == Resource.Status.SUCCESS) {
                    postDao.setPostId(path, resource.getData().getPostId());
                } else {
                    Timber.e("Post %s was not created: %s", path, resource.getCode());
                }
            }));
        });
    }

    /**
     * Blocks on the database, so call it off the main thread. Null when nothing was saved under
     * that key.
     */
    public PostEntity getPost(String path) {
        return postDao.getPost(path);
    }
}
