package ixnofen.camera.photo.gallery.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PhotoFeatureManager {

  // Feature vectors: the whole image plus a 3x3 grid, 128 bins each
  private static final int BLOCKS = 10;
  private static final int BLOCK_BINS = 128;
  private static final int FEATURE_LENGTH = BLOCKS * BLOCK_BINS;
  // Sobel gradient magnitude (on 0..255 luminance) below which a pixel counts as flat
  private static final double EDGE_THRESHOLD = 32;
  // Edge bins: 8 orientations times 8 strength levels; the rest of a block counts flat pixels
  private static final int EDGE_BINS = 64;

  int[] lookupTable;
  private Context context;
  private ContentResolver contentResolver;

  PhotoFeatureManager(InputStream stream, Context context)
  {
    lookupTable = new int[32768];
    this.loadLookupTable(stream);
    this.context = context;
    this.contentResolver = context.getContentResolver();
  }

  private void loadLookupTable(InputStream inputStream) {
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
      String strLine;
      //Read line by line, one table entry per line
      int i = 0;
      while ((strLine = br.readLine()) != null)   {
        int x = Integer.parseInt(strLine);
        // Lines past 32768 would overflow the table, and a non-numeric line throws
        // NumberFormatException, which neither catch block handles.
        lookupTable[i] = x;
        i++;
      }
      //Close the input stream
      br.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public int lookupBin(int c) {
    int r = Color.red(c);
    int g = Color.green(c);
    int b = Color.blue(c);
    // Each channel is cut to 5 bits (0..31), giving a 32x32x32 index; e.g. r=255,g=0,b=8 gives 31
    // + 0 + 1*1024 = 1055, always below 32768.
    int index = r/8 + (g/8)*32 + (b/8)*32*32;
    return lookupTable[index];
  }

  /*
   *  Applies the colour, edge and sharpness feature extraction
   *  processes entire image; (this is where most of the cpu is focused on)
   * @param bitmap
   * @param feature
   */
  public PhotoFeatures applyNativeFeatures(Bitmap bitmap, PhotoFeatures feature) {
    // call feature extraction
    float[] output = new float[1];
    getFeatures(bitmap, feature.colorFeatures, feature.edgeFeatures, output);
    feature.sharpness = output[0];
    return feature;
  }

  /**
   *  Applies color histogram feature extraction
   *  processes in quadrants
   *
   */

  public PhotoFeatures computeColorHistogram(Bitmap bitmap, PhotoFeatures feature) {
    int[] bitmapPixels;

    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int n = w*h;
    bitmapPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(bitmapPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

    int id = 0;
    int qid = 0;

    for(int i=0;i<h;i++) {
      id = i*w;
      qid = 0;
      // Rows below the middle shift into the second block of 128 bins, so quadrants map to offsets
      // 0, 128, 256 and 384; bins must stay below 128 to avoid overlap.
      if (i > (h/2)) qid+=128;

      for(int j=0;j<w/2;j++) {
        // do left side
        int bin = lookupBin(bitmapPixels[id]);


        feature.colorHistogram[qid+bin] +=1;
        id++;
      }

      // The right half adds 256 on top of the row offset, so bottom-right uses 384 and the
      // histogram needs at least 512 entries.
      qid += 256;
      for(int j=w/2;j<w;j++) {
        // do right side
        int bin = lookupBin(bitmapPixels[id]);
        feature.colorHistogram[qid+bin] +=1;
        id++;
      }

    }
    return feature;
  }


  public PhotoFeatures extractFeatures(long imageId) {
    // A null thumbnail leaves the features at their defaults; the bitmap is recycled only after
    // both extractions have read it.
    Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageId,
            MediaStore.Images.Thumbnails.MICRO_KIND, null);
    PhotoFeatures feature = new PhotoFeatures();
    if (null != bitmap) {
      final long startTime = System.nanoTime();
      applyNativeFeatures(bitmap, feature);
      computeColorHistogram(bitmap, feature);


      final long endTime = System.nanoTime();
      final long duration = endTime - startTime;
      final float milliseconds = duration / 1000000f;

      bitmap.recycle();
    }
    return feature;
  }

  /**
   * Fills features with colour and secondaryFeatures with edge histograms, and result[0] with the
   * sharpness. Each vector holds 10 blocks of 128 bins: the whole image, then the cells of a 3x3
   * grid in row order, each block normalised to sum 1/10. Colour bins are the HSV bins of
   * lookupBin; edge bins 0..63 are 8 gradient orientations times 8 strength levels, counted over
   * the pixels whose Sobel gradient is at least EDGE_THRESHOLD, and bins 64..127 count the other
   * pixels by half their lookupBin. Sharpness is the variance of the
   * Laplacian of the luminance, higher when sharper.
   */
  public void getFeatures(Bitmap bitmap, float[] features, float[] secondaryFeatures, float[] result) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

    int[] luma = new int[w * h];
    int[] cell = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int c = pixels[y * w + x];
        luma[y * w + x] = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
        cell[y * w + x] = 1 + Math.min(2, y * 3 / h) * 3 + Math.min(2, x * 3 / w);
      }
    }

    float[] colorCounts = new float[FEATURE_LENGTH];
    float[] edgeCounts = new float[FEATURE_LENGTH];
    for (int i = 0; i < pixels.length; i++) {
      int bin = lookupBin(pixels[i]);
      colorCounts[bin] += 1;
      colorCounts[cell[i] * BLOCK_BINS + bin] += 1;
    }

    double laplacianSum = 0;
    double laplacianSquares = 0;
    int interior = 0;
    for (int y = 1; y < h - 1; y++) {
      for (int x = 1; x < w - 1; x++) {
        int i = y * w + x;
        int gx = (luma[i - w + 1] + 2 * luma[i + 1] + luma[i + w + 1])
                - (luma[i - w - 1] + 2 * luma[i - 1] + luma[i + w - 1]);
        int gy = (luma[i + w - 1] + 2 * luma[i + w] + luma[i + w + 1])
                - (luma[i - w - 1] + 2 * luma[i - w] + luma[i - w + 1]);
        double magnitude = Math.sqrt(gx * gx + gy * gy);
        int bin;
        if (magnitude >= EDGE_THRESHOLD) {
          // Edges are undirected, so the angle is folded into [0, pi)
          double angle = Math.atan2(gy, gx);
          if (angle < 0) angle += Math.PI;
          int orientation = Math.min(7, (int) (angle / Math.PI * 8));
          int level = Math.min(7, (int) (Math.log(magnitude / EDGE_THRESHOLD) / Math.log(2) * 1.5));
          bin = orientation * 8 + level;
        } else {
          // A flat pixel counts by its colour, so pictures without edges still differ by colour
          bin = EDGE_BINS + lookupBin(pixels[i]) / 2;
        }
        edgeCounts[bin] += 1;
        edgeCounts[cell[i] * BLOCK_BINS + bin] += 1;

        int laplacian = luma[i - w] + luma[i + w] + luma[i - 1] + luma[i + 1] - 4 * luma[i];
        laplacianSum += laplacian;
        laplacianSquares += (double) laplacian * laplacian;
        interior++;
      }
    }

    normaliseBlocks(colorCounts, features);
    normaliseBlocks(edgeCounts, secondaryFeatures);

    if (interior > 0) {
      double mean = laplacianSum / interior;
      result[0] = (float) (laplacianSquares / interior - mean * mean);
    } else {
      result[0] = 0;
    }
  }

  // Scales each 128-bin block of counts to sum 1/10 into out; an empty block stays all 0.
  private static void normaliseBlocks(float[] counts, float[] out) {
    for (int block = 0; block < BLOCKS; block++) {
      float total = 0;
      for (int k = 0; k < BLOCK_BINS; k++) {
        total += counts[block * BLOCK_BINS + k];
      }
      for (int k = 0; k < BLOCK_BINS; k++) {
        out[block * BLOCK_BINS + k] = total > 0 ? counts[block * BLOCK_BINS + k] / (total * BLOCKS) : 0;
      }
    }
  }
}
