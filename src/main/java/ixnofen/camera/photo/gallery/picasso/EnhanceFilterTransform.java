package ixnofen.camera.photo.gallery.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.squareup.picasso.Transformation;

/**
 * Automatic enhance: stretches the levels so that the darkest and brightest 0.5% of each colour
 * channel reach black and white, with one stretch for all three channels so that the colours keep
 * their balance (a blue sky stays blue), then adds a little saturation.
 */
public class EnhanceFilterTransform implements Transformation {
    /**
     * The 0.5% is per channel and per end. For 1,000,000 pixels, up to 5,000 pixels at each end
     * may be clipped.
     */
    private static final float CLIP = 0.005f;
    private static final float SATURATION = 1.15f;

    public EnhanceFilterTransform(Context context) {
    }

    /** Returns a new bitmap and recycles the source, as Picasso requires. */
    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // The whole image is held at once. A 4000x3000 photo needs 12,000,000 ints (48 MB), plus
        // the result bitmap.
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        int[][] histogram = new int[3][256];
        for (int pixel : pixels) {
            histogram[0][Color.red(pixel)]++;
            histogram[1][Color.green(pixel)]++;
            histogram[2][Color.blue(pixel)]++;
        }
        int[] levels = stretch(histogram, pixels.length);

        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            float r = levels[Color.red(pixel)];
            float g = levels[Color.green(pixel)];
            float b = levels[Color.blue(pixel)];
            // Saturation: move each channel away from the pixel's luma.
            float luma = 0.299f * r + 0.587f * g + 0.114f * b;
            // Alpha is copied unchanged; only the colour channels are stretched and saturated.
            pixels[i] = Color.argb(Color.alpha(pixel),
                    clamp(luma + (r - luma) * SATURATION),
                    clamp(luma + (g - luma) * SATURATION),
                    clamp(luma + (b - luma) * SATURATION));
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The output depends only on the source, so every instance shares one cache key.
        return "enhance";
    }

    /**
     * Builds the lookup table that maps the range from the lowest to the highest clipped channel
     * level onto 0..255.
     */
    private static int[] stretch(int[][] histograms, int total) {
        // Floored: below 200 pixels this is 0, and only empty bins at either end are skipped.
        int clip = (int) (total * CLIP);
        int low = 255;
        int high = 0;
        for (int[] histogram : histograms) {
            int channelLow = 0;
            // Stops at the first bin that would push the clipped count past clip, so at most clip
            // pixels fall below.
            for (int count = 0; channelLow < 255 && count + histogram[channelLow] <= clip; channelLow++) {
                count += histogram[channelLow];
            }
            int channelHigh = 255;
            for (int count = 0; channelHigh > 0 && count + histogram[channelHigh] <= clip; channelHigh--) {
                count += histogram[channelHigh];
            }
            // The lowest low and highest high over the channels are used, so no channel is clipped
            // by more than its own 0.5%.
            low = Math.min(low, channelLow);
            high = Math.max(high, channelHigh);
        }
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            // If high <= low, as in a one-colour image, the table is the identity, which avoids
            // dividing by zero. With low 20 and high 235, 20 maps to 0, 235 to 255, and 128 to
            // 128.
            table[v] = high <= low ? v : clamp((v - low) * 255f / (high - low));
        }
        return table;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
