/*
 * Writes 24 JPEGs over three days into a folder served as the media store, starts the grid with
 * the tutorial skipped and waits until three headers are laid out. It then checks the header
 * titles and their order, the toolbar month and a bound first thumbnail. Next it drags the scroll
 * bar to its middle to check the date label and the scroll. Last, it checks that the header of the
 * event at the top of the viewport is pinned at the top.
 */
package ixnofen.camera.photo.gallery.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ixnofen.camera.photo.gallery.TestDevice.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.ui.VerticalSeekBar;

/**
 * The user starts the app and browses the grid of events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {

    @Test
    public void showsEventsWithPinnedHeadersAndScrollsByTheBar() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Records the API versions as just checked, so startup asks no server for them.
        noApiCheck().commit();
        File folder = new File(app.getCacheDir(), "Camera");
        folder.mkdirs();
        for (int day = 10; day <= 12; day++) {
            for (int i = 0; i < 8; i++) {
                // Each day becomes one event of eight photos; photo i is taken at hour 8+i, so day
                // 11, photo 2 is rgb(220, 60, 90) taken "2023:03:11 10:00:00".
                writeJpeg(new File(folder, day + "_" + i + ".jpg"), Color.rgb(day * 20, i * 30, 90),
                        String.format("2023:03:%d %02d:00:00", day, 8 + i), null);
            }
        }
        serve(folder);

        PhotoGridActivity activity = startGrid().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        FreeFlowContainer grid = activity.findViewById(R.id.freeflowcontainer);
        // The photos load in the background, so this polls until at least three headers have bound
        // views, failing after 90 seconds.
        waitFor(() -> headers(grid).size() >= 3);

        // One header an event, newest first, each over its thumbnails; the month in the toolbar.
        List<String> titles = new ArrayList<>();
        for (FreeFlowItem header : headers(grid)) {
            titles.add(((TextView) header.view.findViewById(R.id.header_text)).getText().toString());
        }
        assertEquals(List.of("Mar 12", "Mar 11", "Mar 10"), titles.subList(0, 3));
        assertEquals("Mar 2023", toolbar.getSubtitle().toString());
        FreeFlowItem photo = grid.getVisibleItem(0, 0);
        assertNotNull(((ImageView) photo.view.findViewById(R.id.image)).getDrawable());

        // Dragging the bar halfway scrolls the grid and shows the date of the event there.
        VerticalSeekBar bar = activity.findViewById(R.id.gridscrollbar);
        TextView date = activity.findViewById(R.id.dateview);
        float x = bar.getWidth() / 2f;
        // Down at the bar's top, then a move to half its height; the date label must already show
        // during the drag, before the finger is lifted.
        touch(bar, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), x, 0);
        touch(bar, MotionEvent.ACTION_MOVE, SystemClock.uptimeMillis(), x, bar.getHeight() / 2);
        assertEquals(View.VISIBLE, date.getVisibility());
        // Halfway down a grid of three equal events falls in the middle one, Mar 11.
        assertEquals("Mar 11, 2023", date.getText().toString());
        touch(bar, MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), x, bar.getHeight() / 2);
        // Runs what the up event posted to the main looper before the viewport is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.getViewportTop() > 0);

        // The header of the event at the top stays pinned while its photos scroll under it.
        FreeFlowItem top = null;
        for (FreeFlowItem header : headers(grid)) {
            // Keeps the lowest header whose frame starts above the viewport top, which is the
            // header of the event the screen's top lies in.
            if (header.frame.top < grid.getViewportTop() && (top == null || header.frame.top > top.frame.top)) {
                top = header;
            }
        }
        assertNotNull(top);
        // The view's drawn top, its layout top plus its translation, must sit at 0 within one
        // pixel.
        assertEquals(0f, top.view.getTop() + top.view.getTranslationY(), 1f);
    }

    /**
     * Only headers whose views are bound count, sorted by frame top so the topmost comes first.
     */
    private static List<FreeFlowItem> headers(FreeFlowContainer grid) {
        List<FreeFlowItem> headers = new ArrayList<>();
        for (FreeFlowItem frame : grid.getFrames().values()) {
            if (frame.isHeader && frame.view != null) {
                headers.add(frame);
            }
        }
        headers.sort((a, b) -> Integer.compare(a.frame.top, b.frame.top));
        return headers;
    }
}
