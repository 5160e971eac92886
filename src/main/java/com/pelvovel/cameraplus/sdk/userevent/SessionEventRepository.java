/*
 * Writes each added session event into Room and uploads the queue in one request when a sync runs.
 * sync moves every queued row to step 1 and fills in missing session ids. It then sends all step-1
 * rows, and either deletes them on success or puts them back at step 0 on failure. The upload
 * callback goes back onto SyncService's executor before it touches the DAO, and each branch of
 * sync ends in finishSyncing.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.SessionEventRequest;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.SyncService;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.venue.VenueRepository;

import java.util.Arrays;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Queues session events in Room and uploads them in batches, like PostEventRepository. Uploads
 * wait until the user has a session; events recorded before it (such as the first start, before
 * registration) are sent with that session id.
 */
public class SessionEventRepository extends SyncService<SessionEventEntity> {

    private SessionEventDao sessionEventDao;
    private CameraPlusClient cameraPlusClient;
    private UserRepository userRepository;
    private VenueRepository venueRepository;

    public SessionEventRepository(Context context, CameraPlusClient cameraPlusClient,
                                  UserRepository userRepository, VenueRepository venueRepository) {
        super(0L, Executors.newSingleThreadExecutor());
        this.cameraPlusClient = cameraPlusClient;
        this.userRepository = userRepository;
        this.venueRepository = venueRepository;
        sessionEventDao = PostEventDatabase.getDatabase(context).sessionEventDao();
    }

    public void addEvent(SessionEvent sessionEvent) {
        add(sessionEvent.toEntity());
    }

    @Override
    protected void onEntityAdd(SessionEventEntity entity) {
        sessionEventDao.insert(entity);
    }

    @Override
    protected void sync() {
        // getUser() is dereferenced directly, so a user object must exist even before
        // registration; only its session id may be null.
        String sessionId = userRepository.getUser().getSessionId();
        if (sessionId == null) {
            Timber.d("No session yet, session events wait");
            finishSyncing();
            return;
        }
        // Queued rows move to step 1 here, so events added while the upload runs stay at step 0
        // for the next sync.
        SessionEventEntity[] events = sessionEventDao.getUnprocessedEvents();
        for (SessionEventEntity event : events) {
            event.setProcessStep(1);
            // An event recorded before any session existed takes the current one. For example, a
            // first-start event queued with a null session id is sent under the id the user got at
            // registration.
            if (event.getSessionId() == null || event.getSessionId().isEmpty()) {
                event.setSessionId(sessionId);
            }
        }
        // Written back before the batch is read, so the step-1 query below sees these rows with
        // their filled-in session ids.
        sessionEventDao.update(Arrays.asList(events));

        // The batch is read again from the database instead of reusing events, so it also includes
        // any rows that were already at step 1.
        SessionEventEntity[] eventsInProcess = sessionEventDao.getInProcessEvents();
        if (eventsInProcess.length > 0) {
            cameraPlusClient.processRequest(new SessionEventRequest(eventsInProcess, venueRepository),
                    resource -> getExecutor().execute(() -> {
                        if (resource.getStatus() == Resource.Status.SUCCESS) {
                            // Deletes exactly the rows that were sent, so events queued during the
                            // upload are kept.
                            sessionEventDao.deleteEvents(Arrays.asList(eventsInProcess));
                            Timber.d("%d session events uploaded", eventsInProcess.length);
                        } else {
                            // On any status other than SUCCESS, the whole batch goes back to step
                            // 0 and is sent again as a unit on a later sync.
                            for (SessionEventEntity event : eventsInProcess) {
                                event.setProcessStep(0);
                            }
                            sessionEventDao.update(Arrays.asList(eventsInProcess));
                            Timber.d("%d session events failed to upload", eventsInProcess.length);
                        }
                        finishSyncing();
                    }));
        } else {
            // An empty batch still calls finishSyncing, so no branch leaves the sync open.
            finishSyncing();
        }
    }
}
