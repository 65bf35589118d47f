/*
 * Builds the MediaStore selection, arguments and sort order used to fetch gallery media and runs
 * the queries through a ContentResolver. The main query restricts rows to the enabled buckets from
 * BucketManager plus a fixed bucket name, to five file extensions, and to ids above a given
 * last-seen id, so repeated calls can fetch only new rows. Both queries sort newest first by the
 * same date rule that CameraRollRow applies. readCoordinates is the cursor helper that
 * CameraRollRow uses for location.
 */
package ixnofen.camera.photo.gallery.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import ixnofen.camera.photo.gallery.activities.BucketInfo;
import ixnofen.camera.photo.gallery.activities.BucketManager;

/**
 *  media query builder
 */
public class MediaQuery {
    public static String getSortOrder() {
        StringBuilder sbPos = new StringBuilder();
        // Uses the same date choice as CameraRollRow (datetaken, else date_modified seconds * 1000),
        // with ties broken by id. A datetaken of 0 also falls back here.
        sbPos.append("case ifnull(datetaken,0) when 0 then date_modified*1000 else datetaken end").append(" DESC");
        sbPos.append(", " + MediaStore.Files.FileColumns._ID).append(" DESC");
        return sbPos.toString();
    }

    /**
     * array of bucket names
     */
    public static String[] getBucketNames(){
        // These names are matched on BUCKET_DISPLAY_NAME, not on bucket id, and are always OR'd
        // into the filter, whether or not BucketManager lists them as enabled.
        String[] bucketNames = {"Ixnofen_Gifs"};
        return bucketNames;
    }

    /**
     * add queries for bucket id's to an sql query
     */
    public static String buildBucketFilter(Context context){
        // Produces one OR clause per enabled bucket id, then one per fixed name. For enabled
        // buckets 11 and 22 the result is "(bucket_id == 11 OR bucket_id == 22 OR
        // bucket_display_name == 'Ixnofen_Gifs')".
        StringBuilder bucketQ = new StringBuilder();
        boolean isFirstQuery = true;
        for(BucketInfo bucket: BucketManager.getInstance().getBuckets(context)){
            if(!bucket.enabled)continue;
            if(!isFirstQuery)
                bucketQ.append(" OR ");
            else
                isFirstQuery = false;
            // The id is inserted without quotes, as a numeric literal.
            bucketQ.append(String.format("%s == %s",MediaStore.Images.ImageColumns.BUCKET_ID, bucket.bucketId));
        }

        for(String bName: getBucketNames()){
            if(!isFirstQuery)
                bucketQ.append(" OR ");
            else
                isFirstQuery = false;
            bucketQ.append(String.format("%s == '%s'", MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,bName));
        }
        // Because getBucketNames returns one name, the builder is never empty here. "0" would make
        // the whole AND'ed selection match nothing.
        if(bucketQ.toString().isEmpty())
            return "0";
        // The parentheses matter because the result is AND'ed with more terms in query. Without
        // them, SQL's AND would bind tighter than these ORs.
        return "(" + bucketQ.toString() + ")";
    }

    /**
     * query the files of one bucket
     */
    public static Cursor queryBucketCursor(Context context, ContentResolver resolver, Uri uri, int lastSeenID, String bucketId) {
        String[] columns =  {MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATA
        };

        // The bucket id is passed as a bound argument rather than formatted in, unlike
        // buildBucketFilter.
        String where = String.format("%s == ?",MediaStore.Images.ImageColumns.BUCKET_ID);
        String[] whereArgs = { bucketId };
        String sortOrder = getSortOrder();
        return resolver.query(uri, columns, where, whereArgs, sortOrder);
    }

    /**
     * query the media newer than lastSeenID in the selected buckets
     */
    public static Cursor query(Context context, ContentResolver resolver,
                                        Uri uri, int lastSeenID) {

        Log.d("PhotoManager", "getMediaCursor() uri: " + uri);
        // These are the columns CameraRollRow and readCoordinates read, so a row from this cursor
        // can be turned into a CameraRollRow.
        String[] columns =  {MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.LONGITUDE,
                MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.HEIGHT,
                MediaStore.Files.FileColumns.WIDTH,
                MediaStore.Files.FileColumns.DATA
        };

        String dqs = buildBucketFilter(context) + " AND ";
        // The extension test runs on the file path (DATA). SQLite's LIKE ignores ASCII case, so
        // ".JPG" also matches.
        dqs += String.format("(%s LIKE ? OR %s LIKE ? OR %s LIKE ? OR %s LIKE ? OR %s LIKE ?) AND %s > ?",
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns._ID);

        // The arguments follow the placeholders in order: five extension patterns, then the id
        // bound. A lastSeenID of 0 admits every matching row with a positive id, and a larger
        // value returns only rows added after it.
        String dqsParams[] = { "%.jpg" , "%.jpeg", "%.png", "%.gif", "%.mp4", lastSeenID + "" };
        String sortOrder = getSortOrder();

        return resolver.query(uri,columns,dqs,dqsParams,sortOrder);
    }

/**
 * read coords as (latitude, longitude), or null if both are missing
 */
    public static Pair<Double,Double> readCoordinates(Cursor cursor) {

        int latIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
        int lonIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);

        Pair<Double,Double> coord = null;
        // A pair is built when either value is present, so a row with only one of them still
        // yields coordinates. The order is (latitude, longitude).
        if (!cursor.isNull(latIdx) || !cursor.isNull(lonIdx))
            coord =  Pair.create(cursor.getDouble(latIdx),cursor.getDouble(lonIdx));

        return coord;
    }
}
