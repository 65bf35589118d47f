/*
 * Holds the container, the photo manager and the activity, and turns a mode into a Task whose
 * start builds a DeletePhotosAction from them and triggers it. Creating the task touches no
 * photos; the work happens only when start is called.
 */
package ixnofen.camera.photo.gallery.util;

import com.comcast.freeflow.core.FreeFlowContainer;

import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.PhotoManager;

/**
 * Creates the tasks that the grid's action mode starts.
 */
public class PhotoGridActionModeTaskFactory {
    public enum MODE { ACTION_MODE_DELETE }

    public interface Task {
        void start();
    }

    private final FreeFlowContainer container;
    private final PhotoManager photoRepository;
    private final PhotoGridActivity activity;

    public PhotoGridActionModeTaskFactory(FreeFlowContainer container, PhotoManager photoRepository, PhotoGridActivity activity) {
        this.container = container;
        this.photoRepository = photoRepository;
        this.activity = activity;
    }

    /** ACTION_MODE_DELETE is the only mode: its task deletes the checked photos. */
    public Task createTask(MODE mode) {
        // The mode argument is not read, so every call returns the same kind of task.
        return new Task() {
            @Override
            public void start() {
                // A fresh action is built on each start, so the task can be started more than
                // once.
                new DeletePhotosAction(container, photoRepository, activity).onDeleteClicked();
            }
        };
    }
}
