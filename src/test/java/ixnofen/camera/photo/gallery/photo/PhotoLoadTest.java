package ixnofen.camera.photo.gallery.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.model.Media;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import mediastore.FolderMediaStore;

/**
 * Loads a folder of photos taken on two days into events, then, as on the next start, reads the
 * events back from the stores after one photo was deleted from the folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoLoadTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final Map<Integer, String> names = new HashMap<>();

    @Test
    public void loadsTwoDaysIntoEventsAndReadsThemBackWithoutADeletedPhoto() throws Exception {
        // The API versions count as just checked, so no server is asked.
        app.getSharedPreferences("IxnofenPreferences", Context.MODE_PRIVATE).edit()
                .putLong("ApiVersionLastCheck", System.currentTimeMillis() / 1000).commit();
        File folder = new File(app.getCacheDir(), "Camera");
        folder.mkdirs();
        String[] paris = { "48/1,51/1,3024/100", "N", "2/1,17/1,4020/100", "E" };
        String[] london = { "51/1,30/1,240/100", "N", "0/1,7/1,2856/100", "W" };
        writeJpeg(folder, "a1.jpg", "2021:06:01 10:00:00", paris);
        writeJpeg(folder, "a2.jpg", "2021:06:01 10:05:00", paris);
        writeJpeg(folder, "b1.jpg", "2021:06:03 15:00:00", london);
        writeJpeg(folder, "b2.jpg", "2021:06:03 15:10:00", null);
        Robolectric.setupContentProvider(FolderMediaStore.class, "media").setFolder(folder);
        Cursor cursor = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] { "_id", "_display_name" }, null, null, null);
        while (cursor.moveToNext()) {
            names.put(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();

        List<EventSection> first = load(app.getPhotoStore());
        assertEquals(Arrays.asList(set("b1.jpg", "b2.jpg"), set("a1.jpg", "a2.jpg")), photoNames(first));
        PhotoModel a1 = models(first).get("a1.jpg");
        assertEquals(48.8584, a1.coords.first, 0.001);
        assertEquals(2.2945, a1.coords.second, 0.001);
        // Each photo was queued in the search index, which is written in the background.
        Integer indexed = null;
        for (int i = 0; i < 200 && !Integer.valueOf(4).equals(indexed); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            indexed = app.getSearchIndex().countByMonth().get("Jun 2021");
        }
        assertEquals(Integer.valueOf(4), indexed);
        Realm realm = Realm.getInstance(app);
        assertEquals(48.8584, realm.where(Media.class).equalTo("id", a1.photoId).findFirst().getLatitude(), 0.001);
        realm.close();

        assertTrue(new File(folder, "a2.jpg").delete());
        List<EventSection> second = load(new PhotoManager(app, app.getDatabase()));
        assertEquals(Arrays.asList(set("b1.jpg", "b2.jpg"), set("a1.jpg")), photoNames(second));
        assertEquals(eventIds(first), eventIds(second));
        assertFalse(models(second).get("b2.jpg").hasCoords());
        assertTrue(models(second).get("b1.jpg").hasCoords());
    }

    private static void writeJpeg(File folder, String name, String taken, String[] gps) throws Exception {
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(name.hashCode() & 0xff, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken);
        if (gps != null) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, gps[0]);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, gps[1]);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, gps[2]);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, gps[3]);
        }
        exif.saveAttributes();
    }

    /** Runs initialise until its last message (-2), letting the main thread's posts run meanwhile. */
    private List<EventSection> load(PhotoManager manager) throws InterruptedException {
        final BlockingQueue<Integer> messages = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("load");
        thread.start();
        manager.initialise(app, new Handler(thread.getLooper(), message -> messages.add(message.what)), false);
        long deadline = System.currentTimeMillis() + 60000;
        while (!messages.contains(-2) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        thread.quit();
        assertTrue("the load finished", messages.contains(-2));
        return manager.getActiveSections();
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /** Every photo of a section, shown or hidden by grouping. */
    private static List<PhotoModel> photos(EventSection section) {
        List<PhotoModel> photos = new ArrayList<>();
        for (Object item : section.a()) {
            photos.add((PhotoModel) item);
        }
        photos.addAll(section.getHiddenModels());
        return photos;
    }

    private List<Set<String>> photoNames(List<EventSection> sections) {
        List<Set<String>> result = new ArrayList<>();
        for (EventSection section : sections) {
            Set<String> sectionNames = new HashSet<>();
            for (PhotoModel photo : photos(section)) {
                sectionNames.add(names.get(photo.photoResourceId));
            }
            result.add(sectionNames);
        }
        return result;
    }

    private Map<String, PhotoModel> models(List<EventSection> sections) {
        Map<String, PhotoModel> result = new HashMap<>();
        for (EventSection section : sections) {
            for (PhotoModel photo : photos(section)) {
                result.put(names.get(photo.photoResourceId), photo);
            }
        }
        return result;
    }

    private static List<String> eventIds(List<EventSection> sections) {
        List<String> ids = new ArrayList<>();
        for (EventSection section : sections) {
            ids.add(((PhotoEventItem) section.c()).eventId);
        }
        return ids;
    }
}
