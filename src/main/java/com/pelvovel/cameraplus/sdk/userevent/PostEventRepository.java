/*
 * Queues post events in a local Room table and uploads them in batches. addEvent converts an event
 * and passes it to the inherited add(); onEntityAdd is the override that writes the row. sync()
 * links events to posts, marks pending rows and sends every in-process row in one request. The
 * response callback then deletes those rows or queues them again. Each path through sync() ends
 * with finishSyncing(); when a request is sent, that call happens inside the callback.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.PostEventRequest;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.SyncService;
import com.pelvovel.cameraplus.sdk.post.PostEntity;
import com.pelvovel.cameraplus.sdk.post.PostRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class PostEventRepository extends SyncService<PostEventEntity> {

    private PostEventDao postEventDao;
    private PostRepository postRepository;
    private CameraPlusClient cameraPlusClient;

    public PostEventRepository(Context context, PostRepository postRepository, CameraPlusClient cameraPlusClient) {
        // A single-thread executor runs the tasks submitted to it one at a time, in submission
        // order.
        super(0L, Executors.newSingleThreadExecutor());
        this.postRepository = postRepository;
        this.cameraPlusClient = cameraPlusClient;
        PostEventDatabase db = PostEventDatabase.getDatabase(context);
        postEventDao = db.postEventDao();
    }

    public void addEvent(PostEvent postEvent) {
        add(postEvent.toEntity());
    }

    @Override
    protected void onEntityAdd(PostEventEntity entity) {
        postEventDao.insert(entity);
    }

    @Override
    protected void sync() {
        Timber.d("Syncing post events");
        // Events saved before their post was known get their postId from PostRepository by path.
        // Events whose post is still not found are left unchanged.
        PostEventEntity[] eventsWithoutPostId = postEventDao.getEventsWithoutPostId();
        List<PostEventEntity> postIdIsSet = new ArrayList<>();
        for (PostEventEntity postEvent : eventsWithoutPostId) {
            PostEntity post = postRepository.getPost(postEvent.getPath());
            if (post != null) {
                postEvent.setPostId(post.getPostId());
                postIdIsSet.add(postEvent);
            }
        }
        postEventDao.update(postIdIsSet);

        // Step-0 rows become step 1 so they belong to the batch read back below.
        PostEventEntity[] events = postEventDao.getUnprocessedEvents();
        for (PostEventEntity event : events) {
            event.setProcessStep(1);
        }
        postEventDao.update(Arrays.asList(events));

        PostEventEntity[] eventsInProcess = postEventDao.getInProcessEvents();
        if (eventsInProcess.length > 0) {
            // The response arrives in a callback, so its handling is submitted to the executor.
            // finishSyncing() runs only after the rows have been deleted or reset.
            cameraPlusClient.processRequest(new PostEventRequest(eventsInProcess), resource -> getExecutor().execute(() -> {
                if (resource.getStatus() == Resource.Status.SUCCESS) {
                    postEventDao.deleteEvents(Arrays.asList(eventsInProcess));
                    Timber.d("%d post events uploaded", eventsInProcess.length);
                } else {
                    // Resetting to step 0 puts these rows back among the unprocessed ones, so a
                    // later sync marks and sends them again.
                    for (PostEventEntity event : eventsInProcess) {
                        event.setProcessStep(0);
                    }
                    postEventDao.update(Arrays.asList(eventsInProcess));
                    Timber.d("%d post events failed to upload", eventsInProcess.length);
                }
                finishSyncing();
            }));
        } else {
            Timber.d("No post events to upload");
            finishSyncing();
        }
    }

}
