/*
 * Checks the darkroom, the full-screen pager the grid screen opens over its fragment container.
 * Touches go to the decor view as a finger would, and the activity's private darkroomFragment is
 * read by reflection. Each test writes small dated media to a new temp folder, serves it, skips
 * the tutorial and waits for the grid cells before tapping. Renders are compared as bitmaps taken
 * from the page's TouchImageView, and the red ramp of the written photos lets the red-channel
 * range tell an enhanced render from a straightened one. The tests cover a full walk through one
 * pager, repeated open and close with a video's thumbnail, delete and recreation, and the
 * corrections off by default.
 */
package ixnofen.camera.photo.gallery.darkroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ixnofen.camera.photo.gallery.TestDevice.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toolbar;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.TestDevice;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.model.Media;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.ui.TouchImageView;
import ixnofen.camera.photo.gallery.util.gif.GifEncoder;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The darkroom as a user meets it: a tap on the second photo of an event opens it full screen with
 * the automatic corrections on, the edit buttons render it again, swipes reach the next photo, a
 * GIF and a video, the menu shows details, navigates and deletes, and Back closes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DarkroomTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * The grid screen under test; tap, swipe and darkroom read it, so each test assigns it before
     * calling them.
     */
    private PhotoGridActivity activity;

    @Test
    public void opensSwipesCorrectsShowsDetailsNavigatesDeletesAndCloses() throws Exception {
        noApiCheck().putBoolean("SkipTutorial", true).commit();
        // A new temp directory per test, so files from one test never appear in another's grid.
        File folder = Files.createTempDirectory("camera").toFile();
        // An event of one day, newest first in the grid: three photos, a GIF and a video.
        writeRamp(folder, "p1.jpg", "2021:06:01 14:00:00");
        // One hour apart on the same day: index 0 is p1 and index 4 the video p5.
        writeRamp(folder, "p2.jpg", "2021:06:01 13:00:00");
        writeRamp(folder, "p3.jpg", "2021:06:01 12:00:00");
        writeGif(new File(folder, "p4.gif"), "2021:06:01 11:00:00");
        writeClip(folder, "p5.mp4", "2021:06:01 10:00:00");
        serve(folder);

        activity = Robolectric.buildActivity(PhotoGridActivity.class).setup().get();
        // Waits for the fifth cell, index 4, so the whole event is laid out before any tap.
        waitFor(() -> activity.gridContainer.getVisibleItem(0, 4) != null);
        EventSection event = app.getPhotoManager().getActiveSections().get(0);
        PhotoModel second = (PhotoModel) event.getDataAtIndex(1);
        PhotoModel third = (PhotoModel) event.getDataAtIndex(2);
        // Remote processing found each photo tilted by 10 degrees.
        second.autoStraightenAngle = 10;
        third.autoStraightenAngle = 10;

        // A tap on the second photo zooms it into the darkroom, with every correction on.
        tap(activity.gridContainer.getVisibleItem(0, 1).view);
        DarkroomContainer darkroom = darkroom();
        // The darkroom sits inside the activity's fragment container, and the pager opens at index
        // 1, the tapped photo's place in the event.
        assertTrue(darkroom.getView().getParent() == activity.findViewById(R.id.fragment_container));
        assertEquals(1, darkroom.viewPager.getCurrentItem());
        assertTrue(darkroom.pageFragment instanceof DarkroomPageFragment);
        assertEquals(second, darkroom.currentPhoto);
        // Section, position within it and global index: the second photo of the first section is
        // global index 1.
        assertEquals(Arrays.asList(0, 1, 1), Arrays.asList(activity.zoomedSection, activity.zoomedPosition, activity.zoomedGlobalIndex));
        JSONObject viewed = null;
        // After the loop viewed holds the last Photo Viewed event tracked, whose section position
        // must be 1.
        for (JSONObject tracked : app.getMixpanel().getTrackedEvents()) {
            viewed = "Photo Viewed".equals(tracked.getString("event")) ? tracked : viewed;
        }
        assertEquals(1, viewed.getJSONObject("properties").getInt("section position"));
        TouchImageView image = ((DarkroomPageFragment) darkroom.pageFragment).imageView;
        String path = new File(folder, "p2.jpg").getPath();
        Bitmap original = BitmapFactory.decodeFile(path);
        // Polls until the view holds a bitmap 64 pixels wide, the width of the written ramp.
        waitFor(() -> rendered(image) != null && rendered(image).getWidth() == 64);
        Bitmap all = rendered(image);
        assertTrue(second.applyCrop && second.applyEnhance && second.applyRotate && !second.keepOriginal);

        // Enhance off: the photo is straightened only; rotate off too: the photo as it was taken.
        darkroom.getView().findViewById(R.id.enhancebutton).performClick();
        // Each toggle posts a toast naming its new state.
        assertEquals(app.getString(R.string.auto_enhance_off_toast), ShadowToast.getTextOfLatestToast());
        // Compared by reference: a different Bitmap object means the page has rendered again.
        waitFor(() -> rendered(image) != all);
        Bitmap straightened = rendered(image);
        assertFalse(straightened.sameAs(original));
        // Red runs 60 to 186 across the ramp (60 + 63 × 2), a range of 126; with enhance on, the
        // range must exceed the straightened one by more than 40 levels.
        assertTrue(range(all) > range(straightened) + 40);
        darkroom.getView().findViewById(R.id.rotatebutton).performClick();
        assertEquals(app.getString(R.string.auto_rotate_off_toast), ShadowToast.getTextOfLatestToast());
        waitFor(() -> rendered(image) != straightened);
        // With enhance and rotate off, sameAs requires the render to match the decoded file pixel
        // for pixel.
        assertTrue(rendered(image).sameAs(original));

        // A tap on the page shows the bars, another hides them.
        View toolbar = darkroom.getView().findViewById(R.id.toolbar_top);
        tap(image);
        // A translation of 0 puts the top bar in place; minus its height slides it out above the
        // screen.
        assertEquals(0, toolbar.getTranslationY(), 0);
        tap(image);
        assertEquals(-toolbar.getHeight(), toolbar.getTranslationY(), 0);

        // A swipe goes to the next photo, with its own corrections; the choice for the second is kept.
        swipe(darkroom.viewPager, true);
        assertEquals(2, darkroom.viewPager.getCurrentItem());
        assertEquals(third, darkroom.currentPhoto);
        // The stored Media row for the second photo must show enhance and rotate off with the
        // manual override set; the Realm instance is closed after the check.
        Realm realm = Realm.getInstance(app);
        Media kept = realm.where(Media.class).equalTo("id", second.photoId).findFirst();
        waitFor(() -> !kept.isApply_enhance() && !kept.isApply_rotate() && kept.isManual_override_enhance());
        realm.close();

        // Index 3 is the GIF and index 4 the video, each with its own page fragment type.
        swipe(darkroom.viewPager, true);
        assertTrue(darkroom.pageFragment instanceof GifPageFragment);
        GifImageView gif = (GifImageView) darkroom.pageFragment.getView().findViewById(R.id.gif_view);
        assertTrue(gif.getDrawable() instanceof GifDrawable);

        swipe(darkroom.viewPager, true);
        assertTrue(darkroom.pageFragment instanceof VideoPageFragment);
        Menu menu = ((Toolbar) darkroom.getView().findViewById(R.id.toolbar_top)).getMenu();
        // Navigate is hidden on the video's page and visible again on the third photo's, which was
        // written with PARIS coordinates.
        assertFalse(menu.findItem(R.id.action_navigate).isVisible());
        darkroom.pageFragment.getView().findViewById(R.id.play_button_view).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // The view intent's URI ends in the video's resource id.
        assertTrue(play.getData().toString().endsWith("/" + ((PhotoModel) event.getDataAtIndex(4)).photoResourceId));

        // Back to the third photo: its details, and the way there.
        swipe(darkroom.viewPager, false);
        swipe(darkroom.viewPager, false);
        assertEquals(third, darkroom.currentPhoto);
        assertTrue(menu.findItem(R.id.action_navigate).isVisible());
        menu.performIdentifierAction(R.id.action_details, 0);
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The details text is passed as the message, so a failure prints it.
        assertTrue(details, details.contains("Date taken: Jun 1, 2021") && details.contains("Coords: (48.86, 2.29)"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The navigate intent is built under the German locale, which writes a decimal comma; the
        // parse below succeeds only if the coordinates still use a point. US is restored at once.
        Locale.setDefault(Locale.GERMANY);
        menu.performIdentifierAction(R.id.action_navigate, 0);
        Locale.setDefault(Locale.US);
        Intent navigate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // The regex keeps the two numbers between q= and the bracketed label, so
        // geo:0,0?q=48.8584,2.2945(label) becomes 48.8584 2.2945.
        String[] place = navigate.getDataString().replaceFirst("^geo:0,0\\?q=(.*),(.*)\\(.*\\)$", "$1 $2").split(" ");
        assertEquals(48.8584, Double.parseDouble(place[0]), 0.0001);
        assertEquals(2.2945, Double.parseDouble(place[1]), 0.0001);

        // Deleted once confirmed: the photo leaves the device, the grid and the pager, which shows the GIF after it.
        menu.performIdentifierAction(R.id.action_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the pager has settled on an item after the delete.
        waitFor(() -> darkroom.currentPhoto != null);
        assertFalse(new File(folder, "p3.jpg").exists());
        assertFalse(event.getData().contains(third));
        // Five items less the deleted one leave 4; the pager stays at index 2, which now holds the
        // GIF that followed.
        assertEquals(4, app.getPhotoManager().getTotalPhotoCount());
        assertEquals(2, darkroom.viewPager.getCurrentItem());
        assertTrue(darkroom.pageFragment instanceof GifPageFragment);
        assertEquals(event.getDataAtIndex(2), darkroom.currentPhoto);

        // Back zooms the darkroom out onto the grid, scrolled to the photo shown.
        activity.onBackPressed();
        // Advances the main looper a second so the timed close can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.zoomedImage);
        assertEquals(View.GONE, darkroom.getView().getVisibility());
        // The grid cell at index 2 holds the item the darkroom showed last.
        assertEquals(event.getDataAtIndex(2), activity.gridContainer.getVisibleItem(0, 2).data);

        // Opened again from another photo, the same darkroom moves to it.
        tap(activity.gridContainer.getVisibleItem(0, 0).view);
        assertEquals(View.VISIBLE, darkroom.getView().getVisibility());
        assertEquals(0, darkroom.viewPager.getCurrentItem());
        assertEquals(event.getDataAtIndex(0), darkroom.currentPhoto);
        TouchImageView first = ((DarkroomPageFragment) darkroom.pageFragment).imageView;
        waitFor(() -> rendered(first) != null && rendered(first).getWidth() == 64);
    }

    @Test
    public void opensAndClosesOverPhotosAndAVideoShowsItsThumbnailAndDeletesIt() throws Exception {
        noApiCheck().putBoolean("SkipTutorial", true).commit();
        File folder = Files.createTempDirectory("camera").toFile();
        writeRamp(folder, "p1.jpg", "2021:06:01 14:00:00");
        writeRamp(folder, "p2.jpg", "2021:06:01 13:00:00");
        File clip = writeClip(folder, "p3.mp4", "2021:06:01 12:00:00");
        serve(folder);
        ActivityController<PhotoGridActivity> controller = Robolectric.buildActivity(PhotoGridActivity.class).setup();
        activity = controller.get();
        // Also waits for the video cell's thumbnail, so the first tap on it finds the cell ready.
        waitFor(() -> activity.gridContainer.getVisibleItem(0, 2) != null
                && ((ImageView) activity.gridContainer.getVisibleItem(0, 2).view.findViewById(R.id.image)).getDrawable() != null);

        // Back from the darkroom, ten times over the photos and the video
        for (int i = 0; i < 10; i++) {
            // i % 3 cycles the cells 0, 1, 2, so the ten rounds open the video three times, at i =
            // 2, 5 and 8.
            tap(activity.gridContainer.getVisibleItem(0, i % 3).view);
            assertTrue(activity.zoomedImage);
            activity.onBackPressed();
            idle(1000);
            assertFalse(activity.zoomedImage);
        }

        // The video's page shows its thumbnail, of the video's 4:3 shape
        tap(activity.gridContainer.getVisibleItem(0, 2).view);
        DarkroomContainer darkroom = darkroom();
        assertTrue(darkroom.pageFragment instanceof VideoPageFragment);
        ImageView still = darkroom.pageFragment.getView().findViewById(R.id.darkroom_video_imageview);
        waitFor(() -> still.getDrawable() != null);
        // 4 × height = 3 × width states a 4:3 shape without division; a 64x48 frame gives 192 =
        // 192.
        assertEquals(4 * still.getDrawable().getIntrinsicHeight(), 3 * still.getDrawable().getIntrinsicWidth());

        // Deleted from the menu: gone from the folder and the media store
        long id = ((PhotoModel) app.getPhotoManager().getActiveSections().get(0).getDataAtIndex(2)).photoResourceId;
        ((Toolbar) darkroom.getView().findViewById(R.id.toolbar_top)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertFalse(clip.exists());
        // The media-store row for that id must be gone too, so the query returns zero rows.
        try (Cursor row = app.getContentResolver().query(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id), null, null, null, null)) {
            assertEquals(0, row.getCount());
        }

        // The screen made anew from its saved state while zoomed has no darkroom: Back leaves it
        assertTrue(activity.zoomedImage);
        activity = controller.recreate().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheCorrectionsOffByDefaultAPhotoOpensAsTakenAndAfterShowsThemAll() throws Exception {
        noApiCheck().putBoolean("SkipTutorial", true).commit();
        android.content.SharedPreferences.Editor settings = android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Writes each of the three correction defaults as false in one editor, committed before
        // the activity starts.
        for (int key : new int[] { R.string.pref_auto_crop_on_by_default, R.string.pref_auto_rotate_on_by_default, R.string.pref_auto_enhance_on_by_default }) {
            settings.putBoolean(app.getString(key), false);
        }
        settings.commit();
        File folder = Files.createTempDirectory("camera").toFile();
        writeRamp(folder, "p1.jpg", "2021:06:01 14:00:00");
        serve(folder);
        activity = Robolectric.buildActivity(PhotoGridActivity.class).setup().get();
        waitFor(() -> activity.gridContainer.getVisibleItem(0, 0) != null);

        tap(activity.gridContainer.getVisibleItem(0, 0).view);
        DarkroomContainer darkroom = darkroom();
        PhotoModel photo = darkroom.currentPhoto;
        assertTrue(photo.keepOriginal);
        // The toast names the after state the button switches to.
        darkroom.getView().findViewById(R.id.beforeafterbutton).performClick();
        assertEquals(app.getString(R.string.darkroom_show_after_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(photo.applyCrop && photo.applyEnhance && photo.applyRotate && !photo.keepOriginal);
    }

    /** A finger down and up on the middle of a view. */
    private void tap(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        TestDevice.tap(activity.getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        idle(1000);
    }

    /** A finger drawn across most of a view: right to left for the next page, else left to right. */
    private void swipe(View view, boolean next) throws InterruptedException {
        // For next the stroke starts at 90% of the width and moves −80%; otherwise it starts at
        // 10% and moves +80%.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        TestDevice.swipe(activity.getWindow().getDecorView(), at[0] + view.getWidth() * (next ? 0.9f : 0.1f),
                at[1] + view.getHeight() / 2f, view.getWidth() * (next ? -0.8f : 0.8f));
        idle(1000);
    }

    /**
     * Null while the image holds no BitmapDrawable, as before the first render.
     */
    private static Bitmap rendered(TouchImageView image) {
        Drawable drawable = image.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The spread of the red channel over a bitmap, from its darkest to its brightest pixel. */
    private static int range(Bitmap bitmap) {
        // Starting min at 255 and max at 0 lets the first pixel set both; a bitmap of one colour
        // gives 0.
        int min = 255, max = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int red = Color.red(bitmap.getPixel(x, y));
                min = Math.min(min, red);
                max = Math.max(max, red);
            }
        }
        return max - min;
    }

    private DarkroomContainer darkroom() throws ReflectiveOperationException {
        java.lang.reflect.Field field = PhotoGridActivity.class.getDeclaredField("darkroomFragment");
        field.setAccessible(true);
        return (DarkroomContainer) field.get(activity);
    }

    /** The test's video (64x48), copied into the folder as taken at the given time. */
    private File writeClip(File folder, String name, String taken) throws Exception {
        File clip = new File(folder, name);
        // clip.mp4 is loaded as a resource relative to this class's package; Files.copy without
        // options fails if the target already exists.
        try (InputStream in = getClass().getResourceAsStream("clip.mp4")) {
            Files.copy(in, clip.toPath());
        }
        // The video carries no EXIF, so its time is set as the file's modification date.
        clip.setLastModified(time(taken));
        return clip;
    }

    private static long time(String exifTime) throws Exception {
        // Parses the EXIF form yyyy:MM:dd HH:mm:ss in the JVM's default time zone into epoch
        // milliseconds.
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(exifTime).getTime();
    }

    /** A 64x48 photo whose red and blue channels ramp across it, taken at the Eiffel tower. */
    private static void writeRamp(File folder, String name, String taken) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                // Red rises 2 per column and blue 2 per row; green is fixed per file by the name's
                // second character, so p1 ('1' is 49) gives 100 + 147 % 40 = 127.
                bitmap.setPixel(x, y, Color.rgb(60 + x * 2, 100 + name.charAt(1) * 3 % 40, 60 + y * 2));
            }
        }
        writeJpeg(new File(folder, name), bitmap, taken, PARIS);
    }

    private static void writeGif(File file, String taken) throws Exception {
        // Two 32x24 frames, red then blue, with setDelay(100) between them; finish writes the file
        // before its modification time is set.
        GifEncoder encoder = new GifEncoder();
        encoder.start(file.getPath());
        encoder.setDelay(100);
        for (int color : new int[] { Color.RED, Color.BLUE }) {
            Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            encoder.addFrame(frame);
        }
        encoder.finish();
        file.setLastModified(time(taken));
    }
}
