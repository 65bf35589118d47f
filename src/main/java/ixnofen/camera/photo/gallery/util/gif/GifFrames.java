/*
 * Holds one group's watermarked frame bitmaps and the newest media timestamp among them.
 */
package ixnofen.camera.photo.gallery.util.gif;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class GifFrames {
    long timestamp;
    List<Bitmap> frames = new ArrayList<>();

    GifFrames(){}
}
