package ixnofen.camera.photo.gallery.util.gif;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF89a file frame by frame: start, addFrame for each frame, then finish. The
 * first frame sets the image size and its palette is the global colour table; later frames carry
 * their own colour table. Each frame is reduced to 256 colours by MedianCutQuantizer.
 */
public class GifEncoder
{
    private int width;
    private int height;
    // Frame delay in hundredths of a second
    private int delay = 0;
    // -1 writes no NETSCAPE extension (play once); 0 loops forever
    private int repeat = -1;
    // Every sample-th pixel is used to build the palette
    private int sample = 10;
    private OutputStream out;
    private boolean started = false;
    private boolean firstFrame = true;

    /** Delay after each frame, in milliseconds. */
    public void setDelay(int ms)
    {
        // Rounded to hundredths: 125 ms gives 13.
        delay = Math.round(ms / 10.0f);
    }

    /** Number of times the animation repeats; 0 repeats forever. Negative values are ignored. */
    public void setRepeat(int iter)
    {
        if (iter >= 0) {
            repeat = iter;
        }
    }

    /**
     * Sampling step for the palette: 1 reads every pixel, larger values are faster and coarser.
     */
    public void setQuality(int quality)
    {
        // Values below 1 become 1, which reads every pixel.
        sample = Math.max(1, quality);
    }

    public boolean start(String file)
    {
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            writeString("GIF89a");
            started = true;
            // A new file starts over, so its first frame writes the header blocks and global table
            // again.
            firstFrame = true;
        } catch (IOException e) {
            started = false;
        }
        return started;
    }

    public boolean addFrame(Bitmap frame)
    {
        if (frame == null || !started) {
            return false;
        }
        try {
            if (firstFrame) {
                // Only the first frame fixes the size; later frames of another size are scaled to
                // it.
                width = frame.getWidth();
                height = frame.getHeight();
            }
            Bitmap sized = frame;
            if (frame.getWidth() != width || frame.getHeight() != height) {
                sized = Bitmap.createScaledBitmap(frame, width, height, true);
            }
            int[] argb = new int[width * height];
            sized.getPixels(argb, 0, width, 0, 0, width, height);
            // Only the temporary scaled copy is recycled, never the caller's bitmap.
            if (sized != frame) {
                sized.recycle();
            }

            MedianCutQuantizer quantizer = new MedianCutQuantizer(argb, sample);
            byte[] indexed = new byte[argb.length];
            for (int i = 0; i < argb.length; i++) {
                // Palette indices run 0..255, so each fits in one byte.
                indexed[i] = (byte) quantizer.map(argb[i]);
            }

            // The global table must directly follow the screen descriptor, and the loop extension
            // must come before the first image.
            if (firstFrame) {
                writeLogicalScreenDescriptor();
                out.write(quantizer.getPalette());
                if (repeat >= 0) {
                    writeNetscapeExtension();
                }
            }
            writeGraphicControlExtension();
            writeImageDescriptor();
            // A local colour table follows its image descriptor, before the pixel data.
            if (!firstFrame) {
                out.write(quantizer.getPalette());
            }
            // 8 bits per pixel match the 256-entry colour tables.
            new LzwEncoder(width, height, indexed, 8).encodePixels(out);
            firstFrame = false;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the trailer and closes the file. */
    public boolean finish()
    {
        if (!started) {
            return false;
        }
        // Cleared first, so addFrame and finish refuse the stream even if closing fails.
        started = false;
        boolean ok = true;
        try {
            // The GIF trailer byte ends the file.
            out.write(0x3b);
            out.flush();
        } catch (IOException e) {
            ok = false;
        }
        // Close is tried even when the trailer could not be written.
        try {
            out.close();
        } catch (IOException e) {
            ok = false;
        }
        out = null;
        return ok;
    }

    private void writeLogicalScreenDescriptor() throws IOException
    {
        writeShort(width);
        writeShort(height);
        // Global colour table present, 8 bits of colour resolution, unsorted, 2^(7+1) entries
        out.write(0x80 | 0x70 | 7);
        out.write(0); // background colour index
        out.write(0); // no pixel aspect ratio
    }

    private void writeNetscapeExtension() throws IOException
    {
        out.write(0x21); // extension
        out.write(0xff); // application extension
        out.write(11);
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1); // loop sub-block
        // Repeat count, little-endian; 0 loops forever.
        writeShort(repeat);
        // Block terminator.
        out.write(0);
    }

    private void writeGraphicControlExtension() throws IOException
    {
        out.write(0x21); // extension
        out.write(0xf9); // graphic control
        out.write(4);
        out.write(0); // no disposal specified, no user input, no transparency
        writeShort(delay);
        out.write(0); // transparent colour index (unused)
        // Block terminator.
        out.write(0);
    }

    private void writeImageDescriptor() throws IOException
    {
        // Image separator; every frame covers the whole screen from 0,0.
        out.write(0x2c);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        // The first frame uses the global table; later ones have a local table of 256 entries
        out.write(firstFrame ? 0 : (0x80 | 7));
    }

    private void writeShort(int value) throws IOException
    {
        // GIF numbers are 16-bit little-endian: 300 is written as 0x2c, 0x01.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException
    {
        for (int i = 0; i < s.length(); i++) {
            // Each char becomes one byte, so only ASCII text is written correctly.
            out.write((byte) s.charAt(i));
        }
    }
}
