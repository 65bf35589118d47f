/*
 * Builds the watermarked frames for one media group's GIF. fetchFrames reads the group's Media
 * rows from Realm oldest first, buckets them by width and height, and keeps the single bucket that
 * getLastNonEmptyGroup picks. Each media in that bucket is loaded as a MediaStore mini thumbnail,
 * rotated by its stored orientation, and copied into a mutable ARGB_8888 bitmap. The grey logo is
 * then stamped in the bottom right corner. The logo is decoded once, when the enum instance is
 * created, and reused for every frame.
 */
package ixnofen.camera.photo.gallery.util.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.Pair;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.model.Media;
import ixnofen.camera.photo.gallery.picasso.RotateCropNativeFilterTransform;

public enum GroupBitmapFetcher {
    INSTANCE;

    private Bitmap logoBitmap;

    /**
     * Runs on first use of INSTANCE, so the application context must already be available by then.
     */
    GroupBitmapFetcher() {
        Context applicationContext = Application.getAppContext();
        BitmapFactory.Options options = new BitmapFactory.Options();
        logoBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.logo_grey_alpha_100, options);
    }

    private Bitmap getThumbnail(
            Media media
    ) {
        Context context = Application.getAppContext();

        int resourceId = media.getPhotoResourceId();
        int orientation = media.getOrientation();
        media.getId();

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = 1;
        bitmapOptions.inDither = false;
        // The photo resource id serves as the MediaStore image id for the mini-kind thumbnail
        // lookup.
        return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), resourceId, MediaStore.Images.Thumbnails.MINI_KIND, bitmapOptions);
    }

    /**
     * This walks the HashMap values, so "last" follows the map's iteration order, not insertion
     * order or size. It returns an empty list when there are no groups or every group is empty.
     */
    private List<Media> getLastNonEmptyGroup(Map<Pair<Integer, Integer>, List<Media>> localSavedKeys) {
        List<Media> lastNonEmptyGroup = new ArrayList<>();
        for (List<Media> group : localSavedKeys.values()) {
            if (group.size() > 0) {
                lastNonEmptyGroup = group;
            }
        }
        return lastNonEmptyGroup;
    }

    /**
     * Maps stored degrees to EXIF constants. Any other angle, such as 45, becomes
     * ORIENTATION_UNDEFINED.
     */
    private int orientationToExif(int orientation) {
        // NOTE!!! these are *EXIF* values, not degrees from Realm
        switch (orientation) {
            case 90: return ExifInterface.ORIENTATION_ROTATE_90;
            case 180: return ExifInterface.ORIENTATION_ROTATE_180;
            case 270: return ExifInterface.ORIENTATION_ROTATE_270;
            case 0: return ExifInterface.ORIENTATION_NORMAL;
            default: return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }


    public GifFrames fetchFrames(String groupId) {


        // Keys are (width, height) pairs. Pair equality compares contents, so media of equal size
        // share a bucket.
        Map<Pair<Integer, Integer>, List<Media>> localSavedKeys = new HashMap<>();
        GifFrames out = new GifFrames();

        Realm realm = Realm.getInstance(Application.getAppContext());

        // The finally block closes Realm even if decoding or drawing throws; the exception still
        // propagates to the caller.
        try {
            RealmResults<Media> results = realm.where(Media.class).equalTo("groupId", groupId).findAll();

            // Grouping media into sets by size
            results.sort("timestamp", true);
            // Ascending order keeps each bucket, and so the frame list, in chronological order.
            for (Media media : results) {
                Pair<Integer, Integer> key = new Pair<>(media.getWidth(), media.getHeight());
                if (!localSavedKeys.containsKey(key)) {
                    localSavedKeys.put(key, new ArrayList<>());
                }

                List<Media> thisGroup = localSavedKeys.get(key);
                thisGroup.add(media);
            }


            long highTimestamp = -1;

            // Only one bucket becomes frames; media of any other size are left out of the GIF.
            for (Media media : getLastNonEmptyGroup(localSavedKeys)){
                Bitmap thumbnail = getThumbnail(media);
                int exifOrientation = orientationToExif(media.getOrientation());
                Bitmap rotatedThumbnail = RotateCropNativeFilterTransform.rotateByOrientation(thumbnail, exifOrientation);

                // Canvas needs a mutable bitmap, so the rotated image is copied before the logo is
                // drawn on it.
                Bitmap bmOverlay = rotatedThumbnail.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(bmOverlay);
                canvas.drawBitmap(rotatedThumbnail, 0, 0, null);
                // The original thumbnail is recycled once the copy exists; only the copy goes into
                // the frames.
                thumbnail.recycle();

                int overallWidth = bmOverlay.getWidth();

                final float FACTOR = 0.20f;
                // Scales the logo to 20% of the frame width. For example, a 512 px frame and a 256
                // px logo give 102.4 / 256 = 0.4.
                float normalizedScale = ((overallWidth * FACTOR) / logoBitmap.getWidth());

                int logoWidth = logoBitmap.getWidth();
                int logoHeight = logoBitmap.getHeight();

                // Scale the pale logo to the bottom right
                Matrix matrix = new Matrix();
                matrix.setScale(normalizedScale, normalizedScale);
                // With that 0.4 scale and a 256 x 128 logo, x = 512 - 102.4 - 10 = 399.6 and y =
                // frame height - 51.2 - 10.
                matrix.postTranslate(
                        overallWidth - (logoWidth * normalizedScale) - 10, // right aligned with 10px of padding
                        bmOverlay.getHeight() - (logoHeight * normalizedScale) - 10 // bottom aligned with 10px padding
                );
                canvas.drawBitmap(logoBitmap, matrix, null);
                out.frames.add(bmOverlay);

                long thisTimestamp = media.getTimestamp();
                // Rows are ascending, so this ends at the last frame's timestamp. With no frames,
                // out.timestamp keeps its default of 0.
                if (thisTimestamp > highTimestamp) {
                    highTimestamp = thisTimestamp;
                    out.timestamp = highTimestamp;
                }
            }
        } finally {
            // Did not do anything to realm, so just close
            realm.close();
        }
        
        return out;
    }

}
