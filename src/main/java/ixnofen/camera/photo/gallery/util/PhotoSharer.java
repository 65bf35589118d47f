package ixnofen.camera.photo.gallery.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.comcast.freeflow.core.IndexPath;
import com.comcast.freeflow.core.Section;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.activities.ShareFacebook;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.picasso.EnhanceFilterTransform;
import ixnofen.camera.photo.gallery.picasso.RotateCropNativeFilterTransform;
import ixnofen.camera.photo.gallery.task.PriorityAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class computes the photos to be shared based on the selected items passed to it.
 * It can share:
 *  - whole selection
 *  - whole section
 *  - just the single photo
 * Then it displays the share dialog.
 */
public class PhotoSharer {
    private PhotoManager photoSource = null;
    private PhotoGridActivity activity = null;

    /**
     * Holds the most recent share task; the dialog's Cancel button and the cancellation checks all
     * read this field, so only one share should run at a time.
     */
    PriorityAsyncTask shareTask = null;

    public PhotoSharer(PhotoManager photoSource, PhotoGridActivity activity) {
        this.photoSource = photoSource;
        this.activity = activity;
    }

    /** Shares a single photo of the given section. */
    public boolean shareSinglePhoto(final PhotoModel photo, final EventSection section, final int shareIndex)
    {
        final ProgressDialog pDialog = showProgressDialog();
        // Runs off the UI thread; onPostExecute closes the progress dialog whether the share ran,
        // was cancelled or found nothing.
        shareTask = new PriorityAsyncTask<Void, Void, Void>(0) {
            @Override
            protected Void doInBackground(Void... params) {
                if (!this.isCancelled()) {
                    shareSinglePhotoInSection(pDialog, photo, section, shareIndex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void aVoid) {
                dismissDialog(aVoid);
            }

            protected void dismissDialog(Void shareSuccess) {
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }

        }.executeOnExecutor(PriorityAsyncTask.PRIORITY_EXECUTOR);
        return true;
    }

    /** Shares all the photos in the section */
    public boolean shareSection(final EventSection section, final int shareIndex) {
        // The result of this call is discarded.
        section.getData();

        // A section whose photos are all hidden gets a toast instead of a share. A collapsed
        // section keeps all its photos among the hidden models, as shareWholeSection expands it.
        boolean anyShown = false;
        for (Object photo : section.isCollapsed() ? section.getHiddenModels() : section.getData()){
            if(!((PhotoModel) photo).isHidden())
                anyShown = true;
        }

        if (!anyShown) {
            activity.showWarning(R.string.action_mode_share_event_is_empty_toast);
        } else {
            final ProgressDialog pDialog = showProgressDialog();
            shareTask = new PriorityAsyncTask<Void, Void, Void>(0) {
                @Override
                protected Void doInBackground(Void... params) {
                    if (!this.isCancelled()) {
                        shareWholeSection(pDialog, section, shareIndex);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final Void aVoid) {
                    dismissDialog(aVoid);
                }

                protected void dismissDialog(Void shareSuccess) {
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                }

            }.executeOnExecutor(PriorityAsyncTask.PRIORITY_EXECUTOR);
        }
        return true;

    }

    /**
     * Takes the current selected item, converts the photos to the parent event and display the share
     * sheet
     */
    public boolean shareSelection(final ArrayList<IndexPath> selectedItems, final int shareIndex) {
        // An empty selection shows a toast and starts no task, but the method still returns true.
        if (selectedItems.isEmpty()) {
            activity.showWarning(R.string.action_mode_share_no_selection_toast);
        } else {
            final ProgressDialog pDialog = showProgressDialog();
            // run this as an async task, or it would freeze the interface
            shareTask = new PriorityAsyncTask<Void, Void, Void>(0) {
                @Override
                protected Void doInBackground(Void... params) {
                    // do the list converting in background, as it can be heavy
                    if (!this.isCancelled()) {
                        shareItems(selectedItems, pDialog, shareIndex);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final Void aVoid) {
                    dismissDialog(aVoid);
                }

                protected void dismissDialog(Void shareSuccess) {
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                }

            }.executeOnExecutor(PriorityAsyncTask.PRIORITY_EXECUTOR);
        }
        return true;

    }

    private ProgressDialog showProgressDialog()
    {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        pDialog.setMessage("Processing final versions to share. Please wait.");
        // Only the Cancel button can stop the share; cancel(false) sets the flag and the loops
        // check it between photos.
        pDialog.setCancelable(false);
        pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (shareTask != null)
                    shareTask.cancel(false);
            }
        });
        pDialog.show();
        return pDialog;
    }

    /** Converts all the selected items to a PhotoModel and displays the share sheet */
    private void shareItems(final ArrayList<IndexPath> selectedItems, ProgressDialog pDialog, int shareIndex) {
        // map each section to the set of photos its selected
        Map<EventSection, List<PhotoModel>> sectionStuff = new HashMap<>();
        for (IndexPath sectionItem : selectedItems) {

            // Disregard event section headings, all headings stuff is at -1 index
            if (-1 == sectionItem.positionInSection) {
                continue;
            }

            // Checked once per item so that a cancel stops the conversion before the share sheet
            // opens.
            if (null != shareTask && shareTask.isCancelled()) {
                return;
            }

            Section section = photoSource.getActiveSections().get(sectionItem.section);
            PhotoModel photo = (PhotoModel) section.getDataAtIndex(sectionItem.positionInSection);

            // The result of this call is discarded.
            section.getHeaderData();

            if (photo == null) {
                Log.d("PhotoSharer", "sharedSelectedItems() item data is NULL, section: " + sectionItem.section + ", item: " + sectionItem.positionInSection);
                continue;
            }

            EventSection parentSection = (EventSection)section;

            if (sectionStuff.containsKey(parentSection)) {
                List<PhotoModel> photos = sectionStuff.get(parentSection);
                photos.add(photo);
            }
            else {
                // Groups photos by section so each section's title can name the album.
                LinkedList linkedList = new LinkedList(Collections.singletonList(photo));
                sectionStuff.put(parentSection, linkedList);
            }

        }

        shareMap(sectionStuff, pDialog, shareIndex);
    }


    public void shareSinglePhotoInSection(ProgressDialog pDialog, PhotoModel photo, EventSection section, int shareIndex)
    {
        // A photo no longer in the section is skipped without a message.
        int photoIndex = section.getData().indexOf(photo);
        if (-1 != photoIndex) {
            shareSectionItem(pDialog, section, photoIndex, shareIndex);
        }
    }

    /** Converts all the items in the section into PhotoModels and displays the share sheed */
    private void shareWholeSection(ProgressDialog pDialog, EventSection section, int shareIndex) {

        // temporarily expand if the section is collapsed, or we won't be able to select items
        boolean wasCollapsed = section.isCollapsed();
        if (wasCollapsed) {
            section.expandAll();
        }

        // map each section to the set of photos
        Map<EventSection, List<PhotoModel>> sectionStuff = new HashMap<>();
        List<PhotoModel> photos = new ArrayList<>();

        // select all the photos
        for (PhotoModel photo : (List<PhotoModel>) (List) section.getData()) {
            photos.add(photo);
        }

        // Hidden photos are included here; only the check in shareSection looks at them.
        sectionStuff.put(section, photos);

        if (null == shareTask || !shareTask.isCancelled()) {
            shareMap(sectionStuff, pDialog, shareIndex);
        }

        // collapse again if it was originally collapsed
        if (wasCollapsed) {
            section.collapseAll();
        }
    }

    /** Converts only the item specified by the index into a PhotoModel and displays the share sheet */
    private void shareSectionItem(ProgressDialog pDialog, final EventSection section, final int itemIndex, int shareIndex) {

        // temporarily expand if the section is collapsed, or we won't be able to select items
        boolean wasCollapsed = section.isCollapsed();
        if (wasCollapsed) {
            section.expandAll();
        }


        final PhotoModel photo = (PhotoModel) section.getDataAtIndex(itemIndex);

        // map each section to the set of photos
        Map<EventSection, List<PhotoModel>> sectionStuff = new HashMap<EventSection, List<PhotoModel>>() {{
            put(section, new ArrayList<>(Collections.singletonList(photo)));
        }};


        if (null == shareTask || !shareTask.isCancelled()) {
            shareMap(sectionStuff, pDialog, shareIndex);
        }

        // collapse again if it was originally collapsed
        if (wasCollapsed) {
            section.collapseAll();
        }
    }

    /**
     * Applies the user preference settings to the photo object. This will be the default values
     * for applying rotate/crop/enhance transformers.
     *
     * NOTE: The manualOverride flags are for tracking photos featured/hidden. If the user manually
     * overrides the auto states, we don't want to change them
     */
    private void applyShareSettings(PhotoModel photo, ShareSettings settings)
    {
        // Photos with a manual override keep their own setting; all others take the current
        // preference.
        if (!photo.manualOverrideCrop && (settings.autoCrop != photo.applyCrop)) {
            photo.applyCrop = settings.autoCrop;
        }
        if (!photo.manualOverrideRotate && (settings.autoRotate != photo.applyRotate)) {
            photo.applyRotate = settings.autoRotate;
        }
        if (!photo.manualOverrideEnhance && (settings.autoEnhance != photo.applyEnhance)) {
            photo.applyEnhance = settings.autoEnhance;
        }
    }

    /** Prepares the items selected for sharing and returns the Uri for them */
    private ShareItem prepareShareItem(PhotoModel photo, ShareSettings settings)
    {
        ShareItem item = new ShareItem();
        // Set the correct crop, rotate, enhance trxn state from settings
        // this doesn't override the rotate/crop/enhance set manually by the user
        applyShareSettings(photo, settings);


        // resolve the correct image if we can use it as-is or if we need to save/precompute
        // an enhanced version for sharing
        String uriString = MediaStore.Files.getContentUri("external") + "/" + photo.photoResourceId;
        // Only JPEGs are rendered again; other types are shared by their MediaStore URI as they
        // are.
        if (photo.getContentType().equalsIgnoreCase("image/jpeg")) {

            // Save the enhanced bitmap version and pass that uri
            String bitmapUri = null;
            try {
                bitmapUri = resolveImagePath(photo, uriString);
                item.path = bitmapUri;
                Log.e("PhotoSharer", "path to enhanced file = " + bitmapUri);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // converting file path to content URI; without a path the original is shared by
            // its MediaStore URI
            Uri contentUri = bitmapUri == null ? Uri.parse(uriString) : MediaUtils.getUriForFile(activity, new File(bitmapUri));
            item.uri = contentUri;
        } else {
            // For other content types, just share the content uri
            item.uri = Uri.parse(uriString);
        }
        return item;

    }

    /**
     * Any photo that is not featured counts as hidden, so featured + hidden always equals the
     * number of photos.
     */
    private void countPhoto(PhotoModel photo, ShareCounts shareCounts)
    {
        if (photo.fscore > 0) shareCounts.facesCount++;
        if (photo.featured) shareCounts.featuredCount++;
        else shareCounts.hiddenCount++;
    }

    /** Prepares the given photo models for sharing and displays the share sheet */
    private void shareMap(Map<EventSection, List<PhotoModel>> sectionStuff, ProgressDialog pDialog, int shareIndex) {
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        Set<String> contentTypes = new HashSet<>();
        ShareSettings shareSettings = new ShareSettings(activity);
        ShareCounts shareCounts= new ShareCounts();

        // prepare all the items for sharing
        String albumName = "";
        for (Map.Entry<EventSection, List<PhotoModel>> entry : sectionStuff.entrySet()) {

            // The album name comes from the first section with a non-empty title; HashMap order
            // makes "first" arbitrary.
            if (albumName.equals("")) {
                albumName = ((PhotoEventItem)entry.getKey().getHeaderData()).featuredTitle;
            }

            for (PhotoModel photo : entry.getValue()) {

                // If we are in Facebook mode, filter the photos to only those with content type image
                if (1 == shareIndex && photo.getContentKind() != PhotoModel.CONTENT_TYPE.image) {
                    continue;
                }

                if ((null != shareTask && shareTask.isCancelled())) {
                    return;
                }

                ShareItem shareItem = prepareShareItem(photo, shareSettings);
                String bitmapUri = shareItem.path;
                Uri contentUri = shareItem.uri;

                paths.add(bitmapUri);
                uris.add(contentUri);
                contentTypes.add(photo.getContentType());

                countPhoto(photo, shareCounts);
            }
        }

        // Nothing is logged or opened if every photo was filtered out or the task was cancelled.
        if (!uris.isEmpty() && (null == shareTask || !shareTask.isCancelled())) {
            logShareEvent(uris.size(), shareCounts, shareIndex);
            startShareIntent(albumName, uris, shareIndex, resolveContentType(contentTypes));
        }

    }

    private String resolveContentType(Set<String> contentTypes)
    {
        String contentType = "image/jpeg";

        // Resolve the content type for all the photos if they can be represented by the same
        // mime type
        if (contentTypes.size() == 1) {
            // Unwrap the set
            contentType = contentTypes.iterator().next();

            // mp4 videos are shared with the generic video type
            if(contentType.equalsIgnoreCase("video/mp4"))
                contentType = "video/*";
            else
                contentType = contentTypes.iterator().next();
        }
        // More than a single content type, just display the general sharing sheet
        else {
            // We can resolve subtypes that only have a single type left after splitting all the
            // types.. e.g we could only want image/png to be displayed, if there were no other image
            // types
            String pattern = Pattern.quote("/");
            Set<String> imageTypes = new HashSet<>();
            Set<String> videoTypes = new HashSet<>();

            boolean allVideos = true;
            boolean allImages = true;
            for (String type : contentTypes) {
                // A type without "/" would throw on split[1]; a type neither image nor video
                // leaves both flags true, so it resolves as images.
                String[] split = type.split(pattern);
                if (split[0].equalsIgnoreCase("image")) {
                    imageTypes.add(split[1]);
                    allVideos = false;
                } else if (split[0].equalsIgnoreCase("video")) {
                    videoTypes.add(split[1]);
                    allImages = false;
                }
            }


            // We can resolve the image types
            if (allImages) {
                if (imageTypes.size() == 1) {
                    contentType = "image/" + imageTypes.iterator().next();
                } else {
                    contentType = "image/*";
                }
            }
            // We can resolve the video types
            else if (allVideos) {
                if (videoTypes.size() == 1) {
                    contentType = "video/" + videoTypes.iterator().next();
                } else {
                    contentType = "video/*";
                }
            }
            else {
                contentType = "*/*";
            }
        }

        return contentType;
    }

    /** Shares the selected photos */
    private void startShareIntent(String albumName, ArrayList<Uri> uris, int shareIndex, String contentType)
    {
        // Share with the selected service
        Log.d("PhotoSharer", "startShareIntent() uri=" + uris.get(0) + ", contentType=" + contentType);
        // Share index 0 is the general chooser, 1 is Facebook and 4 is "Set as"; any other value
        // does nothing.
        switch (shareIndex) {
            case 0: {
                Intent intent = new Intent();
                // One item goes out as ACTION_SEND with a single stream, more than one as
                // ACTION_SEND_MULTIPLE.
                if (uris.size() == 1)    {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                intent.putExtra(Intent.EXTRA_TEXT, "#ixnofen");
                intent.putExtra(Intent.EXTRA_SUBJECT, albumName);


                // use the mime type resolved from the shared items
                intent.setType(contentType);


                Intent chooser = Intent.createChooser(intent, "Share photos to..");
                activity.startActivity(chooser);
                break;
            }
            case 1: { // Facebook
                Intent intent = new Intent(activity, ShareFacebook.class);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                final Bundle b = new Bundle();
                b.putString("album_name", albumName);
                intent.putExtras(b);
                activity.startActivity(intent);
                break;
            }
            case 4: {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // "Set as" uses only the first URI.
                intent.setDataAndType(uris.get(0), contentType);
                intent.putExtra("mimeType", contentType);
                activity.startActivity(Intent.createChooser(intent, "Set as:"));

                break;
            }
            default:
                break;
        }

    }

    private void logShareEvent(int numPhotos, final ShareCounts shareCounts, final int shareIndex)
    {
        // Any JSON failure is rethrown unchecked, which stops the share before the intent starts.
        try {
            JSONObject shareEvent = new JSONObject();
            shareEvent.put("number of photos", numPhotos);
            shareEvent.put("number of photos with faces", shareCounts.facesCount);
            shareEvent.put("number of photos featured", shareCounts.featuredCount);
            shareEvent.put("number of photos hidden", shareCounts.hiddenCount);
            shareEvent.put("sharing mode", shareIndex);
            ((Application) activity.getApplication()).trackEvent("Photos Share Intent", shareEvent);
        }
        catch (JSONException e) {
            throw new RuntimeException("Could not encode hour of the day in JSON");
        }
    }

    private String resolveImagePath(PhotoModel photo, String uriString)
    {
        // Falls back to the original file's path when rendering or saving fails.
        String bitmapUri = saveEnhancedBitmap(photo, uriString);
        if (null == bitmapUri) {
            // If we couldn't save the enhanced version, just share the original
            Uri fileUri = Uri.parse(uriString);
            bitmapUri = MediaUtils.getFilePath(activity, fileUri);
        }

        return bitmapUri;
    }

    @SuppressWarnings("resource")
    /**
     * Renders the photo (rotated, cropped and enhanced unless it is set to Keep Original),
     * saves it as a JPEG and returns the saved file path, or null on failure.
     */
    private String saveEnhancedBitmap(PhotoModel photo, String uriString)
    {
        // Load the local image into a bitmap fully enhanced
        Bitmap bitmap = null;

        // Asks for garbage collection before decoding large bitmaps.
        System.gc();
        Picasso pic = Picasso.with(activity);

        try {
            RequestCreator creator;

            if(photo.keepOriginal) {
                // "Keep Original" only scales the image to fit within 1024x1024 with no edits
                // applied.
                creator = pic.load(uriString).resize(1024, 1024).centerInside();
            }
            else {
                Uri imageUri = Uri.parse(uriString);
                String imagePath = MediaUtils.getFilePath(activity, imageUri);
                if (imagePath == null) {
                    Log.e("PhotoSharer", String.format("Original image path for uri %s couldn't be resolved", imageUri));
                    return null;
                }

                // skipMemoryCache stops the cache from keeping the edited bitmap; the 128 resize
                // and the 1024 passed to the transform are the sizes the transform gets.
                creator = pic.load(imageUri)
                        .resize(128, 128)
                        .skipMemoryCache();

                // Rotation and crop info
                float angle = (photo.applyRotate) ? (float) photo.autoStraightenAngle : 0.f;
                float x = 0.f;
                float y = 0.f;
                float w = 1.f;
                float h = 1.f;

                if(photo.applyCrop) {
                    x = (float) photo.autoCropXoffsetNormalised;
                    y = (float) photo.autoCropYoffsetNormalised;
                    w = (float) photo.autoCropWidthNormalised;
                    h = (float) photo.autoCropHeightNormalised;
                }

                creator = creator.transform(new RotateCropNativeFilterTransform(activity, imagePath, angle, x, y, w, h, 1024));

                // enhance
                if(photo.applyEnhance) {
                    creator = creator.transform( new EnhanceFilterTransform(activity));
                }
            }

            bitmap = creator.noFade().get();
        } catch (Exception e) {
            e.printStackTrace();
        }


        String uriToShare;
        if (null == bitmap) {
            Log.e("PhotoSharer", "Unable to load bitmap for sharing! Filepath = " + uriString);
            uriToShare = null;
        }
        else {

            // Save to a new location
            String path = "";
            String path_to_shared_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String path_dcim = Environment.DIRECTORY_PICTURES;
            String path_photos = "Ixnofen";

            String ixnofen_pics_dir = path_to_shared_dir + File.separator + path_dcim + File.separator + path_photos;

            File lumfcic_pics_dir_as_file = new File(ixnofen_pics_dir);
            if (!lumfcic_pics_dir_as_file.exists()) {
                lumfcic_pics_dir_as_file.mkdir();
            }

            String filepath = MediaUtils.getFilePath(activity, Uri.parse(uriString));
            // The rendered file takes the source file's name, so sharing the same photo again
            // overwrites it.
            String filename = new File(filepath).getName();
            path = ixnofen_pics_dir + File.separator + filename;

            FileOutputStream out = null;

            try {
                out = new FileOutputStream(path);
                // JPEG at quality 98; recycle frees the bitmap right after it is written.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 98, out);
                bitmap.recycle();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // If the stream was never opened, out is null here and the Throwable catch
                    // swallows the resulting exception.
                    out.close();
                } catch (Throwable ignore) {
                }
                return null;
            }

            // Registers the new file with the media scanner so it shows up in the gallery.
            new MediaScanner(activity, path);
            uriToShare = path;

        }
        return uriToShare;
    }
}
