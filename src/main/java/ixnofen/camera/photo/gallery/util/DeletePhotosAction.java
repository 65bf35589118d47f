/*
 * Starts photo deletion from the grid's checked items. onDeleteClicked warns on an empty
 * selection; otherwise deletePhotos scans the selection for a closed group with hidden members. If
 * none is found, CalculateDeleteTask runs with DELETE_FEATURED. If one is found, a dialog first
 * asks which group members to remove and maps the chosen label to a DeleteMode.
 * CalculateDeleteTask then sizes the deletion and asks for confirmation before DeleteFilesTask
 * removes the files.
 */
package ixnofen.camera.photo.gallery.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.IndexPath;

import java.util.ArrayList;
import java.util.List;

import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;

/**
 * An action that handles deletion of photos in the {@link PhotoGridActivity}.
 *
 */
public class DeletePhotosAction extends AbstractGridAction {
    /** Tag for logging */
    final String TAG = DeletePhotosAction.class.getSimpleName();

    private final int limit = 100;

    public DeletePhotosAction(FreeFlowContainer container, PhotoManager photoRepository, PhotoGridActivity activity) {
        super(container, photoRepository, activity);

    }

    @Override
    public void onDeleteClicked() {
        // Header positions stay in this list and are skipped later, so a selection of only headers
        // passes this empty test.
        ArrayList<IndexPath> selectedItems = container.getCheckedItemPositions();
        if(selectedItems.isEmpty()) {
            // Tell the user that no selection has been made
            activity.showWarning(R.string.action_mode_delete_no_selection_toast);
        }
        else {
            deletePhotos(selectedItems);
        }
    }

    private void deletePhotos(List<IndexPath> selection) {
        // Indicates if the current selection includes grouped photos
        boolean hasGroups = false;

        // Determine if any of our selection is of grouped members
        for (IndexPath item : selection) {
            // Headers/dividers are ignored
            if (item.positionInSection == -1) continue;

            // Extracts section data
            EventSection section = photoRepository.getActiveSections().get(item.section);
            PhotoModel model = (PhotoModel)section.getDataAtIndex(item.positionInSection);
            // A group counts only when the model is not an open group member and its section still
            // hides other members of that group; one such item ends the scan.
            if (!model.groupOpenMember && section.hasHiddenGroupMembers(model)) {
                hasGroups = true;
                break;
            }
        }

        if (hasGroups) {
            // Let the user decide if group members are to be removed as well

            final int [] choice = { -1 };

            // Basic choice dialog
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.action_mode_delete_group_choice_title)
                    .setSingleChoiceItems(R.array.action_mode_delete_group_choices, -1, new DialogInterface.OnClickListener() {
                        // The one-element array carries the latest radio index out of this
                        // listener, since anonymous classes capture only effectively final locals;
                        // -1 means nothing is picked yet.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int index) {
                            // Cache the selection
                            choice[0] = index;
                        }
                    })
                    .setPositiveButton(R.string.action_mode_delete_group_choice_continue, new DialogInterface.OnClickListener() {
                        // This empty listener only makes the dialog create a positive button; its
                        // click handling is replaced after show.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            // getButton returns the button only after show, so the listener replacement below must
            // follow this call.
            dialog.show();

            // Assign behavior for execution without auto-closing
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Setting the button's own click listener bypasses the dialog's auto-dismiss, so the
            // dialog stays open when no option is picked and closes only through the dismiss after
            // a valid choice.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String [] choices = activity.getResources().getStringArray(R.array.action_mode_delete_group_choices);
                    // The bounds test rejects the starting value of -1.
                    if (choice[0] >= 0 && choice[0] < choices.length) {

                        DeleteMode deleteMode = DeleteMode.DELETE_FEATURED;
                        String selection = choices[choice[0]];
                        // The mode is found by comparing the chosen label with string resources,
                        // so the array entries must equal those strings; an unmatched label keeps
                        // DELETE_FEATURED.
                        if(selection.equals(getString(R.string.action_mode_delete_group_choice_all))) deleteMode = DeleteMode.DELETE_ALL;
                        else if(selection.equals(getString(R.string.action_mode_delete_group_choice_hidden))) deleteMode = DeleteMode.DELETE_HIDDEN;
                        else if(selection.equals(getString(R.string.action_mode_delete_group_choice_featured))) deleteMode = DeleteMode.DELETE_FEATURED;

                        // The task reads the container's checked items again rather than the
                        // selection list scanned above.
                        new CalculateDeleteTask(DeletePhotosAction.this).execute(deleteMode);
                        dialog.dismiss();
                    }
                    else {
                        // Let the user know they haven't selected anything
                        activity.showWarning(R.string.action_mode_delete_group_choice_nochoice_toast);
                    }
                }
            });
        }
        else {
            // No grouped photos selected: delete the featured photos directly
            new CalculateDeleteTask(this).execute(DeleteMode.DELETE_FEATURED);
        }
    }
}
