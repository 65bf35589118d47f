/*
 * Callback that receives a group prefix and the URI of its finished GIF.
 */
package ixnofen.camera.photo.gallery.util.gif;

import android.net.Uri;

public interface GifCompletionListener {
    void onGifCreated(String filenamePrefix, Uri fullUri);
}
