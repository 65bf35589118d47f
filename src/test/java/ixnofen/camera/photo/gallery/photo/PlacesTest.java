package ixnofen.camera.photo.gallery.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import mediastore.FolderMediaStore;

/**
 * Photos taken at two places, with the device's geocoder answering for each: the events are titled
 * with the towns, each located photo's details show its address, a search by a town finds its
 * photos, and the next start reads the titles back from the stores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PlacesTest.PlaceGeocoder.class)
public class PlacesTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final Map<Integer, String> names = new HashMap<>();

    /**
     * The device's geocoder, answering with the address of the place at the coordinates.
     * Robolectric's ShadowGeocoder gives one list to every lookup of an instance, and the app makes
     * its own instances.
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        static final Map<String, Address> PLACES = new HashMap<>();

        static void add(double latitude, double longitude, String feature, String street, String town,
                String postcode, String region, String country) {
            Address address = new Address(Locale.US);
            address.setFeatureName(feature);
            address.setThoroughfare(street);
            address.setLocality(town);
            address.setPostalCode(postcode);
            address.setAdminArea(region);
            address.setCountryName(country);
            PLACES.put(String.format(Locale.US, "%.2f,%.2f", latitude, longitude), address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = PLACES.get(String.format(Locale.US, "%.2f,%.2f", latitude, longitude));
            return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
        }
    }

    @Test
    public void eventsAndPhotosGetTheirPlaces() throws Exception {
        app.getSharedPreferences("IxnofenPreferences", Context.MODE_PRIVATE).edit()
                .putLong("ApiVersionLastCheck", System.currentTimeMillis() / 1000).commit();
        PlaceGeocoder.add(48.86, 2.29, "5", "Avenue Anatole France", "Paris", "75007", "Ile-de-France", "France");
        PlaceGeocoder.add(51.51, -0.12, "1", "Trafalgar Square", "London", "WC2N 5DN", "England", "United Kingdom");
        File folder = new File(app.getCacheDir(), "Camera");
        folder.mkdirs();
        String[] paris = { "48/1,51/1,3024/100", "N", "2/1,17/1,4020/100", "E" };
        String[] london = { "51/1,30/1,2844/100", "N", "0/1,7/1,2856/100", "W" };
        writeJpeg(folder, "p1.jpg", "2021:06:01 10:00:00", paris);
        writeJpeg(folder, "p2.jpg", "2021:06:01 10:05:00", paris);
        writeJpeg(folder, "l1.jpg", "2021:06:03 15:00:00", london);
        writeJpeg(folder, "l2.jpg", "2021:06:03 15:10:00", london);
        writeJpeg(folder, "n1.jpg", "2021:06:05 09:00:00", null);
        Robolectric.setupContentProvider(FolderMediaStore.class, "media").setFolder(folder);
        Cursor cursor = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] { "_id", "_display_name" }, null, null, null);
        while (cursor.moveToNext()) {
            names.put(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();

        PhotoGridActivity activity = Robolectric.buildActivity(PhotoGridActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.action_tutorial_skip));
        // The addresses arrive in the background; the search index takes them at its next flush.
        for (int i = 0; i < 120 && !Integer.valueOf(2).equals(app.getSearchIndex().countByLocality().get("London")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        PhotoManager manager = app.getPhotoStore();
        List<EventSection> sections = manager.getActiveSections();
        List<String> titles = Arrays.asList("Jun 05", "Jun 03 \u2022 London, England", "Jun 01 \u2022 Paris, Ile-de-France");
        assertEquals(titles, titles(sections));
        List<String> shown = texts(activity.findViewById(R.id.freeflowcontainer));
        assertTrue(shown.toString(), shown.containsAll(titles));

        Map<String, PhotoModel> photos = models(sections);
        String parisAddress = "Address: 5 Avenue Anatole France, Paris, 75007, Ile-de-France, France\n";
        assertTrue(photos.get("p1.jpg").describe(app).contains(parisAddress));
        assertTrue(photos.get("p2.jpg").describe(app).contains(parisAddress));
        assertTrue(photos.get("l2.jpg").describe(app).contains(
                "Address: 1 Trafalgar Square, London, WC2N 5DN, England, United Kingdom\n"));
        // A photo without coordinates is not geocoded.
        assertFalse(photos.get("n1.jpg").hasAddress);
        assertFalse(photos.get("n1.jpg").describe(app).contains("Address"));

        manager.filterWithTerms2("London");
        assertEquals(set("l1.jpg", "l2.jpg"), names(manager.getActiveSections().get(0).a()));
        manager.stopSearch();

        // On the next start the titles and addresses come back from the stores.
        List<EventSection> again = load(new PhotoManager(app, app.getDatabase()));
        assertEquals(titles, titles(again));
        assertTrue(models(again).get("l1.jpg").describe(app).contains("Address: 1 Trafalgar Square, London"));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static void writeJpeg(File folder, String name, String taken, String[] gps) throws Exception {
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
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

    private static List<String> titles(List<EventSection> sections) {
        List<String> titles = new ArrayList<>();
        for (EventSection section : sections) {
            titles.add(((PhotoEventItem) section.c()).defaultTitle);
        }
        return titles;
    }

    private Set<String> names(List<?> photos) {
        Set<String> result = new HashSet<>();
        for (Object photo : photos) {
            result.add(names.get(((PhotoModel) photo).photoResourceId));
        }
        return result;
    }

    /** Every photo of the sections, shown or hidden by grouping, by file name. */
    private Map<String, PhotoModel> models(List<EventSection> sections) {
        Map<String, PhotoModel> result = new HashMap<>();
        for (EventSection section : sections) {
            List<Object> photos = new ArrayList<>(section.a());
            photos.addAll(section.getHiddenModels());
            for (Object photo : photos) {
                result.put(names.get(((PhotoModel) photo).photoResourceId), (PhotoModel) photo);
            }
        }
        return result;
    }
}
