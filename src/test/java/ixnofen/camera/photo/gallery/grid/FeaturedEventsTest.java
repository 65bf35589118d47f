package ixnofen.camera.photo.gallery.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ixnofen.camera.photo.gallery.TestDevice.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.comcast.freeflow.core.FreeFlowContainer;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.TestDevice;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.ui.FloatingActionButton;

/**
 * Two events in the grid: switches to featured events only and back, features one by swiping its
 * header to the right, then curates it by swiping its header to the left, unchecking a photo and
 * renaming it, and reads the hidden photo and the title back from the stores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeaturedEventsTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void featuresAndCuratesAnEventBySwipingItsHeader() throws Exception {
        // The tutorial is not skipped in preferences here but through its menu action below.
        noApiCheck().commit();
        File folder = Files.createTempDirectory("pictures").toFile();
        // Two days four days apart give two events of two photos each.
        writeJpeg(folder, "a1.jpg", "2021:06:01 10:00:00", null);
        writeJpeg(folder, "a2.jpg", "2021:06:01 12:00:00", null);
        writeJpeg(folder, "b1.jpg", "2021:06:05 15:00:00", null);
        writeJpeg(folder, "b2.jpg", "2021:06:05 17:00:00", null);
        serve(folder);

        ActivityController<PhotoGridActivity> controller = Robolectric.buildActivity(PhotoGridActivity.class).setup();
        PhotoGridActivity activity = controller.get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.action_tutorial_skip));
        PhotoManager photos = app.getPhotoStore();
        FreeFlowContainer grid = activity.findViewById(R.id.freeflowcontainer);
        // Waits for at least two, then asserts exactly two, so a wrong count fails with its value
        // instead of a timeout.
        waitFor(() -> photos.getActiveSections().size() >= 2 && grid.getVisibleItem(1, -1) != null);
        assertEquals(2, photos.getActiveSections().size());
        View helpView = activity.findViewById(R.id.featured_only_help_view);

        // Featured only and back: nothing is featured yet, so the help shows.
        MenuItem toggle = menu.findItem(R.id.action_toggle_featured);
        // Nothing is featured yet, so featured only shows no section and the help.
        activity.onOptionsItemSelected(toggle);
        assertTrue(photos.isFiltering());
        assertEquals(activity.getString(R.string.featured_events_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_view_as_grid, shadowOf(toggle.getIcon()).getCreatedFromResId());
        assertEquals(View.VISIBLE, helpView.getVisibility());
        assertEquals(0, photos.getActiveSections().size());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Drawer item 0 goes back to all events.
        drawer.performItemClick(null, 0, 0);
        idle(500);
        assertFalse(photos.isFiltering());
        assertEquals(activity.getString(R.string.all_events_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_important, shadowOf(toggle.getIcon()).getCreatedFromResId());
        assertEquals(View.GONE, helpView.getVisibility());

        // A swipe to the right short of the 70dp threshold does nothing; past it, it features the
        // second event and its header gets the cover.
        EventSection event = photos.getActiveSections().get(1);
        // Index -1 is the header. At xhdpi 70dp is 140 pixels: 100 falls short, 300 passes.
        swipe(grid, grid.getVisibleItem(1, -1).view, 100);
        assertFalse(event.isFeatured());
        // So does a scroll that starts on the header and drifts sideways past it.
        View header = grid.getVisibleItem(1, -1).view;
        float x = (header.getLeft() + header.getRight()) / 2f, y = (header.getTop() + header.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        touch(grid, MotionEvent.ACTION_DOWN, down, x, y);
        // The first move is vertical, so the gesture counts as a scroll; the later sideways drift
        // must not feature.
        touch(grid, MotionEvent.ACTION_MOVE, down + 16, x, y + 60);
        touch(grid, MotionEvent.ACTION_UP, down + 32, x + 300, y + 60);
        idle(1000);
        assertFalse(event.isFeatured());
        swipe(grid, grid.getVisibleItem(1, -1).view, 300);
        assertTrue(event.isFeatured());
        assertEquals(View.VISIBLE, grid.getVisibleItem(1, -1).view.findViewById(R.id.cover_layout).getVisibility());
        // Featured only again: just this event is left.
        activity.onOptionsItemSelected(toggle);
        assertEquals(1, photos.getActiveSections().size());
        assertEquals(event, photos.getActiveSections().get(0));
        assertEquals(View.GONE, helpView.getVisibility());
        assertEquals(event, grid.getVisibleItem(0, -1).view.getTag(R.id.TAG_SECTION_INFO_ID));
        // A tap on its header folds it and a second one opens it again.
        int shown = event.getDataCount();
        tap(grid, grid.getVisibleItem(0, -1).view);
        assertEquals(0, event.getDataCount());
        tap(grid, grid.getVisibleItem(0, -1).view);
        assertEquals(shown, event.getDataCount());

        // A swipe to the left opens it for editing with every photo checked.
        swipe(grid, grid.getVisibleItem(0, -1).view, -300);
        assertTrue(event.isCurateMode());
        assertEquals("Editing: " + ((PhotoEventItem) event.getHeaderData()).featuredTitle,
                ((TextView) activity.findViewById(R.id.editModeBanner)).getText().toString());
        FloatingActionButton done = activity.findViewById(R.id.fabbutton);
        assertFalse(done.isHidden());
        // The screen turned off and on meanwhile keeps the checks.
        controller.pause().resume();
        int count = event.getDataCount();
        for (int j = 0; j < count; j++) {
            assertTrue(grid.isChecked(0, j));
        }
        // Taken before the tap, as the check below looks it up by photo id.
        PhotoModel dropped = (PhotoModel) event.getDataAtIndex(1);
        tap(grid, grid.getVisibleItem(0, 1).view);
        assertFalse(grid.isChecked(0, 1));
        EditText title = grid.getVisibleItem(0, -1).view.findViewById(R.id.cover_title_edit);
        assertEquals(View.VISIBLE, title.getVisibility());
        title.setText("Picnic");
        done.performClick();
        idle(1000);
        assertFalse(event.isCurateMode());
        assertTrue(done.isHidden());

        // After a reload the event is featured, renamed, and the unchecked photo hidden.
        EventSection reloaded = null;
        // A new PhotoManager over the same database, so the values come from the store, not the
        // sections in memory.
        for (EventSection section : load(new PhotoManager(app, app.getDatabase()))) {
            if (((PhotoEventItem) section.getHeaderData()).eventId.equals(((PhotoEventItem) event.getHeaderData()).eventId)) {
                reloaded = section;
            }
        }
        assertNotNull(reloaded);
        assertTrue(reloaded.isFeatured());
        assertEquals("Picnic", ((PhotoEventItem) reloaded.getHeaderData()).featuredTitle);
        // Only the unchecked photo may be hidden.
        for (PhotoModel photo : photos(reloaded)) {
            assertEquals(photo.photoId.equals(dropped.photoId), photo.isHidden());
        }
    }

    /** Down at the middle of the view, a horizontal drag of dx pixels in steps, and up. */
    private static void swipe(FreeFlowContainer grid, View view, float dx) throws InterruptedException {
        // The view's bounds in its parent, which match the grid's touch coordinates only while the
        // view is the grid's direct child.
        float x = (view.getLeft() + view.getRight()) / 2f;
        float y = (view.getTop() + view.getBottom()) / 2f;
        TestDevice.swipe(grid, x, y, dx);
        idle(1000);
    }

    private static void tap(FreeFlowContainer grid, View view) throws InterruptedException {
        float x = (view.getLeft() + view.getRight()) / 2f;
        float y = (view.getTop() + view.getBottom()) / 2f;
        TestDevice.tap(grid, x, y);
        // Shorter idle than a swipe; the asserts after a tap read state set by the tap itself.
        idle(500);
    }
}
