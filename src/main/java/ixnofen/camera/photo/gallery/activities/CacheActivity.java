package ixnofen.camera.photo.gallery.activities;

import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.util.MediaUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Holds one Picasso memory cache for the activity, so grid thumbnails, header covers and darkroom
 * placeholders share their bitmaps, and loads photos through it.
 */
public class CacheActivity extends ActionBarActivity {

    private Cache picassoCache = null;
    private Picasso picasso = null;

    public Cache getPicassoCache() {
        if (picassoCache == null) {
            picassoCache = new LruCache(this);
        }
        return picassoCache;
    }

    private Picasso getPicasso() {
        if (picasso == null) {
            picasso = new Picasso.Builder(this).memoryCache(getPicassoCache()).build();
        }
        return picasso;
    }

    /**
     * kind 1 asks for a large image (featured sections, darkroom), kind 2 for a small one (the
     * plain grid cells). square crops to the cell; otherwise the whole photo is fitted inside. A
     * GIF shown in a GifImageView gets its still frame first and then an animated GifDrawable.
     */
    public void loadThumbnail(final PhotoModel photo, int kind, final ImageView imageView, boolean square) {
        int size = kind == 1 ? 512 : 256;
        RequestCreator request = getPicasso()
                .load(Uri.parse(MediaStore.Files.getContentUri("external") + "/" + photo.photoResourceId))
                .resize(size, size);
        request = square ? request.centerCrop() : request.centerInside();

        PhotoModel.CONTENT_TYPE contentKind = photo.getContentKind();
        if (imageView instanceof GifImageView
                && (contentKind == PhotoModel.CONTENT_TYPE.gif || contentKind == PhotoModel.CONTENT_TYPE.gifsicle)) {
            // Picasso calls back only for the latest request of this view, so the GIF cannot land
            // on a view that has been rebound to another photo.
            request.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    try {
                        String path = MediaUtils.getFilePath(CacheActivity.this, MediaUtils.getImageUri(photo.photoResourceId));
                        imageView.setImageDrawable(new GifDrawable(new File(path)));
                    } catch (Exception e) {
                        Log.e("CacheActivity", "GIF not loaded for " + photo.photoResourceId, e);
                    }
                }

                @Override
                public void onError() {
                }
            });
        } else {
            request.into(imageView);
        }
    }

    /**
     * The darkroom placeholder: the same cached image, fitted inside the view.
     */
    public void loadImage(PhotoModel photo, int kind, ImageView imageView, boolean square) {
        loadThumbnail(photo, kind, imageView, square);
    }
}
