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
   *  Applies native feature extraction
   *  processes entire image; (this is where most of the cpu is focused on)
   * @param bitmap
   * @param feature
   */
  public PhotoFeatures applyNativeFeatures(Bitmap bitmap, PhotoFeatures feature) {
    // call native feature extraction
    float[] output = new float[1];
    getFeatures(bitmap, feature.features, feature.secondaryFeatures, output);
    feature.score = output[0];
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

    feature.pixelCount = n;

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


        feature.histogram[qid+bin] +=1;
        id++;
      }

      // The right half adds 256 on top of the row offset, so bottom-right uses 384 and the
      // histogram needs at least 512 entries.
      qid += 256;
      for(int j=w/2;j<w;j++) {
        // do right side
        int bin = lookupBin(bitmapPixels[id]);
        feature.histogram[qid+bin] +=1;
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

  public native void getFeatures(Bitmap bitmap, float[] features, float[] secondaryFeatures, float[] result);

  static {
    System.loadLibrary("jni_ixnofen"); // Load native library at runtime
  }
}
