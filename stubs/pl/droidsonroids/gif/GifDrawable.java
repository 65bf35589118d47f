// Stand-in for android-gif-drawable's GifDrawable: only the members this app calls. The platform's
// Movie and ImageDecoder decode no GIF frames under Robolectric's default graphics, so the file is
// decoded here (LZW, frame disposal, transparency), one frame at a time as the animation advances.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GifDrawable extends Drawable implements Animatable {

    private static final class Frame {
        int x, y, w, h;
        boolean interlaced;
        int[] colorTable;
        int transparentIndex = -1;
        int disposal;
        int delayMs;
        int dataOffset; // first byte of the LZW data (the minimum code size)
    }

    private final byte[] data;
    private int width;
    private int height;
    private final List<Frame> frames = new ArrayList<>();
    // 0 loops forever; otherwise the number of times the animation is played
    private int loopCount = 1;

    private final int[] pixels;
    private int[] saved;
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int currentFrame = -1;
    private int loopsDone = 0;
    private boolean running;
    // When the pending advance is due; 0 when none is pending
    private long nextFrameTime;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            nextFrameTime = 0;
            if (!running) return;
            if (currentFrame == frames.size() - 1) {
                loopsDone++;
                if (loopCount != 0 && loopsDone >= loopCount) {
                    running = false;
                    return;
                }
            }
            renderFrame((currentFrame + 1) % frames.size());
            invalidateSelf();
        }
    };

    /** Reads and checks the whole file; the animation starts playing right away, as the library's does. */
    public GifDrawable(File file) throws IOException {
        data = readAll(file);
        try {
            parse(file);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Truncated GIF file: " + file, e);
        }
        pixels = new int[width * height];
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        renderFrame(0);
        running = true;
    }

    private void parse(File file) throws IOException {
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("Not a GIF file: " + file);
        }
        width = u16(6);
        height = u16(8);
        int pos = 13;
        int[] globalTable = null;
        int packed = data[10] & 0xff;
        if ((packed & 0x80) != 0) {
            int size = 2 << (packed & 7);
            globalTable = readColorTable(pos, size);
            pos += size * 3;
        }
        int delay = 0, disposal = 0, transparent = -1;
        boolean ended = false;
        while (!ended) {
            if (pos >= data.length) throw new IOException("Truncated GIF file: " + file);
            int block = data[pos++] & 0xff;
            if (block == 0x21) {
                int label = data[pos++] & 0xff;
                if (label == 0xf9 && (data[pos] & 0xff) >= 4) {
                    int flags = data[pos + 1] & 0xff;
                    disposal = (flags >> 2) & 7;
                    delay = u16(pos + 2) * 10;
                    transparent = (flags & 1) != 0 ? (data[pos + 4] & 0xff) : -1;
                } else if (label == 0xff && (data[pos] & 0xff) == 11
                        && new String(data, pos + 1, 11, "US-ASCII").equals("NETSCAPE2.0")
                        && (data[pos + 13] & 7) == 1) {
                    loopCount = u16(pos + 14);
                }
                pos = skipSubBlocks(pos);
            } else if (block == 0x2c) {
                Frame frame = new Frame();
                frame.x = u16(pos);
                frame.y = u16(pos + 2);
                frame.w = u16(pos + 4);
                frame.h = u16(pos + 6);
                int flags = data[pos + 8] & 0xff;
                frame.interlaced = (flags & 0x40) != 0;
                pos += 9;
                if ((flags & 0x80) != 0) {
                    int size = 2 << (flags & 7);
                    frame.colorTable = readColorTable(pos, size);
                    pos += size * 3;
                } else {
                    frame.colorTable = globalTable;
                }
                if (frame.colorTable == null) throw new IOException("GIF frame without colour table: " + file);
                frame.delayMs = delay;
                frame.disposal = disposal;
                frame.transparentIndex = transparent;
                frame.dataOffset = pos;
                pos = skipSubBlocks(pos + 1);
                frames.add(frame);
                delay = 0;
                disposal = 0;
                transparent = -1;
            } else if (block == 0x3b) {
                ended = true;
            } else {
                throw new IOException("Bad GIF block " + block + " in " + file);
            }
        }
        if (frames.isEmpty() || width == 0 || height == 0) throw new IOException("GIF file has no image: " + file);
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        loopsDone = 0;
        scheduleNext();
    }

    @Override
    public void stop() {
        running = false;
        nextFrameTime = 0;
        unscheduleSelf(advance);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public int getNumberOfFrames() {
        return frames.size();
    }

    public int getCurrentFrameIndex() {
        return currentFrame;
    }

    /** A copy of the frame now shown. */
    public Bitmap getCurrentFrame() {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
        // An advance overdue by more than a second was dropped (e.g. the view let go of this
        // drawable), so it is scheduled again.
        if (running && (nextFrameTime == 0 || SystemClock.uptimeMillis() > nextFrameTime + 1000)) {
            scheduleNext();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Frames advance here only through scheduleSelf, so they advance only while a
     * Drawable.Callback such as a view holds this drawable, and each frame is decoded on the
     * thread that runs that callback. The library instead times and renders frames on its own
     * background executor.
     */
    private void scheduleNext() {
        if (frames.size() < 2) return;
        unscheduleSelf(advance);
        nextFrameTime = SystemClock.uptimeMillis() + Math.max(frames.get(currentFrame).delayMs, 20);
        scheduleSelf(advance, nextFrameTime);
    }

    /** Applies the previous frame's disposal, then draws frame index over what remains. */
    private void renderFrame(int index) {
        if (index == 0) {
            Arrays.fill(pixels, 0);
        } else {
            Frame previous = frames.get(currentFrame);
            if (previous.disposal == 2) {
                fillRect(previous, 0);
            } else if (previous.disposal == 3 && saved != null) {
                System.arraycopy(saved, 0, pixels, 0, pixels.length);
            }
        }
        Frame frame = frames.get(index);
        if (frame.disposal == 3) {
            saved = pixels.clone();
        }
        byte[] indices = decodeLzw(frame);
        int row = 0, pass = 0, step = frame.interlaced ? 8 : 1;
        for (int i = 0; i < frame.h; i++) {
            int y = frame.y + row;
            if (y < height) {
                for (int j = 0; j < frame.w; j++) {
                    int x = frame.x + j;
                    int c = indices[i * frame.w + j] & 0xff;
                    if (x < width && c != frame.transparentIndex && c < frame.colorTable.length) {
                        pixels[y * width + x] = frame.colorTable[c];
                    }
                }
            }
            row += step;
            while (frame.interlaced && row >= frame.h && pass < 3) {
                pass++;
                row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        currentFrame = index;
    }

    private void fillRect(Frame f, int color) {
        for (int y = f.y; y < Math.min(height, f.y + f.h); y++) {
            for (int x = f.x; x < Math.min(width, f.x + f.w); x++) {
                pixels[y * width + x] = color;
            }
        }
    }

    /** Decodes a frame's LZW data into colour indices; missing pixels stay 0. */
    private byte[] decodeLzw(Frame frame) {
        byte[] out = new byte[frame.w * frame.h];
        int pos = frame.dataOffset;
        int minCodeSize = data[pos++] & 0xff;
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        byte first = 0;
        int bits = 0, accum = 0, blockLeft = 0, outPos = 0;
        while (outPos < out.length) {
            while (bits < codeSize) {
                if (blockLeft == 0) {
                    if (pos >= data.length) return out;
                    blockLeft = data[pos++] & 0xff;
                    if (blockLeft == 0) return out;
                }
                if (pos >= data.length) return out;
                accum |= (data[pos++] & 0xff) << bits;
                bits += 8;
                blockLeft--;
            }
            int code = accum & ((1 << codeSize) - 1);
            accum >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) break;
            if (old == -1) {
                first = suffix[code];
                out[outPos++] = first;
                old = code;
                continue;
            }
            int in = code;
            int top = 0;
            if (code >= next) {
                stack[top++] = first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[top++] = first;
            while (top > 0 && outPos < out.length) out[outPos++] = stack[--top];
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12) codeSize++;
            }
            old = in;
        }
        return out;
    }

    private static byte[] readAll(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    private int[] readColorTable(int pos, int size) throws IOException {
        if (pos + size * 3 > data.length) throw new IOException("Truncated GIF colour table");
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            table[i] = 0xff000000 | ((data[pos + i * 3] & 0xff) << 16)
                    | ((data[pos + i * 3 + 1] & 0xff) << 8) | (data[pos + i * 3 + 2] & 0xff);
        }
        return table;
    }

    private int skipSubBlocks(int pos) throws IOException {
        while (true) {
            if (pos >= data.length) throw new IOException("Truncated GIF data");
            int len = data[pos++] & 0xff;
            if (len == 0) return pos;
            pos += len;
        }
    }

    private int u16(int pos) {
        return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
    }
}
