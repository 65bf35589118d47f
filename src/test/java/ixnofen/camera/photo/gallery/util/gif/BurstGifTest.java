package ixnofen.camera.photo.gallery.util.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ixnofen.camera.photo.gallery.TestDevice.*;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;

/**
 * A burst of five photos is grouped when the grid loads; the group gets a looping GIF in
 * Pictures/Ixnofen_Gifs, which, once scanned, joins the burst's event.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BurstGifTest.IndexingMediaScanner.class)
public class BurstGifTest {

    /**
     * The media scanner's part, which Robolectric's own shadow leaves out: the file is indexed in
     * the media store and the caller is told its Uri.
     */
    @Implements(MediaScannerConnection.class)
    public static class IndexingMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }

    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void burstOfFiveGetsAGifInItsEvent() throws Exception {
        noApiCheck().commit();
        File camera = new File(app.getCacheDir(), "Camera");
        camera.mkdirs();
        for (int i = 0; i < 5; i++) {
            writeBurstJpeg(new File(camera, "burst" + i + ".jpg"), "2021:06:01 10:00:0", i);
        }
        // Two days later, a burst too short for a GIF.
        for (int i = 0; i < 3; i++) {
            writeBurstJpeg(new File(camera, "short" + i + ".jpg"), "2021:06:03 15:00:0", i);
        }
        serve(camera);
        // On a device the shared Pictures folder is always there.
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File gifs = new File(pictures, "Ixnofen_Gifs");

        startGrid();

        // Until the GIF is in an event, both bursts are grouped and no GIF task is left.
        List<EventSection> events = app.getPhotoStore().getActiveSections();
        waitFor(() -> findGif(events) != null && events.size() >= 2 && Integer.valueOf(3).equals(photos(events.get(0)).get(0).groupSize)
                && GifsicleMaker.INSTANCE.pendingTasks.isEmpty());
        PhotoModel gif = findGif(events);
        assertEquals(2, events.size());
        PhotoModel burstPhoto = photos(events.get(1)).get(0);
        assertEquals(Integer.valueOf(5), burstPhoto.groupSize);

        // Only the burst of five has a GIF, named after its group and its newest shot less a second.
        File[] written = gifs.listFiles();
        assertNotNull("Pictures/Ixnofen_Gifs was made", written);
        assertEquals(1, written.length);
        assertEquals(burstPhoto.groupId + "_2021-06-01 10.00.03.ani.gif", written[0].getName());
        String bytes = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue("loops forever", bytes.startsWith("GIF89a") && bytes.contains("NETSCAPE2.0\u0003\u0001\u0000\u0000"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(written[0])) {
            reader.setInput(in);
            assertEquals(5, reader.getNumImages(true));
            // Each 64x48 photo is stored turned a quarter; its frame stands upright.
            for (int i = 0; i < 5; i++) {
                assertEquals(48, reader.read(i).getWidth());
                assertEquals(64, reader.read(i).getHeight());
            }
        }

        assertNotNull("the GIF joined an event", gif);
        assertSame("the GIF sits in the burst's event", events.get(1), sectionOf(events, gif));
        assertEquals(6, photos(events.get(1)).size());
    }

    /**
     * A photo of a red ball on a grey ground, moved a little in each shot, stored 64x48 with the
     * camera turned a quarter (EXIF orientation 90), one second after the shot before.
     */
    private static void writeBurstJpeg(File file, String minute, int shot) throws Exception {
        Bitmap bitmap = bitmap(64, 48, Color.rgb(150, 150, 150));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 30, 30));
        new Canvas(bitmap).drawCircle(20 + shot * 2, 24, 10, paint);
        writeJpeg(file, bitmap, minute + shot, null,
                ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    }

    private static PhotoModel findGif(List<EventSection> sections) {
        for (EventSection section : sections) {
            for (PhotoModel photo : photos(section)) {
                if (photo.getContentKind() == PhotoModel.CONTENT_TYPE.gifsicle) {
                    return photo;
                }
            }
        }
        return null;
    }

    private static EventSection sectionOf(List<EventSection> sections, PhotoModel photo) {
        for (EventSection section : sections) {
            for (PhotoModel member : photos(section)) {
                if (member == photo) {
                    return section;
                }
            }
        }
        return null;
    }
}
