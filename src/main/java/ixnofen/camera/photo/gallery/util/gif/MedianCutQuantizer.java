package ixnofen.camera.photo.gallery.util.gif;

import java.util.Arrays;

/**
 * Reduces the colours of one frame to a palette of at most 256 entries by median cut: the box of
 * sampled colours with the widest channel range is split at its median until there are enough
 * boxes, and each box's average colour becomes a palette entry.
 */
class MedianCutQuantizer
{
    private final int[] colors;
    private final byte[] palette = new byte[256 * 3];
    private int paletteSize;
    // Nearest palette index for each colour cut to 6 bits per channel, -1 until first looked up.
    private final int[] cache = new int[1 << 18];

    /**
     * Every sample-th pixel of the frame takes part in building the palette; 1 uses them all.
     */
    MedianCutQuantizer(int[] argbPixels, int sample)
    {
        int step = Math.max(1, sample);
        // Rounded up: 25 pixels at step 10 give 3 samples, pixels 0, 10 and 20.
        colors = new int[(argbPixels.length + step - 1) / step];
        for (int i = 0, j = 0; i < argbPixels.length; i += step, j++) {
            // Alpha is dropped; only the colour takes part.
            colors[j] = argbPixels[i] & 0xffffff;
        }
        Arrays.fill(cache, -1);
        buildPalette();
    }

    /** The palette as r, g, b bytes, 256 entries; entries past the used ones are black. */
    byte[] getPalette()
    {
        return palette;
    }

    /** Index of the palette entry nearest to the colour. */
    int map(int argb)
    {
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        // 6 bits per channel make an 18-bit key, so colours differing only in the two low bits
        // share the first-found index.
        int key = ((r >> 2) << 12) | ((g >> 2) << 6) | (b >> 2);
        int index = cache[key];
        if (index < 0) {
            int best = Integer.MAX_VALUE;
            // There is always at least one palette entry, so index 0 is valid.
            index = 0;
            for (int i = 0; i < paletteSize; i++) {
                int dr = (palette[i * 3] & 0xff) - r;
                int dg = (palette[i * 3 + 1] & 0xff) - g;
                int db = (palette[i * 3 + 2] & 0xff) - b;
                // Squared distance orders the same as distance, without a square root.
                int d = dr * dr + dg * dg + db * db;
                if (d < best) {
                    best = d;
                    index = i;
                }
            }
            cache[key] = index;
        }
        return index;
    }

    private void buildPalette()
    {
        if (colors.length == 0) {
            // With no samples the palette is one black entry.
            paletteSize = 1;
            return;
        }
        // Boxes are ranges [start, end) of the colors array.
        int[] starts = new int[256];
        int[] ends = new int[256];
        int boxes = 1;
        starts[0] = 0;
        ends[0] = colors.length;

        // Widest channel range of each box and the channel it lies on.
        int[] ranges = new int[256];
        int[] channels = new int[256];
        measure(starts[0], ends[0], 0, ranges, channels);

        int[] scratch = new int[colors.length];
        while (boxes < 256) {
            int widest = -1;
            for (int i = 0; i < boxes; i++) {
                // A box with range 0 holds one colour and is never split.
                if (ranges[i] > 0 && (widest < 0 || ranges[i] > ranges[widest])) {
                    widest = i;
                }
            }
            if (widest < 0) break; // every box holds a single colour

            int start = starts[widest];
            int end = ends[widest];
            int widestChannel = channels[widest];
            sortByChannel(start, end, widestChannel, scratch);
            int mid = (start + end) / 2;
            // Keep equal values on one side where that still leaves both halves non-empty.
            int value = channel(colors[mid], widestChannel);
            int split = mid;
            while (split > start && channel(colors[split - 1], widestChannel) == value) split--;
            // The box's range is above 0, so not every value equals mid's and the forward search
            // stops before end.
            if (split == start) {
                split = mid;
                while (split < end && channel(colors[split], widestChannel) == value) split++;
            }
            // The new box takes the upper half; the split box keeps the lower.
            starts[boxes] = split;
            ends[boxes] = end;
            ends[widest] = split;
            measure(start, split, widest, ranges, channels);
            measure(split, end, boxes, ranges, channels);
            boxes++;
        }

        for (int i = 0; i < boxes; i++) {
            long r = 0, g = 0, b = 0;
            // n is never 0: both halves of every split are non-empty.
            int n = ends[i] - starts[i];
            for (int k = starts[i]; k < ends[i]; k++) {
                int c = colors[k];
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            // The average truncates toward zero.
            palette[i * 3] = (byte) (r / n);
            palette[i * 3 + 1] = (byte) (g / n);
            palette[i * 3 + 2] = (byte) (b / n);
        }
        paletteSize = boxes;
    }

    private static int channel(int rgb, int channel)
    {
        // Channel 0 is red, 1 green, 2 blue.
        return (rgb >> (16 - channel * 8)) & 0xff;
    }

    private void measure(int start, int end, int box, int[] ranges, int[] channels)
    {
        // An empty or one-colour box gets range 0; its channel then keeps its old value but is
        // never used.
        ranges[box] = 0;
        for (int channel = 0; channel < 3; channel++) {
            int min = 255, max = 0;
            for (int k = start; k < end; k++) {
                int v = channel(colors[k], channel);
                if (v < min) min = v;
                if (v > max) max = v;
            }
            if (max - min > ranges[box]) {
                ranges[box] = max - min;
                channels[box] = channel;
            }
        }
    }

    // Counting sort of colors[start, end) by one channel.
    private void sortByChannel(int start, int end, int channel, int[] scratch)
    {
        // Counts are stored one slot up, so after the prefix sums offsets[v] is the first position
        // for value v.
        int[] offsets = new int[257];
        for (int k = start; k < end; k++) {
            offsets[channel(colors[k], channel) + 1]++;
        }
        for (int v = 0; v < 256; v++) {
            offsets[v + 1] += offsets[v];
        }
        for (int k = start; k < end; k++) {
            scratch[start + offsets[channel(colors[k], channel)]++] = colors[k];
        }
        // scratch uses the same indices as colors, so only the sorted range is copied back.
        System.arraycopy(scratch, start, colors, start, end - start);
    }
}
