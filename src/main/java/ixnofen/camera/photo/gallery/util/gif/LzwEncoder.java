package ixnofen.camera.photo.gallery.util.gif;

import java.io.IOException;
import java.io.OutputStream;

// LZW compression of the pixel data of one GIF frame
class LzwEncoder
{
    private static final int EOF = -1;
    private int imgW, imgH;
    private byte[] pixAry;
    private int initCodeSize;
    private int remaining;
    private int curPixel;
    int n_bits;
    int maxbits = 12;
    int maxcode;
    /**
     * GIF caps codes at 12 bits, which allows 4096 table entries.
     */
    int maxmaxcode = 1 << 12;
    /**
     * 5003 is a prime larger than 4096, so an empty slot always remains and the probe loop ends.
     */
    int[] htab = new int[5003];
    int[] codetab = new int[5003];
    int hsize = 5003;
    int free_ent = 0;
    boolean clear_flg = false;
    int g_init_bits;
    int ClearCode;
    int EOFCode;
    int cur_accum = 0;
    int cur_bits = 0;
    int[] masks = {0x0000, 0x0001, 0x0003, 0x0007, 0x000F,
            0x001F, 0x003F, 0x007F, 0x00FF,
            0x01FF, 0x03FF, 0x07FF, 0x0FFF,
            0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF};
    int a_count;
    byte[] accum = new byte[256];

    LzwEncoder(int width, int height,
               byte[] pixels, int color_depth)
    {
        imgW = width;
        imgH = height;
        pixAry = pixels;
        // GIF requires a minimum code size of at least 2, even for 1-bit images.
        initCodeSize = Math.max(2, color_depth);
    }

    // Add a character to the end of the current packet, and if it is 254
// characters, flush the packet to disk.
    void char_out(byte c, OutputStream outs) throws IOException
    {
        // Packets are capped at 254 data bytes, under the 255 that a GIF sub-block's length byte
        // allows.
        accum[a_count++] = c;
        if (a_count >= 254) flush_char(outs);
    }

    // Clear out the hash table
// table clear for block compress
    void cl_block(OutputStream outs) throws IOException
    {
        cl_hash(hsize);
        free_ent = ClearCode + 2;
        clear_flg = true;

        output(ClearCode, outs);
    }

    // Reset code table
    void cl_hash(int hsize)
    {
        for (int i = 0; i < hsize; ++i) htab[i] = -1;
    }

    void compress(int init_bits, OutputStream outs) throws IOException
    {
        int fcode;
        int i, c, ent, disp, hsize_reg, hshift;

        // Set up the globals: g_init_bits - initial number of bits
        g_init_bits = init_bits;

        // Set up the necessary values
        clear_flg = false;
        n_bits = g_init_bits;
        maxcode = MAXCODE(n_bits);

        // For an 8-bit palette, init_bits is 9, ClearCode is 256, EOFCode is 257 and the first
        // free code is 258.
        ClearCode = 1 << (init_bits - 1);
        EOFCode = ClearCode + 1;
        free_ent = ClearCode + 2;

        a_count = 0; // clear packet

        ent = nextPixel();

        hshift = 0;
        // The loop runs 5003 → 10006 → 20012 → 40024 → 80048, which is 4 steps, so hshift is 4.
        // Then (c << 4) ^ ent stays below 4096, inside the table.
        for (fcode = hsize; fcode < 65536; fcode *= 2) ++hshift;
        hshift = 8 - hshift; // set hash code range
        hsize_reg = hsize;
        cl_hash(hsize_reg); // clear hash table

        output(ClearCode, outs);

        outer_loop:
        while ((c = nextPixel()) != EOF)
        {
            // ent is below 4096 (1 << 12), so fcode packs the pair (pixel, prefix code) without
            // collisions.
            fcode = (c << maxbits) + ent;
            i = (c << hshift) ^ ent; // xor hashing

            if (htab[i] == fcode)
            {
                ent = codetab[i];
                continue;
            } else if (htab[i] >= 0) // non-empty slot
            {
                // Secondary probe: it steps backwards by hsize - i and wraps at zero.
                disp = hsize_reg - i; // secondary hash
                if (i == 0) disp = 1;
                do
                {
                    if ((i -= disp) < 0) i += hsize_reg;

                    if (htab[i] == fcode)
                    {
                        ent = codetab[i];
                        continue outer_loop;
                    }
                } while (htab[i] >= 0);
            }
            output(ent, outs);
            ent = c;
            // When all 4096 codes are used, a clear code resets the table and the code width.
            if (free_ent < maxmaxcode)
            {
                codetab[i] = free_ent++; // code -> hashtable
                htab[i] = fcode;
            } else cl_block(outs);
        }
        // Put out the final code.
        output(ent, outs);
        output(EOFCode, outs);
    }

    void encodePixels(OutputStream os) throws IOException
    {
        os.write(initCodeSize);

        // pixAry must hold at least imgW * imgH index bytes.
        remaining = imgW * imgH; // reset navigation variables
        curPixel = 0;

        compress(initCodeSize + 1, os); // compress and write the pixel data

        // A zero-length sub-block ends the image data.
        os.write(0); // write block terminator
    }

    // Flush the packet to disk, and reset the accumulator
    void flush_char(OutputStream outs) throws IOException
    {
        if (a_count > 0)
        {
            outs.write(a_count);
            outs.write(accum, 0, a_count);
            a_count = 0;
        }
    }

    final int MAXCODE(int n_bits)
    {
        return (1 << n_bits) - 1;
    }

    private int nextPixel()
    {
        if (remaining == 0) return EOF;

        --remaining;

        byte pix = pixAry[curPixel++];

        // Masking turns the signed byte into a palette index from 0 to 255.
        return pix & 0xff;
    }

    void output(int code, OutputStream outs) throws IOException
    {
        // Codes are packed least-significant bit first, and only the cur_bits pending bits are
        // kept.
        cur_accum &= masks[cur_bits];

        if (cur_bits > 0) cur_accum |= (code << cur_bits);
        else cur_accum = code;

        cur_bits += n_bits;

        while (cur_bits >= 8)
        {
            char_out((byte)(cur_accum & 0xff), outs);
            cur_accum >>= 8;
            cur_bits -= 8;
        }

        // If the next entry is going to be too big for the code size,
// then increase it, if possible.
        if (free_ent > maxcode || clear_flg)
        {
            if (clear_flg)
            {
                maxcode = MAXCODE(n_bits = g_init_bits);
                clear_flg = false;
            } else
            {
                ++n_bits;
                if (n_bits == maxbits) maxcode = maxmaxcode;
                else maxcode = MAXCODE(n_bits);
            }
        }

        // After EOFCode, the leftover bits are written as a final partial byte and the packet is
        // flushed.
        if (code == EOFCode)
        {
            // At EOF, write the rest of the buffer.
            while (cur_bits > 0)
            {
                char_out((byte)(cur_accum & 0xff), outs);
                cur_accum >>= 8;
                cur_bits -= 8;
            }

            flush_char(outs);
        }
    }
}
