/*
 * Background task that turns one media group into an animated GIF file and registers it with the
 * media scanner. doInBackground takes its path from GifsicleMaker, pulls frames from
 * GroupBitmapFetcher and streams them through GifEncoder. onPostExecute removes the prefix from
 * the maker's pendingTasks map and scans the file, and the listener runs only once that scan
 * completes. Cancellation also clears the registry entry, so the prefix can be queued again.
 */
package ixnofen.camera.photo.gallery.util.gif;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.task.PriorityAsyncTask;

public class GifWriterTask extends PriorityAsyncTask<String, Void, Uri> {

    String prefix;
    GifCompletionListener listener;

    final GifsicleMaker maker;


    public GifWriterTask(GifsicleMaker maker, String prefix, GifCompletionListener listener){
        super(10000);
        this.maker = maker;
        this.prefix = prefix;
        this.listener = listener;
    }

    /**
     * Returns a file URI on success, and null in three cases: the group has fewer than four
     * frames, the GIF already exists, or an exception is caught and logged.
     */
    protected Uri writeGif(String... params) {
        try {
            String filenamePrefix = params[0];

            // directory must exist to save
            String directoryPath = GifsicleMaker.getGifDirectory();
            File directory = new File(directoryPath);
            if (!directory.exists()) {
                Log.d("Gifsicle", "created dir "+directoryPath);
                directory.mkdir();
            }

            // get file
            String fullFilename = GifsicleMaker.getGifPath(filenamePrefix);
            // The name embeds the group's newest timestamp. A group that gains media therefore
            // maps to a new file, while an unchanged group hits the exists check below.
            File file = new File(fullFilename);

            GifFrames result = GroupBitmapFetcher.INSTANCE.fetchFrames(filenamePrefix);


            if (result.frames.size() < 4) {
                // don't write too-small GIFs
                return null;
            } else {
                if (file.exists()) {
                    return null;
                }
            }

            Log.e("Gifsicle", "starting write to "+fullFilename);
            GifEncoder gif = new GifEncoder();
            gif.setDelay(200);
            gif.setRepeat(0);
            gif.setQuality(20);
            gif.start(file.getCanonicalPath());
            Log.i("Gifsicle", result.frames.size() + " frames");
            // Null bitmaps are skipped, so they add no frame.
            for (Bitmap resultFrame : result.frames) {
                if (resultFrame != null) {
                    Log.i("Gifsicle", "adding frame with " + resultFrame);
                    gif.addFrame(resultFrame);
                }
            }
            gif.finish();
            // Frames are recycled after finish has written the file; fetchFrames built them as
            // fresh copies for this call.
            for (Bitmap bm : result.frames) {
                bm.recycle();
            }

            return Uri.fromFile(file);
        } catch (IOException e) {
            Log.e("Gifsicle","IOE: "+e);
        } catch (IllegalArgumentException e) {
            Log.e("Gifsicle","IAE: "+e);
        } catch (Exception oops) {
            Log.e("Gifsicle", "Bailing: "+oops);
            oops.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on every completion, including failed writes. Removing the prefix lets createGif accept
     * the same group again even if nothing was written.
     */
    protected void finishGif (Uri fullUri){
        super.onPostExecute(fullUri);

        maker.pendingTasks.remove(prefix); // Remove self from in-flight tasks
        Log.d("Gifsicle", "Removing "+prefix+" from task registry");
        if (fullUri != null)
        {
            Log.i("Gifsicle", fullUri+" done");

            // Runs only when a file was written. The listener gets the URI reported by the
            // scanner, not fullUri.
            MediaScannerConnection.scanFile(Application.getAppContext(),
                    new String[]{fullUri.getPath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.e("Gifsicle", "media scanner completed on "+ path);
                            listener.onGifCreated(prefix, uri);
                        }
                    });
        }
    }

    @Override
    protected Uri doInBackground(String... params) {
        return writeGif(params);
    }

    @Override
    protected void onPostExecute(Uri fullUri) {
        finishGif(fullUri);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never reaches onPostExecute, so its registry entry is removed here
        // instead.
        super.onCancelled();
        maker.pendingTasks.remove(prefix);
    }

}
