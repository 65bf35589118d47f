/*
 * Tests the upload of photos to a local ProcessingServer and checks the results the app keeps.
 * setUp points the service URL preference at a new server, writes two drawn JPEGs into the cache's
 * Camera folder, and keeps the name map from serve. models() and the assertions use that map to
 * find the photos by file name. Each test then sets the network type and the upload settings, gets
 * uploads going, and checks the server's upload count against what should have been sent; tearDown
 * stops the server.
 */
package ixnofen.camera.photo.gallery.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ixnofen.camera.photo.gallery.TestDevice.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.TestDevice;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import processingserver.ProcessingServer;

/**
 * Remote processing against the stand-in processing server: a tilted horizon and a red square are
 * uploaded once the user allows it at the tutorial's end, and what the server finds in them is
 * applied, kept and not asked for again; nothing is sent while uploads are off or on cellular.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteProcessingTest {
    /**
     * The app's own Application, which holds the photo manager, database and search index the
     * assertions read.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private Map<Integer, String> names;
    private ProcessingServer server;

    @Before
    public void setUp() throws Exception {
        server = new ProcessingServer();
        // commit rather than apply, so the URL is written before the app reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_service_url), server.getUrl()).commit();
        File folder = new File(app.getCacheDir(), "Camera");
        folder.mkdirs();
        writeJpeg(new File(folder, "horizon.jpg"), horizon(), "2021:06:01 10:00:00", null);
        writeJpeg(new File(folder, "square.jpg"), square(), "2021:06:03 15:00:00", null);
        names = serve(folder);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadsAllowedAtTheTutorialsEndProcessBothPhotosOnce() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        PhotoGridActivity activity = Robolectric.buildActivity(PhotoGridActivity.class).setup().get();
        PhotoManager photos = app.getPhotoManager();
        // Waits until both photos are loaded, before the tutorial starts.
        waitFor(() -> models(photos).size() == 2);

        // The tutorial: through its stages to the outro, the upload switch on, then its end
        View tutorial = activity.findViewById(R.id.fragment_container);
        tutorial.findViewById(R.id.fabbuttonIntro).performClick();
        while (tutorial.findViewById(R.id.outroOverlayLayout).getVisibility() != View.VISIBLE) {
            tutorial.findViewById(R.id.fabbutton).performClick();
            // Idling after each click lets the stage change land before the loop checks visibility
            // again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        tutorial.findViewById(R.id.checkboxp).performClick();
        // The last click ends the tutorial; the test expects the uploads to start from here.
        tutorial.findViewById(R.id.fabbutton).performClick();
        // The test counts an autoRank above -1 as processed.
        waitFor(() -> models(photos).get("horizon.jpg").autoRank > -1 && models(photos).get("square.jpg").autoRank > -1);
        assertEquals(2, server.getUploads().size());

        PhotoModel horizon = models(photos).get("horizon.jpg");
        PhotoModel square = models(photos).get("square.jpg");
        // The horizon rises 6 degrees to the right: turning it 6 degrees clockwise levels it.
        assertEquals(6, horizon.autoStraightenAngle, 1.5);
        assertEquals(0, square.autoStraightenAngle, 1.5);
        // The square's crop is the square (x 280..600 of 640, y 120..400 of 480) with a margin.
        assertEquals(0.39, square.autoCropXoffsetNormalised, 0.04);
        assertEquals(0.20, square.autoCropYoffsetNormalised, 0.04);
        assertEquals(0.60, square.autoCropWidthNormalised, 0.04);
        assertEquals(0.69, square.autoCropHeightNormalised, 0.04);
        assertEquals(new HashSet<>(Arrays.asList("blue", "green")), horizon.classTags);
        assertEquals(new HashSet<>(Arrays.asList("black", "red")), square.classTags);
        for (PhotoModel model : Arrays.asList(horizon, square)) {
            assertTrue(model.autoRank > 0 && model.autoRank <= 1);
            assertEquals(Arrays.asList(2, 3, 2), Arrays.asList(model.apiVersionEdits, model.apiVersionRank, model.apiVersionTags));
        }
        // The two pictures must not get the same rank.
        assertNotEquals(horizon.autoRank, square.autoRank, 0.001);

        // The search index takes the tags on its next flush.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        waitFor(() -> classTags().equals(new HashSet<>(Arrays.asList(horizon.classTags, square.classTags))));

        // On the next start the photos come back from the stores as processed and are not sent again.
        Map<String, PhotoModel> again = TestDevice.models(load(new PhotoManager(app, app.getDatabase())), names);
        for (PhotoModel model : Arrays.asList(horizon, square)) {
            PhotoModel kept = again.get(names.get(model.photoResourceId));
            // A delta of 0 means the stored values must match exactly.
            assertEquals(model.autoRank, kept.autoRank, 0);
            assertEquals(model.fscore, kept.fscore, 0);
            assertEquals(model.autoStraightenAngle, kept.autoStraightenAngle, 0);
            assertEquals(model.autoCropXoffsetNormalised, kept.autoCropXoffsetNormalised, 0);
            assertEquals(model.autoCropWidthNormalised, kept.autoCropWidthNormalised, 0);
            assertEquals(model.apiVersionTags, kept.apiVersionTags);
        }
        photos.forceUploadImagesForProcessing();
        // There is nothing to wait for when nothing should happen, so a fixed pause stands in for
        // waitFor.
        settle();
        // Still the two uploads from the tutorial, so the forced upload sent neither photo again.
        assertEquals(2, server.getUploads().size());
    }

    @Test
    public void nothingIsSentWithUploadsOffOrOnCellularWithoutTheSetting() throws Exception {
        // The tutorial is marked as skipped, so this test never passes through it.
        app.getSharedPreferences("IxnofenPreferences", Context.MODE_PRIVATE).edit().putBoolean("SkipTutorial", true).commit();
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        PhotoManager photos = app.getPhotoManager();

        network(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi, but uploads are turned off.
        settings.edit().putBoolean("pref_should_upload", false).commit();
        load(photos);
        photos.forceUploadImagesForProcessing();
        settle();
        assertEquals(0, server.getUploads().size());

        settings.edit().putBoolean("pref_should_upload", true).commit();
        // Uploads are on, but the network is mobile and pref_should_sync_over_cellular has not
        // been set.
        network(ConnectivityManager.TYPE_MOBILE);
        photos.forceUploadImagesForProcessing();
        settle();
        assertEquals(0, server.getUploads().size());

        // Only with the cellular setting on do both photos go out over mobile.
        settings.edit().putBoolean("pref_should_sync_over_cellular", true).commit();
        photos.forceUploadImagesForProcessing();
        waitFor(() -> models(photos).get("horizon.jpg").autoRank > -1 && models(photos).get("square.jpg").autoRank > -1);
        assertEquals(2, server.getUploads().size());
    }

    private static Bitmap horizon() {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(70, 130, 220));
        Paint green = new Paint();
        green.setAntiAlias(true);
        green.setColor(Color.rgb(60, 150, 60));
        // tan 6° ≈ 0.1051, times the half width of 320 gives ≈ 33.6 px, so the edge runs from y
        // 273.6 at x 0 to y 206.4 at x 640, rising to the right.
        double rise = 320 * Math.tan(Math.toRadians(6));
        Path ground = new Path();
        ground.moveTo(0, (float) (240 + rise));
        ground.lineTo(640, (float) (240 - rise));
        ground.lineTo(640, 480);
        ground.lineTo(0, 480);
        ground.close();
        canvas.drawPath(ground, green);
        return bitmap;
    }

    private static Bitmap square() {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint red = new Paint();
        red.setColor(Color.rgb(220, 30, 30));
        // Drawn without anti-aliasing, so the red square has hard edges on pure black.
        canvas.drawRect(280, 120, 600, 400, red);
        return bitmap;
    }

    /** The class tags of the photos in the search index, a set per photo. */
    private Set<Set<String>> classTags() {
        Set<Set<String>> tags = new HashSet<>();
        // countByClassTags gives a count for each tag string joined with ", "; each key is split
        // back into a set.
        for (Map.Entry<String, Integer> entry : app.getSearchIndex().countByClassTags().entrySet()) {
            for (int i = 0; i < entry.getValue(); i++) {
                // The HashSet drops repeats, so the count only decides whether a tag set is there
                // at all; a null key becomes a null member.
                tags.add(entry.getKey() == null ? null : new HashSet<>(Arrays.asList(entry.getKey().split(", "))));
            }
        }
        return tags;
    }

    /** Every photo of the manager's sections, shown or hidden, by file name. */
    private Map<String, PhotoModel> models(PhotoManager manager) {
        return TestDevice.models(manager.getActiveSections(), names);
    }

    /** Lets the main thread and the background tasks run for a while. */
    private static void settle() throws InterruptedException {
        // 20 rounds of idling plus 100 ms, about two seconds in all.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
