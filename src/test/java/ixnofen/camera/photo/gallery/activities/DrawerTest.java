/*
 * Drives the grid screen under Robolectric through its first-run tutorial, the drawer rows, the
 * backup menu item and the pending-task notice. Before each test, setUp creates a Camera folder in
 * the cache dir and passes it to serve. Every test except the first sets SkipTutorial through
 * startWithoutTutorial before building the activity. Results are read from preferences, recorded
 * started intents, dialogs, the processing server's uploads and the log. The main looper is idled
 * by hand after steps so posted work runs. The helpers tap, title and darkroomPhoto give the
 * checks one way to reach drawer rows and the photo the darkroom has open.
 */
package ixnofen.camera.photo.gallery.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ixnofen.camera.photo.gallery.TestDevice.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;
import android.widget.VideoView;

import com.mixpanel.android.mpmetrics.Survey;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.TestDevice;
import ixnofen.camera.photo.gallery.task.PriorityAsyncTask;
import ixnofen.camera.photo.gallery.darkroom.DarkroomContainer;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import processingserver.ProcessingServer;

/**
 * The first-run tutorial, the drawer and the screens it opens, backup and the task notice, as a
 * user meets them on the grid screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest {
    /**
     * The Robolectric application, cast to the app's own class, which exposes the photo manager,
     * search index and Mixpanel object read below.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * The app's private preference file, where the end of the tutorial is stored under
     * SkipTutorial.
     */
    private final SharedPreferences ixnofen = app.getSharedPreferences("IxnofenPreferences", Context.MODE_PRIVATE);
    /**
     * Default shared preferences, written by the settings screen and by the tutorial's switches.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    private File folder;

    /**
     * Runs before each test, so every test starts with a Camera folder under the cache dir; mkdirs
     * does nothing when it already exists.
     */
    @Before
    public void setUp() {
        folder = new File(app.getCacheDir(), "Camera");
        folder.mkdirs();
        // The file-name map that serve returns is not kept here, since no check needs names by
        // resource id.
        serve(folder);
    }

    /**
     * With SkipTutorial unset, building the activity shows the tutorial; the test pages through
     * it, allows uploads and expects the one photo at the local processing server.
     */
    @Test
    public void firstStartRunsTheTutorialToItsEndAndUploadsWhenAllowed() throws Exception {
        // The server's URL is stored as the service URL so uploads land where getUploads can count
        // them; the finally block stops it even when an assertion fails.
        ProcessingServer server = new ProcessingServer();
        try {
            settings.edit().putString(app.getString(R.string.pref_service_url), server.getUrl()).commit();
            // A single 320x240 photo, so exactly one upload is expected at the end.
            writeJpeg(new File(folder, "a.jpg"), bitmap(320, 240, Color.rgb(200, 120, 40)), "2021:06:01 10:00:00", null);
            PhotoGridActivity activity = Robolectric.buildActivity(PhotoGridActivity.class).setup().get();

            View tutorial = activity.findViewById(R.id.fragment_container);
            View permissions = tutorial.findViewById(R.id.permissionsOverlayLayout);
            TextView caption = tutorial.findViewById(R.id.primaryText);
            Set<String> captions = new HashSet<>();
            // fabbuttonIntro leaves the intro screen; from then on each fabbutton press moves one
            // stage on until the permissions overlay appears.
            tutorial.findViewById(R.id.fabbuttonIntro).performClick();
            // Each pass records the shown caption, presses next and lets 500 ms of looper time
            // pass for the change; the Set drops repeats, so the count below is of distinct
            // stages.
            while (permissions.getVisibility() != View.VISIBLE) {
                captions.add(caption.getText().toString());
                tutorial.findViewById(R.id.fabbutton).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            // The four stages of assets/tutorial.json, each with its video from res/raw
            assertEquals(4, captions.size());
            // After the loop the VideoView still holds the last stage's clip, whose path points
            // into the raw resources.
            assertTrue(shadowOf((VideoView) tutorial.findViewById(R.id.video)).getVideoPath()
                    .contains("/raw/tutorial_groups"));

            // Uploads allowed, and over cellular too (the cellular switch's XML onClick)
            tutorial.findViewById(R.id.checkboxp).performClick();
            ((ViewGroup) permissions).getChildAt(3).performClick();
            // The cellular flag is written as soon as its switch is clicked, while
            // pref_should_upload is checked only after next leaves the permissions step.
            assertTrue(settings.getBoolean("pref_should_sync_over_cellular", false));
            tutorial.findViewById(R.id.fabbutton).performClick();
            ViewGroup outro = tutorial.findViewById(R.id.outroOverlayLayout);
            // One more next after the permissions step shows the outro rather than another stage.
            assertEquals(View.VISIBLE, outro.getVisibility());
            assertTrue(settings.getBoolean("pref_should_upload", false));

            // The outro's finish button ends it: not shown again, and the photo goes up
            outro.getChildAt(2).performClick();
            // Idling lets the finish click's posted work run; afterwards the tutorial views are
            // gone from the container, so fabbuttonIntro is no longer found.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ixnofen.getBoolean("SkipTutorial", false));
            assertNull(tutorial.findViewById(R.id.fabbuttonIntro));
            // The upload runs off the main thread, so the test polls until the server holds
            // exactly one file.
            waitFor(() -> server.getUploads().size() == 1);
        } finally {
            server.stop();
        }
    }

    /**
     * Taps the drawer rows by index, from the two views to settings, feedback, tutorial, rate,
     * share and the social pages, first with their apps present and then with only a browser able
     * to open links.
     */
    @Test
    public void drawerRowsOpenTheirScreensAndPages() throws Exception {
        writeJpeg(new File(folder, "a.jpg"), Color.rgb(200, 120, 40), "2021:06:01 10:00:00", null);
        PhotoGridActivity activity = startWithoutTutorial().get();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        ListAdapter rows = drawer.getAdapter();
        // Row 8 is the Follow us heading and row 11 the version line; neither is tapped below.
        assertEquals(12, rows.getCount());
        assertEquals("Follow us", title(rows, drawer, 8));

        // The two views: the toolbar takes the chosen row's name once the drawer has closed
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        tap(drawer, 1);
        // Row 1 puts the photo manager into filtering and row 0 turns it off again; each time the
        // toolbar takes the tapped row's title.
        assertTrue(app.getPhotoManager().isFiltering());
        assertEquals(title(rows, drawer, 1), toolbar.getTitle().toString());
        tap(drawer, 0);
        assertFalse(app.getPhotoManager().isFiltering());
        assertEquals(title(rows, drawer, 0), toolbar.getTitle().toString());
        // The last row reads the app name followed by the version suffix.
        assertEquals(app.getString(R.string.app_name) + " 1.0 Beta", title(rows, drawer, 11));

        // Settings: a changed setting is what the darkroom reads as its default
        tap(drawer, 2);
        // Robolectric records started intents instead of launching them, so each screen is built
        // by hand from the recorded intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity prefs = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ListView list = prefs.getListView();
        // Finds the auto-rotate preference by key rather than by position, and clicks it to toggle
        // it; because getBoolean below defaults to true, a false can only be the stored value.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(R.string.pref_auto_rotate_on_by_default).equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        assertFalse(settings.getBoolean(app.getString(R.string.pref_auto_rotate_on_by_default), true));
        // The darkroom opens the photo with the changed default: rotation off, crop still on.
        waitFor(() -> activity.gridContainer.getVisibleItem(0, 0) != null);
        PhotoModel photo = (PhotoModel) app.getPhotoManager().getActiveSections().get(0).getDataAtIndex(0);
        View cell = activity.gridContainer.getVisibleItem(0, 0).view;
        // Taps the centre of the cell, in the grid container's own coordinates.
        TestDevice.tap(activity.gridContainer, (cell.getLeft() + cell.getRight()) / 2f, (cell.getTop() + cell.getBottom()) / 2f);
        // darkroomPhoto is null until a darkroom exists, so this also waits for the darkroom to
        // open.
        waitFor(() -> darkroomPhoto(activity) == photo);
        assertFalse(photo.applyRotate);
        assertTrue(photo.applyCrop);
        // Back closes the darkroom before the drawer is used again, and idle lets the closing run.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Feedback: the typed text goes to an email app
        tap(drawer, 3);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        // The feedback layout's root is the first child of android.R.id.content; its first child
        // is the text field and its second the send button.
        ViewGroup form = (ViewGroup) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Lovely");
        form.getChildAt(1).performClick();
        // The started intent is a chooser wrapping the email intent, which is read back from
        // EXTRA_INTENT.
        Intent email = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        assertEquals("Lovely", email.getStringExtra(Intent.EXTRA_TEXT));
        // Sending also finishes the feedback screen.
        assertTrue(feedback.isFinishing());

        // Tutorial: on its own screen, without the permissions step; its last "next" closes it,
        // as does the outro's finish button
        tap(drawer, 4);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        help.findViewById(R.id.fabbuttonIntro).performClick();
        // Each next press is checked against the permissions overlay staying GONE, since on this
        // screen the tutorial skips that step.
        while (help.findViewById(R.id.outroOverlayLayout).getVisibility() != View.VISIBLE) {
            assertEquals(View.GONE, help.findViewById(R.id.permissionsOverlayLayout).getVisibility());
            help.findViewById(R.id.fabbutton).performClick();
        }
        // One next press on the outro finishes the screen.
        help.findViewById(R.id.fabbutton).performClick();
        assertTrue(help.isFinishing());
        // A fresh HelpActivity built from the same intent checks the other way out, the outro's
        // third child.
        help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        ((ViewGroup) help.findViewById(R.id.outroOverlayLayout)).getChildAt(2).performClick();
        assertTrue(help.isFinishing());

        // Rate opens the store page once; share, Twitter and Facebook their intents
        tap(drawer, 5);
        // Row 5 starts nothing; row 6 opens the store, and only one intent is queued for it, so
        // the next read is null.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(drawer, 6);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(drawer, 7);
        // Sharing goes through a chooser whose inner intent is ACTION_SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        tap(drawer, 9);
        assertEquals("twitter://user?screen_name=example_app", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(drawer, 10);
        assertEquals("fb://profile/100000000000000", shadowOf(activity).getNextStartedActivity().getDataString());

        // Without the store, Twitter and Facebook apps, their web pages
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        tap(drawer, 6);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        tap(drawer, 9);
        assertEquals("https://twitter.com/example_app", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(drawer, 10);
        assertEquals("https://facebook.com/example_app", shadowOf(activity).getNextStartedActivity().getDataString());
        // Each fallback starts exactly one intent, so nothing is left queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The backup item shows the Cloud Backup dialog until a survey is offered; after that the same
     * item shows the survey instead and records it as shown.
     */
    @Test
    public void backupShowsTheSurveyOnOfferElseTheCloudBackupDialog() throws Exception {
        PhotoGridActivity activity = startWithoutTutorial().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // onOptionsItemSelected is called directly with the toolbar's menu item rather than
        // through a click.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_backup));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cloud Backup", shadowOf(dialog).getTitle().toString());
        dialog.dismiss();

        // A one-question survey; offerSurvey makes it available to the next backup choice.
        Survey survey = new Survey(7, Arrays.asList(new Survey.Question("Where do you keep your photos?")));
        app.getMixpanel().getPeople().offerSurvey(survey);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_backup));
        // The survey is recorded as shown, and its question becomes the newest dialog's message.
        assertEquals(Arrays.asList(survey), app.getMixpanel().getPeople().getShownSurveys());
        assertEquals("Where do you keep your photos?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Fills the shared task pool past its threads, then checks that the notice appears, that a tap
     * on it shows a count, and that a pause and resume leaves one status checker.
     */
    @Test
    public void taskNoticeShowsAboveTwentyTasksAndTheCountOnATap() throws Exception {
        ActivityController<PhotoGridActivity> controller = startWithoutTutorial();
        PhotoGridActivity activity = controller.get();
        CountDownLatch release = new CountDownLatch(1);
        Executor pool = PriorityAsyncTask.THREAD_POOL_EXECUTOR;
        try {
            // Every task blocks on the latch, so once each thread holds one, at least 25 of the
            // threads+25 tasks remain unstarted.
            int threads = ((ThreadPoolExecutor) pool).getMaximumPoolSize();
            for (int i = 0; i < threads + 25; i++) {
                pool.execute(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                    }
                });
            }
            // Six seconds of looper time let the periodic status checker see the backlog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_notify).getVisibility());
            TextView label = activity.findViewById(R.id.darkroom_progress_label);
            assertEquals(app.getString(R.string.progress_notify_text), label.getText().toString());

            // A tap at (5,5) inside the label swaps its text for a count of the form N tasks
            // remaining.
            TestDevice.tap(label, 5, 5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertTrue(label.getText().toString().matches("\\d+ tasks remaining"));

            // After a pause and resume the checker still runs once per interval
            controller.pause().resume();
            ShadowLog.clear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            int runs = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhotoGridActivity")) {
                runs += item.msg.startsWith("StatusChecker()") ? 1 : 0;
            }
            assertEquals(1, runs);
        } finally {
            // The latch is always released here so the blocked tasks end and the shared pool is
            // free again for other tests.
            release.countDown();
        }
    }

    /**
     * Stores SkipTutorial through noApiCheck before the activity is built, so the grid opens
     * directly; the extra idle runs start-up posts before views are read.
     */
    private ActivityController<PhotoGridActivity> startWithoutTutorial() {
        noApiCheck().putBoolean("SkipTutorial", true).commit();
        ActivityController<PhotoGridActivity> controller = Robolectric.buildActivity(PhotoGridActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Asks the adapter for a fresh row view and reads its title, so the text is what the adapter
     * gives for that position, whether or not the row is laid out.
     */
    private static String title(ListAdapter rows, ListView drawer, int row) {
        return ((TextView) rows.getView(row, null, drawer).findViewById(R.id.title)).getText().toString();
    }

    /** Opens the drawer, as the toolbar's button does, and taps a row. */
    private static void tap(ListView drawer, int row) {
        ((DrawerLayout) drawer.getParent()).openDrawer(drawer);
        // The clicked view is a fresh row from the adapter, with the id equal to the position;
        // idle runs the drawer's close and any work the click posted.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The photo the darkroom shows, null while it is closed. */
    private static PhotoModel darkroomPhoto(PhotoGridActivity activity) {
        // Reads two private fields by reflection, the activity's darkroomFragment and that
        // container's currentPhoto; any reflection failure becomes an AssertionError.
        try {
            java.lang.reflect.Field field = PhotoGridActivity.class.getDeclaredField("darkroomFragment");
            field.setAccessible(true);
            DarkroomContainer darkroom = (DarkroomContainer) field.get(activity);
            java.lang.reflect.Field photo = DarkroomContainer.class.getDeclaredField("currentPhoto");
            photo.setAccessible(true);
            // The currentPhoto field is looked up first but read only when a darkroom exists.
            return darkroom == null ? null : (PhotoModel) photo.get(darkroom);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
