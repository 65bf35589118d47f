package ixnofen.camera.photo.gallery.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ixnofen.camera.photo.gallery.TestDevice.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;

/**
 * A day with a burst of three near-identical pictures and a different one: after loading, the burst
 * shows one photo, its sharpest, with a badge counting the group; tapping the badge shows the
 * others and tapping again hides them. Another day chains look-alikes past a different picture,
 * which must not join their group, and a third has two different pictures without edges.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BurstGroupTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private Map<Integer, String> names;

    @Test
    public void burstShowsOnePhotoWithItsCountAndTheBadgeOpensAndClosesTheGroup() throws Exception {
        noApiCheck().commit();
        File folder = new File(app.getCacheDir(), "Camera");
        folder.mkdirs();
        // The three burst pictures differ only by moving the shapes 0, 4 and -6 pixels.
        writeScene(folder, "burst1.jpg", "2021:06:01 10:00:00", 0, 0, false);
        writeScene(folder, "burst2.jpg", "2021:06:01 10:00:01", 0, 4, false);
        // The newest of the burst is blurred, so the sharpest one is not simply the newest
        writeScene(folder, "burst3.jpg", "2021:06:01 10:00:02", 0, -6, true);
        // A different scene 30 seconds later, which must stay outside the group.
        writeScene(folder, "other.jpg", "2021:06:01 10:00:30", 1, 0, false);
        // Newest first: a look-alike, a different one, and two look-alikes of which the last is more
        // than ten minutes from the first, so it joins their group through the second
        writeScene(folder, "chain1.jpg", "2021:06:02 10:12:00", 0, 0, false);
        // Between chain1 and chain2 in time, yet it must not join them.
        writeScene(folder, "stripes.jpg", "2021:06:02 10:11:59", 1, 0, false);
        writeScene(folder, "chain2.jpg", "2021:06:02 10:05:00", 0, 3, false);
        writeScene(folder, "chain3.jpg", "2021:06:02 10:00:00", 0, -3, false);
        // Two different pictures without edges
        writeScene(folder, "blue.jpg", "2021:06:03 10:00:00", 2, 0, false);
        writeScene(folder, "orange.jpg", "2021:06:03 10:01:00", 3, 0, false);
        names = serve(folder);

        PhotoGridActivity activity = startGrid().get();
        List<EventSection> sections = app.getPhotoStore().getActiveSections();
        // The section count alone is not enough: group scores are set later than the sections.
        waitFor(() -> sections.size() == 3 && grouped(sections));
        assertTrue("the photos were grouped", grouped(sections));
        FreeFlowContainer grid = (FreeFlowContainer) activity.findViewById(R.id.freeflowcontainer);

        // The day with the burst is the oldest section, shown last; burst1 is its sharpest photo
        assertEquals("{other.jpg, burst1.jpg[3]}", shown(grid, 2));
        // Position 1 is the burst photo, after the newer other.jpg.
        grid.getVisibleItem(2, 1).view.findViewById(R.id.group_count).performClick();
        // Opened, the group shows newest first, and each member's badge is visible with empty
        // text.
        assertEquals("{other.jpg, burst3.jpg[], burst2.jpg[], burst1.jpg[]}", shown(grid, 2));
        grid.getVisibleItem(2, 1).view.findViewById(R.id.group_count).performClick();
        assertEquals("{other.jpg, burst1.jpg[3]}", shown(grid, 2));

        // None is blurred here, and the newest, chain1, stands for the group.
        assertEquals("{chain1.jpg[3], stripes.jpg}", shown(grid, 1));
        // Plain colours give no match, so neither has a badge.
        assertEquals("{orange.jpg, blue.jpg}", shown(grid, 0));
    }

    /** Whether every photo has its group score, which grouping sets. */
    private static boolean grouped(List<EventSection> sections) {
        for (EventSection section : sections) {
            for (Object photo : section.getData()) {
                // A negative score means grouping has not reached this photo yet.
                if (((PhotoModel) photo).groupScore < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The photos the grid shows for a section, in order, each visible badge with its text in brackets. */
    private String shown(FreeFlowContainer grid, int section) {
        StringBuilder result = new StringBuilder();
        for (FreeFlowItem frame : grid.getFrames().values()) {
            if (!frame.isHeader && frame.itemSection == section) {
                TextView badge = (TextView) frame.view.findViewById(R.id.group_count);
                // Every photo in the section counts, whether or not its badge is visible.
                result.append(result.length() == 0 ? "{" : ", ").append(names.get(((PhotoModel) frame.data).photoResourceId))
                        .append(badge.getVisibility() == View.VISIBLE ? "[" + badge.getText() + "]" : "");
            }
        }
        return result.append("}").toString();
    }

    /**
     * Scene 0 is a landscape of shapes, moved by shift pixels; scene 1 is a row of stripes; scenes 2
     * and 3 are plain blue and plain orange.
     */
    private static void writeScene(File folder, String name, String taken, int scene, int shift, boolean blur)
            throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        if (scene == 0) {
            canvas.drawColor(Color.rgb(90, 140, 200));
            paint.setColor(Color.rgb(40, 120, 40));
            // The ground band stays still; only the circle and the rectangle move with shift.
            canvas.drawRect(0, 150, 320, 240, paint);
            paint.setColor(Color.rgb(200, 60, 40));
            canvas.drawCircle(120 + shift, 120, 50, paint);
            paint.setColor(Color.rgb(250, 220, 80));
            canvas.drawRect(200 + shift, 60, 260 + shift, 170, paint);
        } else if (scene >= 2) {
            canvas.drawColor(scene == 2 ? Color.rgb(150, 210, 240) : Color.rgb(240, 140, 20));
        } else {
            canvas.drawColor(Color.rgb(230, 220, 200));
            paint.setColor(Color.rgb(60, 40, 90));
            for (int i = 0; i < 8; i++) {
                // Eight stripes 20 pixels wide every 40 pixels: 0 to 20, 40 to 60 and so on up to
                // 280 to 300.
                canvas.drawRect(i * 40, 0, i * 40 + 20, 240, paint);
            }
        }
        if (blur) {
            // Shrinking to 40 by 30, an eighth on each side, and scaling back blurs every edge.
            Bitmap small = Bitmap.createScaledBitmap(bitmap, 40, 30, true);
            bitmap = Bitmap.createScaledBitmap(small, 320, 240, true);
        }
        writeJpeg(new File(folder, name), bitmap, taken, null);
    }
}
