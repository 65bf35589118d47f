package ixnofen.camera.photo.gallery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import mediastore.FolderMediaStore;

/** What the Robolectric tests share: photos in the media store, the main looper's time, touches. */
public final class TestDevice {
    /** The Eiffel tower as EXIF GPS latitude, its ref, longitude and its ref. */
    public static final String[] PARIS = { "48/1,51/1,3024/100", "N", "2/1,17/1,4020/100", "E" };

    private TestDevice() {
    }

    /**
     * The device's geocoder, answering with the address added for the place at the coordinates, and
     * with no list elsewhere, as a geocoder without a match or a backend may.
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Every test in the JVM shares this map, and nothing shown clears it. Keys are
         * "latitude,longitude" with two decimals. Locale.US keeps the decimal point a dot whatever
         * the default locale is.
         */
        static final Map<String, Address> PLACES = new HashMap<>();

        public static void add(double latitude, double longitude, String feature, String street, String town,
                String postcode, String region, String country) {
            Address address = new Address(Locale.US);
            address.setFeatureName(feature);
            address.setThoroughfare(street);
            address.setLocality(town);
            address.setPostalCode(postcode);
            address.setAdminArea(region);
            address.setCountryName(country);
            // For example, 48.857, 2.3522 is stored under "48.86,2.35". Adding the same rounded
            // place again replaces the earlier address.
            PLACES.put(String.format(Locale.US, "%.2f,%.2f", latitude, longitude), address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The key is built exactly as in add, or no lookup would match. An unknown place gives
            // null, not an empty list, and maxResults is ignored because there is at most one
            // match.
            Address address = PLACES.get(String.format(Locale.US, "%.2f,%.2f", latitude, longitude));
            return address == null ? null : Collections.singletonList(address);
        }
    }

    /** The app's own preferences, with the API versions just checked, so no server is asked. */
    public static SharedPreferences.Editor noApiCheck() {
        // The check time is in seconds. The editor is returned uncommitted, so callers can add
        // more values and must call commit themselves.
        return RuntimeEnvironment.getApplication().getSharedPreferences("IxnofenPreferences", Context.MODE_PRIVATE)
                .edit().putLong("ApiVersionLastCheck", System.currentTimeMillis() / 1000);
    }

    /** Connects the device to a network of the type, a ConnectivityManager TYPE_. */
    public static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the type, subtype 0, available, and the state.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A width x height bitmap of one color. */
    public static Bitmap bitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A 64x48 photo of a color made from its name, taken then (EXIF time), at gps unless null. */
    public static void writeJpeg(File folder, String name, String taken, String[] gps) throws Exception {
        // Masking with 0xff keeps the red channel in 0..255 even for a negative hash. The same
        // name always gives the same color.
        writeJpeg(new File(folder, name), Color.rgb(name.hashCode() & 0xff, 120, 40), taken, gps);
    }

    /** A 64x48 photo of one color, taken then (EXIF time), at gps unless null. */
    public static void writeJpeg(File file, int color, String taken, String[] gps) throws Exception {
        writeJpeg(file, bitmap(64, 48, color), taken, gps);
    }

    /** The bitmap as a JPEG with its EXIF time taken, GPS (latitude, ref, longitude, ref) unless null, and tag, value pairs. */
    public static void writeJpeg(File file, Bitmap bitmap, String taken, String[] gps, String... tags) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The EXIF tags are written after the JPEG exists, because ExifInterface edits an
            // existing file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The time uses the EXIF form "yyyy:MM:dd HH:mm:ss", for example "2023:03:10 08:00:00".
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken);
        String[] gpsTags = { ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
                ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF };
        // When gps is not null it must hold at least four entries, in the order of gpsTags.
        for (int i = 0; gps != null && i < 4; i++) {
            exif.setAttribute(gpsTags[i], gps[i]);
        }
        // Tags come in tag, value pairs. An odd count throws at the last tag before anything is
        // saved.
        for (int i = 0; i < tags.length; i += 2) {
            exif.setAttribute(tags[i], tags[i + 1]);
        }
        // None of the attributes above reach the file until this call.
        exif.saveAttributes();
    }

    /** Serves the folder as the device's media store; the file names by media id. */
    public static Map<Integer, String> serve(File folder) {
        // The folder is set before the query, so the cursor lists exactly this folder.
        Robolectric.setupContentProvider(FolderMediaStore.class, "media").setFolder(folder);
        Map<Integer, String> names = new HashMap<>();
        // Columns 0 and 1 follow the projection order, _id then _display_name.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[] { "_id", "_display_name" }, null, null, null)) {
            while (cursor.moveToNext()) {
                names.put(cursor.getInt(0), cursor.getString(1));
            }
        }
        return names;
    }

    /** Starts the grid screen and skips the first-run tutorial through its menu action. */
    public static ActivityController<PhotoGridActivity> startGrid() {
        ActivityController<PhotoGridActivity> controller = Robolectric.buildActivity(PhotoGridActivity.class).setup();
        // Posted setup work runs first, so the toolbar menu holds the skip item.
        shadowOf(Looper.getMainLooper()).idle();
        PhotoGridActivity activity = controller.get();
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_tutorial_skip));
        return controller;
    }

    /** Lets the main looper's clock and the background work run for a while. */
    public static void idle(long millis) throws InterruptedException {
        // Each pass moves the looper clock 50 ms but sleeps only 10 ms of real time. For example,
        // idle(1000) is 20 passes: one second of looper time and about 200 ms of sleep.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Lets the main looper's clock and the background work run until the condition holds, then a second more. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 90 s of wall-clock time. Even a condition that already holds still gets
        // the extra idle(1000).
        long deadline = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle(100);
        }
        idle(1000);
    }

    /** Runs initialise, as on the next start, until its last message (-2). */
    public static List<EventSection> load(PhotoManager manager) throws InterruptedException {
        BlockingQueue<Integer> messages = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("load");
        thread.start();
        manager.initialise(RuntimeEnvironment.getApplication(),
                new Handler(thread.getLooper(), message -> messages.add(message.what)), false);
        waitFor(() -> messages.contains(-2));
        // Quitting after -2 drops any later messages.
        thread.quit();
        return manager.getActiveSections();
    }

    /** Every photo of a section, shown or hidden by grouping. */
    public static List<PhotoModel> photos(EventSection section) {
        List<PhotoModel> photos = new ArrayList<>();
        for (Object item : section.getData()) {
            photos.add((PhotoModel) item);
        }
        // Shown photos come first, then hidden ones.
        photos.addAll(section.getHiddenModels());
        return photos;
    }

    /** Every photo of the sections, shown or hidden, by file name. */
    public static Map<String, PhotoModel> models(List<EventSection> sections, Map<Integer, String> names) {
        Map<String, PhotoModel> result = new HashMap<>();
        // The loop runs over a snapshot of the manager's list.
        for (EventSection section : new ArrayList<>(sections)) {
            for (PhotoModel photo : photos(section)) {
                // A photo whose id has no name goes under the key null. Photos with the same name
                // overwrite each other, so the last one wins.
                result.put(names.get(photo.photoResourceId), photo);
            }
        }
        return result;
    }

    /**
     * Dispatches one event with the same down and event time and no meta state. The event is
     * recycled afterwards, so the target must not keep it.
     */
    public static void touch(View target, int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down at x, y of the target and up 50 ms later. */
    public static void tap(View target, float x, float y) {
        long now = SystemClock.uptimeMillis();
        touch(target, MotionEvent.ACTION_DOWN, now, x, y);
        touch(target, MotionEvent.ACTION_UP, now + 50, x, y);
    }

    /** A finger down at x, y of the target, drawn dx pixels across in ten steps, and up. */
    public static void swipe(View target, float x, float y, float dx) {
        long down = SystemClock.uptimeMillis();
        touch(target, MotionEvent.ACTION_DOWN, down, x, y);
        for (int i = 1; i <= 10; i++) {
            // The moves come every 16 ms, so the tenth lands at down + 160 on x + dx. For example,
            // dx = -200 moves 20 pixels a step.
            touch(target, MotionEvent.ACTION_MOVE, down + i * 16, x + dx * i / 10, y);
        }
        // The finger lifts 16 ms after the last move, at the final position.
        touch(target, MotionEvent.ACTION_UP, down + 176, x + dx, y);
    }

    /** A set of the items. */
    @SafeVarargs
    public static <T> java.util.Set<T> set(T... items) {
        // Duplicate items collapse into one.
        return new java.util.HashSet<>(java.util.Arrays.asList(items));
    }
}
