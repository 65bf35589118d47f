package ixnofen.camera.photo.gallery.util;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.comcast.freeflow.core.FreeFlowContainer;

import java.util.HashSet;
import java.util.Set;

import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.task.PriorityAsyncTask;

/**
 * A task that handles the actual deletion of photos on Android.
 *
 */
class DeleteFilesTask extends PriorityAsyncTask<Set<Integer>, Void, Integer> {
    /** The parent {@code Action} that encompasses this task */
    final DeletePhotosAction owner;

    /** Progress dialog */
    ProgressDialog progressDialog = null;
    /** Number of photos to delete */
    int totalCount = 0;

    /**
     * Bound to the main looper so the repository can post UI work from the background thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Creates the task for the given parent action.
     *
     * @param owner
     *      the owner of the task.
     */
    DeleteFilesTask(DeletePhotosAction owner) {
        // Priority 0 for PriorityAsyncTask.
        super(0);
        this.owner = owner;
    }

    @Override
    protected void onPreExecute() {
        // Keep track of when the task is actually running
        owner.activity.showLoading(true);
    }

    @Override
    protected Integer doInBackground(Set<Integer>... files) {
        Set<Integer> photoIds = files[0];
        // Set here on the background thread.
        totalCount = photoIds.size();
        // Photos leave the repository before the files are deleted, so a cancelled run can leave
        // entries removed whose files still exist.
        owner.photoRepository.removePhotosByResourceIds(handler, new HashSet<>(photoIds));

        int deletedCount = 0;
        // Deletes each file
        for (Integer uid : photoIds) {
            // Allow for the task to be cancelled on the fly
            if (isCancelled()) {
                // Cancellation stops further deletes; files already deleted stay deleted.
                break;
            } else {
                int count = MediaUtils.deleteImage(owner.activity, uid);
                // Missing resources add 0, so the total can be below totalCount.
                deletedCount += count;
            }
        }

        // Number of deleted rows
        return deletedCount;
    }

    @Override
    protected void onPostExecute(Integer result) {
        onDeleteSucceeded(result);
    }

    @Override
    protected void onCancelled(Integer result) {
        onDeleteCancelled(result);
    }

    protected void onDeleteSucceeded(Integer deletedCount) {
        // Reset selection and choice mode
        owner.activity.showLoading(false);
        // Both outcomes reset the container to choice mode 3 and refresh the views.
        owner.container.setChoiceMode(FreeFlowContainer.CHOICE_MODE_MULTIPLE_MODAL);
        owner.activity.refreshViews(true);

        // Report results to the user
        owner.activity.showWarning(owner.getString(R.string.action_mode_delete_task_success_toast));
    }

    protected void onDeleteCancelled(Integer result) {
        owner.activity.showLoading(false);
        owner.container.setChoiceMode(FreeFlowContainer.CHOICE_MODE_MULTIPLE_MODAL);
        owner.activity.refreshViews(true);

        owner.activity.showWarning(owner.getString(R.string.action_mode_delete_task_cancelled_toast));
    }
}
