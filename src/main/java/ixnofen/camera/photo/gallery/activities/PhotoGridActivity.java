/*
 * Runs the main photo grid screen: it builds the navigation drawer, the sectioned grid, the search
 * panel and its suggestion lists, then fills the grid from the shared PhotoManager. Loading is
 * started in onStart and answered through messages to a handler made by createUiHandler, which
 * attaches the adapter on the first message and refreshes the grid on later ones. Local broadcasts
 * registered in onCreate trigger full or single-item resyncs, suggestion refreshes or a deferred
 * refresh on resume. A tap on a photo zooms it into a DarkroomContainer fragment with a matched
 * bounds animation, and Back reverses that zoom before it ends the tutorial, selection or search.
 * Typed queries run on a background thread through SearchTask, and a generation counter drops
 * results that a newer query has overtaken.
 */
package ixnofen.camera.photo.gallery.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.comcast.freeflow.core.AbsLayoutContainer;
import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;
import com.couchbase.lite.Database;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Survey;
import com.obvimex.VesselSDK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.adapter.DrawerAdapter;
import ixnofen.camera.photo.gallery.adapter.SectionAdapter;
import ixnofen.camera.photo.gallery.darkroom.DarkroomContainer;
import ixnofen.camera.photo.gallery.darkroom.TutorialFragment;
import ixnofen.camera.photo.gallery.grid.ActionModeCallback;
import ixnofen.camera.photo.gallery.grid.GridScrollBarListener;
import ixnofen.camera.photo.gallery.grid.GridScrollListener;
import ixnofen.camera.photo.gallery.grid.GridTouchListener;
import ixnofen.camera.photo.gallery.grid.SectionSelectionFilter;
import ixnofen.camera.photo.gallery.grid.StickyHeaderController;
import ixnofen.camera.photo.gallery.grid.SwipeHandler;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.task.PriorityAsyncTask;
import ixnofen.camera.photo.gallery.ui.FloatingActionButton;
import ixnofen.camera.photo.gallery.ui.SectionGridLayout;
import ixnofen.camera.photo.gallery.ui.VerticalSeekBar;
import ixnofen.camera.photo.gallery.util.CollectionJoiner;
import ixnofen.camera.photo.gallery.util.IxnofenUtils;
import ixnofen.camera.photo.gallery.util.Option;
import ixnofen.camera.photo.gallery.util.PhotoGridActionModeTaskFactory;
import ixnofen.camera.photo.gallery.util.PhotoSharer;

import mobi.parchment.widget.adapterview.listview.ListView;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PhotoGridActivity extends CacheActivity implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    /**
     * Holds the running zoom animation set: openDarkroom and closeDarkroom store it after starting
     * it, and their listeners set it back to null when it ends or is cancelled.
     */
    Animator currentAnimator;
    private int shortAnimTime;
    /**
     * Created in onCreate, so it is bound to the main looper; the status checker posts its repeat
     * runs through it.
     */
    Handler uiHandler;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * currentTitle is the title of the checked drawer view and is put back when the drawer closes;
     * appTitle is shown only while the drawer is open.
     */
    CharSequence currentTitle;
    CharSequence appTitle;
    private String[] navItemTitles;
    private TypedArray navItemIcons;
    private ArrayList<Option> drawerItems = null;
    private DrawerAdapter drawerAdapter;

    private DrawerLayout drawerLayout = null;
    private android.widget.ListView drawerList = null;

    final String logTag = "PhotoGridActivity";

    public final String preferencesName = "IxnofenPreferences";

    Toolbar toolbar = null;
    private View decorView = null;
    private View containerView = null;

    public FreeFlowContainer gridContainer = null;
    private com.comcast.freeflow.layouts.VGridLayout gridLayout = null;
    private StickyHeaderController stickyHeaderController = null;
    public SectionAdapter gridAdapter = null;

    /**
     * The shared manager from Application that holds the sections, the featured filter and the
     * search state; almost every method here reads or changes it.
     */
    PhotoManager photoRepository = null;
    /**
     * Created on the first openDarkroom; after that it is hidden and shown again instead of being
     * removed, so the same instance is reused.
     */
    DarkroomContainer darkroomFragment = null;
    private TutorialFragment tutorialFragment = null;

    FloatingActionButton addButton = null;
    TextView editModeBanner = null;

    View searchContainer = null;
    EditText searchEditText = null;
    private ImageView searchClearButton = null;

    TextView progressLabel = null;
    /**
     * Flipped by TapGestureListener; the status checker reads it to choose between the task count
     * and the fixed progress text.
     */
    boolean showTaskCount = false;

    ListView suggestionsList = null;
    ListView locationSuggestionsList = null;
    private ListView timeSuggestionsList = null;

    private MenuItem featuredMenuItem = null;

    public boolean pendingInit = false;

    /** True while the selection action mode is on; the grid items then show their check marks. */
    public boolean actionModeActive = false;

    /**
     * The zoom state (whether a photo is open, its section, position and absolute index) is
     * written to the bundle in onSaveInstanceState and read back in initViews.
     */
    public boolean zoomedImage = false;
    public int zoomedSection = 0;
    public int zoomedPosition = 0;
    public int zoomedGlobalIndex = 0;
    private final int defaultChoiceMode = 1;
    /**
     * Set in onStart when a load begins and cleared by the UI handler on any message except -3, so
     * onStart cannot start a second load while one is still reporting.
     */
    boolean loadingInProgress = false;
    /**
     * True from the moment showTutorial is called in initViews until finishTutorial runs; it
     * decides what Back and the options menu do.
     */
    private boolean tutorialShowing = false;

    /**
     * The last title and subtitle stored with persist set to true; updateSearchBar puts them back
     * when search mode ends.
     */
    private String defaultSubtitle = null;
    private String defaultTitle = null;
    /**
     * Only the most recent toast is kept, so showToast can cancel it before it shows the next one.
     */
    private Toast toast = null;

    private PhotoSharer selectionHelper = null;
    private PhotoGridActionModeTaskFactory actionModeTaskFactory = null;

    MixpanelAPI analytics = null;

    // [status checker]
    int statusIntervalMillis = 6000;

    /**
     * Counts queued background work and shows the progress notice when there is a lot of it, then
     * posts itself again after statusIntervalMillis (6000 ms), so it keeps running until
     * stopStatusChecker removes the pending post.
     */
    Runnable statusChecker = new Runnable() {
        @Override
        public void run() {

            // The executors are cast to ThreadPoolExecutor to read their queue sizes, so only
            // tasks still waiting are counted, not those already running.
            int prioHiTasks = ((ThreadPoolExecutor) PriorityAsyncTask.PRIORITY_EXECUTOR).getQueue().size();

            int prioNormPoolTasks = ((ThreadPoolExecutor) PriorityAsyncTask.PRIORITY_NORMAL_POOL_EXECUTOR).getQueue().size();

            int prioNormTasks = 0;

            int normPoolTasks = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getQueue().size();

            int darkTasks = 0;

            Application app = ((Application) getApplication());
            // Work the search index still has pending is added to the total along with the
            // executor queues.
            int remotedTasks = app.getSearchIndex().getPendingCount();

            int tasks = prioHiTasks + prioNormTasks + prioNormPoolTasks + darkTasks + normPoolTasks + remotedTasks;

            // More than 20 shows the notice: for example 18 queued tasks plus 3 pending index
            // items make 21 and show it, while exactly 20 hides it.
            if (tasks > 20) {
                Log.d(logTag, "StatusChecker() taskCount=" + tasks);
                PhotoGridActivity.this.findViewById(R.id.progress_notify).setVisibility(View.VISIBLE);
            } else {
                PhotoGridActivity.this.findViewById(R.id.progress_notify).setVisibility(View.GONE);
            }

            // The debug label is hidden in initViews, but its text is still updated on each run.
            TextView taskLabel = (TextView) (PhotoGridActivity.this.findViewById(R.id.task_count_debug_label));
            String status = "prio: " + prioHiTasks + "\n"
                    + "prioNorm: " + prioNormTasks + "\n"
                    + "prioNormPool: " + prioNormPoolTasks + "\n"
                    + "norm: " + darkTasks + "\n"
                    + "normPool: " + normPoolTasks;

            taskLabel.setText(String.format(status));

            // A tap on the label changes showTaskCount at once, but the text only changes on the
            // next run, up to 6 seconds later.
            if (PhotoGridActivity.this.showTaskCount) {
                PhotoGridActivity.this.progressLabel.setText(tasks + " tasks remaining");
            } else {
                PhotoGridActivity.this.progressLabel.setText(PhotoGridActivity.this.getText(R.string.progress_notify_text));
            }
            // Posting again at the end keeps the chain going; the next run happens a full interval
            // after this one finishes.
            PhotoGridActivity.this.uiHandler.postDelayed(PhotoGridActivity.this.statusChecker, PhotoGridActivity.this.statusIntervalMillis);

        }
    };

    /**
     * This runs once immediately rather than waiting a full interval. A chain left from an earlier
     * call is dropped first, so a pause and resume without a stop keeps a single posting chain.
     */
    void startStatusChecker() {
        stopStatusChecker();
        statusChecker.run();
    }

    /**
     * Both this method and the checker run on the main thread, so no run can be part way through
     * when the post is removed, and none posts again afterwards.
     */
    void stopStatusChecker() {
        this.uiHandler.removeCallbacks(this.statusChecker);
    }

    /**
     * Receivers are registered first and removed in onDestroy. setContentView must come before any
     * findViewById, and the drawer is built before initViews because the toolbar has to be the
     * support action bar first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(this.logTag, "onCreate() bundle: " + savedInstanceState);

        super.onCreate(null);

        registerReceivers();

        Application app = ((Application) getApplication());
        Log.e("counts", app.getSearchIndex().countByMonth().toString());

        app.handleLaunch(this, app.getLaunchInfo(this));
        // A notification that opened the app anew (not a restore of this screen) is reported here,
        // one that reached the running app in onNewIntent.
        if (savedInstanceState == null) {
            // An intent that opens the app anew is reported only on a fresh create; a restore of
            // this screen passes a non-null bundle and skips the report.
            VesselSDK.getInstance(this).reportAppOpened(getIntent());
        }

        this.analytics = ((Application) getApplication()).getMixpanel();

        setContentView(R.layout.activity_grid);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The handler takes the looper of the thread running onCreate, which is the main thread.
        this.uiHandler = new Handler();

        this.shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.decorView = getWindow().getDecorView();

        decorView.setBackgroundColor(Color.BLACK);

        // initDrawer calls getSupportActionBar, so it depends on setSupportActionBar having run
        // above.
        initDrawer(savedInstanceState);

        this.initViews(savedInstanceState);

        // Runs last because it touches searchContainer, containerView and searchEditText, which
        // initViews looks up.
        updateSearchBar();

    }

    /**
     * Turns each title into a drawer Option: a title wrapped in brackets becomes a header, so
     * "[More]" becomes the header "More". Any other title gets the icon at the same index. The
     * index counts headers too, so the icon array must line up with the title array entry for
     * entry.
     */
    private void initDrawerItems() {
        // load slide menu items
        navItemTitles = getResources().getStringArray(R.array.nav_drawer_items);

        // nav drawer icons from resources
        navItemIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons);

        drawerItems = new ArrayList<Option>();

        int index = 0;
        for (String item : navItemTitles) {
            if (item.startsWith("[") && item.endsWith("]")) {
                String category = item.substring(1, item.length() - 1);
                // Header
                drawerItems.add(new Option(category));
            } else {
                // normal
                drawerItems.add(new Option(item, navItemIcons.getResourceId(index, -1)));
            }
            index++;
        }

        // One more Option built with no arguments is added after all the titles, so the adapter
        // has one row more than the title array.
        drawerItems.add(new Option());

        // Recycle the typed array
        navItemIcons.recycle();

        drawerAdapter = new DrawerAdapter(getApplicationContext(), drawerItems);
        drawerList.setAdapter(drawerAdapter);
    }

    /**
     * Builds the drawer list and its click routing, sets the first title as the starting title,
     * and installs a toggle that swaps titles and refreshes the menu as the drawer opens and
     * closes.
     */
    private void initDrawer(Bundle savedInstanceState) {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (android.widget.ListView) findViewById(R.id.left_drawer);

        drawerList.setOnItemClickListener(new DrawerItemClickListener(this));

        drawerList.setAdapter(drawerAdapter);

        initDrawerItems();

        appTitle = getResources().getString(R.string.app_name);

        // The first title in the array becomes the starting title and, through setActionBarTitle,
        // the persisted default title as well.
        currentTitle = navItemTitles[0];

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        this.setActionBarTitle(currentTitle);

        // When the drawer opens the app name is shown without persisting it, so defaultTitle still
        // holds the view title; on close currentTitle is put back and persisted.
        // invalidateOptionsMenu makes onPrepareOptionsMenu hide or show the search and select
        // items to match.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                PhotoGridActivity.this.setActionBarTitle(PhotoGridActivity.this.currentTitle);
                PhotoGridActivity.this.toolbar.findViewById(R.id.action_select);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                PhotoGridActivity.this.setActionBarTitle(PhotoGridActivity.this.appTitle, false);
                invalidateOptionsMenu();
                // Hides the keyboard so the search input does not stay open over the drawer.
                PhotoGridActivity.this.hideKeyboard();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

    }

    /**
     * syncState runs after the activity has restored its state, so the toggle icon matches whether
     * the drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Column counts depend on rotation, so the layout is rebuilt for the new rotation, and a fling
     * still running is stopped because it was computed for the old layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(this.logTag, "onConfigurationChanged() " + newConfig);
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        updateLayoutForRotation(rotation);
        gridContainer.stopScroll();
    }

    private void openSettings() {
        trackEvent("Menu", "tap", "Settings");
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Rows are handled by adapter position, headers included. A tap on a header only puts the
     * check back on the active view row (1 when filtering, 0 otherwise). A tap on any other row
     * closes the drawer and acts, unless it is the view that is already showing.
     */
    private void onDrawerItemSelected(int itemPos) {
        Option option = (Option) drawerList.getItemAtPosition(itemPos);
        if (option.isNamed()) {
            // header
            if (photoRepository.isFiltering()) {
                drawerList.setItemChecked(1, true);
            } else {
                drawerList.setItemChecked(0, true);
            }
        } else {

            drawerLayout.closeDrawer(drawerList);

            // Row 0 is all events and row 1 is featured only; a tap on the one already active
            // changes nothing, and the drawer has already closed.
            if ((itemPos == 0 && !photoRepository.isFiltering()) || (itemPos == 1 && photoRepository.isFiltering())) {
                // no change
            } else {

                // Only rows 0 and 1 stay checked and set the title; every other row starts
                // something and is left unchecked.
                if (itemPos == 0 || itemPos == 1) {
                    drawerList.setItemChecked(itemPos, true);
                    currentTitle = option.getName();
                } else {
                    drawerList.setItemChecked(itemPos, false);
                }

                System.gc();

                // These cases must match the order of rows the adapter builds from
                // nav_drawer_items, counting headers. A row with no case here, once the drawer has
                // closed, does nothing more.
                switch (itemPos) {
                    case 0:
                        // All Moments
                        this.setFeaturedOnly(false, this.featuredMenuItem);
                        break;
                    case 1:
                        // Featured Moments View
                        this.setFeaturedOnly(true, this.featuredMenuItem);
                        break;
                    case 2:
                        // Settings View
                        this.openSettings();
                        break;
                    case 3:
                        // Feedback
                        this.openFeedback();
                        break;
                    case 4:
                        // Tutorial
                        this.openTutorial();
                        break;
                    case 6:
                        // Rate
                        this.rateApp();
                        break;
                    case 7:
                        // Share
                        this.shareApp();
                        break;
                    case 9:
                        // Twitter
                        try {
                            Intent twitter = new Intent("android.intent.action.VIEW", Uri.parse("twitter://user?screen_name=example_app"));
                            startActivity(twitter);
                        } catch (Exception e) {
                            Intent twitter = new Intent("android.intent.action.VIEW", Uri.parse("https://twitter.com/example_app"));
                            startActivity(twitter);
                        }
                        break;
                    case 10:
                        // Facebook
                        try {
                            Intent facebook = new Intent("android.intent.action.VIEW", Uri.parse("fb://profile/100000000000000"));
                            startActivity(facebook);
                        } catch (Exception e) {
                            Intent facebook = new Intent("android.intent.action.VIEW", Uri.parse("https://facebook.com/example_app"));
                            startActivity(facebook);
                        }
                        break;
                    default:
                        break;

                }

            }
        }

    }

    /**
     * Handles UI refresh requests and notifies the gridContainer.
     */
    private Handler createUiHandler() {
        // A new handler is made for each load. It is bound to the main looper, so the photo
        // manager can send messages from any thread while the UI is still changed on the main
        // thread. msg.what is a negative progress code, 0 when initialisation is done, or 1 when
        // data has changed.
        return new Handler(this.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(PhotoGridActivity.this.logTag, "HANDLER() Msg:" + msg);

                Integer messageType = msg.what;

                // -3: loading has begun
                if (-3 == messageType) {
                    PhotoGridActivity.this.showLoading(true, R.string.photogrid_loading);
                } else {
                    // Codes -2 and -1 are handled the same way here: the overlay is hidden and the
                    // container refreshes before the shared steps below.
                    if (-2 == messageType) {
                        Log.d(PhotoGridActivity.this.logTag, " Final transient refresh ... notifying container and view pager");
                        PhotoGridActivity.this.showLoading(false);
                        if (PhotoGridActivity.this.gridContainer != null) {
                            PhotoGridActivity.this.gridContainer.refresh();
                        }
                    }
                    if (-1 == messageType) {
                        Log.d(PhotoGridActivity.this.logTag, " Transient refresh... notifying container and view pager");
                        PhotoGridActivity.this.showLoading(false);
                        if (PhotoGridActivity.this.gridContainer != null) {
                            PhotoGridActivity.this.gridContainer.refresh();
                        }
                    }
                    if (messageType == 0) {
                        Log.d(PhotoGridActivity.this.logTag, " Initialisation complete.. notifying container and view pager");
                        PhotoGridActivity.this.showLoading(false);

                    }
                    if (1 == messageType) {
                        Log.d(PhotoGridActivity.this.logTag, "Notifying container and view pager that data has changed");
                    }

                    // The first message that finds no adapter attaches gridAdapter and takes the
                    // subtitle from the first section's month and year. Later messages only notify
                    // the container and lay it out again.
                    if (PhotoGridActivity.this.gridContainer != null) {
                        if (PhotoGridActivity.this.gridContainer.getAdapter() == null) {
                            PhotoGridActivity.this.gridContainer.setAdapter(PhotoGridActivity.this.gridAdapter);

                            if (!photoRepository.getActiveSections().isEmpty()) {
                                PhotoGridActivity.this.setSubtitle(((PhotoEventItem) photoRepository.getActiveSections().get(0).getHeaderData()).monthYear);
                            }
                        } else {
                            PhotoGridActivity.this.gridContainer.notifyDataSetChanged();
                            PhotoGridActivity.this.gridContainer.relayout();
                        }
                    }

                    // While a photo is zoomed the darkroom is left alone, so the pager the user is
                    // viewing is not reset under them.
                    if (PhotoGridActivity.this.darkroomFragment != null) {
                        if (!PhotoGridActivity.this.zoomedImage) {
                            Log.d(PhotoGridActivity.this.logTag, "Notifying darkroom children that data has changed");
                            PhotoGridActivity.this.darkroomFragment.refreshAdapter();
                        }
                    }

                    // Clearing the flag lets the next onStart begin a new load.
                    PhotoGridActivity.this.loadingInProgress = false;
                }
            }
        };
    }

    final void reload() {
        this.load(false);
    }

    /**
     * Syncs one resource by uri. It gets its own handler, so its results go through the same
     * message handling as a full load.
     */
    private void loadOne(String uri) {
        Log.d(this.logTag, "loadOne(" + uri + ")");
        this.photoRepository.syncSingleResource(this, createUiHandler(), uri);
    }

    /**
     * Starts a full initialise of the photo manager; its progress and results come back as
     * messages to a fresh handler from createUiHandler.
     */
    private void load(boolean reload) {
        Log.d(this.logTag, "load()");
        this.photoRepository.initialise(this, createUiHandler(), false);
    }

    /**
     * Applies the current filter again (setFeaturedOnly does nothing more when the mode is
     * unchanged) and takes the title from the checked drawer row, if any row is checked.
     */
    private void refreshDrawerState() {
        this.setFeaturedOnly(this.photoRepository.isFiltering(), this.featuredMenuItem);
        Option option = (Option) this.drawerList.getItemAtPosition(this.drawerList.getCheckedItemPosition());
        if (option != null) {
            this.currentTitle = option.getName();
            setActionBarTitle(this.currentTitle);
        }
    }

    /**
     * Must remove the same four receivers that registerReceivers adds.
     */
    private void unregisterReceivers() {
        Log.d(this.logTag, "Uninstalling broadcast receivers");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.modifiedFoldersReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.indexedBatchReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.resyncReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.resyncOneReceiver);
    }

    /**
     * Registered in onCreate and removed in onDestroy, so the receivers keep working while the
     * screen is stopped in the background.
     */
    private void registerReceivers() {
        Log.d(this.logTag, "Installing broadcast receivers");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.modifiedFoldersReceiver, new IntentFilter("ixnofen.camera.photo.gallery.ModifiedFolders"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.indexedBatchReceiver, new IntentFilter("ixnofen.camera.photo.gallery.IndexedBatch"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.resyncReceiver, new IntentFilter("ixnofen.camera.photo.gallery.Resync"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.resyncOneReceiver, new IntentFilter("ixnofen.camera.photo.gallery.ResyncOne"));
    }

    /**
     * Set by modifiedFoldersReceiver and cleared in onResume once the grid data has been
     * invalidated.
     */
    boolean needsRefresh = false;

    /**
     * Refreshes the search suggestions when a batch of photos has been indexed
     */
    private BroadcastReceiver indexedBatchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSuggestions();
        }
    };

    /**
     * Marks the grid for a refresh on the next resume when folders have been modified
     */
    private BroadcastReceiver modifiedFoldersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            needsRefresh = true;
        }
    };

    /**
     * Starts a full reload at once; unlike onStart it neither checks nor sets loadingInProgress.
     */
    private BroadcastReceiver resyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("syncone", "mResyncMessageReceiver called");
            PhotoGridActivity.this.reload();
        }
    };

    /**
     * Reads the "uri" extra and syncs just that item; a missing extra gives null, which is passed
     * on unchanged.
     */
    private BroadcastReceiver resyncOneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra("uri");
            Log.e("syncone", "resync one message receiver: " + uri);
            PhotoGridActivity.this.loadOne(uri);
        }
    };

    /**
     * The status checker is stopped only here, not in onPause, so it keeps posting while the
     * screen is paused but still visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(this.logTag, "onStop()");
        VesselSDK.onStop(this);
        Log.d(this.logTag, "Vessel Complete");

        stopStatusChecker();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(this.logTag, "onStart()");
        VesselSDK.onStart(this);
        Log.d(this.logTag, "Vessel Complete");

        // Because the UI handler clears the flag once loading reports, each return to the screen
        // after a finished load starts a fresh load.
        if (!this.loadingInProgress) {
            this.loadingInProgress = true;
            this.reload();
        }
    }

    /**
     * Puts back the filter and drawer state, applies a grid refresh that a folder change asked
     * for, records the first-viewed property, restarts the status checker and, in search mode,
     * runs the current text again so results reflect changed data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(this.logTag, "onResume()");
        Log.d(this.logTag, "onResume() showOnlyFeatureEvents=" + photoRepository.isFiltering());
        this.photoRepository.setFiltering(photoRepository.isFiltering());
        this.refreshDrawerState();
        if (this.needsRefresh) {
            this.gridContainer.dataInvalidated();
            this.needsRefresh = false;
        }
        final Application app = (Application) getApplication();
        // The first-viewed hour is read before recordViewed marks this view;
        // registerSuperPropertiesOnce keeps whatever value was registered first.
        long firstViewedHour = Application.getFirstViewedHour();
        Application.recordViewed();

        try {
            JSONObject properties = new JSONObject();
            properties.put("first viewed on", firstViewedHour);
            this.analytics.registerSuperPropertiesOnce(properties);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour first viewed as JSON");
        }

        startStatusChecker();
        // The query in the box is run again because data may have changed while the screen was
        // away.
        if (this.searchMode) {
            String query = searchEditText.getText().toString();
            onQueryTextChange(query);
        }

        app.resumeSession();

    }

    /**
     * Reports an intent that reached the running screen. setIntent is not called, so getIntent
     * still returns the intent that started the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        VesselSDK.getInstance(this).reportAppOpened(intent);
        super.onNewIntent(intent);
    }

    /**
     * Looks up the platform status bar dimension and returns 0 when it is not found; the zoom
     * animations use it to shift their rectangles vertically.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(this.logTag, "onPause()");
        final Application app = (Application) getApplication();
        // Pauses the app session that onResume resumes.
        app.pauseSession();
    }

    /**
     * Removes the receivers and lets go of views and helpers. SearchTask checks gridContainer for
     * null before it touches the grid, so a search that finishes after this point leaves the grid
     * alone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(this.logTag, "onDestroy()");
        unregisterReceivers();
        this.toolbar = null;
        this.gridContainer.destroyDrawingCache();
        this.gridContainer.stopScroll();
        this.gridContainer = null;
        this.gridLayout = null;
        this.gridAdapter = null;
        this.tutorialFragment = null;
        this.addButton = null;
        this.editModeBanner = null;
        this.featuredMenuItem = null;
        this.toast = null;
        this.selectionHelper = null;
        this.actionModeTaskFactory = null;
        this.analytics = null;
        this.currentAnimator = null;
    }

    /**
     * These four keys are the ones initViews checks for and reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("zoomed_image", this.zoomedImage);
        outState.putInt("zoomed_section", this.zoomedSection);
        outState.putInt("zoomed_position", this.zoomedPosition);
        outState.putInt("zoomed_global_index", this.zoomedGlobalIndex);
    }

    /**
     * Looks up the class, place and date suggestion lists, fills them and gives all three one tap
     * listener. A tap records which list was used and appends the label after a space, so several
     * taps build a query with several terms; the append fires the text watcher, which runs the
     * search.
     */
    private void initSuggestionLists() {
        suggestionsList = (ListView) findViewById(R.id.suggestions);
        locationSuggestionsList = (ListView) findViewById(R.id.location_suggestions);
        timeSuggestionsList = (ListView) findViewById(R.id.time_suggestions);

        refreshSuggestions();

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchSuggestion suggestion = (SearchSuggestion) parent.getAdapter().getItem(position);
                Log.e("suggestions", "clicked " + position + ", " + suggestion.label);
                JSONObject eventProperties = new JSONObject();
                try {
                    eventProperties.put("Suggestion", suggestion.label);

                    Application app = ((Application) PhotoGridActivity.this.getApplication());
                    if (parent.equals(suggestionsList)) {
                        app.track("Search Suggestion Class tap", eventProperties);
                    } else if (parent.equals(locationSuggestionsList)) {
                        app.track("Search Suggestion Location tap", eventProperties);
                    } else {
                        app.track("Search Suggestion Date tap", eventProperties);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                searchEditText.append(" " + suggestion.label);

            }
        };
        suggestionsList.setOnItemClickListener(listener);
        locationSuggestionsList.setOnItemClickListener(listener);
        timeSuggestionsList.setOnItemClickListener(listener);
    }

    /**
     * Fills each list from a count map in the search index. For class tags a label of exactly
     * "null" is left out; the place and month lists leave nothing out.
     */
    final void refreshSuggestions() {
        final Application app = (Application) getApplication();
        populateSuggestions(app.getSearchIndex().countByClassTags(), suggestionsList, R.layout.text_suggestion, Collections.singleton("null"), findViewById(R.id.class_suggestion_loading));
        populateSuggestions(app.getSearchIndex().countByLocality(), locationSuggestionsList, R.layout.text_location_suggestion, Collections.<String>emptyList(), findViewById(R.id.location_suggestion_loading));
        populateSuggestions(app.getSearchIndex().countByMonth(), timeSuggestionsList, R.layout.text_time_suggestion, Collections.<String>emptyList(), findViewById(R.id.date_suggestion_loading));
    }

    /**
     * Drops null, blank and banned labels, then sorts by count with the highest first: counts
     * {beach 3, dog 10} come out as dog, beach. With no labels left, the list is hidden and its
     * loading view is shown instead, because the index has nothing to suggest yet.
     */
    private void populateSuggestions(Map<String, Integer> suggestionCounts, ListView suggestionsList, int suggestionLayout, Collection<String> bannedStrings, View loading) {
        List<SearchSuggestion> suggestions = new ArrayList<SearchSuggestion>();
        for (Map.Entry<String, Integer> stringIntegerEntry : suggestionCounts.entrySet()) {
            String rawLabel = stringIntegerEntry.getKey();
            if (rawLabel != null && !rawLabel.trim().isEmpty() && !bannedStrings.contains(rawLabel)) {
                suggestions.add(new SearchSuggestion(stringIntegerEntry.getKey(), stringIntegerEntry.getValue()));
            }
        }

        if (!suggestions.isEmpty()) {
            suggestionsList.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            Collections.sort(suggestions, new Comparator<SearchSuggestion>() {
                @Override
                public int compare(SearchSuggestion lhs, SearchSuggestion rhs) {
                    // Subtracting the counts gives the descending order; counts here are
                    // occurrence totals, so the subtraction stays small.
                    return rhs.count - lhs.count;
                }
            });

            // ArrayAdapter shows each item's toString() in the given row layout.
            ArrayAdapter adapter = new ArrayAdapter<SearchSuggestion>(this, suggestionLayout, (suggestions.toArray(new SearchSuggestion[0])));
            suggestionsList.setAdapter(adapter);
            ArrayAdapter cAdapter = (ArrayAdapter) suggestionsList.getAdapter();
            cAdapter.notifyDataSetChanged();
        } else {
            suggestionsList.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds every view of the grid screen and wires its listeners. The zoom state is restored
     * only when the saved bundle has the zoomed_image key.
     */
    private void initViews(Bundle savedInstanceState) {

        final Application app = (Application) getApplication();
        final Database database = app.getDatabase();
        this.photoRepository = ((Application) getApplication()).getPhotoManager();
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("zoomed_image")) {

                this.zoomedImage = savedInstanceState.getBoolean("zoomed_image", false);
                this.zoomedSection = savedInstanceState.getInt("zoomed_section");
                this.zoomedPosition = savedInstanceState.getInt("zoomed_position");
                this.zoomedGlobalIndex = savedInstanceState.getInt("zoomed_global_index");

            }

        }

        // Tutorial
        if (savedInstanceState == null) {
            if (!app.isTutorialChecked()) {
                app.setTutorialChecked(true);
                if (!Boolean.valueOf(app.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getBoolean("SkipTutorial", false))) {
                    this.tutorialShowing = true;
                    this.showTutorial();
                }
            }
        }

        // turn on debug logging
        FragmentManager.enableDebugLogging(true);

        // The button starts hidden, and the banner starts shifted 50dp down, the same offset
        // resetPhotoStates sets again when selection ends.
        addButton = (FloatingActionButton) findViewById(R.id.fabbutton);
        addButton.setHidden(true);

        editModeBanner = (TextView) findViewById(R.id.editModeBanner);
        editModeBanner.setTranslationY(dpToPx(50, this));

        this.progressLabel = (TextView) findViewById(R.id.darkroom_progress_label);
        // The detector sees every touch on the label, and its listener switches what the label
        // shows on each single tap.
        this.progressLabel.setOnTouchListener(new View.OnTouchListener() {

            private GestureDetector gestureDetector = new GestureDetector(PhotoGridActivity.this, new TapGestureListener(this));

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }

        });

        initSuggestionLists();

        searchClearButton = (ImageView) findViewById(R.id.search_clear_button);

        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        searchContainer = findViewById(R.id.search_edit);

        searchEditText = (EditText) findViewById(R.id.search_edit_text);

        // Runs the search whenever the query text changes
        searchEditText.addTextChangedListener(new TextWatcher() {

            private String pendingQuery = null;
            private long lastChangeMillis = -1;

            private final Handler debounceHandler = new Handler(Looper.getMainLooper());
            private final Runnable debounceRunnable = new Runnable() {
                @Override
                public void run() {
                    if (pendingQuery != null) {
                        onQueryTextChange(pendingQuery);
                    }
                }
            };

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear button is only visible while the box holds text.
                if (s.length() == 0) {
                    PhotoGridActivity.this.findViewById(R.id.search_clear_button).setVisibility(View.INVISIBLE);
                } else {
                    PhotoGridActivity.this.findViewById(R.id.search_clear_button).setVisibility(View.VISIBLE);
                }

                final long now = SystemClock.uptimeMillis();

                // if there are keystrokes at most 400ms apart we will delay the search to avoid excessive querying
                if (lastChangeMillis == -1 || now - lastChangeMillis > 400) {
                    // An immediate search drops any delayed one, so an older query cannot run
                    // after this newer one.
                    pendingQuery = null;

                    debounceHandler.removeCallbacks(debounceRunnable);
                    onQueryTextChange(s.toString());
                } else {
                    // For example, keys at 0 ms and 300 ms: the first searches at once, and the
                    // second is within 400 ms, so its text is searched 200 ms later, at 500 ms. A
                    // key at 1000 ms is more than 400 ms after the last one and searches at once.
                    pendingQuery = s.toString();
                    debounceHandler.removeCallbacks(debounceRunnable);
                    debounceHandler.postDelayed(debounceRunnable, 200);

                }

                // The time is updated on every change, so steady typing keeps pushing the search
                // back: keys at 0, 300 and 600 ms search at 0 ms and then at 800 ms with the
                // latest text.
                lastChangeMillis = now;

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Enter is consumed so it adds no newline; onQueryTextSubmit only logs, and the search has
        // already run from the text change.
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int code, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        code == KeyEvent.KEYCODE_ENTER) {
                    onQueryTextSubmit(((EditText) v).getText().toString());
                    return true;
                }
                return false;
            }
        });

        containerView = findViewById(R.id.container_base);
        gridContainer = (FreeFlowContainer) findViewById(R.id.freeflowcontainer);

        final TextView dateView = (TextView) findViewById(R.id.dateview);
        final VerticalSeekBar gridScrollBar = (VerticalSeekBar) findViewById(R.id.gridscrollbar);
        // The scroll bar works over a range of 0 to 100 steps, which GridScrollBarListener turns
        // into grid positions.
        gridScrollBar.setMax(100);
        gridScrollBar.setOnSeekBarChangeListener(new GridScrollBarListener(photoRepository, gridContainer, this, gridScrollBar, dateView));

        // multiple modal choice
        gridContainer.setChoiceMode(FreeFlowContainer.CHOICE_MODE_MULTIPLE_MODAL);

        // define and attach action mode state
        this.selectionHelper = new PhotoSharer(this.photoRepository, this);
        this.actionModeTaskFactory = new PhotoGridActionModeTaskFactory(this.gridContainer, this.photoRepository, this);
        gridContainer.setMultiChoiceModeListener(new ActionModeCallback(this.gridContainer, this.photoRepository, this, this.selectionHelper));

        gridContainer.addScrollListener(new GridScrollListener(this.photoRepository, this, gridScrollBar, dateView));

        // The swipe threshold is 70dp turned into pixels with this screen's density.
        float swipeThreshold = dpToPx(70, getApplicationContext());
        final GridTouchListener gridTouchListener = new GridTouchListener(gridContainer, R.id.header_foreground, new SectionSelectionFilter());
        final SwipeHandler swipeHandler = new SwipeHandler(gridTouchListener, this, swipeThreshold);
        gridTouchListener.setListener(swipeHandler);
        gridContainer.setOnTouchListener(gridTouchListener);

        // The sticky header controller listens to both scrolling and container events, and
        // receives the grid's touch listener so touches on the header go through the same
        // handling.
        this.stickyHeaderController = new StickyHeaderController(this, gridContainer);
        this.gridContainer.addScrollListener(stickyHeaderController);
        this.gridContainer.addFreeFlowEventListener(stickyHeaderController);
        stickyHeaderController.setTouchListener(gridTouchListener);

        // The adapter is created now but attached to the container only when the first load
        // message arrives.
        this.gridAdapter = new SectionAdapter(this, database, photoRepository);

        TextView status = (TextView) this.findViewById(R.id.task_count_debug_label);
        status.setVisibility(View.GONE);

        com.comcast.freeflow.animations.DefaultLayoutAnimator animator = gridContainer.getLayoutAnimator();
        animator.animateAllSetsSequentially = false;
        animator.animateIndividualCellsSequentially = false;

        // The layout object must exist before updateLayoutForRotation, which sets its sizes and
        // installs it on the container.
        this.gridLayout = new SectionGridLayout();

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        updateLayoutForRotation(rotation);

        this.gridContainer.setOnItemClickListener(new AbsLayoutContainer.OnItemClickListener() {
            @Override
            public void onItemClick(final AbsLayoutContainer parent, final FreeFlowItem frame) {

                // The darkroom adapter is refreshed on every tap, even a tap on a header or on no
                // frame.
                if (PhotoGridActivity.this.darkroomFragment != null) {
                    PhotoGridActivity.this.darkroomFragment.refreshAdapter();
                }

                if (frame == null) {
                    // NOP
                } else {

                    // In featured-only mode, a tap on a header frame toggles the whole
                    // section's expansion instead of opening a photo.
                    if (frame.isHeader && PhotoGridActivity.this.photoRepository.isFiltering()) {

                        final int sectionPosition = frame.itemSection;
                        // The header frame's itemSection indexes the active section list, which in
                        // this branch is the filtered list.
                        final EventSection section = PhotoGridActivity.this.photoRepository.getActiveSections().get(sectionPosition);

                        if (!section.isCollapsed()) {
                            section.collapseAll();
                        } else {
                            section.expandAll();
                        }

                        PhotoGridActivity.this.refreshViews(false);

                    } else if (!frame.isHeader) {
                        // Item Clicked
                        int section = frame.itemSection;
                        int position = frame.itemIndex;

                        try {
                            JSONObject eventProperties = new JSONObject();
                            eventProperties.put("grid section", section);
                            eventProperties.put("section position", position);
                            app.track("Photo Viewed", eventProperties);
                        } catch (JSONException e) {
                            throw new RuntimeException("Could not encode hour of the day in JSON");
                        }

                        // Opens the photo with the zoom animation; openDarkroom converts the
                        // section and position into an absolute index.
                        PhotoGridActivity.this.openDarkroom(section, position, true);
                    }

                }

            }

        });

    }

    /**
     * Picks column counts for the orientation and sizes square cells to fill the screen width.
     * Portrait uses 4 item columns and 3 featured columns, landscape 6 and 3... corrected below:
     * landscape uses 6 item columns and 5 featured columns. A portrait width of 1080 gives
     * 270-pixel items and 360-pixel featured cells.
     */
    private void updateLayoutForRotation(int rotation) {
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Rotations of 90 and 270 degrees count as landscape; 0 and 180 are portrait.
        int landscape = 0;
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            landscape = 1;
        }

        int featuredColumnCount = 3;
        if (landscape > 0) {
            featuredColumnCount = 5;
        }

        int itemColumnCount = 4;
        if (landscape > 0) {
            itemColumnCount = 6;
        }

        // Rounding up makes the columns cover the whole width: 1366 / 6 = 227.67 gives 228, and 6
        // × 228 = 1368 pixels.
        int featuredSpan = (int) Math.ceil((double) width / featuredColumnCount);
        int itemSpan = (int) Math.ceil((double) width / itemColumnCount);

        // The first group of four values uses the item span, the full width and a 40dp height, and
        // the second group the featured span, the full width and a 140dp height.
        com.comcast.freeflow.layouts.VGridLayout.LayoutParams layoutParams = new com.comcast.freeflow.layouts.VGridLayout.LayoutParams(itemSpan, itemSpan, width, (int) dpToPx(40, this),
                featuredSpan, featuredSpan, width, (int) dpToPx(140, this), 0);
        this.gridLayout.setLayoutParams(layoutParams);

        // Installing the layout again makes the container lay itself out with the new sizes.
        this.gridContainer.setLayout(this.gridLayout);
    }

    public PhotoSharer getSelectionHelper() {
        return selectionHelper;
    }

    public PhotoGridActionModeTaskFactory getActionModeTaskFactory() {
        return actionModeTaskFactory;
    }

    /**
     * Clears the selection on each selected section and its header item, puts back multiple modal
     * choice, and after the short animation time hides the button, slides the banner back down and
     * refreshes the grid.
     */
    private void resetPhotoStates() {
        ArrayList<EventSection> sections = this.photoRepository.getActiveSections();
        for (int i = 0; i < sections.size(); i++) {
            EventSection section = sections.get(i);
            if (section.isSelected()) {
                section.setSelected(false);

                section.clearSelection();
                ((PhotoEventItem) section.getHeaderData()).deselectAll();
                ((PhotoEventItem) section.getHeaderData()).notifyChanged();
            }
        }

        // multiple modal choice
        this.gridContainer.setChoiceMode(FreeFlowContainer.CHOICE_MODE_MULTIPLE_MODAL);

        // The delay of config_shortAnimTime lets the selection changes show before the button and
        // banner are hidden.
        Handler uiHandler = new Handler(this.getMainLooper());
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (PhotoGridActivity.this.addButton != null) {
                    if (!PhotoGridActivity.this.addButton.isHidden()) {
                        PhotoGridActivity.this.addButton.setHidden(true);
                        PhotoGridActivity.this.editModeBanner.setTranslationY(dpToPx(50, getApplicationContext()));
                    }
                }

                PhotoGridActivity.this.refreshViews(false);
            }
        }, getResources().getInteger(android.R.integer.config_shortAnimTime));

    }

    /**
     * Shows an analytics survey when one is available for this user, and a fixed notice dialog
     * otherwise.
     */
    private void showBackupDialog() {
        trackEvent("Menu", "tap", "Backup");
        MixpanelAPI mixApi = ((Application) this.getApplication()).getMixpanel();
        Survey survey = mixApi.getPeople().getSurveyIfAvailable();
        if (survey != null) {
            int surveyId = survey.getId();
            // Only the first question's prompt is read for the log, so an available survey is
            // expected to have at least one question.
            Survey.Question question = survey.getQuestions().get(0);
            String prompt = question.getPrompt();
            Log.d(this.logTag, "Survey data: " + prompt);
            mixApi.getPeople().showSurvey(survey, this);
            Log.d(this.logTag, "Showing Survey with ID: " + surveyId);
        } else {
            // The fallback dialog's OK button only closes it.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Cloud Backup")
                    .setMessage("We know that backing up your photos to the cloud is super important! We are working hard on making this fast, secure, and available very soon.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // DO NOTHING
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    private void openFeedback() {
        trackEvent("Menu", "tap", "Feedback");
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    /**
     * The store app link is tried first; when no activity handles it, the web page address opens
     * instead.
     */
    private void rateApp() {
        trackEvent("Menu", "tap", "Rate");
        final String appPackageName = this.getPackageName(); // getPackageName() from Context or Activity object
        String uri = "http://play.google.com/store/apps/details?id=" + appPackageName;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
    }

    /**
     * Clearing the text fires the text watcher, and onQueryTextChange("") is then called directly
     * as well; the empty-query branch acts only while the manager still reports a search.
     */
    final void closeSearch() {
        hideKeyboard();
        searchEditText.setText("");
        onQueryTextChange("");
        searchEditText.clearFocus();
    }

    /**
     * Shares the app's message as plain text through the system chooser.
     */
    private void shareApp() {
        String shareBody = getString(R.string.sharing_message);
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.sharing_intent_title)));
    }

    /**
     * Opens the separate help screen, unlike showTutorial, which puts the tutorial fragment over
     * this grid.
     */
    private void openTutorial() {
        trackEvent("Menu", "tap", "Tutorial");
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Hides the status bar, locks portrait, adds the tutorial fragment once and shows its
     * container. The loading overlay is hidden while the tutorial covers the grid; finishTutorial
     * brings it back if loading is still going.
     */
    private void showTutorial() {
        hideSystemUi();
        FrameLayout tutorialContainer = (FrameLayout) this.findViewById(R.id.fragment_container);
        if (tutorialContainer != null) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            if (this.tutorialFragment == null) {
                this.tutorialFragment = TutorialFragment.newInstance(true);
                this.getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, this.tutorialFragment)
                        .commit();
            }
            tutorialContainer.setVisibility(View.VISIBLE);

            if (this.loadingInProgress) {
                this.showLoading(false);
            }
        }
    }

    /**
     * Also brings back the system UI that showTutorial hid. commit writes the flag synchronously,
     * so it is saved before the method returns.
     */
    private void saveTutorialSkipped(boolean skip) {
        showSystemUi();
        Application app = (Application) this.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SkipTutorial", skip);
        editor.commit();
    }

    /**
     * Saves the skip choice, releases the portrait lock and, if the upload preference is on,
     * starts uploading images for processing. It then removes the tutorial fragment and shows the
     * loading overlay again if a load is still under way.
     */
    public void finishTutorial(boolean skipped) {
        this.saveTutorialSkipped(skipped);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean shouldUpload = sharedPref.getBoolean("pref_should_upload", false);

        if (shouldUpload) {
            this.photoRepository.forceUploadImagesForProcessing();
        }

        FrameLayout tutorialContainer = (FrameLayout) this.findViewById(R.id.fragment_container);
        if (tutorialContainer != null) {
            if (this.tutorialShowing) {
                this.tutorialShowing = false;
                // Rebuilding the menu lets onPrepareOptionsMenu show the items the tutorial hid.
                this.invalidateOptionsMenu();
            }

            if (this.tutorialFragment != null) {
                this.getSupportFragmentManager().beginTransaction()
                        .remove(this.tutorialFragment)
                        .commit();
                this.tutorialFragment = null;
            }

            if (this.loadingInProgress) {
                this.showLoading(true, R.string.photogrid_loading);
            }
        }
    }

    /**
     * The tutorial counts as skipped when the item title matches either the skip string or the OK
     * string, so both choices stop it from appearing again.
     */
    private void onTutorialAction(String action) {
        boolean skipped = action.equals(getString(R.string.action_tutorial_skip)) ||
                action.equals(getString(R.string.action_tutorial_ok));
        this.finishTutorial(skipped);
    }

    public void refreshGrid() {
        this.refreshViews(false);
    }

    /**
     * Refreshes the grid and shows suggested queries when a search found nothing.
     * forcePresentation also makes the layout prepare itself again.
     */
    public void refreshViews(boolean forcePresentation) {
        gridContainer.notifyDataSetChanged();
        gridContainer.relayout();

        if (photoRepository.isSearchEmpty()) {
            findViewById(R.id.suggested_queries).setVisibility(View.VISIBLE);
            // Suggestions are fetched again the first time and whenever queryCount is a multiple
            // of 7: at count 14 they are fetched again, at 15 the old ones are reused.
            if (suggestedQueries == null || queryCount % 7 == 0) {
                suggestedQueries = photoRepository.getSuggester().getSuggestions();
            }
            // Fewer than three suggestions leave the text unchanged.
            if (suggestedQueries.size() >= 3) {
                ((TextView) findViewById(R.id.suggested_queries1)).setText(CollectionJoiner.join(", ", suggestedQueries));
            }
        } else {
            findViewById(R.id.suggested_queries).setVisibility(View.GONE);
        }

        if (forcePresentation && this.gridContainer.getLayout() != null) {
            this.gridContainer.getLayout().prepareLayout();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: close the zoomed photo, end the tutorial, leave
        // selection mode, clear an active search, leave search mode, and only then finish the
        // activity.
        // A zoom restored from a saved state has no darkroom (fragments are not restored), so
        // Back goes on to the next step then.
        if (this.zoomedImage && this.darkroomFragment != null) {
            if (photoRepository != null) {
                // The darkroom's absolute index is mapped back to a section and position, and
                // nothing happens when the mapping is null or incomplete.
                Pair<Integer, Integer> frame = photoRepository.getSectionPosition(darkroomFragment.getItemIndex());
                if (frame != null && frame.first != null && frame.second != null) {
                    // The grid scrolls to the photo and computes its layout before closing, so the
                    // thumbnail is a visible frame that getGridImageView can find as the target of
                    // the animation.
                    gridContainer.scrollToItem(frame.first, frame.second, false, true);
                    gridContainer.computeLayout(true);
                    this.closeDarkroom(frame.first, frame.second, true, false);
                }
            }
        } else if (this.tutorialShowing && this.tutorialFragment != null) {
            this.finishTutorial(true);
        } else if (this.addButton != null && !this.addButton.isHidden()) {
            this.resetPhotoStates();
        } else if (photoRepository.isSearching()) {
            closeSearch();
        } else if (searchMode) {
            setSearchMode(false);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Replaces all system UI flags with fullscreen alone.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void showSystemUi() {
        getSupportActionBar().show();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Adds the fullscreen and layout flags to the flags already set, without clearing any, and
     * only on API 17 and above.
     */
    public void enterImmersiveMode() {
        if (Build.VERSION.SDK_INT > 16) {

            int uiOptions = this.decorView.getSystemUiVisibility();
            int newUiOptions = uiOptions
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            this.decorView.setSystemUiVisibility(newUiOptions);
        }
    }

    /**
     * On API 17 and above this shows the action bar and clears every system UI flag, which undoes
     * enterImmersiveMode.
     */
    public void exitImmersiveMode() {
        if (Build.VERSION.SDK_INT > 16) {
            Log.d(this.logTag, "showFullSystemUI() show all system ui elements");
            getSupportActionBar().show();
            this.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes go to the darkroom only while a photo is zoomed.
        if (this.darkroomFragment != null && this.zoomedImage) {
            this.darkroomFragment.setWindowFocused(hasFocus);
        }
    }

    /**
     * Returns the image view of a grid item only when that item currently has a visible frame with
     * a view, and null otherwise.
     */
    public View getGridImageView(int section, int position, boolean firstVisible) {
        View imageView = null;
        FreeFlowItem frame = this.gridContainer.getVisibleItem(section, position);
        if (frame != null) {
            if (frame.view != null) {
                imageView = frame.view.findViewById(R.id.image);
            }
        }

        return imageView;
    }

    /**
     * Computes the zoom transition between a grid thumbnail and the full window. The second
     * argument receives the thumbnail's rectangle and the third the window's; both end up relative
     * to the window origin. The returned value is the scale the full-size view must use to cover
     * the thumbnail. imageView must be an ImageView whose drawable, or else the view itself, has a
     * non-zero height. When
     * imageView is null, both rectangles are the window and the scale comes out as 1.
     */
    public float computeZoomScale(View imageView, Rect finalRect, Rect startRect) {

        // startRect receives the decor view's visible rectangle, and globalOffset receives its
        // origin, which is later subtracted from both rectangles.
        Point globalOffset = new Point();
        getWindow().getDecorView().getGlobalVisibleRect(startRect, globalOffset);

        final Rect finalBounds;

        if (imageView != null) {
            // The thumbnail's on-screen rectangle goes into finalRect; the drawable's bounds give
            // the image's aspect ratio.
            imageView.getGlobalVisibleRect(finalRect);

            ImageView cImage = (ImageView) imageView;
            Drawable drawable = cImage.getDrawable();
            // A thumbnail still loading has no drawable yet: the view's own size stands in.
            finalBounds = drawable != null ? drawable.getBounds() : new Rect(0, 0, imageView.getWidth(), imageView.getHeight());
        } else {
            finalBounds = startRect;
            finalRect.set(startRect);
        }

        // Both rectangles are made relative to the window origin, which is the coordinate space
        // the animated View.X and View.Y use.
        finalRect.offset(-globalOffset.x, -globalOffset.y);
        startRect.offset(-globalOffset.x, -globalOffset.y);

        float startScale; // Only scale using width, scale height accordingly
        final float imageRatio = ((float) finalBounds.width()) / (float) finalBounds.height();

        // For a tall drawable the ratio is below 1, so the correction is negative and the
        // rectangle shrinks vertically: a 270-pixel-tall thumbnail with a 300×400 drawable gives
        // −67.5, and the top and bottom each move inward by 33.75, truncated to whole pixels.
        if (finalBounds.width() < finalBounds.height()) {

            final float widthSubtract = (finalRect.height() * imageRatio) - finalRect.height();
            finalRect.top -= widthSubtract / 2;
            finalRect.bottom += widthSubtract / 2;

        } else if (finalBounds.width() > finalBounds.height()) {

            // For a wide drawable the rectangle widens: a 270×270 thumbnail at left 100 with a
            // 400×300 drawable (ratio 1.333) gives 90, so left becomes 55 and right 415, 360
            // pixels wide.
            final float heightSubtract = (finalRect.width() * imageRatio) - finalRect.width();
            finalRect.left -= heightSubtract / 2;
            finalRect.right += heightSubtract / 2;
        }
        // The thumbnail rectangle is then grown to the window's aspect. Continuing the example
        // with a 1080×1920 window: 0.5625 is not greater than 360/270, so the scale is 360/1080 =
        // 0.333, the height becomes 640, and top and bottom each move out by 185.
        if ((float) startRect.width() / startRect.height() > (float) finalRect.width() / finalRect.height()) {
            // Extend final bounds horizontally
            startScale = (float) finalRect.height() / startRect.height();
            float startWidth = startScale * startRect.width();
            float deltaWidth = (startWidth - finalRect.width()) / 2;
            finalRect.left -= deltaWidth;
            finalRect.right += deltaWidth;
        } else {
            // Extend final bounds vertically
            startScale = (float) finalRect.width() / startRect.width();
            float startHeight = startScale * startRect.height();
            float deltaHeight = (startHeight - finalRect.height()) / 2;
            finalRect.top -= deltaHeight;
            finalRect.bottom += deltaHeight;
        }
        // The scale at which the full window fits exactly over the grown thumbnail rectangle;
        // 0.333 in the example.
        return startScale;
    }

    /**
     * Creates the darkroom at the given absolute index on first use, or moves the existing one to
     * that page.
     */
    private DarkroomContainer showDarkroom(int position) {
        // Ensure darkroom is created and positioned
        android.support.v4.app.FragmentManager fManager = this.getSupportFragmentManager();

        if (this.darkroomFragment == null) {
            this.darkroomFragment = DarkroomContainer.newInstance(position);
            this.darkroomFragment.setPhotoCollection(photoRepository);
            fManager.beginTransaction()
                    .add(R.id.fragment_container, this.darkroomFragment)
                    .commit();
        } else {
            this.darkroomFragment.setPage(position, false);
        }
        // Running the pending transactions makes the fragment's view exist before openDarkroom
        // asks for it right after this call.
        fManager.executePendingTransactions();
        return this.darkroomFragment;
    }

    /**
     * Starts or stops every animated GIF among the grid's frames. Each frame's R.id.image view is
     * cast to GifImageView, so grid cells must use that type for the image.
     */
    public void setGifsPlaying(boolean playing) {
        for (final FreeFlowItem frame : this.gridContainer.getFrames().values()) {
            final View frameView = frame.view.findViewById(R.id.image);
            if (frameView != null) {
                final GifImageView gifView = (GifImageView) frameView;
                if (gifView.getDrawable() instanceof GifDrawable) {
                    final GifDrawable gifDrawable = (GifDrawable) gifView.getDrawable();
                    if (gifDrawable != null) {
                        if (playing) {
                            gifDrawable.start();
                        } else {
                            gifDrawable.stop();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the soft keyboard using the search box's window token, whichever view has focus.
     */
    final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * Records the zoom state, pauses grid GIFs and goes fullscreen, then animates the darkroom
     * pager from the thumbnail's rectangle up to the full window while the grid shrinks behind it
     * and the background fades to black. With animate false all durations are 0 and the end state
     * is applied at once.
     */
    public void openDarkroom(int section, int position, boolean animate) {
        Log.d(this.logTag, "OpenDarkroom() section=" + section + ", position=" + position);
        // Releases the portrait lock that the tutorial may have set, so the zoomed photo follows
        // the user's rotation setting.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        hideKeyboard();

        this.setGifsPlaying(false);
        this.zoomedImage = true;
        this.zoomedSection = section;
        this.zoomedPosition = position;
        this.zoomedGlobalIndex = this.photoRepository.getAbsolutePosition(section, position);
        this.enterImmersiveMode();

        final View imageView = getGridImageView(section, position, false);

        // Set the start bounds to the thumb view bounds, and the
        // final bounds to the surface view bounds
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        // The thumbnail rectangle goes into startBounds and the window into finalBounds, so the
        // pager starts at thumbnail size and grows.
        float startScale = this.computeZoomScale(imageView, startBounds, finalBounds);

        // Moves the start up by the status bar height so that it lines up with the thumbnail in
        // fullscreen coordinates.
        startBounds.offset(0, -getStatusBarHeight());

        // Show the requested position
        final DarkroomContainer darkroomView = this.showDarkroom(this.photoRepository.getAbsolutePosition(section, position));
        final View wrapper = darkroomView.getView();
        final View imageContainer = wrapper.findViewById(R.id.darkroom_view_pager);

        // Scaling from the top-left corner matches the animated X and Y, which are that corner: at
        // scale 0.333 the pager placed at the grown thumbnail's corner covers exactly that
        // rectangle.
        imageContainer.setPivotX(0f);
        imageContainer.setPivotY(0f);
        // The pager itself stays transparent; only the wrapper's background fades from clear to
        // black.
        imageContainer.setBackgroundColor(0x00000000);
        imageContainer.setAlpha(1f);

        ObjectAnimator bgAnim = ObjectAnimator.
                ofObject(wrapper, "backgroundColor", new ArgbEvaluator(),
                        0x00000000, Color.BLACK);
        bgAnim.setInterpolator(new AccelerateInterpolator());
        bgAnim.setDuration(animate ? 200 : 0);

        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator moveX = ObjectAnimator.ofFloat(imageContainer, View.X, startBounds.left, finalBounds.left);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(imageContainer, View.Y, startBounds.top, finalBounds.top);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(imageContainer, View.SCALE_X, startScale, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageContainer, View.SCALE_Y, startScale, 1f);

        set.play(moveX).with(moveY).with(scaleX).with(scaleY);
        set.setDuration(animate ? 300 : 0);

        set.setInterpolator(new OvershootInterpolator(1));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                if (PhotoGridActivity.this.darkroomFragment != null) {
                    android.support.v4.app.FragmentManager fm = PhotoGridActivity.this.getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.show(PhotoGridActivity.this.darkroomFragment).commit();
                    fm.executePendingTransactions();
                    imageContainer.invalidate();
                }

                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }

                if (darkroomView != null) {
                    darkroomView.hideContent();
                    darkroomView.refreshContent();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                currentAnimator = null;
                if (darkroomView != null) {
                    darkroomView.showContent();
                    darkroomView.refreshContent();
                }
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                }


            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
            }
        });

        AnimatorSet otherSet = new AnimatorSet();
        // The grid shrinks to 85% behind the photo as it opens; closeDarkroom grows it back.
        otherSet.play(ObjectAnimator.ofFloat(containerView, View.SCALE_X, 1f, 0.85f))
                .with(ObjectAnimator.ofFloat(containerView, View.SCALE_Y, 1f, 0.85f));
        otherSet.setDuration(animate ? 200 : 0);
        otherSet.setInterpolator(new AccelerateInterpolator());

        set.start();
        otherSet.start();
        bgAnim.start();

        // Stored after the three sets start, so a listener that has already finished cannot be
        // overwritten by a stale value.
        currentAnimator = set;

    }

    /**
     * Reverses openDarkroom: the pager shrinks from the full window back onto the thumbnail and
     * then the fragment is hidden. darkroomFragment must not be null; onBackPressed checks this
     * before calling.
     */
    private void closeDarkroom(final int section, final int position, boolean animate, final boolean forceHide) {
        Log.d(this.logTag, "closeDarkroom() section=" + section + ", position=" + position);

        this.setGifsPlaying(true);
        this.zoomedImage = false;

        this.exitImmersiveMode();

        // The grid's transforms are reset before the thumbnail is measured, so its rectangle is
        // taken at full scale, which is the scale the grid grows back to.
        this.containerView.setX(0);
        this.containerView.setY(0);
        this.containerView.setScaleX(1);
        this.containerView.setScaleY(1);

        final View imageView = getGridImageView(section, position, forceHide);

        // Set the start bounds to the surface view bounds, and the
        // final bounds to the thumb view bounds
        final Rect finalBounds = new Rect();
        final Rect startBounds = new Rect();
        // The argument order is reversed from openDarkroom: the thumbnail rectangle goes into
        // finalBounds and the window into startBounds.
        float startScale = this.computeZoomScale(imageView, finalBounds, startBounds);

        // Shifts the target down by half the status bar height, less 3dp rounded up, which lines
        // the shrinking pager up with the thumbnail.
        finalBounds.offset(0, getStatusBarHeight() / 2 - (int) Math.ceil(IxnofenUtils.dpToPx(3)));

        final DarkroomContainer darkroomView = this.darkroomFragment;
        final View wrapper = darkroomView.getView();
        final View imageContainer = wrapper.findViewById(R.id.darkroom_view_pager);

        imageContainer.setPivotX(0f);
        imageContainer.setPivotY(0f);

        ObjectAnimator bgAnim = ObjectAnimator.
                ofObject(wrapper, "backgroundColor", new ArgbEvaluator(),
                        Color.BLACK, 0x00000000);
        bgAnim.setInterpolator(new AccelerateInterpolator());
        bgAnim.setDuration(animate ? 200 : 0);

        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator moveX = ObjectAnimator.ofFloat(imageContainer, View.X, startBounds.left, finalBounds.left);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(imageContainer, View.Y, startBounds.top, finalBounds.top);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(imageContainer, View.SCALE_X, 1f, startScale);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageContainer, View.SCALE_Y, 1f, startScale);


        set.play(moveX).with(moveY).with(scaleX).with(scaleY);
        set.setDuration(animate ? 300 : 0);
        set.setInterpolator(new AccelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The darkroom controls fade over the same 300 ms the set runs for.
                darkroomView.fadeControls(true, 300);

                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }

                darkroomView.showContent();
                darkroomView.refreshContent();
            }

            // The fragment is hidden rather than removed, so the next openDarkroom reuses it
            // through setPage.
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                currentAnimator = null;
                darkroomView.hideContent();
                if (PhotoGridActivity.this.darkroomFragment != null) {
                    android.support.v4.app.FragmentManager fManager = PhotoGridActivity.this.getSupportFragmentManager();
                    FragmentTransaction fTransaction = fManager.beginTransaction();
                    fTransaction.hide(PhotoGridActivity.this.darkroomFragment).commit();
                }


                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
            }
        });

        AnimatorSet otherSet = new AnimatorSet();
        otherSet.play(ObjectAnimator.ofFloat(containerView, View.SCALE_X, 0.85f, 1f))
                .with(ObjectAnimator.ofFloat(containerView, View.SCALE_Y, 0.85f, 1f));
        otherSet.setDuration(animate ? 200 : 0);
        otherSet.setInterpolator(new AccelerateInterpolator());

        set.start();
        otherSet.start();
        bgAnim.start();

        currentAnimator = set;
    }

    /**
     * Scales dp by densityDpi over the default 160: at 480 dpi, 50dp gives 50 × 3 = 150 pixels.
     */
    public static float dpToPx(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * The full height of the search panel in pixels; updateSearchBar slides the panel and the
     * grid's top padding by this amount.
     */
    int searchBarHeight = (int) IxnofenUtils.dpToPx(162.0F);

    @Override
    public boolean onClose() {
        Log.v("Search", "onClose()");
        Application app = (Application) getApplication();
        app.getPhotoManager().stopSearch();
        this.refreshGrid();
        return false;
    }

    /**
     * queryCount goes up on every query change, including empty ones, and refreshViews uses it to
     * decide when to fetch suggestions again.
     */
    private List<String> suggestedQueries = null;
    private int queryCount = 0;

    /**
     * Each SearchTask.search takes the next number; a result is shown only if no other search has
     * taken a number since.
     */
    final AtomicInteger searchGeneration = new AtomicInteger(0);

    /**
     * The trimmed text of the latest non-empty query; SearchTask compares its own query with it
     * before showing results.
     */
    private String lastQuery;

    @Override
    public boolean onQueryTextChange(final String query) {
        Log.v(this.logTag, "Search() QueryTextChange: " + query);

        queryCount++;

        if (!query.trim().isEmpty()) {

            this.lastQuery = query.trim();

            if (this.searchThread != null && this.searchThread.isAlive()) {
                // Interrupting lets the old search's filterWithTerms throw InterruptedException,
                // so that task returns without touching the UI.
                this.searchThread.interrupt();
            }

            this.searchThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    SearchTask task = new SearchTask(PhotoGridActivity.this, PhotoGridActivity.this);
                    task.search(query);
                }
            });
            this.searchThread.start();

        } else {
            if (this.photoRepository.isSearching()) {
                this.gridContainer.scrollToTop();
                this.gridContainer.dataInvalidated();
                this.photoRepository.stopSearch();
                this.refreshGrid();
            }
        }

        return false;
    }

    /**
     * The thread of the most recent search; onQueryTextChange interrupts it when a newer query
     * arrives.
     */
    private Thread searchThread = null;

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.v(this.logTag, "Search() onQueryTextSubmit: " + query);
        return false;
    }

    /**
     * The search item's click listener is bound in onPrepareOptionsMenu, which runs again each
     * time the menu is invalidated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        return true;
    }

    /**
     * Whether the search panel is open; titles, subtitles and Back all check it.
     */
    boolean searchMode = false;

    /**
     * Every change animates the panel, including setting the value it already has.
     */
    final void setSearchMode(boolean mode) {
        searchMode = mode;
        updateSearchBar();
    }

    /**
     * Does nothing below API 21, where views have no elevation.
     */
    @TargetApi(21)
    void setElevationCompat(View view, float elevation) {
        if (Build.VERSION.SDK_INT >= 21) {
            view.setElevation(elevation);
        }
    }

    /**
     * Swaps the title and subtitle for search mode, then slides the search panel in or out over
     * 150 ms while the grid's top padding follows. At the end it focuses the box, or clears the
     * search when leaving. onCreate calls it with search mode off, which plays the hide animation
     * and ends with closeSearch.
     */
    private void updateSearchBar() {

        this.setActionBarTitle(searchMode ? "Search Photos" : defaultTitle, false);
        this.setSubtitle(searchMode ? null : defaultSubtitle, false);

        // Entering runs from searchBarHeight down to 0 and leaving runs from 0 up to
        // searchBarHeight; the panel's top padding is the negative of the value, so at 0 the panel
        // is fully shown.
        ValueAnimator anim = ValueAnimator.ofInt(searchMode ? searchBarHeight : 0, !searchMode ? searchBarHeight : 0);
        anim.setDuration(150);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                searchContainer.setVisibility(searchMode ? View.VISIBLE : View.VISIBLE);
                setElevationCompat(searchContainer, searchMode ? IxnofenUtils.dpToPx(5) : 0);
                setElevationCompat(toolbar, IxnofenUtils.dpToPx(5));
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // At the end the toolbar's elevation is removed in search mode so that the panel
                // alone casts the shadow.
                setElevationCompat(toolbar, searchMode ? 0 : IxnofenUtils.dpToPx(5));
                setElevationCompat(searchContainer, searchMode ? IxnofenUtils.dpToPx(5) : 0);

                if (searchMode) {
                    searchEditText.requestFocus();
                } else {
                    closeSearch();
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                searchContainer.setPadding(searchContainer.getPaddingLeft(), -((Integer) animation.getAnimatedValue()), searchContainer.getPaddingRight(), searchContainer.getPaddingBottom());
                // The grid moves down as far as the panel shows, so results lie below it.
                containerView.setPadding(0, searchBarHeight - (Integer) animation.getAnimatedValue(), 0, 0);
            }
        });
        anim.start();
    }

    /**
     * Each tap toggles search mode, and only entering it is tracked.
     */
    private void bindSearchMenuItem(MenuItem searchMenuItem) {
        searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Toggle searchContainer mode state
                setSearchMode(!searchMode);

                if (searchMode) {
                    trackEvent("Menu", "tap", "Search");
                }

                return true;
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Binds the search item, hides search and select while the drawer is open, and updates the
        // featured icon. While the tutorial is showing it hides the other items; afterwards they
        // are shown again, but only when the skip item is visible.
        super.onPrepareOptionsMenu(menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        final MenuItem feedbackMenuItem = menu.findItem(R.id.action_feedback);
        final MenuItem tutorialMenuItem = menu.findItem(R.id.action_tutorial);
        final MenuItem backupMenuItem = menu.findItem(R.id.action_backup);

        final MenuItem featuredToggle = menu.findItem(R.id.action_toggle_featured);
        final MenuItem select = menu.findItem(R.id.action_select);

        final MenuItem skipMenuItem = menu.findItem(R.id.action_tutorial_skip);

        bindSearchMenuItem(searchMenuItem);

        final boolean drawerTemporarilyOpen = drawerLayout.isDrawerOpen(drawerList);

        searchMenuItem.setVisible(!drawerTemporarilyOpen);
        select.setVisible(!drawerTemporarilyOpen);

        // Kept so that the drawer and onResume can update the same item's icon through
        // setFeaturedOnly.
        this.featuredMenuItem = menu.findItem(R.id.action_toggle_featured);

        boolean featuredOnly = this.photoRepository.isFiltering();
        this.updateFeaturedIcon(this.featuredMenuItem, featuredOnly);

        if (this.tutorialShowing && this.tutorialFragment != null) {
            feedbackMenuItem.setVisible(false);
            tutorialMenuItem.setVisible(false);
            backupMenuItem.setVisible(false);
            featuredToggle.setVisible(false);
            select.setVisible(false);
        } else if (!this.tutorialShowing && skipMenuItem.isVisible()) {
            feedbackMenuItem.setVisible(true);
            tutorialMenuItem.setVisible(true);
            backupMenuItem.setVisible(true);
            featuredToggle.setVisible(true);
            select.setVisible(true);
        }

        return true;
    }

    /**
     * While filtering, the icon offers the full grid; otherwise it offers featured only.
     */
    private void updateFeaturedIcon(MenuItem featuredMenuItem, boolean featuredOnly) {
        final int featuredIcon = R.drawable.ic_action_view_as_grid;
        final int importantIcon = R.drawable.ic_action_important;
        int itemIcon = importantIcon;
        if (featuredOnly) {
            itemIcon = featuredIcon;
        }
        featuredMenuItem.setIcon(getResources().getDrawable(itemIcon));
    }

    public void showLoading(boolean visible) {
        this.showLoadingMessage(visible, null);
    }

    public void showLoading(boolean visible, int stringId) {
        this.showLoadingMessage(visible, getString(stringId));
    }

    /**
     * A null message shows empty text, and the text is hidden together with the overlay.
     */
    public void showLoadingMessage(boolean visible, CharSequence message) {
        findViewById(R.id.loadinggrid).setVisibility(visible ? View.VISIBLE : View.GONE);

        TextView gridLoadingText = (TextView) findViewById(R.id.loadinggridtext);
        gridLoadingText.setText(message == null ? "" : message);
        gridLoadingText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the warning as a short toast on an amber background.
     */
    public void showWarning(CharSequence title) {
        this.showToast(title, R.color.amber);
    }

    public void showWarning(int titleId) {
        this.showWarning(this.getString(titleId));
    }

    public void setActionBarTitle(CharSequence title) {
        this.setActionBarTitle(title, true);
    }

    /**
     * With persist set, the title is stored as defaultTitle, so it must not be null. In search
     * mode the bar keeps showing "Search Photos" whatever title is passed.
     */
    public void setActionBarTitle(CharSequence title, boolean persist) {
        if (persist) {
            defaultTitle = title.toString();
        }
        getSupportActionBar().setTitle(searchMode ? "Search Photos" : title);
    }

    public void setSubtitle(CharSequence subtitle) {
        this.setSubtitle(subtitle, true);
    }

    /**
     * With persist set, the subtitle must not be null; updateSearchBar passes null only with
     * persist false. In search mode no subtitle is shown.
     */
    public void setSubtitle(CharSequence subtitle, boolean persist) {
        if (persist) {
            this.defaultSubtitle = subtitle.toString();
        }
        getSupportActionBar().setSubtitle(searchMode ? null : subtitle);
    }

    /**
     * Cancelling the previous toast first means a quick run of warnings shows only the newest one.
     */
    public void showToast(CharSequence title, int color) {
        if (this.toast != null) {
            this.toast.cancel();
            this.toast = null;
        }

        this.toast = Toast.makeText(this, title, Toast.LENGTH_SHORT);

        // A text toast has no view of its own where the system draws it (API 30+, and Robolectric).
        final View toastView = this.toast.getView();
        if (toastView != null) toastView.setBackgroundResource(color);

        this.toast.show();

    }

    /**
     * Checks the matching drawer row, sets the subtitle and the filter, and shows the help view
     * when featured mode has no sections; the grid is reset only when the mode actually changes.
     */
    private void setFeaturedOnly(boolean value, MenuItem item) {
        Log.v(logTag, "setFeaturedOnlyState()=" + value);

        if (value) {
            drawerList.setItemChecked(1, true);
        } else {
            drawerList.setItemChecked(0, true);
        }

        if (!photoRepository.getActiveSections().isEmpty()) {
            PhotoGridActivity.this.setSubtitle(((PhotoEventItem) photoRepository.getActiveSections().get(0).getHeaderData()).monthYear);
        }

        // The old value is read before the change. The reset, toast and analytics below, and the
        // clearing of the grid's checks, run only when the mode actually changes (onResume sets the
        // same mode again).
        boolean oldValue = this.photoRepository.isFiltering();
        this.photoRepository.setFiltering(value);

        View helpView = this.findViewById(R.id.featured_only_help_view);

        // When featured mode has no sections, the help view fades in over one second; in every
        // other case it is hidden.
        if (value) {
            if (this.photoRepository.getFilteredSectionCount() == 0) {
                helpView.setAlpha(0);
                helpView.setVisibility(View.VISIBLE);
                helpView.animate().alpha(1f).setDuration(1000).start();
            } else {
                helpView.setVisibility(View.GONE);
            }
        } else {
            helpView.setVisibility(View.GONE);
        }

        if (oldValue != value) {
            gridContainer.stopScroll();
            gridContainer.clearChoices();

            this.resetPhotoStates();
            this.gridContainer.scrollToTop();
            this.gridContainer.dataInvalidated();

            this.showWarning(value ? R.string.featured_events_toast : R.string.all_events_toast);
            // The label is chosen from the old value, so going from featured to all gets the first
            // label.
            this.trackEvent("Menu", "toggle", (oldValue ? "Menu toggle - Featured to all" : "Menu toggle - All to featured"));

            updateFeaturedIcon(item, value);

            this.refreshGrid();

            // The new layout is prepared right away for the changed set of sections.
            this.gridContainer.getLayout().prepareLayout();
        }


    }

    private void trackEvent(String category, String action, String label) {
        final Application app = (Application) getApplication();
        app.trackEvent(category, action, label);
    }

    /**
     * The drawer toggle is asked first; the remaining ids are handled here and return true, and
     * unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(this.logTag, "=========== onOptionsItemSelected()");

        // pass the event to drawerToggle for it to handle item clicks on the Drawer Toggle
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Reached only when drawerToggle did not claim the tap; it then acts like Back.
            case android.R.id.home:
                this.onBackPressed();
                break;
            case R.id.action_feedback:
                this.openFeedback();
                break;
            case R.id.action_tutorial:
                this.openTutorial();
                break;
            case R.id.action_tutorial_skip:
                this.onTutorialAction(item.getTitle().toString());
                break;
            case R.id.action_toggle_featured:
                // Flips the current filter; setFeaturedOnly also updates the icon of the item
                // passed in.
                boolean newValue = !this.photoRepository.isFiltering();
                this.setFeaturedOnly(newValue, item);
                break;
            case R.id.action_folders:
                break;
            case R.id.action_backup:
                this.showBackupDialog();
                break;
            case R.id.action_prefs:
                this.openSettings();
                break;
            case R.id.action_select:
                this.trackEvent("Menu", "tap", "Enter individual select");
                // Checking an item enters the multiple modal selection mode, and it is done only
                // when the grid has any frames.
                if (gridContainer.getFrames().size() > 0) {
                    gridContainer.setItemChecked(0, -1, true);
                }

                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Takes the tapped view, which must be a Switch, and saves its state as the preference for
     * syncing over cellular data.
     */
    public void didTogglePermission(View anchor) {
        Switch cellSwitch = (Switch) anchor;
        boolean enabled = cellSwitch.isChecked();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("pref_should_sync_over_cellular", enabled);
        editor.commit();
    }

    /**
     * Ends the tutorial and marks it as skipped.
     */
    public void didTapFinishTutorial(View anchor) {
        finishTutorial(true);
    }

    /** Hands a tap on a drawer row to onDrawerItemSelected. */
    private static class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * The class is static, so it holds the activity only through this field, which is set once
         * in the constructor.
         */
        private final PhotoGridActivity activity;

        DrawerItemClickListener(PhotoGridActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            activity.onDrawerItemSelected(position);
        }
    }

    /** A tap on the progress notice switches it between its text and the number of tasks left. */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        TapGestureListener(View.OnTouchListener touchListener) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            showTaskCount = !showTaskCount;
            return true;
        }
    }

    /**
     * Runs one search off the UI thread and shows its results, unless a newer query has been typed
     * or a newer search started in the meantime.
     */
    static class SearchTask {
        private final Context context;
        private final PhotoGridActivity activity;

        SearchTask(Context context, PhotoGridActivity activity) {
            this.context = context;
            this.activity = activity;
        }

        void search(final String query) {
            // The number is taken before filtering starts. If search A gets 5 and search B then
            // gets 6, A's result arrives with 5 ≠ 6 and is dropped.
            final int generation = activity.searchGeneration.incrementAndGet();
            PhotoManager photoManager = ((Application) context.getApplicationContext()).getPhotoManager();
            try {
                // Filtering runs on the search thread; when it is interrupted the task returns
                // without setting a section key or posting to the UI.
                photoManager.filterWithTerms(query);
            } catch (InterruptedException e) {
                return;
            }
            photoManager.setSectionKey(query);
            // The checks and the grid refresh run on the UI thread, where searchEditText and
            // lastQuery are changed.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.searchEditText.getText().toString().trim().isEmpty()) {
                        // The query was cleared while this search ran, which may have started it
                        // again after the clear had ended it.
                        activity.onQueryTextChange("");
                        return;
                    }
                    // Results are dropped when a newer search has started, when the trimmed query
                    // no longer matches lastQuery, or when the activity has been destroyed.
                    if (generation != activity.searchGeneration.get() || !query.trim().equals(activity.lastQuery)
                            || activity.gridContainer == null) {
                        return;
                    }
                    // Scrolling to the top and invalidating the data show the filtered sections
                    // from their start.
                    activity.gridContainer.scrollToTop();
                    activity.gridContainer.dataInvalidated();
                    activity.refreshGrid();
                }
            });
        }
    }

}
