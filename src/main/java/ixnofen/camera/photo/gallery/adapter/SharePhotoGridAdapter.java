/*
 * Shows a grid of square thumbnails for a list of media URIs and keeps one free-text comment per
 * URI. Thumbnails come from MediaStore using the numeric id at the end of each URI.
 * showCommentDialog edits the comment at one position in a dialog and writes it back only when Ok
 * is pressed; comments is public, so callers read the results straight from it.
 */
package ixnofen.camera.photo.gallery.adapter;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;

import ixnofen.camera.photo.gallery.ui.SquareImageView;

public class SharePhotoGridAdapter extends BaseAdapter {

    private ArrayList<Uri> uriList;
    /**
     * Filled with one empty string per URI in the constructor, so its indexes line up with uriList
     * positions present at that time.
     */
    public ArrayList<String> comments;
    private Context context;

    public SharePhotoGridAdapter(Context context, ArrayList<Uri> uriList) {
        super();
        this.context = context;
        this.uriList = uriList;
        comments = new ArrayList<String>();
        int max = getCount();
        for (int i=0; i<max; i++) {
            comments.add("");
        }
    }

    @Override
    public int getCount() {
        return uriList.size();
    }

    @Override
    public Object getItem(int position) {

        // Item lookup through getItem and getItemId is not supported; they always return null and
        // 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SquareImageView imageView;

        // A new view fills its cell and center-crops the thumbnail; a recycled one keeps those
        // settings.
        if (convertView == null) {
            // Creating a new view
            imageView = new SquareImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            // Recycling an existing view
            imageView = (SquareImageView) convertView;
        }
        // Placing a bitmap in the imageview

        Uri uri = uriList.get(position);
        // A null URI clears the image so a recycled view does not keep the previous thumbnail.
        if (uri == null) {
            Log.e("SharePhotoGridAdapter", String.format("mUriList[%d] == null, emptying imageView. mUriList: %s", position, Arrays.toString(uriList.toArray())) );
            imageView.setImageDrawable(null);
        } else {
            // The last path segment must be the numeric media id. For example, the paths
            // external/images/media/42 and external/file/42 give id 42. A non-numeric segment
            // throws NumberFormatException.
            Long id = ContentUris.parseId(uri);
            imageView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null));
        }
        return imageView;
    }

    public void showCommentDialog(final int position) {

        // position must index an existing comment; the dialog title counts from 1, so position 0
        // reads photo 1.
        String currentComment = comments.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Set the dialog title
        builder.setTitle("Comment for photo " + (position+1));

        final EditText comment = new EditText(context);
        // An empty comment shows a hint; otherwise the field opens with the saved text for
        // editing.
        if (currentComment.isEmpty())
            comment.setHint("Enter comment here.");
        else {
            comment.setText(currentComment);
        }
        builder.setView(comment);
        // Set the action buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Only Ok writes back, storing the text as typed, including an empty string.
                comments.set(position, comment.getText().toString());
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel leaves the stored comment unchanged.
            public void onClick(DialogInterface dialog, int id) {
                // Dismiss dialog
            }
        });

        // Show dialog
        builder.show();
    }
}
