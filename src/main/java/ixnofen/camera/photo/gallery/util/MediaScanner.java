package ixnofen.camera.photo.gallery.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Registers a newly written file with the media scanner so it shows up in the media store.
 */
public class MediaScanner {
    public MediaScanner(Context context, String path) {
        // No MIME type and no callback, so the scan is not reported back.
        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
    }
}
