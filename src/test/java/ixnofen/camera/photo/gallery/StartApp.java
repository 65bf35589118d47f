package ixnofen.camera.photo.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import mediastore.FolderMediaStore;

/**
 * The start: the host's part only. Serves the pictures of a folder (-Dfolder, else the samples in
 * stubs/sample-pictures) as the device's media store, starts the launcher activity, lets loading
 * finish and writes what the screen shows to target/screenshot.png. On a first start it skips the
 * tutorial from its menu action, as a user would, unless -Dtutorial=show. The device's geocoder
 * knows the two places where the sample pictures were taken.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = TestDevice.PlaceGeocoder.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Defaults to the sample pictures when -Dfolder is not given. The folder must exist,
        // because listFiles returns null for a missing folder and the loop below would then throw.
        File source = new File(System.getProperty("folder", "stubs/sample-pictures"));
        File pictures = Files.createTempDirectory("pictures").toFile();
        // Files.copy is not recursive, so a subfolder arrives as an empty folder.
        for (File file : source.listFiles()) {
            Files.copy(file.toPath(), new File(pictures, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The media store serves the temporary copy, so the source folder is never the one handed
        // to the app.
        Robolectric.setupContentProvider(FolderMediaStore.class, "media").setFolder(pictures);
        // The geocoder rounds coordinates to two decimals, so any point that rounds to 48.86, 2.35
        // gets this address.
        TestDevice.PlaceGeocoder.add(48.86, 2.35, "1", "Rue de Rivoli", "Paris", "75001", "Ile-de-France", "France");
        TestDevice.PlaceGeocoder.add(43.30, 5.37, "2", "Quai du Port", "Marseille", "13002", "Provence-Alpes-Cote d'Azur", "France");
        // The processing service is its stand-in on a loopback port.
        processingserver.ProcessingServer server = new processingserver.ProcessingServer();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // This is committed synchronously and before the activity is built, so the app reads the
        // server's address from its first start.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
                app.getString(R.string.pref_service_url), server.getUrl()).commit();

        ActivityController<PhotoGridActivity> controller = Robolectric.buildActivity(PhotoGridActivity.class).setup();
        // Work posted during setup runs first, so the toolbar menu is in place before the skip
        // item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        if (!"show".equals(System.getProperty("tutorial"))) {
            PhotoGridActivity activity = controller.get();
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            activity.onOptionsItemSelected(menu.findItem(R.id.action_tutorial_skip));
        }
        // This is a wall-clock budget from -Dseconds, 20 by default. Each pass moves the looper
        // clock 100 ms and also sleeps 100 ms of real time, so background threads can post their
        // results.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 20) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View root = controller.get().getWindow().getDecorView();
        // The size comes from the laid-out window. A w360dp-h640dp screen at xhdpi's factor of 2
        // is 720 x 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        server.stop();
    }
}
