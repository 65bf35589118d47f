/*
 * Every callback wraps a new DBSyncTask in a Runnable and posts it to the handler, so the sync
 * runs on the handler's thread and in posting order instead of on the caller's thread. Each
 * callback syncs a single document type for the section or model it receives. PhotoManager's
 * context and database are read when the Runnable runs, not when it is posted. Nothing is
 * coalesced, so repeated callbacks queue repeated syncs.
 */
package ixnofen.camera.photo.gallery.photo;

import android.os.Handler;

import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.task.DBSyncTask;
import ixnofen.camera.photo.gallery.task.DBSyncTask.DOC_TYPE;

/**
 * implements photo events: EventSectionListener and posts a DB sync task
 * to the handler
 */
class SectionListener implements EventSectionListener{

    /**
     * Supplies the context and database for every posted task.
     */
    final PhotoManager syncManager;
    private Handler handler;

    public SectionListener(final PhotoManager syncManager, Handler handler) {
        this.syncManager = syncManager;
        this.handler = handler;
    }
    /**
     * duplicates marked
     */
    @Override
    public void onDuplicatesMarked(final EventSection section) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new DBSyncTask(syncManager.context, syncManager.database,
                        section, 1).syncDocuments(
                        new DOC_TYPE[]{DOC_TYPE.EVENT_SET_PROPERTIES});
            }
        });

    }

    /**
     * section changed
     */
    @Override
    public void onSectionChanged(final EventSection section) {
        // Syncs the section's EVENT document.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new DBSyncTask(syncManager.context, syncManager.database,
                        section, 1).syncDocuments(   new DOC_TYPE[]{DOC_TYPE.EVENT});
            }
        });

    }

    /**
     * location changed
     */
    @Override
    public void onLocationChanged(final EventSection section) {
        // Syncs the section's EVENT_ADDRESS document.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new DBSyncTask(syncManager.context, syncManager.database,
                        section, 1).syncDocuments(   new DOC_TYPE[]{DOC_TYPE.EVENT_ADDRESS});
            }
        });

    }

    /**
     * collapsed
     */
    @Override
    public void onCollapsed(final EventSection section) {
        // Syncs the section's EVENT_PHOTOS document.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new DBSyncTask(syncManager.context, syncManager.database,
                        section, 1).syncDocuments(   new DOC_TYPE[]{DOC_TYPE.EVENT_PHOTOS});
            }
        });


    }

    /**
     * model is changed
     */
    @Override
    public void onModelChanged(final PhotoModel model) {
        // This is the only callback that passes a PhotoModel instead of a section. It syncs that
        // photo's PHOTO_RANK document.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new DBSyncTask(syncManager.context, syncManager.database,
                        model, 1).syncDocuments(    new DOC_TYPE[]{DOC_TYPE.PHOTO_RANK});
            }
        });
    }

    /**
     * duplicates cleared
     */
    @Override
    public void onDuplicatesCleared(final EventSection section) {
        // Syncs PHOTO_SET_PROPERTIES for the section.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new DBSyncTask(syncManager.context, syncManager.database,
                        section, 1).syncDocuments( new DOC_TYPE[]{DOC_TYPE.PHOTO_SET_PROPERTIES});
            }
        });


    }
}
