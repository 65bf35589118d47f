/*
 * Runs the grid screen's search bar end to end under Robolectric on a fixed 360x640 dp screen,
 * with PlaceGeocoder installed as a shadow so locations resolve from entries the test adds. The
 * single test writes three dated photos, one with PARIS coordinates. It points uploads at a local
 * processing server over wifi and waits until the search index holds the colour tags and the town.
 * It then types queries and reads the grid's frames through shown and headers, naming each photo
 * through the map serve returns. tearDown stops the server after the test.
 */
package ixnofen.camera.photo.gallery.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ixnofen.camera.photo.gallery.TestDevice.*;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import processingserver.ProcessingServer;

/**
 * The user opens the search bar, sees what the index holds as suggestions, and types a month, a
 * relative date, a town, a month over two lines and a word that matches nothing; taps a suggested
 * tag; clears and goes back to the events.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PlaceGeocoder.class)
public class SearchTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * File names keyed by resource id, as returned by serve; shown and the delete step look photos
     * up in it.
     */
    private Map<Integer, String> names;
    private ProcessingServer server;
    /**
     * The grid whose frames shown and headers walk; set once the activity is built.
     */
    private FreeFlowContainer grid;

    /**
     * JUnit runs this even after a failed assertion, so the server is always stopped.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchesByMonthRelativeDatePlaceAndTag() throws Exception {
        server = new ProcessingServer();
        app.getSharedPreferences("IxnofenPreferences", Context.MODE_PRIVATE).edit().putBoolean("SkipTutorial", true).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_should_upload", true)
                .putString(app.getString(R.string.pref_service_url), server.getUrl()).commit();
        // Uploads are enabled and wifi is reported, so the photos reach the processing server,
        // which supplies their tags.
        network(ConnectivityManager.TYPE_WIFI);
        File folder = new File(app.getCacheDir(), "Camera");
        folder.mkdirs();
        // The date seven days back (7 × 86,400,000 ms) in EXIF form, so the green photo falls in
        // last week whenever the test runs.
        String weekAgo = new SimpleDateFormat("yyyy:MM:dd", Locale.US).format(new Date(System.currentTimeMillis() - 7 * 86400000L));
        // A geocoder entry at 48.86, 2.29 with locality Paris and region Ile-de-France, for the
        // photo written with PARIS.
        PlaceGeocoder.add(48.86, 2.29, null, null, "Paris", null, "Ile-de-France", null);
        writeJpeg(new File(folder, "blue.jpg"), Color.rgb(40, 80, 220), "2014:06:10 12:00:00", PARIS);
        writeJpeg(new File(folder, "red.jpg"), Color.rgb(220, 30, 30), "2014:06:20 12:00:00", null);
        writeJpeg(new File(folder, "green.jpg"), Color.rgb(40, 180, 40), weekAgo + " 12:00:00", null);
        names = serve(folder);

        PhotoGridActivity activity = Robolectric.buildActivity(PhotoGridActivity.class).setup().get();
        grid = (FreeFlowContainer) activity.findViewById(R.id.freeflowcontainer);
        // Tags come from the processing server and places from the geocoder; the index takes them
        // at its flushes.
        waitFor(() -> app.getSearchIndex().countByClassTags().keySet().containsAll(Arrays.asList("blue", "red", "green"))
                && Integer.valueOf(1).equals(app.getSearchIndex().countByLocality().get("Paris")));
        // All three photos must be in the grid before the search bar opens.
        waitFor(() -> shown().size() == 3);

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // One second lets the search panel open and fill its three suggestion lists.
        idle(1000);
        AdapterView<?> tags = (AdapterView<?>) activity.findViewById(R.id.suggestions);
        AdapterView<?> places = (AdapterView<?>) activity.findViewById(R.id.location_suggestions);
        AdapterView<?> months = (AdapterView<?>) activity.findViewById(R.id.time_suggestions);
        assertEquals(set("blue 1", "red 1", "green 1"), suggestions(tags));
        assertEquals(set("Paris 1"), suggestions(places));
        String weekAgoMonth = new SimpleDateFormat("MMM yyyy", Locale.US).format(new Date(System.currentTimeMillis() - 7 * 86400000L));
        // Both June 2014 photos fall in one month with count 2, and the week-old photo adds its
        // own month with count 1.
        assertEquals(set("Jun 2014 2", weekAgoMonth + " 1"), suggestions(months));

        EditText field = (EditText) activity.findViewById(R.id.search_edit_text);
        field.setText("june 2014");
        // The text is only set, not submitted; the results follow the field as it changes.
        waitFor(() -> shown().equals(set("blue.jpg", "red.jpg")));
        // The results lie below the search panel
        View panel = activity.findViewById(R.id.search_edit);
        // Every frame's top, in window coordinates, must be at or below the panel's bottom edge.
        for (FreeFlowItem frame : grid.getFrames().values()) {
            assertTrue(top(frame.view) >= top(panel) + panel.getHeight());
        }
        field.setText("last week");
        waitFor(() -> shown().equals(set("green.jpg")));
        field.setText("Paris");
        waitFor(() -> shown().equals(set("blue.jpg")));
        // A pasted query over two lines
        field.setText("june\n2014");
        waitFor(() -> shown().equals(set("blue.jpg", "red.jpg")));

        // Nothing found: the grid is empty and queries to try are suggested.
        field.setText("xyzzy");
        // With no match the grid empties and the suggested-queries block appears; its first line
        // is expected to mention 2014.
        waitFor(() -> shown().isEmpty() && activity.findViewById(R.id.suggested_queries).getVisibility() == View.VISIBLE);
        String tryThese = ((TextView) activity.findViewById(R.id.suggested_queries1)).getText().toString();
        assertTrue(tryThese, tryThese.contains("2014"));

        // The clear button brings the events back; a tapped tag becomes the query.
        activity.findViewById(R.id.search_clear_button).performClick();
        // Three visible headers, one per event, show that the normal grid is back.
        waitFor(() -> shown().size() == 3 && headers() == 3);
        // position compares each adapter item's toString with the label and throws AssertionError
        // when none matches.
        tags.performItemClick(null, position(tags, "red"), 0);
        waitFor(() -> shown().equals(set("red.jpg")));
        // The first Back drops the tag query but keeps search open, with the field cleared.
        activity.onBackPressed();
        waitFor(() -> shown().size() == 3 && headers() == 3);
        assertEquals("", field.getText().toString());
        // Back again ends search: the grid has the whole space again, its first header at the top
        activity.onBackPressed();
        idle(1000);
        // The smallest top among header frames must equal the panel's old top, so the grid has
        // taken back the panel's space.
        int first = Integer.MAX_VALUE;
        for (FreeFlowItem frame : grid.getFrames().values()) {
            first = frame.isHeader ? Math.min(first, top(frame.view)) : first;
        }
        assertEquals(top(panel), first);

        // A result deleted from the darkroom leaves the results
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        field.setText("june 2014");
        waitFor(() -> shown().equals(set("blue.jpg", "red.jpg")));
        for (FreeFlowItem frame : grid.getFrames().values()) {
            // Taps the red photo's centre, in window coordinates, on the decor view, which opens
            // it in the darkroom.
            if (!frame.isHeader && "red.jpg".equals(names.get(((PhotoModel) frame.data).photoResourceId))) {
                tap(activity.getWindow().getDecorView(), location(frame.view)[0] + frame.view.getWidth() / 2f, top(frame.view) + frame.view.getHeight() / 2f);
            }
        }
        idle(1000);
        ((Toolbar) activity.findViewById(R.id.toolbar_top)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        // Back closes the darkroom, and the search that is still open then shows only the blue
        // photo.
        activity.onBackPressed();
        waitFor(() -> shown().equals(set("blue.jpg")));
        // and the index no longer counts it for the suggestions
        waitFor(() -> !app.getSearchIndex().countByClassTags().containsKey("red"));
    }

    /**
     * Window coordinates, so views in different parents can be compared directly.
     */
    private static int[] location(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    private static int top(View view) {
        return location(view)[1];
    }

    /** The photos the grid shows, by file name. */
    private Set<String> shown() {
        Set<String> result = new HashSet<>();
        for (FreeFlowItem frame : grid.getFrames().values()) {
            if (!frame.isHeader && frame.data instanceof PhotoModel) {
                result.add(names.get(((PhotoModel) frame.data).photoResourceId));
            }
        }
        return result;
    }

    /** The event headers the grid shows. */
    private int headers() {
        int count = 0;
        for (FreeFlowItem frame : grid.getFrames().values()) {
            // Only header frames whose view exists and is shown are counted, so headers off screen
            // are left out.
            count += frame.isHeader && frame.view != null && frame.view.isShown() ? 1 : 0;
        }
        return count;
    }

    /** Each suggestion of a list as its label and count. */
    private static Set<String> suggestions(AdapterView<?> list) {
        Set<String> result = new HashSet<>();
        // A list that is not VISIBLE counts as empty, because the loop stops at once.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            SearchSuggestion suggestion = (SearchSuggestion) list.getAdapter().getItem(i);
            result.add(suggestion.label + " " + suggestion.count);
        }
        return result;
    }

    private static int position(AdapterView<?> list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(label)) {
                return i;
            }
        }
        throw new AssertionError(label);
    }
}
