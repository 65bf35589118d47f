/*
 * Queries the media store's files table for rows whose media type is image or video. It collapses
 * those rows into one BucketInfo per bucket id, naming each bucket from the first row seen for it,
 * and returns the buckets in first-seen order. If the query returns no cursor, an empty collection
 * comes back.
 */
package ixnofen.camera.photo.gallery.activities;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lists the device's media folders: every MediaStore bucket that holds images or videos. Nothing
 * turns a folder off, so every one is enabled.
 */
public class BucketManager {
    private static final BucketManager instance = new BucketManager();

    public static BucketManager getInstance() {
        return instance;
    }

    public Iterable<BucketInfo> getBuckets(Context context) {
        // A LinkedHashMap keeps the buckets in the order the cursor first meets them and gives one
        // entry per bucket id.
        Map<Long, BucketInfo> buckets = new LinkedHashMap<>();
        String[] columns = { MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
        String where = MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?";
        String[] whereArgs = { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) };
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), columns, where, whereArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long bucketId = cursor.getLong(0);
                    // Later rows of an already-known bucket are skipped, so the first row's
                    // display name is the one kept.
                    if (!buckets.containsKey(bucketId)) {
                        buckets.put(bucketId, new BucketInfo(bucketId, cursor.getString(1)));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return buckets.values();
    }
}
