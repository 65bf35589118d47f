/*
 * Pairs one shared photo's file path, which may be null, with its content Uri.
 */
package ixnofen.camera.photo.gallery.util;

import android.net.Uri;

class ShareItem {
    ShareItem() {}
    String path;
    Uri uri;
}
