/*
 * Keeps an in-memory list of event sections, each holding photo models, in step with the device's
 * media store and with the Realm and Couchbase stores, and serves search results, featured
 * filtering and flat-list positions to the UI. initialise must run first: it sets the preferences,
 * query parser and serial queue, then on a worker thread builds sections if none are loaded, drops
 * photos whose resource id left the camera roll, adds new camera-roll rows, refreshes existing
 * models and queues grouping, remote-processing and geocoding work. That work is started by
 * posting to a main-looper handler and is tracked in asyncTasks and priorityTasks so cancelTasks
 * can stop it. Progress goes to the caller's handler as negative message codes. Most methods that
 * touch sections, allPhotos or filteredPhotos lock on the manager because worker threads and UI
 * calls share these lists.
 */
package ixnofen.camera.photo.gallery.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.index.PhotoIndex;
import ixnofen.camera.photo.gallery.js.ParsedEvent;
import ixnofen.camera.photo.gallery.js.SherlockParser;
import ixnofen.camera.photo.gallery.model.Event;
import ixnofen.camera.photo.gallery.model.Media;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.query.PhotoEventQuery;
import ixnofen.camera.photo.gallery.query.PhotoQuery;
import ixnofen.camera.photo.gallery.task.DBSyncTask;
import ixnofen.camera.photo.gallery.task.PhotoGeocodingTask;
import ixnofen.camera.photo.gallery.task.PhotoGroupingTask;
import ixnofen.camera.photo.gallery.task.PhotoRemoteProcessingTask;
import ixnofen.camera.photo.gallery.task.PriorityAsyncTask;
import ixnofen.camera.photo.gallery.task.ReverseGeocodeTask;
import ixnofen.camera.photo.gallery.util.DateUtils;
import ixnofen.camera.photo.gallery.util.IxnofenUtils;
import ixnofen.camera.photo.gallery.util.PhotoSuggester;
import ixnofen.camera.photo.gallery.util.gif.GifsicleMaker;

// Manager for photos + sections (events)
public final class PhotoManager {
    /**
     * Couchbase Lite database. It is read while sections are built from it and is handed to every
     * DBSyncTask, PhotoGroupingTask and PhotoEventGrouper this class creates.
     */
    Database database;
    Context context;

    /**
     * Created in initialise and null before it. queueProcessPhoto routes each upload through it,
     * so remote processing needs initialise to have run.
     */
    private SyncNetworkGate serialQueue;
    /**
     * Main-looper listener built in initialise and attached to sections loaded from Realm or
     * Couchbase; syncPhotosFromCursor builds its own listener for the sections it creates or
     * touches.
     */
    private SectionListener sectionListener;
    /**
     * Set in initialise; filterWithTerms calls it, so searching before initialise fails on a null
     * parser.
     */
    private SherlockParser queryParser;
    public final String preferencesName = "IxnofenPreferences";
    /**
     * Both preference sets are null until initialise and are read by shouldUploadPhoto.
     */
    private SharedPreferences defaultPreferences = null;
    private SharedPreferences appPreferences = null;

    // List of sections (events)
    ArrayList<EventSection> sections = new ArrayList<>();
    /**
     * Featured sections only, rebuilt by refreshFilteredSections while filtering is on and left
     * empty when it is off.
     */
    private ArrayList<EventSection> filteredSections = new ArrayList<>();
    /**
     * Flat list of every loaded PhotoModel, visible and hidden alike. findPhotoById scans it, and
     * removePhotosByResourceId removes from it together with the section lists so the two stay in
     * step.
     */
    private List<Object> allPhotos = new ArrayList<>();

    /**
     * Holds exactly one section, added by the constructor; setSectionKey relies on it being at
     * index 0 with a PhotoEventItem header.
     */
    private ArrayList<EventSection> searchSections = new ArrayList<>();
    /**
     * The constructor swaps this for the search section's own data list, so adding to
     * filteredPhotos fills that section directly; the list created here is dropped.
     */
    private List<Object> filteredPhotos = new ArrayList<>();
    /**
     * getActiveSections checks searching before filtering, so an active search hides the filtered
     * view even when filtering is on.
     */
    private boolean searching = false;
    private boolean filtering = false;

    /**
     * Tasks are added from runnables posted to a handler and are cleared only by cancelTasks, so
     * finished tasks stay listed until then.
     */
    List<AsyncTask<?, ?, ?>> asyncTasks = new ArrayList<>();
    List<PriorityAsyncTask<?, ?, ?>> priorityTasks = new ArrayList<>();
    private PhotoIndex photoIndex;

    private PhotoSuggester suggester = null;

    /**
     * Returns the suggester created in the constructor; syncAllCameraPhotos feeds it every visible
     * photo model.
     */
    public PhotoSuggester getSuggester() {
        return suggester;
    }

    /**
     * Sets defaultTitle on the header of the single search section; the constructor gives it a
     * PhotoEventItem header, so the cast holds unless that header is replaced.
     */
    public void setSectionKey(String key) {
        PhotoEventItem item = (PhotoEventItem) searchSections.get(0).getHeaderData();
        item.defaultTitle = key;
    }

    /**
     * Linear scan of allPhotos comparing photoId; returns null when the id belongs to no loaded
     * model. filterWithTerms calls it once per search row, so a search costs rows times photos
     * comparisons.
     */
    private PhotoModel findPhotoById(String photoId) {
        for (Object obj : allPhotos) {
            PhotoModel model = (PhotoModel) obj;
            if (model.photoId.equals(photoId)) {
                return model;
            }
        }

        return null;
    }

    /**
     * True only while a search is active and found nothing; outside a search an empty result list
     * still gives false.
     */
    public boolean isSearchEmpty() {
        return isSearching() && filteredPhotos.isEmpty();
    }

    public boolean isSearching() {
        return searching;
    }

    // Receiver to notify when background tasks should be cancelled
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in initialise for the local "CancelTasks" action; cancelTasks locks on
            // the manager, so the receiver waits for any synchronized sync step to finish before
            // tasks are cancelled.
            cancelTasks();
        }
    };

    /**
     * Only builds the suggester and the search section; loading and syncing wait for initialise.
     * The application context must be the app's Application subclass, or the cast throws
     * ClassCastException.
     */
    public PhotoManager(Context context, Database database) {
        this.context = context;
        this.database = database;

        // Initialize the suggester
        suggester = new PhotoSuggester(this);

        // Storage helper
        Application app = (Application) context.getApplicationContext();
        photoIndex = app.getSearchIndex();

        // Single section that holds the search results
        EventSection section = new EventSection();
        // The search section is marked not visible from the start; its results are reached through
        // getActiveSections while searching.
        section.visible = false;
        filteredPhotos = section.getData();
        section.setHeaderData(new PhotoEventItem());
        searchSections.add(section);
    }

    /**
     * Clears the previous results first, so a cancelled search leaves a partial list.
     * Thread.interrupted() clears the flag when it reads it, and the thrown InterruptedException
     * is how a caller's interrupt stops the search. Being synchronized, it waits for any running
     * sync step before starting.
     */
    public synchronized int filterWithTerms(final String filterTerms) throws InterruptedException {
        searching = true;
        filteredPhotos.clear();
        int hiddenCount = 0;
        int noOidCount = 0;

        //parse the search terms into a "fake" event
        ParsedEvent event = queryParser.parse(filterTerms);
        if (event == null) {
            // The parser gives null for a result it cannot read; the query is then searched as text.
            event = new ParsedEvent();
            event.title = "";
        }

        // Cancellation check between parsing and the index query, so an interrupted search never
        // opens a cursor.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        Date startDate = event.startDate;
        Date endDate = event.endDate;
        String title = event.title;
        // The parsed title is passed to the index only when the parser validated it; otherwise the
        // raw filterTerms and the date pair drive the search. The dates stay null when the parser
        // returned nothing.
        if (title.isEmpty() || !event.validated) {
            title = "";
        }

        // Query the SQLite table with search terms
        Cursor cursor = photoIndex.searchByDate(title, filterTerms, new Pair<>(startDate, endDate));

        // Column 0 of each row is a photo id. On an empty cursor moveToFirst leaves isAfterLast
        // true, so the loop body never runs and 0 is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            //check if the search has been cancelled by the user
            if (Thread.interrupted()) {
                // The cursor is closed before throwing so an interrupted search does not leave it
                // open.
                cursor.close();
                throw new InterruptedException();
            }
            PhotoModel obj = findPhotoById(cursor.getString(0));
            if (obj != null) {
                // Soft deleted photos are counted but not shown
                if (obj.softDeleted) {
                    // Hidden count example: 10 rows with 7 matching loaded models, 2 of them soft
                    // deleted, and 3 unmatched ids give hiddenCount 2, noOidCount 3 and a return
                    // value of 5.
                    hiddenCount++;
                } else {
                    filteredPhotos.add(obj);
                }
            } else {
                // The index can hold ids that match no model in allPhotos; those rows are only
                // counted.
                noOidCount++;
            }
            cursor.moveToNext();
        }
        cursor.close();

        int totalCount = (filteredPhotos.size());

        Log.e("PhotoManager", String.format("filterWithTerms() complete, filteredPhotos: %d (%d with hidden, %d soft deleted, %d no id)", filteredPhotos.size(), totalCount, hiddenCount, noOidCount));

        // Counts visible matches only; soft-deleted and unmatched rows are left out.
        return filteredPhotos.size();

    }


    /**
     * Cancels every tracked task with interruption allowed and then forgets them, so tasks started
     * afterwards are tracked afresh. Runs under the manager's lock, so it blocks until any
     * synchronized sync method holding it returns.
     */
    public void cancelTasks() {
        synchronized (this) {
            Log.e("Task cancellation", String.format("%d tasks, %d ptasks", asyncTasks.size(), priorityTasks.size()));
            for (AsyncTask<?, ?, ?> t : asyncTasks) {
                t.cancel(true);
            }
            asyncTasks.clear();

            for (PriorityAsyncTask<?, ?, ?> t : priorityTasks) {
                t.cancel(true);
            }
            priorityTasks.clear();
        }
    }

    // Sections currently shown: search results, filtered sections or all sections
    public ArrayList<EventSection> getActiveSections() {
        // Returns the live list, not a copy; callers see later changes made by syncing.
        return searching ? searchSections : (filtering ? filteredSections : sections);
    }

    public boolean isFiltering() {
        return filtering;
    }

    public synchronized int getFilteredSectionCount() {
        return filteredSections.size();
    }

    /**
     * The flag is set before the rebuild, so refreshFilteredSections sees the new value.
     */
    public void setFiltering(boolean filtering) {
        this.filtering = filtering;
        refreshFilteredSections();
    }

    /**
     * Leaves filteredPhotos as it is; isSearchEmpty turns false simply because searching is now
     * false.
     */
    public void stopSearch() {
        searching = false;
        refreshFilteredSections();
    }

    /**
     * Only featured sections are touched. With filtering on each featured section shows all hidden
     * items and is listed; with it off each is collapsed and the list stays empty. Non-featured
     * sections are left as they are.
     */
    private synchronized void refreshFilteredSections() {
        filteredSections.clear();
        for (EventSection section : sections) {
            if (section.isEventFeatured()) {
                if (filtering) {
                    section.showAllHidden();
                    filteredSections.add(section);
                } else {
                    section.collapseAll();
                }
            }
        }
    }

    /**
     * Runs on a new thread. resourceId must end in a numeric path segment, which
     * syncModelWithCameraRollOne parses as the media id. The UI handler receives -1 after the
     * single item is synced and -2 after the full refresh; the main-looper handler is what starts
     * tasks.
     */
    public void syncSingleResource(final Context context, final Handler handler /*listens for UI updates */, final String resourceId) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.e("Syncone", "beginning");

                //hashsets to find differences
                Set<EventSection> dirtyEvents = new LinkedHashSet<>();
                Set<Pair<EventSection, PhotoModel>> dirtyPhotos = new LinkedHashSet<>();

                // mainHandler fills the parameter used to start tasks, while the caller's UI
                // handler fills the one handed to tasks for their own messages.
                syncModelWithCameraRollOne(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resourceId, dirtyEvents, dirtyPhotos, mainHandler, handler);
                Log.e("Syncone", "after synconemodel: " + dirtyEvents.size() + " " + dirtyPhotos.size());

                // Signal that the sync is done
                handler.sendEmptyMessage(-1);

                // Sync here uses the Images URI, while initialise uses the Files URI for the same
                // steps.
                syncAllCameraPhotos(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mainHandler, handler);

                // sectionQueries is false, so no grouping task is queued for dirty sections here,
                // unlike initialise.
                syncExistingModelProperties(mainHandler, handler, dirtyEvents, dirtyPhotos, false);

                handler.sendEmptyMessage(-2);
            }
        }).start();

    }

    /**
     * Sets up preferences, parser, serial queue and the cancel receiver on the calling thread
     * before any background work starts, so methods using them are ready once this returns. The
     * sync itself runs on a new thread and reports through handler.
     */
    public void initialise(final Context context, final Handler handler, final boolean forceRefresh) {
        Log.d("PhotoManager", "PhotoManager.initialise()");

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Bound to the main looper so section callbacks land on the UI thread.
        sectionListener = new SectionListener(this, mainHandler);

        serialQueue = new SyncNetworkGate(this.context);

        // Preference zones
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // appPreferences shared across all activities
        appPreferences = Application.getAppContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        // Query parser
        queryParser = new SherlockParser(this.context);

        // Watch for broadcasts that cancel the background tasks
        LocalBroadcastManager.getInstance(context).registerReceiver(cancelReceiver, new IntentFilter("ixnofen.camera.photo.gallery.CancelTasks"));

        // Worker thread. It sends -3 first, -1 once camera-roll additions are in, and -2 after the
        // full refresh and task queueing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("PhotoManager", "PhotoManager.initialise() runnable");

                //send message to UI indicating initialize thread has started
                handler.sendEmptyMessage(-3);

                final Handler mainHandler = new Handler(Looper.getMainLooper());

                // Get file-id's which are currently in camera roll
                final Set<Integer> cameraRollResIds = getCameraRollIds();

                // Realm counts are taken on a short-lived instance closed at once; only the counts
                // are kept.
                Realm realm = Realm.getInstance(context);
                int rmEventCount = realm.allObjects(Event.class).size();
                int rmPhotoCount = realm.allObjects(Media.class).size();
                realm.close();

                // Build the sections from the databases, or remove objects that are no-longer in the camera roll
                boolean build = sections.isEmpty() && (database.getDocumentCount() > 0 || rmEventCount > 0 || rmPhotoCount > 0);
                Log.d("PhotoManager", "initialise() buildSectionData=" + build + ", cb=" + database.getDocumentCount() + ", rm(events)=" + rmEventCount + ", rm(photos)=" + rmPhotoCount);
                // Building happens only when nothing is in memory and some store has data. On a
                // first run with every count at 0, build is false and syncCameraRoll later creates
                // a section for every camera-roll item.
                if (build) {
                    buildAdapterSectionData(mainHandler, handler);
                }
                // invert=true: everything not in cameraRollResIds is deleted, from freshly built
                // sections too. This set is also changed in place before syncCameraRoll reuses it.
                removePhotosByResourceId(mainHandler, cameraRollResIds, true, false);

                // LinkedHashSet keeps discovery order, so grouping and processing tasks are queued
                // in the order sections and photos were found.
                Set<EventSection> dirtyEvents = new LinkedHashSet<>();
                Set<Pair<EventSection, PhotoModel>> dirtyPhotos = new LinkedHashSet<>();

                //look at camera roll items which become newly available
                syncCameraRoll(MediaStore.Files.getContentUri("external"), mainHandler, handler, cameraRollResIds, dirtyEvents, dirtyPhotos);

                // Signal that the sync is done
                handler.sendEmptyMessage(-1);

                // Runs after -1 so the UI can show new photos before all existing models are
                // refreshed.
                syncAllCameraPhotos(MediaStore.Files.getContentUri("external"), mainHandler, handler);

                // true queues a PhotoGroupingTask for each dirty section as well as photo
                // processing.
                syncExistingModelProperties(mainHandler, handler, dirtyEvents, dirtyPhotos, true);

                handler.sendEmptyMessage(-2);
            }
        }).start();
    }

    /**
     * The task is created and started inside a runnable on mainHandler, so it starts on that
     * handler's thread rather than on the worker thread. It is tracked in priorityTasks so
     * cancelTasks can stop it.
     */
    private void postSectionTask(final EventSection section, final PhotoEventGrouper grouper, Handler mainHandler, final Handler asyncHandler, final int section_idx) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PhotoGroupingTask task = new PhotoGroupingTask(context, database, section, grouper, asyncHandler, section_idx);
                priorityTasks.add(task);
                task.executeOnExecutor(PriorityAsyncTask.PRIORITY_EXECUTOR);
            }
        });
    }

    // Start a geocoding task
    private void geocodePhoto(final PhotoModel model, final Geocoder geocoder, Handler handler, final Handler asyncHandler, final Pair<Double, Double> coords) {
        // SERIAL_EXECUTOR runs these geocoding tasks one after another, in the queue shared with
        // every other task that uses that executor.
        handler.post(new Runnable() {
            @Override
            public void run() {
                PhotoGeocodingTask task = new PhotoGeocodingTask(geocoder, model);
                asyncTasks.add(task);
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, coords);
            }
        });
    }

    private void geocodeSection(final EventSection section, final Geocoder geocoder, Handler handler, final Handler asyncHandler, final Pair<Double, Double> coords) {
        // Same path as geocodePhoto but for a section's header; the task receives asyncHandler for
        // its results.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // geocode address for the section, update the item
                ReverseGeocodeTask task = new ReverseGeocodeTask(section, geocoder, asyncHandler);
                asyncTasks.add(task);
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Pair<>(coords.first, coords.second));
            }
        });
    }

    // Remote processing
    private void processPhoto(EventSection section, PhotoModel model, Handler handler, Handler asyncHandler, int idx_offset) {
        // Full processing request; fetchTags is false, so the task's edit and rank flags are left
        // as they are.
        queueProcessPhoto(section, model, handler, asyncHandler, idx_offset, false);
    }

    /**
     * The serial queue controls when each upload is posted. fetchTags sets the edit and rank flags,
     * which leave those calculations out of the request, so a re-index asks for the tags only.
     */
    private void queueProcessPhoto(final EventSection section, final PhotoModel model, final Handler handler, final Handler asyncHandler, final int idx_offset, final boolean fetchTags) {
        // The serial queue decides when each runnable fires; the task itself is then built and
        // started on handler's thread.
        serialQueue.runWhenAllowed(new Runnable() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Upload + process on remote server
                        PhotoRemoteProcessingTask task = new PhotoRemoteProcessingTask(context, section, model, asyncHandler, idx_offset);
                        if (fetchTags) {
                            task.setCalculateEdits(true);
                            task.setCalculateRank(true);
                        }
                        priorityTasks.add(task);
                        task.executeOnExecutor(PriorityAsyncTask.PRIORITY_EXECUTOR);
                    }
                });
            }
        });
    }

    // Update Couchbase
    public void savePhotoUserPrefs(PhotoModel model) {
        // Executes on the calling thread using AsyncTask's default executor, with no handler post,
        // and is tracked so cancelTasks can stop it.
        DBSyncTask task = new DBSyncTask(context, database, model, 0);
        priorityTasks.add(task);
        task.execute(DBSyncTask.DOC_TYPE.PHOTO_USERPREFS);
    }

    // Look-up tables
    public PhotoFeatureManager createFeatureManager() {
        // If the asset cannot be opened, the stack trace is printed and a null stream is passed to
        // PhotoFeatureManager.
        InputStream lookupTableStream = null;
        AssetManager assetManager = context.getAssets();
        try {
            lookupTableStream = assetManager.open("LUT_128_HSV.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new PhotoFeatureManager(lookupTableStream, context);
    }

    /**
     * Planar distance between raw coordinate pairs, scaled by 100. Example: (0, 0) and (0.03,
     * 0.04) give sqrt(0.0009 + 0.0016) = 0.05, times 100 = 5. A null pair on either side gives 0,
     * which is below any positive limit.
     */
    private double distanceBetween(Pair<Double, Double> coords1, Pair<Double, Double> coords2) {
        if (coords1 == null || coords2 == null) {
            return 0;
        }
        double x = coords2.first - coords1.first;
        double y = coords2.second - coords1.second;
        return Math.sqrt(x * x + y * y) * 100;
    }

    /**
     * Posted to the main looper so the DBSyncTask is created and started there; the task gets 1 as
     * its last argument, unlike the 0 used elsewhere.
     */
    public void markPhotoModified(final PhotoModel model) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Mark the photo group as modified
                new DBSyncTask(context, database, model, 1).execute(DBSyncTask.DOC_TYPE.PHOTO_MODIFIED_GROUP);
            }
        });
    }


    private static boolean isSameDay(Date date1, Date date2) {
        // Same calendar day here means DateUtils.daysBetween returns 0.
        return DateUtils.daysBetween(date1, date2) == 0;
    }

    /**
     * Wraps one id in a set and takes the ordinary path: invert off, deleteEmpty off.
     */
    public synchronized void removePhotoByResourceId(Handler handler, int id) {
        Set<Integer> set = new HashSet<>(1);
        set.add(id);
        removePhotosByResourceIds(handler, set);
    }

    public synchronized void removePhotosByResourceIds(Handler handler, Set<Integer> ids) {
        removePhotosByResourceId(handler, ids, false, false);
    }

    /**
     * Two modes: invert false deletes models whose resource id is in ids, invert true deletes
     * those whose id is not. Matched ids are removed from the caller's set as they are found.
     * deleteEmpty true skips the photo scan and only drops sections that are already empty. Runs
     * under the manager's lock.
     */
    public synchronized void removePhotosByResourceId(Handler handler, Set<Integer> ids, boolean invert, boolean deleteEmpty) {
        List<EventSection> toRemove = new ArrayList();
        List<String> events = new ArrayList();
        for (EventSection item : sections) {
            //for certain conditions we can ignore the iteration step
            if (!deleteEmpty) {
                // Per-section tally of deleted models per groupId, used below to shrink groupSize
                // on survivors in the same section.
                Map<String, Integer> adjustGroupSizes = new HashMap<>();

                // check the photos and hidden models for deleted resources
                final ArrayList<PhotoModel> photoDeletes = new ArrayList<>();
                // getData holds Objects; the double cast treats every entry as a PhotoModel.
                for (PhotoModel model : (List<PhotoModel>) (List) item.getData()) {
                    if (invert) {
                        if (!ids.contains(model.photoResourceId)) {
                            photoDeletes.add(model);
                            Integer gsize = adjustGroupSizes.containsKey(model.groupId) ? adjustGroupSizes.get(model.groupId) : 0;
                            adjustGroupSizes.put(model.groupId, gsize + 1);
                            // In invert mode the id is absent from ids, so this remove changes
                            // nothing.
                            ids.remove(model.photoResourceId);
                        }
                    } else {
                        if (ids.contains(model.photoResourceId)) {
                            photoDeletes.add(model);
                            Integer gsize = adjustGroupSizes.containsKey(model.groupId) ? adjustGroupSizes.get(model.groupId) : 0;
                            adjustGroupSizes.put(model.groupId, gsize + 1);
                            // Removing the id means each listed id deletes at most one model in
                            // the whole scan; a second model with the same resource id, in this or
                            // a later section, is kept.
                            ids.remove(model.photoResourceId);
                        }
                    }
                }
                final ArrayList<PhotoModel> hiddenModelDeletes = new ArrayList<>();
                for (PhotoModel hiddenModel : item.getHiddenModels()) {
                    if (invert) {
                        if (!ids.contains(hiddenModel.photoResourceId)) {
                            hiddenModelDeletes.add(hiddenModel);
                            Integer gsize = adjustGroupSizes.containsKey(hiddenModel.groupId) ? adjustGroupSizes.get(hiddenModel.groupId) : 0;
                            adjustGroupSizes.put(hiddenModel.groupId, gsize + 1);
                            ids.remove(hiddenModel.photoResourceId);
                        }
                    } else {
                        if (ids.contains(hiddenModel.photoResourceId)) {
                            hiddenModelDeletes.add(hiddenModel);
                            Integer gsize = adjustGroupSizes.containsKey(hiddenModel.groupId) ? adjustGroupSizes.get(hiddenModel.groupId) : 0;
                            adjustGroupSizes.put(hiddenModel.groupId, gsize + 1);
                            ids.remove(hiddenModel.photoResourceId);
                        }
                    }
                }

                // Remove deleted photos from the section, the master list and the search results
                if (!photoDeletes.isEmpty()) {
                    // A deleted model is dropped from three lists: the section, allPhotos and the
                    // search results, so the lists stay consistent.
                    item.getData().removeAll(photoDeletes);
                    allPhotos.removeAll(photoDeletes);
                    filteredPhotos.removeAll(photoDeletes);
                }

                if (!hiddenModelDeletes.isEmpty()) {
                    item.getHiddenModels().removeAll(hiddenModelDeletes);
                    allPhotos.removeAll(hiddenModelDeletes);
                    filteredPhotos.removeAll(hiddenModelDeletes);
                }

                // Database deletes are posted after the in-memory removal; the two lists are not
                // changed after this point, so the runnable reads them safely later.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (PhotoModel m : photoDeletes) {
                            new DBSyncTask(context, database, m, 0).execute(DBSyncTask.DOC_TYPE.PHOTO_DELETE);
                        }
                        for (PhotoModel m : hiddenModelDeletes) {
                            new DBSyncTask(context, database, m, 0).execute(DBSyncTask.DOC_TYPE.PHOTO_DELETE);
                        }
                    }
                });

                // update group count for the remaining visible models
                for (PhotoModel model : (List<PhotoModel>) (List) item.getData()) {
                    if (adjustGroupSizes.containsKey(model.groupId)) {
                        model.groupSize -= adjustGroupSizes.get(model.groupId);
                    }
                }
                for (PhotoModel hiddenModel : item.getHiddenModels()) {
                    if (adjustGroupSizes.containsKey(hiddenModel.groupId)) {
                        hiddenModel.groupSize -= adjustGroupSizes.get(hiddenModel.groupId);
                    }
                }
            }
            // Sections left with no visible and no hidden photos are dropped and their events deleted. This
            // check also runs when deleteEmpty skips the photo scan.
            if (item.getDataCount() + item.getHiddenCount() == 0) {
                toRemove.add(item);
                // The event id is read from the header before the section is removed, so
                // deleteEvents can delete it from the stores.
                String eventId = ((PhotoEventItem) item.getHeaderData()).eventId;
                events.add(eventId);
            }
        }
        // Delete the emptied events from the database
        deleteEvents(handler, events);
        // Sections are removed after the loop so the iteration over sections is not disturbed.
        sections.removeAll(toRemove);
        Log.d("PhotoManager", "removePhotosByResourceId() removing events = " + events.size() + ", sections = " + sections.size());
    }

    /**
     * One EVENT_DELETE task per id, all started inside a single posted runnable; an empty list
     * posts a runnable that does nothing.
     */
    private void deleteEvents(Handler handler, final List<String> events) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (String eventId : events) {
                    new DBSyncTask(context, database, eventId, 0)
                            .execute(DBSyncTask.DOC_TYPE.EVENT_DELETE);
                }
            }
        });
    }


    public void requestAddressUpdate(final PhotoModel model) {
        // Writes the model's address fields through the generic sync path.
        requestDocumentSync(model, DBSyncTask.DOC_TYPE.PHOTO_ADDRESS);
    }

    /**
     * Posted to the main looper so the task is created and started there, which lets worker
     * threads call this directly.
     */
    public void requestDocumentSync(final PhotoModel model, final DBSyncTask.DOC_TYPE docType) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new DBSyncTask(context, database, model, 0)
                        .execute(docType);
            }
        });

    }

    /**
     * Elements in exactly one of the two sets; the inputs are not changed. Example: a = {1, 2, 3}
     * and b = {2, 3, 4} give a union of {1, 2, 3, 4} minus the intersection {2, 3}, which is {1,
     * 4}.
     */
    public static <T> Set<T> symmetricDifference(Set<? extends T> a, Set<? extends T> b) {
        Set<T> symDifference = new HashSet<T>(a);
        symDifference.addAll(b);
        Set<T> tmp = new HashSet<T>(a);
        tmp.retainAll(b);
        symDifference.removeAll(tmp);
        return symDifference;
    }


    /**
     * Opens its own Realm, takes the first Media with this groupId and closes the Realm in
     * finally. Returns null when no media or no linked event exists.
     */
    private String getEventIdForGroup(String groupId) {
        String eventId = null;

        Realm realm = Realm.getInstance(context);
        try {
            Media media = realm.where(Media.class).equalTo("groupId", groupId).findFirst();
            if (media != null && media.getEvent() != null) {
                eventId = media.getEvent().getId();
            }
        } finally {
            realm.close();
        }
        return eventId;
    }

    /**
     * Returns the first section whose getTitle() equals the given string, or null when none does.
     */
    private EventSection findSectionByEventId(String eventId) {
        for (EventSection section : sections) {
            if (section.getTitle().equals(eventId)) {
                return section;
            }
        }

        return null;
    }

    private EventSection findSectionByGroupId(String groupId) {
        // Two steps: Realm lookup of the group's event id, then the in-memory section search; null
        // from either step gives null.
        String eventId = getEventIdForGroup(groupId);
        if (eventId != null) {
            return findSectionByEventId(eventId);
        } else {
            return null;
        }
    }

    /**
     * The numeric last path segment is added to the camera-roll ids, so the item is seen as new
     * even if the media store query does not list it yet. Example: a URI ending in "/42" adds 42.
     * A non-numeric segment throws NumberFormatException on the worker thread.
     */
    private void syncModelWithCameraRollOne(Uri media, String photoUri, Set<EventSection> dirtyEvents, Set<Pair<EventSection, PhotoModel>> newPhotos, Handler handler, Handler asyncHandler) {
        // Get photo ids in the camera roll, plus the given resource
        Set<Integer> cameraRollResIds = getCameraRollIds();
        cameraRollResIds.add(Integer.parseInt((photoUri.substring(photoUri.lastIndexOf("/") + 1, photoUri.length()))));
        if (cameraRollResIds.isEmpty()) {
            Log.d("syncone", "syncModelWithCameraRoll() cameraRollResIds are empty...returning");
            return;
        }

        // Get photo ids that are currently in this model
        Set<Integer> modelIds = getModelItemIds();

        // Get photo ids which have been added / removed external to the model
        Set<Integer> newPhotoIds = symmetricDifference(cameraRollResIds, modelIds);
        Log.d("syncone", "syncModelWithCameraRoll() modelIds size = " + modelIds.size());
        Log.d("syncone", "syncModelWithCameraRoll() newPhotoIds size = " + newPhotoIds.size());
        Log.d("syncone", "syncModelWithCameraRoll() cameraIds: " + cameraRollResIds);
        Log.d("syncone", "syncModelWithCameraRoll() modelIds: " + modelIds);
        Log.d("syncone", "syncModelWithCameraRoll() diff: " + newPhotoIds);
        if (newPhotoIds.isEmpty()) {
            Log.d("syncone", "syncModelWithCameraRoll() newPhotoIds are empty...returning");
            return;
        }

        Cursor cursor = MediaQuery.query(
                context,
                context.getContentResolver(),
                media,
                0);

        // The cursor is handed over and syncPhotosFromCursor closes it.
        syncPhotosFromCursor(cursor, newPhotoIds, dirtyEvents, newPhotos, handler, asyncHandler);
    }

    // Refresh section objects from camera roll data
    private synchronized void syncPhotosFromCursor(
            Cursor cursor,
            Set<Integer> newPhotoIds,
            Set<EventSection> dirtySections,
            Set<Pair<EventSection, PhotoModel>> newPhotos,
            final Handler handler,
            final Handler asyncHandler) {

        // Two passes over the cursor: the first maps every row by id, the second adds only the
        // rows whose id is in newPhotoIds. A null newPhotoIds lets every row through.
        if (cursor == null) {
            Log.d("PhotoManager", "syncModelWithCameraRoll() imageCursor is null...returning");
            return;
        }

        // Load cursor rows into a map
        final Map<Integer, CameraRollRow> cursorById = new HashMap<>(cursor.getCount());
        // Every row is mapped, not just new ones, so findNearestSection can read the coordinates
        // of photos already in sections.
        while (cursor.moveToNext()) {
            CameraRollRow row = new CameraRollRow(this, cursor);
            cursorById.put(row.imageId, row);
        }
        // This listener uses the handler passed in and shadows the field of the same name.
        SectionListener sectionListener = new SectionListener(this, handler);

        // One Realm transaction covers every section and photo created in the loop; the commit
        // sits in finally, so rows added before an exception are still committed.
        Realm realm = Realm.getInstance(context);
        realm.beginTransaction();
        try {
            String title = null;
            Geocoder geocoder = new Geocoder(context);

            // The first pass left the cursor after its last row; rewinding to -1 lets moveToNext
            // start at row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                CameraRollRow row = new CameraRollRow(this, cursor);
                // respect the filter
                if (newPhotoIds != null && !newPhotoIds.contains(row.imageId)) {
                    continue;
                }

                EventSection section = null;

                // Sync one-off photos into sections first
                if (row.isAnimatedGif()) {
                    section = findSectionByGroupId(row.gifBaseName);
                } else {
                    // First filter by date
                    Set<EventSection> nearbySections = findSectionsForDate(row.currentDate);
                    // Then filter by small distance
                    if (!nearbySections.isEmpty()) {
                        section = findNearestSection(row, nearbySections, 15.0, cursorById);
                    }
                }

                // Section not found - create and display immediately
                if (section == null) {
                    // A new section is appended at the end of sections; the sort at the end puts
                    // it into order.
                    section = createSection(row.currentDate, row.dateTakenMilli, handler, sectionListener, realm);
                }

                // Attach address data and listener for new sections
                if (!section.getTitle().equals(title)) {
                    if (row.coords != null && !((PhotoEventItem) section.getHeaderData()).hasAddress) {
                        geocodeSection(section, geocoder, handler, asyncHandler, row.coords);
                    }

                    // Sections created above already carry a listener; this attaches one to
                    // existing sections that have none.
                    if (section.getListenerCount() == 0) {
                        section.addListener(sectionListener);
                    }
                }

                // Add photo item
                PhotoModel model = section.addLocalPhoto(row.imageId, row.coords, row.dateTakenMilli, true, row.orientation, false, row.contentTypeCategory, row.dimensions, false, realm);
                // Each added model is recorded in allPhotos and in newPhotos so
                // syncExistingModelProperties can queue its processing.
                allPhotos.add(model);

                newPhotos.add(new Pair<>(section, model));
                // Enqueued models are written to the search index by the flush in finally,
                // including when the loop stops early.
                photoIndex.enqueue(model);

                // Photo needs geocoding
                if (!model.hasAddress && model.hasCoords()) {
                    geocodePhoto(model, geocoder, handler, asyncHandler, row.coords);
                }

                // dirtySections is the caller's set, so a non-empty set passed in also triggers
                // the sort below.
                dirtySections.add(section);
                title = section.getTitle();
            }
        } finally {
            // Flush results
            photoIndex.flush();

            // Release the cursor
            if (!cursor.isClosed()) {
                cursor.close();
            }
            realm.commitTransaction();
            realm.close();
        }

        // Re-sort the sections
        if (!dirtySections.isEmpty()) {
            // Re-sorting keeps sections in PhotoDateComparator order after new sections were
            // appended.
            Collections.sort(sections, new PhotoDateComparator(this));
        }
    }


    private synchronized void syncCameraRoll(Uri media,
                                             final Handler handler,
                                             final Handler asyncHandler,
                                             Set<Integer> cameraRollResIds,
                                             Set<EventSection> dirtyEvents,
                                             Set<Pair<EventSection, PhotoModel>> newPhotos) {

        // Get all photos from the camera roll
        Cursor cursor = MediaQuery.query(
                context,
                context.getContentResolver(),
                media,
                0);

        Log.d("PhotoManager", "syncModelWithCameraRoll() cameraRollResIds size = " + cameraRollResIds.size());

        // An empty camera roll adds nothing.
        if (cameraRollResIds.isEmpty()) {
            Log.d("PhotoManager", "syncModelWithCameraRoll() cameraRollResIds are empty...returning");
            if (cursor != null) cursor.close();
            return;
        }

        // Get photo ids that are currently in this model
        Set<Integer> modelIds = getModelItemIds();

        // Get photo ids which have been added / removed external to the model
        Set<Integer> newPhotoIds = symmetricDifference(cameraRollResIds, modelIds);
        Log.d("PhotoManager", "syncModelWithCameraRoll() modelIds size = " + modelIds.size());
        Log.d("PhotoManager", "syncModelWithCameraRoll() newPhotoIds size = " + newPhotoIds.size());
        Log.d("PhotoManager", "syncModelWithCameraRoll() cameraIds: " + cameraRollResIds);
        Log.d("PhotoManager", "syncModelWithCameraRoll() modelIds: " + modelIds);
        Log.d("PhotoManager", "syncModelWithCameraRoll() diff: " + newPhotoIds);
        // Equal id sets mean no camera-roll change, so no rows are added.
        if (newPhotoIds.isEmpty()) {
            Log.d("PhotoManager", "syncModelWithCameraRoll() newPhotoIds are empty...returning");
            if (cursor != null) cursor.close();
            return;
        }

        syncPhotosFromCursor(cursor, newPhotoIds, dirtyEvents, newPhotos, handler, asyncHandler);

        Log.d("PhotoManager", "syncModelWithCameraRoll() complete, allPhotos size = " + allPhotos.size());
    }

    // Returns true if the model's content type had to be filled in from the camera roll row
    private boolean updatePhotoFromCameraRow(CameraRollRow cursorRow, PhotoModel model) {
        // Returns true only when the content type was missing and filled in. The forced flags,
        // index update and coordinate copy below happen every time but do not mark the section as
        // changed.
        boolean result = false;

        // update the content type if missed out
        if (model.getContentKind() == PhotoModel.CONTENT_TYPE.none) {
            model.setContentType(cursorRow.contentTypeCategory);
            result = true;
        }

        // force ignore modifications on animated media items
        if (model.getContentKind() == PhotoModel.CONTENT_TYPE.gif || model.getContentKind() == PhotoModel.CONTENT_TYPE.video) {
            // GIF and video models are set to keep the original, with crop, rotate and enhance
            // turned off.
            model.keepOriginal = true;
            model.applyCrop = false;
            model.applyRotate = false;
            model.applyEnhance = false;
        }

        photoIndex.onPhotoUpdated(model);

        // Coordinates are overwritten from the row even when the row has none, which clears the
        // model's coords.
        model.coords = cursorRow.coords;

        return result;
    }

    /**
     * Walks cursor ids; the && skips updatePhotoFromCameraRow for ids with no model, and for
     * matched ids that call runs for its side effects whatever it returns.
     */
    private Set<EventSection> findChangedSections(Map<Integer, CameraRollRow> cursorById, Map<Integer, PhotoModel> modelById, Map<Integer, EventSection> modelSections) {
        Set<EventSection> changedSections = new HashSet<>();

        // Find changed sections - from the cursor
        for (int id : cursorById.keySet()) {
            // Check if it needs updating
            if (modelById.containsKey(id) && updatePhotoFromCameraRow(cursorById.get(id), modelById.get(id))) {
                changedSections.add(modelSections.get(id));
            }
        }

        return changedSections;
    }

    // Update all photos in this model from the camera roll
    private synchronized void syncAllCameraPhotos(Uri media, final Handler handler, final Handler asyncHandler) {
        // Get all items from the camera roll
        Cursor cursor = MediaQuery.query(
                context,
                context.getContentResolver(),
                media,
                0);

        // A null cursor returns before any GIF queueing, suggester feeding or section refresh.
        if (cursor == null) {
            Log.d("PhotoManager", "syncModelWithCameraRoll() imageCursor is null...returning");
            return;
        }

        final Map<Integer, CameraRollRow> cursorById = new HashMap<>(cursor.getCount());
        final Map<Integer, PhotoModel> modelById = new HashMap<>();
        // This local map shadows the field, which is reached as this.sections below.
        final Map<Integer, EventSection> sections = new HashMap<>();

        // Queue GIFs for groups of 4 or more and map models by resource id
        final GifsicleMaker maker = GifsicleMaker.INSTANCE;
        for (EventSection section : this.sections) {
            for (Map.Entry<String, List<PhotoModel>> groups : section.groupModelsById().entrySet()) {
                // Groups with 4 or more models in one section get a GIF, created only when the
                // maker does not already have one for that groupId.
                if (groups.getValue().size() >= 4) {
                    final String groupId = groups.getKey();
                    if (!maker.hasGif(groupId)) {
                        maker.createGif(groupId);
                    }
                }
            }

            // Only visible photos are passed to suggester; hidden models are mapped but are not
            // added to it.
            for (PhotoModel model : (List<PhotoModel>) (List) section.getData()) {
                modelById.put(model.photoResourceId, model);
                sections.put(model.photoResourceId, section);
                suggester.addPhoto(model);
            }

            // Hidden models are mapped so their camera-roll rows can update them, but they are not
            // fed to the suggester.
            for (PhotoModel model : section.getHiddenModels()) {
                modelById.put(model.photoResourceId, model);
                sections.put(model.photoResourceId, section);
            }
        }

        // Load cursor rows into a map
        while (cursor.moveToNext()) {
            CameraRollRow row = new CameraRollRow(this, cursor);
            cursorById.put(row.imageId, row);
        }
        // All rows are read into the map first, so the cursor is closed before the geocoding and
        // refresh work.
        cursor.close();

        // Find any sections with changed photos
        final Set<EventSection> changedSections = findChangedSections(cursorById, modelById, sections);

        Geocoder geocoder = new Geocoder(context);

        for (EventSection section : this.sections) {
            // Sections without an address are geocoded again from the coordinates of their first
            // photo that has a camera-roll row with coordinates.
            if (!((PhotoEventItem) section.getHeaderData()).hasAddress) {
                // Refresh the coordinates from camera roll rows
                Pair<Double, Double> coords = findSectionLocation(section, cursorById);
                if (coords != null) {
                    geocodeSection(section, geocoder, handler, asyncHandler, coords);
                }
            }

            if (changedSections.contains(section)) {
                // Each changed section is refreshed once and then taken out of the set.
                section.refresh();
                changedSections.remove(section);
            }
        }
    }

    /**
     * All four conditions must hold. The preference key must exist, so its default of true never
     * applies: a missing key gives false. The tutorial flag defaults to false.
     */
    private boolean shouldUploadPhoto(PhotoModel model) {
        return model.getContentKind() == PhotoModel.CONTENT_TYPE.image &&
                defaultPreferences.contains("pref_should_upload") &&
                defaultPreferences.getBoolean("pref_should_upload", true) &&
                appPreferences.getBoolean("SkipTutorial", false);
    }

    // Runs on a background thread - processes dirty sections and photos
    private synchronized void syncExistingModelProperties(final Handler handler, final Handler asyncHandler, Set<EventSection> dirtyEvents, Set<Pair<EventSection, PhotoModel>> dirtyPhotos, boolean sectionQueries) {
        Log.d("PhotoManager", "syncExistingModelProperties() dirty event size = " + dirtyEvents.size());

        // Query events and photos for properties that aren't set
        PhotoEventGrouper grouper = new PhotoEventGrouper(createFeatureManager(), database);

        // section_idx counts posted grouping tasks and is added to each photo's offset; with
        // sectionQueries false it stays 0. Example: 3 dirty sections posted and a photo in the
        // section at index 5 give idx_offset 8.
        int section_idx = 0;
        if (sectionQueries) {
            for (EventSection section : dirtyEvents) {
                // indexOf gives -1 for a section no longer in sections.
                postSectionTask(section, grouper, handler, asyncHandler, sections.indexOf(section));
                section_idx++;
            }
        }

        // Collect photos that still need processing
        collectDirtyPhotos(dirtyPhotos);

        Log.d("PhotoManager", "syncExistingModelProperties() dirty photos size = " + dirtyPhotos.size());

        for (Pair<EventSection, PhotoModel> item : dirtyPhotos) {
            // First branch: a missing rank (exactly -1) or outdated edits or rank version asks for
            // full processing. Only when those are current does an outdated tags version ask for
            // the lighter fetchTags request. Either path also needs shouldUploadPhoto.
            if (item.second.autoRank == -1 ||
                    item.second.apiVersionEdits < Application.getFeatureVersion(context, Application.API_VERSION_FEATURE.EDITS) ||
                    item.second.apiVersionRank < Application.getFeatureVersion(context, Application.API_VERSION_FEATURE.RANK)) {
                if (shouldUploadPhoto(item.second)) {
                    int idx_offset = section_idx + sections.indexOf(item.first);
                    Log.i("DB", "Processing item because remote processing not done: " + item.second.photoId);
                    processPhoto(item.first, item.second, handler, asyncHandler, idx_offset);
                }
            } else if (item.second.apiVersionTags < Application.getFeatureVersion(context, Application.API_VERSION_FEATURE.TAGS)) {
                // indexed tells only that the photo is in the search index (BatchInsertTask), not
                // that its tags are done.
                if (shouldUploadPhoto(item.second)) {
                    int idx_offset = section_idx + sections.indexOf(item.first);
                    Log.i("DB", "Processing item because remote indexing not done: " + item.second.photoId);
                    queueProcessPhoto(item.first, item.second, handler, asyncHandler, idx_offset, true);
                }
            }


            // Geocoding is queued whenever an address is missing and coordinates exist, whether or
            // not an upload was queued.
            if (!item.second.hasAddress && item.second.hasCoords()) {
                Geocoder geocoder = new Geocoder(context);
                geocodePhoto(item.second, geocoder, handler, asyncHandler, item.second.coords);
            }
        }
    }

    /**
     * Runs on a new thread under the manager's lock and queues every visible photo that passes
     * shouldUploadPhoto, with no async handler. Offsets start at sections.size() and grow by one
     * per section plus its index. Example: with 4 sections, the photos of the section at index 1
     * get 5 + 1 = 6.
     */
    public void forceUploadImagesForProcessing() {
        final long start = IxnofenUtils.now();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PhotoManager.this) {
                    int idx_offset = sections.size();

                    final Handler mainHandler = new Handler(Looper.getMainLooper());

                    for (EventSection section : sections) {
                        for (PhotoModel model : (List<PhotoModel>) (List) section.getData()) {
                            if (shouldUploadPhoto(model)) {
                                int actualOffset = idx_offset + sections.indexOf(section);
                                processPhoto(section, model, mainHandler, null, actualOffset);
                            }
                        }
                        idx_offset++;
                    }
                }
            }
        }).start();
        // Measures only the time to start the thread, not the uploads.
        IxnofenUtils.logElapsed(start, "forceUploadImagesForProcessing()");
    }

    /**
     * Relative comparison: the difference is divided by the sum of magnitudes. Example: -1 and
     * -1.0005 give 0.0005 / 2.0005, about 0.00025, which is below 0.001, so true. When either
     * value is zero or both are tiny, the limit becomes eps times Double.MIN_NORMAL instead.
     */
    public static boolean almostEqual(double a, double b, double eps) {
        final double absA = Math.abs(a);
        final double absB = Math.abs(b);
        final double diff = Math.abs(a - b);
        if (a == b) { // shortcut, handles infinities
            return true;
        } else if (a == 0 || b == 0 || diff < Double.MIN_NORMAL) {
            // a or b is zero or both are extremely close
            // to it relative error is less meaningful here
            return diff < (eps * Double.MIN_NORMAL);
        } else { // use relative error
            return diff / (absA + absB) < eps;
        }
    }

    /**
     * Visible models are added for outdated remote work, then for geocoding, or else when not
     * indexed; hidden models are checked for the first two only. A failure on one model is
     * swallowed so the scan goes on. A model can be added more than once with an equal pair, which
     * the set collapses.
     */
    private synchronized void collectDirtyPhotos(Set<Pair<EventSection, PhotoModel>> dirtyPhotos) {
        for (EventSection section : this.sections) {
            List<Object> photos = section.getData();
            int count = photos.size();
            for (int i = 0; i < count; i++) {
                try {
                    // The cast can throw for a non-PhotoModel entry; the empty catch skips that
                    // entry.
                    final PhotoModel model = ((PhotoModel) photos.get(i));
                    // auto-ranked photos that have a -1 rank need to be fixed
                    if (model.getContentKind() == PhotoModel.CONTENT_TYPE.image &&
                            (almostEqual(model.autoRank, -1, 0.001) ||
                                    model.apiVersionEdits < Application.getFeatureVersion(context, Application.API_VERSION_FEATURE.EDITS) ||
                                    model.apiVersionRank < Application.getFeatureVersion(context, Application.API_VERSION_FEATURE.RANK) ||
                                    model.apiVersionTags < Application.getFeatureVersion(context, Application.API_VERSION_FEATURE.TAGS))) {
                        dirtyPhotos.add(new Pair<>(section, model));
                    }

                    // items without address data but with GPS need geocoding
                    if (!model.hasAddress && model.hasCoords()) {
                        dirtyPhotos.add(new Pair<>(section, model));
                    } else if (!model.indexed) {
                        dirtyPhotos.add(new Pair<>(section, model));
                    }
                } catch (Exception ex) {
                }
            }

            count = section.getHiddenModels().size();
            for (int i = 0; i < count; i++) {
                try {
                    final PhotoModel model = section.getHiddenModels().get(i);
                    if (model.getContentKind() == PhotoModel.CONTENT_TYPE.image &&
                            (almostEqual(model.autoRank, -1, 0.001) ||
                                    model.apiVersionEdits < Application.getFeatureVersion(context, Application.API_VERSION_FEATURE.EDITS) ||
                                    model.apiVersionRank < Application.getFeatureVersion(context, Application.API_VERSION_FEATURE.RANK) ||
                                    model.apiVersionTags < Application.getFeatureVersion(context, Application.API_VERSION_FEATURE.TAGS))) {
                        dirtyPhotos.add(new Pair<>(section, model));
                    }

                    // items without address data but with GPS need geocoding
                    if (!model.hasAddress && model.hasCoords()) {
                        dirtyPhotos.add(new Pair<>(section, model));
                    }
                } catch (Exception ex) {
                }
            }

        }
    }


    /**
     * Resource ids of every model, visible and hidden; ids shared by several models appear once.
     */
    private synchronized Set<Integer> getModelItemIds() {
        Set<Integer> ids = new HashSet<>();
        int visibleCount = 0, hiddenCount = 0;
        for (EventSection s : sections) {
            for (PhotoModel model : (List<PhotoModel>) (List) s.getData()) {
                ids.add(model.photoResourceId);
                visibleCount++;
            }

            for (PhotoModel model : s.getHiddenModels()) {
                ids.add(model.photoResourceId);
                hiddenCount++;
            }
        }
        Log.d("PhotoManager", "modelItemIds() num sections=" + sections.size() + ", vis=" + visibleCount + ", hid=" + hiddenCount);
        return ids;
    }


    /**
     * Returns every section whose date falls on the same calendar day as date; an empty set when
     * none match.
     */
    private synchronized Set<EventSection> findSectionsForDate(Date date) {
        Set<EventSection> sectionsForDate = new HashSet<>();
        if (!sections.isEmpty()) {
            for (EventSection section : sections) {
                if (isSameDay(date, section.date)) {
                    sectionsForDate.add(section);
                }
            }
        }
        return sectionsForDate;
    }

    /**
     * Coordinates come from camera-roll rows, not from the models: the first visible photo with a
     * located row wins, then hidden ones. Null when no photo has one.
     */
    private Pair<Double, Double> findSectionLocation(EventSection section, Map<Integer, CameraRollRow> cursorById) {
        Pair<Double, Double> coords = null;
        List<Object> photos = section.getData();
        for (Object obj : photos) {
            PhotoModel model = (PhotoModel) obj;
            CameraRollRow row = cursorById.get(model.photoResourceId);
            if (row != null && row.coords != null) {
                coords = row.coords;
                break;
            }
        }
        if (coords == null) {
            for (PhotoModel model : section.getHiddenModels()) {
                CameraRollRow row = cursorById.get(model.photoResourceId);
                if (row != null && row.coords != null) {
                    coords = row.coords;
                    break;
                }
            }
        }

        return coords;
    }

    /**
     * Sections with no located photo are skipped. If none of them is located, an arbitrary
     * same-day section from the set's iteration order is returned, so the set must not be empty.
     * If some are located but none is closer than maxDistance, null is returned and the caller
     * creates a section. A row without coordinates measures 0 to every section, so the first
     * located section wins.
     */
    private EventSection findNearestSection(CameraRollRow row, Set<EventSection> nearbySections, double maxDistance, Map<Integer, CameraRollRow> cursorById) {
        EventSection section = null;
        double closest = Double.MAX_VALUE;

        boolean hasMatchedDate = false;
        for (EventSection s : nearbySections) {
            Pair<Double, Double> sectionCoords = findSectionLocation(s, cursorById);
            if (sectionCoords == null) {
                continue;
            }

            hasMatchedDate = true;
            double d = distanceBetween(sectionCoords, row.coords);
            if (d < maxDistance && d < closest) {
                closest = d;
                section = s;
            }
        }

        return !hasMatchedDate ? nearbySections.iterator().next() : section;
    }

    // Create a new section and add it to the list of sections
    private synchronized EventSection createSection(Date date, Long tsCreated, Handler handler, SectionListener listener, Realm realm) {
        EventSection section = new EventSection();
        section.addListener(listener);
        section.initEvent(date, tsCreated, null, false, realm);
        section.refreshTitle();
        sections.add(section);
        return section;
    }


    ///////////   couchbase only code //////////////////////

    // Query couchbase to add the event's photos to this section
    private int populateSectionWithGroups(EventSection section, String eventId, Set<Integer> cameraIds, Realm realm) {
        int photoCount = 0;

        Query photos = PhotoQuery.photosForEvent(database, eventId);
        try {
            QueryEnumerator rows = photos.run();
            Log.d("PhotoManager", "populateSectionWithGroups() number of event photos: " + rows.getCount());
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                List<Object> columns = (List<Object>) row.getKey();

                int resourceId = (Integer) columns.get(5);
                if (!cameraIds.contains(resourceId)) {
                    continue;
                }

                String photoEventId = (String) columns.get(0);
                long ts = ((Number) columns.get(2)).longValue();
                boolean featured = (Boolean) columns.get(3);
                String groupId = (String) columns.get(1);
                int groupSize = (Integer) columns.get(6);
                int orientation = (Integer) columns.get(7);

                // Optional columns keep their defaults when null or of an unexpected type; the
                // empty catches absorb cast failures.
                double sharpness = 0.0;
                if (columns.get(8) != null) {
                    try {
                        sharpness = ((Number) columns.get(8)).doubleValue();
                    } catch (Exception ex) {
                    }
                }

                boolean hidden = false;
                if (columns.get(9) != null) {
                    try {
                        hidden = (Boolean) columns.get(9);
                    } catch (Exception ex) {
                    }
                }

                Pair<Double, Double> coords = null;
                // Coordinates are set only when both parts are present; otherwise the model gets
                // null.
                if (columns.get(10) != null && columns.get(11) != null) {
                    coords = new Pair<>(
                            (Double) columns.get(10),
                            (Double) columns.get(11));
                }

                String contentType = "";
                if (columns.get(13) != null) {
                    try {
                        contentType = (String) columns.get(13);
                    } catch (Exception ex) {
                    }
                }

                // Size defaults to (0, 0) unless both dimensions are present.
                Pair<Integer, Integer> imageSize = new Pair<>(0, 0);
                if (columns.get(14) != null && columns.get(15) != null) {
                    imageSize = new Pair<>((Integer) columns.get(14), (Integer) columns.get(15));
                }

                boolean indexed = false;
                if (columns.get(16) != null) {
                    indexed = (Boolean) columns.get(16);
                }

                PhotoModel model = section.addRemotePhoto(groupId, row.getDocumentId(), coords, resourceId, groupSize, featured, ts, orientation, hidden, contentType, imageSize, indexed, realm);
                // The address is applied before sharpness and the event id are set. storedMetrics
                // from the row value are applied last.
                Map<String, Object> address = (Map<String, Object>) columns.get(12);
                if (address != null) {
                    model.setFromMap(address);
                }
                // Models the search index has not seen are enqueued for indexing.
                if (!model.indexed) {
                    Log.e("DB", "Item read from Couchbase not indexed in SQLite, indexing " + model.photoId);
                    photoIndex.enqueue(model);
                }
                allPhotos.add(model);
                model.measureSharpnessNative = sharpness;
                model.eventId = photoEventId;
                // The row's value map, when present, carries stored metrics applied to the model
                // after all other fields.
                AbstractMap<String, Object> storedMetrics = (AbstractMap<String, Object>) row.getValue();
                if (storedMetrics != null) {
                    section.applyStoredMetrics(model, storedMetrics);
                }

                photoCount++;
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return photoCount;
    }

    /**
     * Ids from the external Files content URI. The result is a new mutable set, empty but never
     * null when the cursor is null or has no rows; callers change it freely.
     */
    final Set<Integer> getCameraRollIds() {
        // Get all items from the camera roll
        Set<Integer> ids = new HashSet<>();
        Uri source = MediaStore.Files.getContentUri("external");
        Cursor cursor = MediaQuery.query(
                context,
                context.getContentResolver(),
                source,
                0);
        if (cursor == null) {
            return ids;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return ids;
        }

        try {
            int column_index = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(column_index));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Key 0 holds the event date in milliseconds and key 1 the featured flag, which counts as
     * false when null. The row's document id becomes the event id. When no photo loads, the header
     * is not refreshed and no listener is attached; the returned 0 tells loadFromCouchbase to
     * queue the event for deletion.
     */
    public int addOrUpdateSection(EventSection section, int idx, QueryRow row, Set<Integer> cameraIds, Realm realm) {
        Log.d("PhotoManager", "addOrUpdateSection() section: " + idx + ", id=" + row.getDocumentId());
        int count = 0;
        List<Object> key = (List<Object>) row.getKey();
        Long date_long = ((Number) key.get(0)).longValue();
        Date date = new Date(date_long);

        boolean featured = Boolean.FALSE;
        if (key.get(1) != null) {
            featured = (Boolean) key.get(1);
        }

        section.initEvent(date, date_long, row.getDocumentId(), featured, realm);
        if (row.getValue() != null) {
            AbstractMap<String, Object> value = (AbstractMap<String, Object>) row.getValue();
            if (value.containsKey("title")) {
                section.setTitle((String) value.get("title"), false);
            }

            if (value.containsKey("address")) {
                section.setAddressMap(value, false);
            }
        }

        // Load all photos into this group
        count += populateSectionWithGroups(section, row.getDocumentId(), cameraIds, realm);
        if (count != 0) {
            // Prepare new event header data for fast access
            section.refreshHeader();

            section.applyHeaderTitles();

            // Listener
            section.addListener(sectionListener);
        }

        return count;
    }

    /**
     * Walks every event row into tmpSections inside one Realm transaction. A failed query leaves
     * an empty iterator, so nothing loads and the transaction commits empty. idx counts event
     * rows, including events that loaded no photos.
     */
    private synchronized void loadFromCouchbase(final Set<Integer> cameraIds, final List<String> refreshEventIds, final List<EventSection> tmpSections, final Handler handler) {
        int idx = 0;
        int batchCounter = 0;
        int batchSize = 32;
        int batchCount = 3;//we want to send updates frequently at first

        final long fromCb = IxnofenUtils.now();

        Iterator<QueryRow> events;//represents the iterator on the query result
        try {
            events = PhotoEventQuery.eventsQuery(database).run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            events = Collections.<QueryRow>emptyList().iterator();
        }

        //if the query failed, the events iterator is empty and no event is loaded
        Realm realm = Realm.getInstance(context);
        realm.beginTransaction();
        int photoCount = 0;
        while (events.hasNext()) {
            // Each event creates a new section object
            final QueryRow row = events.next();
            EventSection section = new EventSection();
            int newCount = addOrUpdateSection(section, idx, row, cameraIds, realm);
            // Events whose photos are all missing from the camera roll are queued for deletion
            // instead of being shown.
            if (newCount == 0) {
                refreshEventIds.add(row.getDocumentId());
            } else {
                tmpSections.add(section);
            }

            photoCount += newCount;
            // Batches grow so the first updates reach the UI early. With batchSize 32 and three
            // batches, the posts come after more than 32, then 64, then 128 new photos since the
            // last post; after that everything waits for the final addAll in
            // buildAdapterSectionData.
            if (batchCount > 0 && (photoCount - batchCounter) > batchSize) {
                batchCount--;
                batchSize *= 2;
                // Notify each batch of photos
                sections.addAll(tmpSections);
                tmpSections.clear();
                handler.sendEmptyMessage(-2);
                batchCounter = photoCount;
            }
            idx++;
        }
        realm.commitTransaction();
        realm.close();

        IxnofenUtils.logElapsed(fromCb, "loadFromCouchbase() Event and Photo query");
        Log.d("PhotoManager", "loadFromCouchbase() Total Events in DB: " + idx);
        Log.d("PhotoManager", "loadFromCouchbase() Total Photos in DB: " + photoCount);
    }

    /**
     * Loads every Realm event into a section, sorting its media by group id and then timestamp.
     * Events with no media are queued for deletion. Media whose resource id left the camera roll
     * get a delete request and are skipped, but still count in totalPhotoCount, which drives
     * batching.
     */
    private synchronized void loadFromRealm(final Set<Integer> cameraIds, final List<String> refreshEventIds, final List<EventSection> tmpSections, final Handler handler) {
        int idx = 0;
        int totalPhotoCount = 0;
        int batchCounter = 0;
        int batchSize = 32;
        int batchCount = 3;//we want to send updates frequently at first

        Comparator comparator = Event.MediaComparator.ascending(
                Event.MediaComparator.getComparator(
                        Event.MediaComparator.GROUP_SORT,
                        Event.MediaComparator.TIMESTAMP_SORT));


        final long fromRm = IxnofenUtils.now();

        Realm realm = Realm.getInstance(context);
        for (Event event : Event.getAllEvents(realm, false)) {
            RealmResults<Media> mediaRealmResults = realm.where(Media.class).equalTo("event.id", event.getId()).findAll();
            if (mediaRealmResults.isEmpty()) {
                //events without any media items are not loaded and get deleted
                refreshEventIds.add(event.getId());
                continue;
            }

            // Load all photos from this event
            List<Object> mediaList = new ArrayList<Object>(mediaRealmResults.size());

            // Collections.copy needs a destination at least as long as the source, so the list is
            // padded with placeholder Media that the copy then overwrites.
            while (mediaList.size() < mediaRealmResults.size()) {
                mediaList.add(new Media());
            }
            Collections.copy(mediaList, mediaRealmResults);

            //sorted by group id first and timestamp second
            Collections.sort(mediaList, comparator);

            EventSection section = new EventSection();
            section.setEvent(event);

            for (Object obj : mediaList) {
                // Photos no longer in the camera roll are not loaded, and their rows are deleted
                if (!cameraIds.contains(((Media) obj).getPhotoResourceId())) {
                    requestDocumentSync(new PhotoModel((Media) obj), DBSyncTask.DOC_TYPE.PHOTO_DELETE);
                    continue;
                }
                PhotoModel model = section.addMedia((Media) obj);
                if (!model.indexed) {
                    Log.e("DB", "Item read from Realm not indexed in SQLite, indexing " + model.photoId);
                    photoIndex.enqueue(model);
                }
                allPhotos.add(model);
            }

            // Prepare new event header data for fast access
            section.refreshHeader();
            // Listener
            section.addListener(sectionListener);

            tmpSections.add(section);
            totalPhotoCount += mediaRealmResults.size();
            // Same batching as loadFromCouchbase: posts after more than 32, 64 and 128 photos
            // since the last post, then nothing until the final addAll.
            if (batchCount > 0 && (totalPhotoCount - batchCounter) > batchSize) {
                batchCount--;
                batchSize *= 2;
                // Notify each batch of photos
                sections.addAll(tmpSections);
                tmpSections.clear();
                handler.sendEmptyMessage(-2);
                batchCounter = totalPhotoCount;
            }
            idx++;
        }
        realm.close();

        IxnofenUtils.logElapsed(fromRm, "loadFromRealm() Event and Photo query");
        Log.d("PhotoManager", "loadFromRealm() Total Events in DB: " + idx);
        Log.d("PhotoManager", "loadFromRealm() Total Photos in DB: " + totalPhotoCount);
    }


    /**
     * Migration is needed when Couchbase holds documents but Realm holds no events; once Realm has
     * any event, loading comes from Realm.
     */
    private boolean needsMigration(Context context) {
        Realm realm = Realm.getInstance(context);
        RealmResults<Event> rEvents = realm.allObjects(Event.class);
        boolean needsMigration = database.getDocumentCount() > 0 && rEvents.isEmpty();

        Log.d("PhotoManager", "needsMigration() CB size=" + database.getDocumentCount() + ", RM size=" + rEvents.size());
        realm.close();

        return needsMigration;
    }

    /**
     * Clears sections before loading, so during a load the UI sees only the batches added so far,
     * each followed by -2. The remaining tmpSections are added, -2 is sent once more, and events
     * with no photos are deleted through mainHandler.
     */
    public synchronized void buildAdapterSectionData(Handler mainHandler, final Handler handler) {
        sections.clear();

        // Events without photos, to be deleted
        final List<String> refreshEventIds = new ArrayList();
        final List<EventSection> tmpSections = new ArrayList();

        final Set<Integer> cameraIds = getCameraRollIds();
        // Load from Couchbase while Realm holds no events yet, else from Realm
        if (needsMigration(context)) {
            Log.d("PhotoManager", "buildAdapterSectionData() ##### migration needed #####");
            loadFromCouchbase(cameraIds, refreshEventIds, tmpSections, handler);
        } else {
            loadFromRealm(cameraIds, refreshEventIds, tmpSections, handler);
        }

        if (!tmpSections.isEmpty()) {
            sections.addAll(tmpSections);
            tmpSections.clear();
        }

        handler.sendEmptyMessage(-2);
        deleteEvents(mainHandler, refreshEventIds);
    }


    /**
     * Sums the visible counts of the active sections before position and adds itemPosition.
     * Example: counts [3, 5, 2], position 2 and item 1 give 3 + 5 + 1 = 9. A position past the end
     * throws IndexOutOfBoundsException.
     */
    public synchronized int getAbsolutePosition(int position, int itemPosition) {
        int actualPosition = 0;
        for (int i = 0; i < position; i++) {
            actualPosition += getActiveSections().get(i).getDataCount();
        }
        return actualPosition + itemPosition;
    }

    /**
     * Reverse of getAbsolutePosition. Example: counts [3, 5, 2] and position 4: section 0 reaches
     * 3, not past 4; section 1 reaches 8, so the item is 4 - (8 - 5) = 1, giving (1, 1). Position
     * 10 or more passes every section and returns null.
     */
    public synchronized Pair<Integer, Integer> getSectionPosition(int position) {
        int count = 0;
        int sectionCount = 0;
        int itemCount = 0;
        for (int section = 0; section < getActiveSections().size(); section++) {
            itemCount = 0;
            if (position < (count += getActiveSections().get(section).getDataCount())) {
                itemCount += position - (count - getActiveSections().get(section).getDataCount());
                break;
            } else {
                sectionCount++;
            }
        }

        if (sectionCount == getActiveSections().size()) {
            return null;
        }

        return Pair.create(sectionCount, itemCount);
    }

    /**
     * Counts only visible items of the active sections; hidden models are not included.
     */
    public synchronized int getTotalPhotoCount() {
        int itemCount = 0;
        int sectionMax = getActiveSections().size();
        for (int section = 0; section < sectionMax; section++) {
            itemCount += getActiveSections().get(section).getDataCount();
        }

        return itemCount;
    }

    /**
     * A null cursor would throw.
     */
    public int getCameraRollCount() {
        Cursor cursor = MediaQuery.query(
                context,
                context.getContentResolver(),
                MediaStore.Files.getContentUri("external"),
                Integer.MIN_VALUE);
        try {
            // The cursor is closed in finally, even when getCount throws.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
