/*
 * Gives each stage's clip one retry on the low-resolution resource: showStage sets the fallback
 * URI and resets the counter, and the first playback error switches the VideoView to that URI.
 */
package ixnofen.camera.photo.gallery.darkroom;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

public class VideoErrorListener implements MediaPlayer.OnErrorListener {
    private int retryCount;
    final TutorialFragment fragment;
    private Uri videoUri;

    public VideoErrorListener(TutorialFragment fragment) {
        this.fragment = fragment;
        retryCount = 0;
    }

    public void setFallbackUri(Uri uri) {
        videoUri = uri;
        retryCount = 0;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the first error as handled; a second error returns false and is
        // left to VideoView's own error handling.
        if (retryCount == 0) {
            fragment.videoView.setVideoURI(videoUri);
            fragment.videoView.start();
            retryCount++;

            Log.e(fragment.tag, "Failed to load hi-res tutorial video. Re-trying again with low res video.");
        } else {
            return false;
        }
        return true;
    }
}
