package ixnofen.camera.photo.gallery.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.CursorIndexOutOfBoundsException;
import android.text.format.Formatter;
import android.util.Log;

import com.comcast.freeflow.core.IndexPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.task.PriorityAsyncTask;

/**
 * Calculates what the "Delete Photos" operation removes
 * in a background thread and asks the user to confirm it.
 * 
 */
class CalculateDeleteTask extends PriorityAsyncTask<DeleteMode, Void, Long> {
    /** The owner of this task */
    final DeletePhotosAction owner;

    /** Temp cache for selected resource ids */
    HashSet<Integer> selectedIds = null;

    /** Temp cache for relevant PhotoModels */
    List<PhotoModel> groupedPhotos = null;

	/**
	 * Initializes the task.
	 * 
     * @param owner
	 * 		the owner of the delete task.
	 */
	CalculateDeleteTask(DeletePhotosAction owner) {
        // Priority 0 for PriorityAsyncTask.
        super(0);
        this.owner = owner;
	}

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(Long aLong) {
        // Runs on the UI thread after the sizes are computed.
        showConfirmDialog(aLong);
    }

    @Override
    protected Long doInBackground(DeleteMode... params) {
        return calculateDeletionSize(params);
    }
    
    /**
     * Fills selectedIds and groupedPhotos as side effects; showConfirmDialog relies on them
     * afterwards.
     */
    protected Long calculateDeletionSize(DeleteMode... params) {
        // User response
        DeleteMode choice = params[0];

        // The list of selection items to parse through
        ArrayList<IndexPath> selection = owner.container.getCheckedItemPositions();

        // Outgoing map for selected resources saved
        selectedIds = new HashSet<>(selection.size());
        // Photos to mark modified after confirmation; only filled for DELETE_HIDDEN.
        groupedPhotos = new LinkedList<>();

        long calculatedBytes = 0;

        // Collect all the files from all sections
        for (int i = 0; i < selection.size() && !isCancelled(); i++) {
            IndexPath item = selection.get(i);
            // Headers/dividers are ignored
            if (item.positionInSection == -1) continue;

            // Extracts section data
            EventSection section = owner.photoRepository.getActiveSections().get(item.section);
            PhotoModel photoModel = (PhotoModel) section.getDataAtIndex(item.positionInSection);
            if (photoModel == null) {
                // No data for this element
                continue;
            }

            try {
                // Looked up even when the photo will not be deleted; a missing file skips the
                // whole item, hidden members included.
                long currentFileLength = MediaUtils.getFileSize(owner.activity, photoModel.photoResourceId);

                // Determine if the feature is a group
                if (section.hasHiddenGroupMembers(photoModel)) {
                    // Determine if the featured photo should be removed or not
                    if (choice == DeleteMode.DELETE_FEATURED || choice == DeleteMode.DELETE_ALL) {
                        // add returns false for duplicates, so each file's size counts once.
                        if (selectedIds.add(photoModel.photoResourceId)) {
                            calculatedBytes += currentFileLength;
                        }
                    }
                    // Determine if the hidden group member should be deleted or not
                    if (choice == DeleteMode.DELETE_ALL || choice == DeleteMode.DELETE_HIDDEN) {
                        // Searches for the grouped photos
                        List<PhotoModel> models = section.getHiddenModels();

                        for (int hi = 0; hi < models.size(); hi++) {
                            PhotoModel groupedModel = models.get(hi);
                            // Determine if this hidden model is part of the featured photo's group
                            if (groupedModel.groupId.equalsIgnoreCase(photoModel.groupId)) {
                                try {
                                    long groupedModelFileLength = MediaUtils.getFileSize(owner.activity, groupedModel.photoResourceId);

                                    if (selectedIds.add(groupedModel.photoResourceId)) {
                                        calculatedBytes += groupedModelFileLength;
                                    }
                                }
                                catch(CursorIndexOutOfBoundsException e) {
                                    Log.e(owner.TAG, "Resource not found: " + groupedModel.photoResourceId);
                                }
                                catch(IllegalArgumentException e) {
                                    Log.e(owner.TAG, "Resource not found: " + groupedModel.photoResourceId);
                                }
                            }
                        }
                    }
                    if (choice == DeleteMode.DELETE_HIDDEN) {
                        // The featured photo is in the section's list too, so the loop adds it once.
                        // The raw cast assumes every model in the section is a PhotoModel.
                        List<PhotoModel> fullGroup = (List<PhotoModel>) (List) section.getData();
                        for (PhotoModel model : fullGroup) {
                            if (model != null) {
                                // Determine if this model is part of the featured photo's group
                                if (model.groupId.equalsIgnoreCase(photoModel.groupId)) {
                                    Log.e("Deletion", "Photo from the same group as the featured photo was found: " + photoModel.groupId);
                                    groupedPhotos.add(model);
                                }
                            }
                        }
                    }
                }
                else {
                    // Non-grouped meta data
                    if (selectedIds.add(photoModel.photoResourceId)) {
                        calculatedBytes += currentFileLength;
                    }
                }
            }
            catch(CursorIndexOutOfBoundsException e) {
                Log.e(owner.TAG, "Resource not found: " + photoModel.photoResourceId);
                continue;
            }
            catch(IllegalArgumentException e) {
                Log.e(owner.TAG, "Resource not found: " + photoModel.photoResourceId);
                continue;
            }
        }

        return calculatedBytes;
    }

    /**
     * Runs on the UI thread; count comes from selectedIds, which was filled in the background.
     */
    protected void showConfirmDialog(Long calculatedBytes) {
        int count = selectedIds.size();
        // Checks there is a selection at all
        if(count < 1) {
            owner.activity.showWarning(R.string.action_mode_delete_no_selection_toast);
        }
        else {
            // Measure deletion size in bytes
            String totalSize = Formatter.formatShortFileSize(owner.activity, calculatedBytes);

            // Builds result message
            String real_message = owner.getFormattedString(count > 1
                    ? R.string.action_mode_delete_confirm_message_multi_format
                    : R.string.action_mode_delete_confirm_message_format, count);

            new AlertDialog.Builder(owner.activity)
                    .setTitle(R.string.action_mode_delete_confirm_title)
                    .setMessage(real_message)
                    .setPositiveButton(R.string.action_mode_delete_confirm_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The set is wrapped unmodifiable; the task copies it before handing
                            // it to the repository.
                            new DeleteFilesTask(owner).execute(Collections.unmodifiableSet(selectedIds));
                            // Marked right after the delete task starts, not after it finishes.
                            for (PhotoModel model : groupedPhotos) {
                                owner.photoRepository.markPhotoModified(model);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        }
    }
}
