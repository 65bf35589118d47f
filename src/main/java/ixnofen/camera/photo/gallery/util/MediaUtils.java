package ixnofen.camera.photo.gallery.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Helps with the retrieval of media resources via the Android MediaStore.
 *
 */
public class MediaUtils {
	/**
	 * Gets an {@link android.net.Uri} that matches the given {@code id} metadata for
	 * a particular {@link android.provider.MediaStore.Images.Media} instance.
	 * 
	 * @param id
	 *            the id that identifies an image.
	 * @return a {@link android.net.Uri} that refers to the image resource.
	 */
	public static Uri getImageUri(Integer id) {
		// IMAGES_URI is declared below this method; static initialization runs before any call, so
		// it is already set.
		return ContentUris.withAppendedId(IMAGES_URI, id);
	}
	
	/** {@link android.net.Uri} to the Android image collection */
    public static final Uri IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/**
	 * Gets the file path for a content {@link android.net.Uri} to an image.
	 * 
	 * @param context
	 *            the current application context.
	 * @param uri
	 *            a {@link android.net.Uri} to a {@link android.provider.MediaStore.Images.Media} instance.
	 * @return the path to the given {@code uri}.
	 */
	public static String getFilePath(Context context, Uri uri) {
		Cursor cursor = null;

		try {
			String[] proj = { MediaStore.Images.Media.DATA };

			cursor = context.getContentResolver().query(uri, proj, null, null,
					null);

			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// The result of moveToFirst is unchecked, so an empty result throws on getString.
			cursor.moveToFirst();
			return cursor.getString(column_index);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Gets the content {@link android.net.Uri} of an image file through the media store, adding
	 * the file to the store if it is not there yet.
	 */
	public static Uri getUriForFile(Context context, File file) {
		String path = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(IMAGES_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return ContentUris.withAppendedId(IMAGES_URI, cursor.getLong(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, path);
		return context.getContentResolver().insert(IMAGES_URI, values);
	}

	/**
	 * Gets the file size of the file resource from the given {@code id} that
	 * references a {@link android.provider.MediaStore.Images.Media} instance.
	 * 
	 * @param context
	 *            the current application context.
	 * @param id
	 *            the id that identifies an image.
	 * @return the file size of the image with the given {@code id}.
	 */
	public static long getFileSize(Context context, Integer id) {
		Uri uri = ContentUris.withAppendedId(IMAGES_URI, id);
		Cursor cursor = context.getContentResolver().query(uri, null, null,
				null, null);
		
		try {
			if(!cursor.moveToFirst()) {
				// close() is also called in finally; closing an already closed cursor is harmless.
				cursor.close();
				throw new IllegalArgumentException("No such resource: "+id);
			}
			
			// getColumnIndex returns -1 if SIZE is absent, which makes getLong throw.
			long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
			cursor.close();
			return size;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the number of rows the resolver removed, 0 if the id did not exist.
	 */
	public static int deleteImage(Context context, Integer id) {
		Uri resource = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
		return context.getContentResolver().delete(resource, null, null);
	}
}
