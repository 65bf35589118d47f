// Stand-in for the device's media store (the MediaStore content provider, authority "media"): it
// serves the pictures (jpg, png, gif) and videos (mp4) of one folder under MediaStore's external
// URIs (file, images/media, video/media, images/thumbnails), with the columns this app reads, read
// from each file. Selections and sort orders run as SQL on a table of the files, as on a device.
// Pictures and videos have thumbnails, a video's from a frame where this host can take one.
// Register it for authority "media" and point it at a folder:
//   Robolectric.setupContentProvider(FolderMediaStore.class, "media").setFolder(dir);
package mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FolderMediaStore extends ContentProvider {
    private static final int FILES = 0, IMAGES = 1, VIDEO = 2, THUMBNAILS = 3;
    /** The table or view each kind of URI reads; an id appended to the URI selects one row. */
    private static final String[] TABLES = { "files", "images", "video", "thumbnails" };
    private static final int MEDIA_TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int MEDIA_TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;
    private File folder;
    private File thumbnailDir;

    /** Serves the media files directly inside this folder. */
    public FolderMediaStore setFolder(File folder) {
        this.folder = folder;
        return this;
    }

    @Override
    public boolean onCreate() {
        matcher.addURI(MediaStore.AUTHORITY, "external/file", FILES);
        matcher.addURI(MediaStore.AUTHORITY, "external/file/#", FILES);
        matcher.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
        matcher.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGES);
        matcher.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEO);
        matcher.addURI(MediaStore.AUTHORITY, "external/video/media/#", VIDEO);
        matcher.addURI(MediaStore.AUTHORITY, "external/images/thumbnails", THUMBNAILS);
        matcher.addURI(MediaStore.AUTHORITY, "external/images/thumbnails/#", THUMBNAILS);
        thumbnailDir = new File(getContext().getCacheDir(), "mediastore-thumbnails");
        thumbnailDir.mkdirs();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT, title TEXT,"
                + " bucket_id INTEGER, bucket_display_name TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, orientation INTEGER,"
                + " latitude REAL, longitude REAL, width INTEGER, height INTEGER)");
        db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = " + MEDIA_TYPE_IMAGE);
        db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = " + MEDIA_TYPE_VIDEO);
        // One row per picture or video and kind; the file is written when a query or open asks for it.
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER, kind INTEGER,"
                + " _data TEXT, width INTEGER, height INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        // Unlike the device's store, which lists only files that the media scanner or an insert
        // has added, every call here first rescans the folder. Files copied in appear at once, and
        // deleted ones vanish.
        scan();
        if (isItem(uri)) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        if (match == THUMBNAILS) {
            Cursor wanted = db.query("thumbnails", new String[] { "image_id", "kind" }, selection, selectionArgs, null, null, null);
            try {
                while (wanted.moveToNext()) {
                    try {
                        thumbnail(wanted.getLong(0), wanted.getInt(1));
                    } catch (FileNotFoundException e) {
                        // an image that cannot be decoded keeps a thumbnail row without a file
                    }
                }
            } finally {
                wanted.close();
            }
        }
        Cursor cursor = db.query(TABLES[match], projection, selection, selectionArgs, null, null, sortOrder);
        cursor.getCount();
        return cursor;
    }

    /** Adds the file named by _data, as the media scanner would. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match == THUMBNAILS) {
            throw new UnsupportedOperationException("Thumbnails are made by the store: " + uri);
        }
        scan();
        // Only _data is read from values, and every other column comes from the file. The device's
        // store keeps the values it is given.
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        Long id = idOf(file.getAbsolutePath());
        if (id == null) {
            id = db.insert("files", null, readFile(file));
            addThumbnailRows(id, file);
        }
        return ContentUris.withAppendedId(isItem(uri) ? baseUri(uri) : uri, id);
    }

    /** Removes the matching rows and deletes their files. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == THUMBNAILS) {
            throw new UnsupportedOperationException("Thumbnails are removed with their image: " + uri);
        }
        scan();
        if (isItem(uri)) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        Cursor cursor = db.query(TABLES[match], new String[] { "_id", "_data" }, selection, selectionArgs, null, null, null);
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                new File(cursor.getString(1)).delete();
                removeRow(cursor.getLong(0));
                count++;
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The device's store accepts updates, but this one throws for every URI.
        throw new UnsupportedOperationException("The app never updates the media store: " + uri);
    }

    @Override
    public synchronized String getType(Uri uri) {
        int match = match(uri);
        if (!isItem(uri)) {
            return match == VIDEO ? "vnd.android.cursor.dir/video" : "vnd.android.cursor.dir/image";
        }
        if (match == THUMBNAILS) {
            return "image/jpeg";
        }
        scan();
        return DatabaseUtils.stringForQuery(db, "SELECT mime_type FROM files WHERE _id = ?", new String[] { uri.getLastPathSegment() });
    }

    /** The file of one item, or of one thumbnail. */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = match(uri);
        if (!isItem(uri)) {
            throw new FileNotFoundException("Not a single item: " + uri);
        }
        scan();
        String table = match == THUMBNAILS ? "thumbnails" : "files";
        Cursor cursor = db.query(table, new String[] { "_data" }, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No such item: " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            cursor.close();
        }
    }

    /**
     * With ContentResolver.EXTRA_SIZE, as ContentResolver.loadThumbnail and so the Images and Video
     * Thumbnails.getThumbnail ask, an image or video is served as its thumbnail: MICRO_KIND up to 96
     * pixels, else MINI_KIND.
     */
    @Override
    public synchronized AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        if (opts != null && opts.containsKey(ContentResolver.EXTRA_SIZE) && (match(uri) == IMAGES || match(uri) == VIDEO) && isItem(uri)) {
            scan();
            Point size = opts.getParcelable(ContentResolver.EXTRA_SIZE);
            int kind = Math.max(size.x, size.y) <= 96 ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND;
            File file = thumbnail(ContentUris.parseId(uri), kind);
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    private int match(Uri uri) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Not served by this media store: " + uri);
        }
        return match;
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static Uri baseUri(Uri item) {
        String path = item.getPath();
        return item.buildUpon().path(path.substring(0, path.lastIndexOf('/'))).build();
    }

    private Long idOf(String path) {
        Cursor cursor = db.query("files", new String[] { "_id" }, "_data = ?", new String[] { path }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Brings the table up to date with the disk: new files in the folder get the next ids, in name
     * order, and rows whose file is gone are dropped. Known files keep their ids.
     */
    private void scan() {
        List<Long> gone = new ArrayList<>();
        Cursor cursor = db.query("files", new String[] { "_id", "_data" }, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                if (!new File(cursor.getString(1)).exists()) {
                    gone.add(cursor.getLong(0));
                }
            }
        } finally {
            cursor.close();
        }
        for (long id : gone) {
            removeRow(id);
        }

        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && mimeType(file) != null && idOf(file.getAbsolutePath()) == null) {
                long id = db.insert("files", null, readFile(file));
                addThumbnailRows(id, file);
            }
        }
    }

    private void removeRow(long id) {
        String[] args = { String.valueOf(id) };
        Cursor cursor = db.query("thumbnails", new String[] { "_data" }, "image_id = ?", args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        } finally {
            cursor.close();
        }
        db.delete("thumbnails", "image_id = ?", args);
        db.delete("files", "_id = ?", args);
    }

    private void addThumbnailRows(long id, File file) {
        // Videos get their rows here too, under image_id. The device keeps video thumbnails in a
        // separate video/thumbnails table keyed by video_id, which this store does not serve.
        for (int kind : new int[] { MediaStore.Images.Thumbnails.MINI_KIND, MediaStore.Images.Thumbnails.MICRO_KIND }) {
            ContentValues values = new ContentValues();
            values.put("image_id", id);
            values.put("kind", kind);
            values.put("_data", new File(thumbnailDir, id + "_" + kind + ".jpg").getAbsolutePath());
            values.put("width", kind == MediaStore.Images.Thumbnails.MICRO_KIND ? 96 : 512);
            values.put("height", kind == MediaStore.Images.Thumbnails.MICRO_KIND ? 96 : 384);
            db.insert("thumbnails", null, values);
        }
    }

    /**
     * Writes the thumbnail of an image or video if it is not there yet: the image, or the video's
     * frame, scaled to fit the kind's size (512x384 MINI, 96x96 MICRO).
     */
    private File thumbnail(long imageId, int kind) throws FileNotFoundException {
        String[] args = { String.valueOf(imageId), String.valueOf(kind) };
        String thumbPath = DatabaseUtils.stringForQuery(db, "SELECT ifnull(max(_data), '') FROM thumbnails WHERE image_id = ? AND kind = ?", args);
        if (thumbPath.isEmpty()) {
            throw new FileNotFoundException("No image " + imageId);
        }
        File thumb = new File(thumbPath);
        if (thumb.exists()) {
            return thumb;
        }
        String path = DatabaseUtils.stringForQuery(db, "SELECT _data FROM files WHERE _id = ?", new String[] { String.valueOf(imageId) });
        int width = kind == MediaStore.Images.Thumbnails.MICRO_KIND ? 96 : 512;
        int height = kind == MediaStore.Images.Thumbnails.MICRO_KIND ? 96 : 384;
        Bitmap bitmap;
        if ("video".equals(mediaKind(new File(path)))) {
            bitmap = videoFrame(path);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(path, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            bitmap = decode(path, options);
        }
        if (bitmap == null) {
            throw new FileNotFoundException("Cannot decode " + path);
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale < 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            thumb.delete();
            throw new FileNotFoundException("Cannot write " + thumb + ": " + e);
        } finally {
            bitmap.recycle();
        }
        return thumb;
    }

    /**
     * The video's first frame where this host's MediaMetadataRetriever can take it, else a plain
     * grey placeholder of the video's size.
     */
    private static Bitmap videoFrame(String path) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame != null) {
                return frame;
            }
        } catch (RuntimeException | IOException e) {
            // no decoder for this video here
        }
        int[] size = videoSize(new File(path));
        Bitmap placeholder = Bitmap.createBitmap(Math.max(size[0], 1), Math.max(size[1], 1), Bitmap.Config.ARGB_8888);
        placeholder.eraseColor(Color.DKGRAY);
        return placeholder;
    }

    /** The width and height of an MP4's first visual track, from its track header; 0, 0 without one. */
    private static int[] videoSize(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return trackSize(in, 0, in.length());
        } catch (IOException e) {
            return new int[2];
        }
    }

    /** Walks the MP4 boxes between start and end, into moov and trak, to a tkhd with a size. */
    private static int[] trackSize(RandomAccessFile in, long start, long end) throws IOException {
        long at = start;
        while (at + 8 <= end) {
            in.seek(at);
            long size = in.readInt() & 0xFFFFFFFFL;
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, StandardCharsets.US_ASCII);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - at;
            }
            if (name.equals("moov") || name.equals("trak")) {
                int[] found = trackSize(in, at + header, at + size);
                if (found[0] > 0) {
                    return found;
                }
            } else if (name.equals("tkhd")) {
                // Version 1 has 64-bit times and duration; then layer, group, volume and the
                // matrix (52 bytes) before the 16.16 fixed-point width and height.
                int version = in.read();
                in.seek(at + header + 4 + (version == 1 ? 32 : 20) + 52);
                int width = in.readInt() >> 16;
                int height = in.readInt() >> 16;
                if (width > 0 && height > 0) {
                    return new int[] { width, height };
                }
            }
            at += size;
        }
        return new int[2];
    }

    /** Decodes the file through a stream this class opens and closes itself. */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".mp4")) return "video/mp4";
        return null;
    }

    private static String mediaKind(File file) {
        String mimeType = mimeType(file);
        return mimeType == null ? null : mimeType.substring(0, mimeType.indexOf('/'));
    }

    /**
     * The row of one file. Dates are the EXIF DateTimeOriginal (local time) else the file's
     * modification time; orientation (in degrees) and GPS come from EXIF and the size from decoding
     * the image's bounds. Videos carry the file's own dates and their track's size.
     */
    private static ContentValues readFile(File file) {
        String path = file.getAbsolutePath();
        File parent = file.getAbsoluteFile().getParentFile();
        String name = file.getName();
        boolean image = "image".equals(mediaKind(file));
        long modified = file.lastModified();

        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        // MediaStore's bucket id is the hash of the folder's lower-cased path.
        values.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        values.put("bucket_display_name", parent.getName());
        values.put("mime_type", mimeType(file));
        values.put("media_type", image ? MEDIA_TYPE_IMAGE : MEDIA_TYPE_VIDEO);
        values.put("_size", file.length());
        // The device's store sets date_added to when the file entered the store, but here it is
        // the file's modification time.
        values.put("date_added", modified / 1000);
        values.put("date_modified", modified / 1000);
        values.put("orientation", 0);

        long taken = modified;
        if (image) {
            try {
                ExifInterface exif = new ExifInterface(path);
                String original = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                if (original != null) {
                    try {
                        taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(original).getTime();
                    } catch (ParseException e) {
                        // an unreadable date keeps the modification time
                    }
                }
                float[] latLong = new float[2];
                if (exif.getLatLong(latLong)) {
                    values.put("latitude", latLong[0]);
                    values.put("longitude", latLong[1]);
                }
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90: values.put("orientation", 90); break;
                    case ExifInterface.ORIENTATION_ROTATE_180: values.put("orientation", 180); break;
                    case ExifInterface.ORIENTATION_ROTATE_270: values.put("orientation", 270); break;
                }
            } catch (IOException e) {
                // a file without readable EXIF has no date, place or rotation of its own
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(path, options);
            values.put("width", options.outWidth);
            values.put("height", options.outHeight);
        } else {
            int[] size = videoSize(file);
            values.put("width", size[0]);
            values.put("height", size[1]);
        }
        values.put("datetaken", taken);
        return values;
    }
}
