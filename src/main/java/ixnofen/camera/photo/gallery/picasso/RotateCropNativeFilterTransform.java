package ixnofen.camera.photo.gallery.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Log;

import com.squareup.picasso.Transformation;

import java.io.IOException;

/**
 * Straightens a photo by an angle and crops a normalised rectangle of it. The source is read from
 * the file at {@code path}, upright and fitted to {@code maxSize}; the bitmap handed in is used
 * only when the file can't be read.
 */
public class RotateCropNativeFilterTransform implements Transformation {
    private final String path;
    private final float angle;
    private final float x, y, w, h;
    private final int maxSize;

    public RotateCropNativeFilterTransform(Context context, String path, float angle, float x, float y, float w, float h, int maxSize) {
        this.path = path;
        this.angle = angle;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.maxSize = maxSize;
    }

    /**
     * A null source means: read the file. The source, when given, is recycled if a new bitmap is
     * returned, as Picasso requires.
     */
    @Override
    public Bitmap transform(Bitmap source) {
        // The file takes precedence even when a source bitmap is passed in.
        Bitmap bitmap = decode();
        if (bitmap == null) {
            bitmap = fit(source);
        }
        if (bitmap == null) {
            return null;
        }
        // Rotation comes before the crop, so x, y, w and h are fractions of the rotated and
        // enlarged frame.
        bitmap = replace(bitmap, rotate(bitmap));
        bitmap = replace(bitmap, crop(bitmap));
        // The source may already be recycled by replace, or may be the bitmap being returned when
        // no step changed it; both cases are skipped.
        if (source != null && source != bitmap && !source.isRecycled()) {
            source.recycle();
        }
        return bitmap;
    }

    @Override
    public String key() {
        // Every parameter is in the key, so different edits of the same file are cached apart.
        return "rotateCrop(" + path + "," + angle + "," + x + "," + y + "," + w + "," + h + "," + maxSize + ")";
    }

    /** Turns a bitmap upright for an EXIF orientation (1-8); the source is left as it is. */
    public static Bitmap rotateByOrientation(Bitmap bitmap, int exifOrientation) {
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        // A new bitmap is always made here; the caller recycles the old one.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Reads the file subsampled near maxSize, turns it upright and fits it to maxSize. */
    private Bitmap decode() {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass reads the dimensions without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Picks the largest power of two that keeps the longest decoded edge at least maxSize.
        // With a 4000 px edge and maxSize 1024, sample is 2 (2000 px), and fit then scales the
        // result to 1024.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        // A fresh Options object, so inJustDecodeBounds is no longer set.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Without readable EXIF the bitmap is treated as already upright.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.w("RotateCropTransform", "No EXIF for " + path, e);
        }
        bitmap = replace(bitmap, rotateByOrientation(bitmap, orientation));
        return replace(bitmap, fit(bitmap));
    }

    /** Scales a bitmap down so that its longest edge is at most maxSize. */
    private Bitmap fit(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Returns the same bitmap when it is small enough, so replace then recycles nothing.
        if (longest <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Rotates about the centre within the same frame, enlarged just enough that no empty corner
     * shows.
     */
    private Bitmap rotate(Bitmap bitmap) {
        // Also catches 360, -360 and similar angles.
        if (angle % 360 == 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double radians = Math.toRadians(angle);
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        // For 1000x500 at 10°, the scale is 0.985 + 0.174 * 2 ≈ 1.33. The output keeps the input's
        // width and height.
        float scale = (float) (cos + sin * Math.max((double) width / height, (double) height / width));

        Matrix matrix = new Matrix();
        matrix.setRotate(angle, width / 2f, height / 2f);
        matrix.postScale(scale, scale, width / 2f, height / 2f);

        // getConfig can be null for some bitmaps, so ARGB_8888 is used instead.
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(width, height, config);
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /** Cuts out the rectangle x, y, w, h given as fractions (0..1) of the bitmap's size. */
    private Bitmap crop(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // left and top stay inside the bitmap, and each crop edge is at least 1 and never runs
        // past the border. With width 1000, x 0.1 and w 0.95: left 100, cropWidth min(900, 950) =
        // 900.
        int left = Math.min(width - 1, Math.max(0, Math.round(x * width)));
        int top = Math.min(height - 1, Math.max(0, Math.round(y * height)));
        int cropWidth = Math.max(1, Math.min(width - left, Math.round(w * width)));
        int cropHeight = Math.max(1, Math.min(height - top, Math.round(h * height)));
        // A full-frame crop returns the same bitmap, so nothing is recycled.
        if (left == 0 && top == 0 && cropWidth == width && cropHeight == height) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight);
    }

    /** Recycles the old bitmap when a step made a new one. */
    private static Bitmap replace(Bitmap old, Bitmap result) {
        if (result != old) {
            old.recycle();
        }
        return result;
    }
}
