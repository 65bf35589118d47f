package ixnofen.camera.photo.gallery.activities;

import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;

import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.util.MediaUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Holds one Picasso memory cache for the activity, so grid thumbnails, header covers and darkroom
 * placeholders share their bitmaps, and loads photos through it.
 */
public class CacheActivity extends ActionBarActivity {

    /**
     * One cache per activity instance, made on first use. Another activity gets its own.
     */
    private Cache picassoCache = null;
    private Picasso picasso = null;

    public Cache getPicassoCache() {
        // With a 256 MB heap the cache gets about 36.6 MB. The min with Integer.MAX_VALUE keeps
        // the int cast from overflowing.
        if (picassoCache == null) {
            // A seventh of the heap, as Picasso's default takes of the memory class on a device,
            // where the two are the same; an emulated device's class can be far below its heap.
            picassoCache = new LruCache((int) Math.min(Runtime.getRuntime().maxMemory() / 7, Integer.MAX_VALUE));
        }
        return picassoCache;
    }

    private Picasso getPicasso() {
        if (picasso == null) {
            // Built on the shared cache, so every load in this activity fills and reuses it.
            picasso = new Picasso.Builder(this).memoryCache(getPicassoCache()).build();
        }
        return picasso;
    }

    /**
     * kind 1 asks for a large image (featured sections, darkroom), kind 2 for a small one (the
     * plain grid cells). square crops to the cell; otherwise the whole photo is fitted inside. A
     * GIF shown in a GifImageView gets an animated GifDrawable. Photos are decoded from their
     * files; a video's frame comes from the media store.
     */
    public void loadThumbnail(PhotoModel photo, int kind, ImageView imageView, boolean square) {
        Uri uri = Uri.parse(MediaStore.Files.getContentUri("external") + "/" + photo.photoResourceId);
        PhotoModel.CONTENT_TYPE contentKind = photo.getContentKind();
        RequestCreator request;
        if (contentKind == PhotoModel.CONTENT_TYPE.video) {
            request = getPicasso().load(uri);
        } else {
            File file;
            try {
                file = new File(MediaUtils.getFilePath(this, uri));
            } catch (CursorIndexOutOfBoundsException e) {
                // The photo is gone from the media store.
                getPicasso().cancelRequest(imageView);
                imageView.setImageDrawable(null);
                return;
            }
            // Only a GifImageView can animate. A GIF in a plain ImageView goes through Picasso as
            // a still.
            if (imageView instanceof GifImageView
                    && (contentKind == PhotoModel.CONTENT_TYPE.gif || contentKind == PhotoModel.CONTENT_TYPE.gifsicle)) {
                try {
                    GifDrawable gif = new GifDrawable(file);
                    // An earlier load for this recycled view must not replace the GIF.
                    getPicasso().cancelRequest(imageView);
                    imageView.setImageDrawable(gif);
                    return;
                } catch (IOException e) {
                    Log.e("CacheActivity", "Not a readable GIF, showing a still: " + file, e);
                }
            }
            request = getPicasso().load(file);
        }
        // kind 1 gives 512 px; any other kind, not only 2, gives 256 px, on both sides.
        int size = kind == 1 ? 512 : 256;
        // The square bound keeps Picasso from holding the full-size bitmap. centerCrop or
        // centerInside then decides how the image fits.
        request = request.resize(size, size);
        (square ? request.centerCrop() : request.centerInside()).into(imageView);
    }

    /**
     * The darkroom placeholder: the same cached image, fitted inside the view.
     */
    public void loadImage(PhotoModel photo, int kind, ImageView imageView, boolean square) {
        // This goes through loadThumbnail, so it shares cache entries with the grid.
        loadThumbnail(photo, kind, imageView, square);
    }

    /** Stops a load into the view, so that an image set on it meanwhile stays. */
    public void cancelLoad(ImageView imageView) {
        getPicasso().cancelRequest(imageView);
    }
}
