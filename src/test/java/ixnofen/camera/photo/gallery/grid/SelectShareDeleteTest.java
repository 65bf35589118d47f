/*
 * Drives the photo grid activity under Robolectric through its selection mode. It writes six small
 * JPEGs with capture times into a Camera folder in the cache and serves them, then taps grid cells
 * at their frame centres to check, delete and share photos, asserting on toasts, dialogs and
 * started intents. The helpers read the activity and grid fields, which the test sets right after
 * startGrid, so they only work after that point. File paths come from querying the content
 * resolver for a media store URI's DATA column.
 */
package ixnofen.camera.photo.gallery.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ixnofen.camera.photo.gallery.TestDevice.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.TestDevice;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.activities.ShareFacebook;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;

/**
 * In the grid's selection mode: share and delete with nothing checked, delete a grouped burst
 * with its whole group and another photo, share two photos to any app and one to Facebook, all
 * with the auto crop setting applied; then share a featured event from its header, also once one
 * of its photos is gone from the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectShareDeleteTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * Set once the grid has started; modeTitle, tap and waitForStartedActivity all read it.
     */
    private PhotoGridActivity activity;
    private FreeFlowContainer grid;

    @Test
    public void selectsThenDeletesAGroupAndSharesPhotos() throws Exception {
        noApiCheck().commit();
        // With auto crop on by default, shared photos are written as cropped copies rather than
        // the originals, as the width check further down shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_auto_crop_on_by_default), true).commit();
        File camera = new File(app.getCacheDir(), "Camera");
        camera.mkdirs();
        // A burst of three on Jun 01 (grouped), three different photos an hour apart on Jun 03.
        for (int i = 0; i < 3; i++) {
            // The seconds digit is appended to the string, giving 10:00:00, 10:00:01 and 10:00:02,
            // and the circle moves 0, 2 and 4 pixels so the three shots are not identical.
            writeCircle(new File(camera, "burst" + i + ".jpg"), "2021:06:01 10:00:0" + i, Color.RED, i * 2);
        }
        writeCircle(new File(camera, "lake.jpg"), "2021:06:03 15:00:00", Color.BLUE, 0);
        writeCircle(new File(camera, "field.jpg"), "2021:06:03 16:00:00", Color.GREEN, 30);
        writeCircle(new File(camera, "hill.jpg"), "2021:06:03 17:00:00", Color.YELLOW, 15);
        serve(camera);
        // On a device the shared Pictures folder is always there.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).mkdirs();

        ActivityController<PhotoGridActivity> controller = startGrid();
        activity = controller.get();
        grid = (FreeFlowContainer) activity.findViewById(R.id.freeflowcontainer);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        List<EventSection> events = app.getPhotoStore().getActiveSections();
        // Waits for the burst's extra shots to land among the second section's hidden models, not
        // just for both sections to exist; the checks below depend on that grouping.
        waitFor(() -> events.size() >= 2 && events.get(1).getHiddenModels().size() >= 2);
        assertEquals(3, events.get(0).getData().size());
        EventSection burst = events.get(1);
        // The newest event comes first, so index 1 is the burst: one shot shown, two hidden behind
        // it.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(burst.getData().size(), burst.getHiddenModels().size()));

        // The select action starts the mode with nothing checked: share and delete only warn.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_select));
        idle(100);
        assertTrue(activity.actionModeActive);
        assertEquals("Select Photos", modeTitle());
        activity.findViewById(R.id.menu_action_share).performClick();
        assertEquals("Select photos to share", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.menu_action_delete).performClick();
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());

        // Delete the burst's photo with its whole group, and one more photo.
        File other = new File(path((PhotoModel) events.get(0).getData().get(0)));
        // Checks the burst's one visible photo first, then the first photo of the Jun 03 event.
        tap(1, 0);
        tap(0, 0);
        assertEquals("2 Selected", modeTitle());
        activity.findViewById(R.id.menu_action_delete).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the third entry in the delete choice list; the confirm message below counts 4
        // photos, the 3 of the burst plus the other one.
        choice.getListView().performItemClick(null, 2, 2);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm dialog opens after the choice dialog, so this waits until a different latest
        // dialog shows up.
        AlertDialog confirm = waitForDialog(choice);
        assertEquals("Delete 4 photos from your device?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Photos deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Photos deleted", ShadowToast.getTextOfLatestToast());
        // Six files were written and four deleted, so two should remain.
        List<String> left = Arrays.asList(camera.list());
        assertEquals(2, left.size());
        assertFalse(left.contains(other.getName()));
        assertFalse(activity.actionModeActive);
        List<String> shown = new ArrayList<>();
        // Collects the file names behind every non-header frame, so the grid is checked to show
        // exactly the files left on disk.
        for (FreeFlowItem frame : grid.getFrames().values()) {
            if (!frame.isHeader) {
                shown.add(new File(path((PhotoModel) frame.data)).getName());
            }
        }
        assertEquals(new HashSet<>(left), new HashSet<>(shown));

        // Share the two left to any app: the chooser gets two cropped copies, saved and scanned.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_select));
        idle(100);
        // A normalised crop width of 0.5 on 64-pixel-wide images gives the 32-pixel copies
        // asserted below.
        for (Object photo : events.get(0).getData()) {
            ((PhotoModel) photo).autoCropWidthNormalised = 0.5;
        }
        tap(0, 0);
        tap(0, 1);
        activity.findViewById(R.id.menu_action_share).performClick();
        Intent chooser = waitForStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        File shared = new File(Environment.getExternalStorageDirectory(), "Pictures/Ixnofen");
        List<String> copies = new ArrayList<>();
        for (Uri uri : uris) {
            File copy = new File(path(uri));
            assertEquals(shared, copy.getParentFile());
            assertEquals(32, BitmapFactory.decodeFile(copy.getPath()).getWidth());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getPath()));
            copies.add(copy.getName());
        }
        assertEquals(new HashSet<>(left), new HashSet<>(copies));

        // One of them to Facebook, from the mode's overflow menu, then on from its screen.
        tap(0, 1);
        assertEquals("1 Selected", modeTitle());
        // The action mode's menu is not reachable by id, so the first ActionMenuView in the
        // window's view tree is used.
        ActionMenuView modeMenu = find(activity.getWindow().getDecorView(), ActionMenuView.class);
        modeMenu.getMenu().performIdentifierAction(R.id.share_menu_facebook, 0);
        Intent facebook = waitForStartedActivity();
        assertEquals(ShareFacebook.class.getName(), facebook.getComponent().getClassName());
        assertEquals("Event on Jun 03", facebook.getStringExtra("album_name"));
        ArrayList<Uri> facebookUris = facebook.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, facebookUris.size());
        ShareFacebook facebookScreen = Robolectric.buildActivity(ShareFacebook.class, facebook).setup().get();
        facebookScreen.findViewById(R.id.share_facebook_button).performClick();
        Intent toFacebook = shadowOf(facebookScreen).getNextStartedActivity();
        assertEquals("com.facebook.katana", toFacebook.getPackage());
        assertEquals(facebookUris, toFacebook.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Feature the event (as a swipe does); on resume the grid folds it, and its header's share
        // link still sends all its photos to Facebook. Once they are all hidden, it only warns.
        tap(0, 0);
        assertFalse(activity.actionModeActive);
        EventSection event = events.get(0);
        event.toggleFeatured();
        // Refreshes the views and then pauses and resumes, so the grid re-reads the featured flag
        // and folds the event.
        activity.refreshViews(false);
        controller.pause().resume();
        idle(100);
        assertTrue(event.isCollapsed());
        View shareEvent = grid.getVisibleItem(0, -1).view.findViewById(R.id.shareEventTextView);
        assertEquals(View.VISIBLE, shareEvent.getVisibility());
        shareEvent.performClick();
        Intent eventShare = waitForStartedActivity();
        assertEquals(ShareFacebook.class.getName(), eventShare.getComponent().getClassName());
        assertEquals(2, eventShare.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // With every one of the event's hidden models marked hidden, the share link has nothing
        // left to send.
        for (PhotoModel photo : event.getHiddenModels()) {
            photo.setHidden(true);
        }
        shareEvent.performClick();
        assertEquals("This moment has no photos to share", ShadowToast.getTextOfLatestToast());
        // A photo gone from the device meanwhile is shared by its media store URI.
        PhotoModel gone = event.getHiddenModels().get(0);
        // One photo is unhidden and its file deleted, so sharing must fall back to its media store
        // entry.
        gone.setHidden(false);
        new File(path(gone)).delete();
        shareEvent.performClick();
        Intent goneIntent = waitForStartedActivity();
        ArrayList<Uri> goneShare = goneIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The expected URI is the external files content URI with the photo's resource id
        // appended.
        assertTrue(goneShare.contains(Uri.parse(MediaStore.Files.getContentUri("external") + "/" + gone.photoResourceId)));
        // The Facebook screen shows a thumbnail for a media store URI too
        Robolectric.buildActivity(ShareFacebook.class, goneIntent).setup();
        idle(100);
    }

    private String modeTitle() {
        // The action mode's title is drawn in the platform's action_bar_title view, so its id is
        // looked up in the system resources.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        return ((TextView) activity.getWindow().getDecorView().findViewById(titleId)).getText().toString();
    }

    private void tap(int section, int position) throws InterruptedException {
        // Frame rectangles are in grid content coordinates, so the viewport top is subtracted to
        // get a y the touch lands on.
        FreeFlowItem frame = grid.getVisibleItem(section, position);
        TestDevice.tap(grid, frame.frame.exactCenterX(), frame.frame.exactCenterY() - grid.getViewportTop());
        idle(100);
    }

    private AlertDialog waitForDialog(AlertDialog previous) throws InterruptedException {
        // Compares by reference: any dialog other than the previous one ends the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Polls for up to 30 seconds. Each pass idles and then sleeps 50 milliseconds so background
     * work can start the activity, and the assertion fails if nothing was started.
     */
    private Intent waitForStartedActivity() throws InterruptedException {
        Intent intent = null;
        long deadline = System.currentTimeMillis() + 30000;
        while ((intent = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            idle(100);
            Thread.sleep(50);
        }
        assertNotNull("an activity was started", intent);
        return intent;
    }

    private String path(PhotoModel photo) {
        // Builds the photo's external media store URI from its resource id and resolves it through
        // the URI overload below.
        return path(MediaStore.Files.getContentUri("external").buildUpon()
                .appendPath(String.valueOf(photo.photoResourceId)).build());
    }

    private String path(Uri uri) {
        // The cursor is closed by try-with-resources, and the assertion fails when the URI has no
        // row. Column 0 is the DATA column asked for.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /**
     * Searches depth first in preorder. A matching view is returned before its children are
     * checked, and null means no view of that type was found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void writeCircle(File file, String taken, int color, int shift) throws Exception {
        // A 64 by 48 grey image with a radius 10 circle centred at height 24. With the largest
        // shift of 30 the centre sits at x 50, so the circle still ends inside the 64-pixel width.
        Bitmap bitmap = bitmap(64, 48, Color.rgb(150, 150, 150));
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(bitmap).drawCircle(20 + shift, 24, 10, paint);
        writeJpeg(file, bitmap, taken, null);
    }
}
