/*
 * Shows the photos of a PhotoManager one per page in a ViewPager, with a top toolbar for share,
 * delete, set-as, navigate and details, and a bottom bar of before/after, crop, enhance and rotate
 * toggles. The order of setup matters: onCreate reads the start position, onCreateView inflates
 * the bars, and onActivityCreated fetches the photo store and builds the pager adapter on the
 * inflated view. The adapter's page callbacks drive the state: a shown page loads currentPhoto and
 * currentAlbum by position, and a hidden page saves and clears them. The edit toggles change flags
 * on the current PhotoModel, recolour the buttons and ask the page fragment to redraw. The
 * barToggled flag is shared by the toolbar, the bottom bar and the system UI flags, so all three
 * slide or hide together.
 */
package ixnofen.camera.photo.gallery.darkroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Locale;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.adapter.PhotoPagerAdapter;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.ui.AnimatedCropImageView;
import ixnofen.camera.photo.gallery.util.MediaUtils;
import ixnofen.camera.photo.gallery.util.PhotoSharer;

public class DarkroomContainer extends Fragment {
    /**
     * Log tag taken from the simple class name; only logSystemUiFlags writes with it.
     */
    private final String tag;

    /**
     * Flat pager position of the current photo across all active sections. It is -1 until onCreate
     * reads the argument, loadPhoto updates it, and every page callback compares its position with
     * it.
     */
    int itemIndex;

    private View rootView;
    ViewPager viewPager;
    private PagerAdapter adapter;
    private ViewPager.OnPageChangeListener pageListener;
    private Toolbar toolbar;
    private View bottomActionBar;
    private TextView beforeAfterButton;
    private TextView cropButton;
    private TextView enhanceButton;
    private TextView rotateButton;

    /**
     * Starts false and is flipped on each onPageShown callback. True means the toolbar is slid in
     * and the navigation bar is shown.
     */
    private boolean barToggled = false;
    /**
     * Records the last state requested by animateBottomBarToggle.
     */
    private boolean barShown;

    /**
     * Fragment of the page now shown. It is set in onPageShownFragment and cleared when that page
     * is hidden, and the edit toggles call setupPage on it.
     */
    AbstractDarkroomPageFragment pageFragment = null;
    PhotoManager photoCollection;

    /**
     * Set together with currentAlbum by loadPhoto and cleared together with it. Most methods here
     * do nothing, or check for null, when it is absent.
     */
    PhotoModel currentPhoto;
    EventSection currentAlbum;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DarkroomContainer.
     */
    public static DarkroomContainer newInstance(int itemIndex) {
        // The position goes into the arguments bundle rather than a field, so onCreate can read it
        // back whenever the framework recreates the fragment.
        DarkroomContainer fragment = new DarkroomContainer();

        Bundle args = new Bundle();
        args.putInt("itemIndex", itemIndex);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Every view and model reference starts null, and itemIndex starts at -1 until onCreate reads
     * the argument.
     */
    public DarkroomContainer() {
        tag = DarkroomContainer.class.getSimpleName();
        itemIndex = -1;
        toolbar = null;
        photoCollection = null;
        currentPhoto = null;
        currentAlbum = null;
        adapter = null;
        viewPager = null;
        pageListener = null;
        bottomActionBar = null;
        beforeAfterButton = null;
        cropButton = null;
        enhanceButton = null;
        rotateButton = null;
        pageFragment = null;
        barShown = true;
        rootView = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without arguments itemIndex stays -1, and that value is what onActivityCreated then
        // passes to setCurrentItem.
        if (getArguments() != null) {
            itemIndex = getArguments().getInt("itemIndex");
        }
    }

    /**
     * The share index comes from the menu switch below: 0 for share, 4 for set-as.
     */
    private void performAction(int shareIndex) {
        // The cast needs the host activity to be a PhotoGridActivity; any other host throws
        // ClassCastException here.
        PhotoSharer sharer = new PhotoSharer(null, (PhotoGridActivity) getActivity());
        sharer.shareSinglePhoto(currentPhoto, currentAlbum, shareIndex);
    }

    final void showDetails() {
        FragmentActivity activity = getActivity();
        // The text comes from the photo model itself; the dialog only displays it.
        String details = currentPhoto.describe(activity);
        new AlertDialog.Builder(activity)
                .setMessage(details)
                .setTitle("Details")
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    // An empty handler is enough, because an AlertDialog button dismisses the
                    // dialog after its listener runs.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    final void confirmDelete() {
        new AlertDialog.Builder(getActivity())
                .setMessage("One photo will be deleted permanently from your camera roll.")
                .setTitle(R.string.action_mode_delete_confirm_prepare)
                .setPositiveButton(R.string.darkroom_delete_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The removal receives a Handler bound to the main looper.
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The photo is removed from the in-memory collection first and deleted
                        // from storage second. The grid activity then refreshes, so the grid and
                        // the pager both drop it.
                        photoCollection.removePhotoByResourceId(handler, currentPhoto.photoResourceId);
                        MediaUtils.deleteImage(getActivity(), currentPhoto.photoResourceId);
                        ((PhotoGridActivity)getActivity()).refreshViews(true);
                        // The adapter rebuilds its pages, so the current position shows the next
                        // photo, or the new last one when the last was deleted.
                        refreshAdapter();
                    }
                })
                .setNegativeButton(R.string.darkroom_delete_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    private void showNotFoundToast(String feature) {
        // The intent_not_found string takes the feature name as its format argument, for example
        // "navigation".
        String toastText = String.format(getString(R.string.intent_not_found), feature);
        Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
    }

    final void openNavigation() {
        // A photo without coords does nothing here; updateNavigateItem already hides the menu
        // entry for such photos.
        if (currentPhoto.coords != null) {
            try {
                Intent navigationIntent = new Intent(Intent.ACTION_VIEW);
                // The URI has the form "geo:0,0?q=lat,lng(label)", and %f prints six decimals.
                // Coords (37.5, -122.25) with title "Park" give
                // "geo:0,0?q=37.500000,-122.250000(Park)", in any locale. Uses the album's default
                // title as the label.
                navigationIntent.setData(Uri.parse(String.format(Locale.US, "geo:0,0?q=%f,%f(%s)", currentPhoto.coords.first, currentPhoto.coords.second, ((PhotoEventItem) currentAlbum.getHeaderData()).defaultTitle)));
                startActivity(navigationIntent);
            } catch (ActivityNotFoundException e) {
                showNotFoundToast("navigation");
            }
        }
    }

    /**
     * Shows the navigate entry only for photos that have coords. findItem returns null when the
     * inflated menu has no such item, and that case is skipped.
     */
    public void updateNavigateItem(PhotoModel currentModel) {
        MenuItem navItem = toolbar.getMenu().findItem(R.id.action_navigate);
        if (navItem != null) {
            navItem.setVisible(currentModel.coords != null);
        }
    }

    /**
     * Maps each toolbar menu id to its action; share and set-as differ only in the index passed to
     * performAction.
     */
    private void setToolbarMenuListener(Toolbar container) {
        container.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean actionHandled = true;
                switch (item.getItemId()) {
                    case R.id.action_share:
                        performAction(0);
                        break;
                    case R.id.action_delete:
                        confirmDelete();
                        break;
                    case R.id.action_set_as:
                        performAction(4);
                        break;
                    case R.id.action_navigate:
                        openNavigation();
                        break;
                    case R.id.action_details:
                        showDetails();
                        break;
                    default:
                        // Returning false for unknown ids leaves those items to other handlers.
                        actionHandled = false;
                        break;
                }
                return actionHandled;
            }
        });
    }

    @Override
    public void onPause() {
        // Edits are saved before the fragment pauses, while currentPhoto is still set.
        saveModel();
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Edits are saved only when the fragment becomes hidden, not when it is shown again.
        if(hidden) {
            saveModel();
        }
        super.onHiddenChanged(hidden);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_darkroom, container, false);

        toolbar = (Toolbar)rootView.findViewById(R.id.toolbar_top);
        if( toolbar != null ) {
            toolbar.inflateMenu(R.menu.darkroom_menu_top);
            // These placeholder title and subtitle strings show until updateTitle runs for the
            // first loaded photo.
            toolbar.setTitle("San Mateo, California");
            toolbar.setSubtitle("5th Nov, 2014");
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PhotoGridActivity)getActivity()).onBackPressed();
                }
            });
            setToolbarMenuListener(toolbar);
        }

        bottomActionBar = rootView.findViewById(R.id.darkroom_bottom_actionbar);
        // The four edit buttons are looked up inside the bottom bar, so the layout must nest them
        // there or the click listeners below throw NullPointerException.
        beforeAfterButton = (TextView)bottomActionBar.findViewById(R.id.beforeafterbutton);
        cropButton = (TextView)bottomActionBar.findViewById(R.id.cropbutton);
        enhanceButton = (TextView)bottomActionBar.findViewById(R.id.enhancebutton);
        rotateButton = (TextView)bottomActionBar.findViewById(R.id.rotatebutton);
        beforeAfterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBeforeAfter();
            }
        });
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAutoCrop();
            }
        });
        enhanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAutoEnhance();
            }
        });
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAutoRotate();
            }
        });

        // Logs the system UI flags of the freshly inflated root view, one line per flag.
        int flags = rootView.getSystemUiVisibility();
        logSystemUiFlags(flags);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host application must be the app's own Application subclass, because it supplies
        // both the photo store and event tracking.
        final Application context = ((Application)getActivity().getApplication());
        photoCollection = context.getPhotoStore();

        // The adapter uses the child fragment manager, so each page is a fragment nested inside
        // this one.
        adapter = new PhotoPagerAdapter(getChildFragmentManager(), (Application)getActivity().getApplication(), photoCollection);
        viewPager = (ViewPager) rootView.findViewById(R.id.darkroom_view_pager);

        if(adapter != null) {
            viewPager.setAdapter(adapter);
        }
        // Keeps one page on each side alive beside the current one.
        viewPager.setOffscreenPageLimit(1);
        // Puts a 40 pixel gap between neighbouring pages while swiping.
        viewPager.setPageMargin(40);

        if( adapter instanceof PhotoPagerAdapter ) {
            ((PhotoPagerAdapter)adapter).setListener(new DarkroomPageListener() {
                @Override
                public void onPageShown(int page, int section, int item, View container) {
                    // toggleBarVisible must run first, because updateSystemUi and animateToolbar
                    // both read the freshly flipped barToggled.
                    toggleBarVisible();
                    updateSystemUi();
                    animateToolbar();
                }

                @Override
                public void onPageSelectedWithView(int page, int section, int item, View container) {
                    // The before/after toggle also runs whenever a page is selected with its view;
                    // it returns early while no photo is loaded.
                    toggleBeforeAfter();
                }

                @Override
                public void onPageShownFragment(int position, int section, int item, AbstractDarkroomPageFragment fragment) {
                    // pageFragment is stored before loadPhoto, so the button refresh and any later
                    // toggle reach the new page.
                    pageFragment = fragment;
                    loadPhoto(position);
                    if (currentPhoto != null) {
                        refreshButtons();
                        updateTitle();
                        updateNavigateItem(currentPhoto);
                    }

                    // An event is tracked only while this fragment is visible, so pages shown
                    // while it is hidden are not counted.
                    if (DarkroomContainer.this.isVisible()) {
                        context.trackActionEvent("Darkroom", "Photo", "Viewed");
                    }
                }

                @Override
                public void onPageHidden(int position, int section, int item) {
                    // Only the page at the current position is handled here. saveModel runs before
                    // the fields are cleared because it needs currentPhoto.
                    if(position == itemIndex) {
                        if( isVisible() ) {
                            saveModel();
                        }
                        pageFragment = null;
                        currentPhoto = null;
                        currentAlbum = null;
                        // animateBottomBar only switches the progress bar view, not the edit bar.
                        animateBottomBar(false);
                    }
                }

                @Override
                public void onPageSelected(int position, int section, int item) {
                    // Shows the progress bar only when the current page is the one reported.
                    if(position == itemIndex) {
                        animateBottomBar(true);
                    }
                }

                @Override
                public void onPageReset(int position, int section, int item) {
                    if(position == itemIndex) {
                        animateBottomBar(false);
                    }
                }

                @Override
                public void onPageRemoved(int position, int section, int item) {
                    if(position == itemIndex) {
                        animateBottomBar(false);
                    }
                }
            });
        }
        // Starts on the requested position once the adapter and the page listener are in place.
        viewPager.setCurrentItem(itemIndex);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // no photo loaded yet
        if( currentPhoto != null ) {
            if ( isImageDisplayed() ) {
                animateBottomBarToggle(true);
            } else {
                animateBottomBarToggle(false);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Uses reflection on the support Fragment's private mChildFragmentManager and sets it
            // to null for this instance after detach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            // Both reflection failures are rethrown unchecked, so if the field is missing or not
            // accessible, onDetach crashes instead of continuing silently.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops every view and model reference once the view is gone. itemIndex is kept, so a
        // rebuilt view opens at the last loaded position.
        super.onDestroyView();
        rootView = null;
        viewPager = null;
        adapter = null;
        currentPhoto = null;
        bottomActionBar = null;
        beforeAfterButton = null;
        cropButton = null;
        enhanceButton = null;
        rotateButton = null;
        pageFragment = null;
        photoCollection = null;
        toolbar = null;
        currentAlbum = null;
    }

    /**
     * onActivityCreated replaces this value with the application's store when the view is rebuilt.
     */
    public void setPhotoCollection(PhotoManager newCollection) {
        this.photoCollection = newCollection;
    }

    public void refreshAdapter() {
        // Does nothing while no view exists, since onDestroyView nulls the adapter.
        if( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing while no view exists; smooth chooses between a scroll animation and a jump.
     */
    public void setPage(int page, boolean smooth) {
        if( viewPager != null ) {
            viewPager.setCurrentItem(page, smooth);
        }
    }

    /**
     * Turns a flat position into a section and an index within it. If getSectionPosition(7)
     * returns (1, 2), the album is active section 1 and the photo is item 2 of that section.
     */
    final void loadPhoto(int position) {
        itemIndex = position;
        Pair<Integer, Integer> eventPos = photoCollection.getSectionPosition(itemIndex);
        currentAlbum = photoCollection.getActiveSections().get(eventPos.first);
        currentPhoto = (PhotoModel)currentAlbum.getDataAtIndex((int) eventPos.second);
    }

    public int getItemIndex() {
        return itemIndex;
    }

    /**
     * Replaces only the photo; currentAlbum and itemIndex keep their values.
     */
    public void setPhoto(PhotoModel photo) {
        currentPhoto = photo;
    }

    /** Immersive mode is lost while the window is unfocused, so it is applied again on focus. */
    public void setWindowFocused(boolean hasFocus) {
        if (hasFocus) {
            updateSystemUi();
        }
    }

    /** Shows the toolbar and the bottom bar, hidden while the photo zooms in. */
    public void showContent() {
        setControlsVisibility(View.VISIBLE);
    }

    /** Hides the toolbar and the bottom bar, undoing any fade so they come back opaque. */
    public void hideContent() {
        setControlsVisibility(View.INVISIBLE);
    }

    /**
     * Applies the same visibility to the toolbar and the bottom bar, skipping either one while it
     * is null.
     */
    private void setControlsVisibility(int visibility) {
        for (View control : new View[] { toolbar, bottomActionBar }) {
            if (control != null) {
                // Hiding cancels any running fade and restores full alpha, so the next showContent
                // does not bring back a half-faded bar.
                if (visibility != View.VISIBLE) {
                    control.animate().cancel();
                    control.setAlpha(1f);
                }
                control.setVisibility(visibility);
            }
        }
    }

    /** Brings the title and the edit buttons up to date with the current photo. */
    public void refreshContent() {
        if (currentPhoto != null) {
            refreshButtons();
            updateTitle();
        }
    }

    /** Fades the toolbar and the bottom bar out (or back in) over the given milliseconds. */
    public void fadeControls(boolean fadeOut, int duration) {
        // The alpha animates to 0 when fading out and to 1 otherwise. setListener(null) clears any
        // listener left on the view's animator by an earlier animation.
        for (View control : new View[] { toolbar, bottomActionBar }) {
            if (control != null) {
                control.animate().alpha(fadeOut ? 0f : 1f).setDuration(duration).setListener(null);
            }
        }
    }

    /**
     * Does nothing while the fragment has no view. INVISIBLE keeps the progress bar's layout
     * space.
     */
    private void animateBottomBar(boolean visible) {
        View container = getView();
        if (container != null) {
            View bar = container.findViewById(R.id.darkroom_progress_bar);
            bar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Resets the toggle, so the next onPageShown flips it to true and the bars slide in.
     */
    public void clearBarToggle() {
        barToggled = false;
    }

    /**
     * Sets the overlay alpha of the page's AnimatedCropImageView only when rectVisible is true.
     * False, a missing page or a view of another type changes nothing.
     */
    public void setCropImage(boolean rectVisible, int overlayAlpha) {
        if( pageFragment != null ) {
            View pageView = pageFragment.getView();
            if (pageView != null) {
                View cropChild = pageView.findViewById(R.id.darkroom_imageview);
                if( rectVisible ) {
                    if (cropChild != null && cropChild instanceof AnimatedCropImageView) {
                        final AnimatedCropImageView imageView = (AnimatedCropImageView) cropChild;
                        imageView.setOverlayAlpha(overlayAlpha);
                    }
                }
            }
        }
    }

    public void toggleBarVisible() {
        barToggled = !barToggled;
    }

    public void animateToolbar() {
        // The measured height is 0 before the first layout pass. With a height of 168, the toolbar
        // slides to -168, just off the top edge, when not toggled, and to 0 when toggled.
        float barHeight = toolbar.getMeasuredHeight();
        float ty = barToggled ? 0 : -barHeight;
        // In landscape the navigation bar sits on the side, so right padding of its width keeps
        // toolbar items clear of it; in portrait the padding is 0.
        toolbar.setPadding(0, 0, isPortrait(getActivity()) ? 0 : getNavigationBarHeight(getActivity()), 0);
        // Alpha is forced back to 1, which also undoes any earlier fadeControls.
        toolbar.animate().translationY(ty).alpha(1.0f)
                .setDuration(160)
                .setInterpolator(barToggled ? new DecelerateInterpolator() : new AccelerateInterpolator())
                .setListener(null);

        if( currentPhoto != null ) {
            // The bottom bar follows the toolbar in, but only for image content; otherwise it
            // slides out.
            if ( barToggled && isImageDisplayed() ) {
                animateBottomBarToggle(true);
            } else {
                animateBottomBarToggle(false);
            }
        }
    }

    /**
     * Returns 0 when the device reports both hardware back and home keys. Otherwise it reads the
     * system navigation_bar_height dimen, or navigation_bar_width for any rotation other than
     * ROTATION_0, and returns 0 if that resource is not found.
     */
    public static int getNavigationBarHeight(Activity activity) {
        int result = 0;
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        if(!hasBackKey || !hasHomeKey) {
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (activity.getWindowManager().getDefaultDisplay().getRotation() > 0)
                resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    public static boolean isPortrait(Activity activity) {
        // Surface.ROTATION_0 and ROTATION_180 count as portrait.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    /**
     * Visible in portrait lifts the bar by the navigation bar height, visible in landscape puts it
     * at 0, and hidden pushes it down by its own height. With navHeight 144 and barHeight 200,
     * portrait visible gives -144 and hidden gives 200.
     */
    private void animateBottomBarToggle(boolean visible) {
        float barHeight = bottomActionBar.getMeasuredHeight();
        float navHeight = getNavigationBarHeight(getActivity());
        boolean portrait = isPortrait(getActivity());
        float ty = visible ? -(portrait ? navHeight : 0) : barHeight;
        bottomActionBar.animate().translationY(ty).alpha(1.0f)
                .setDuration(260)
                .setInterpolator(visible ? new DecelerateInterpolator() : new AccelerateInterpolator())
                .setListener(null);
        barShown = visible;
    }

    final void toggleBeforeAfter() {
        if (currentPhoto == null) {
            return;
        }
        // Switches between the original and the edited image and marks the model unsaved, so
        // saveModel writes it later.
        currentPhoto.keepOriginal = !currentPhoto.keepOriginal;
        currentPhoto.saved = false;
        // Leaving "before" with nothing enabled would show the same image. In that case all three
        // edits are switched on, as manual overrides so applyAutoDefaults does not switch them
        // off again, and "after" differs.
        if (!currentPhoto.applyCrop && !currentPhoto.applyEnhance && !currentPhoto.applyRotate && !currentPhoto.keepOriginal) {
            currentPhoto.applyCrop = true;
            currentPhoto.applyEnhance = true;
            currentPhoto.applyRotate = true;
            currentPhoto.manualOverrideEnhance = true;
            currentPhoto.manualOverrideCrop = true;
            currentPhoto.manualOverrideRotate = true;
        }
        // refreshButtons can force keepOriginal back to true when every edit is off, and the toast
        // below reads the value it leaves.
        refreshButtons();
        int msgId = currentPhoto.keepOriginal ? R.string.darkroom_show_before_toast : R.string.darkroom_show_after_toast;
        ((PhotoGridActivity) getActivity()).showToast(getText(msgId), R.color.darkroom_bottom_actionbar);
        // Needs pageFragment, which onPageShownFragment sets. The currentPhoto check above covers the
        // released-page case, because onPageHidden clears both together.
        pageFragment.setupPage();
    }

    /**
     * From "before", this switches to crop alone and sets all three overrides so applyAutoDefaults
     * keeps the other two off. Otherwise only crop flips, with its own override set.
     */
    final void toggleAutoCrop() {
        if (currentPhoto == null) {
            return;
        }
        if (currentPhoto.keepOriginal) {
            currentPhoto.applyRotate = false;
            currentPhoto.applyEnhance = false;
            currentPhoto.applyCrop = true;
            currentPhoto.manualOverrideEnhance = true;
            currentPhoto.manualOverrideCrop = true;
            currentPhoto.manualOverrideRotate = true;
            currentPhoto.keepOriginal = false;
            currentPhoto.saved = false;
        } else {
            // For example, with crop on and "after" shown, this turns crop off. If enhance and
            // rotate are also off, refreshButtons then switches the photo to "before".
            currentPhoto.applyCrop = !currentPhoto.applyCrop;
            currentPhoto.saved = false;
            currentPhoto.manualOverrideCrop = true;
            if (currentPhoto.applyCrop) {
                currentPhoto.keepOriginal = false;
            }
        }
        refreshButtons();
        CharSequence toastMsg = getText(currentPhoto.applyCrop ? R.string.auto_crop_on_toast : R.string.auto_crop_off_toast);
        ((PhotoGridActivity) getActivity()).showToast(toastMsg, R.color.darkroom_bottom_actionbar);
        pageFragment.setupPage();
    }

    /**
     * From "before", this switches to enhance alone with all three overrides set. Otherwise
     * enhance flips and its override is set.
     */
    final void toggleAutoEnhance() {
        if (currentPhoto == null) {
            return;
        }
        if (currentPhoto.keepOriginal) {
            currentPhoto.applyRotate = false;
            currentPhoto.applyCrop = false;
            currentPhoto.applyEnhance = true;
            currentPhoto.manualOverrideEnhance = true;
            currentPhoto.manualOverrideCrop = true;
            currentPhoto.manualOverrideRotate = true;
            currentPhoto.keepOriginal = false;
            currentPhoto.saved = false;
        } else {
            currentPhoto.applyEnhance = !currentPhoto.applyEnhance;
            currentPhoto.saved = false;
            currentPhoto.manualOverrideEnhance = true;
            if (currentPhoto.applyCrop) {
                currentPhoto.keepOriginal = false;
            }
        }
        refreshButtons();
        CharSequence toastMsg = getText(currentPhoto.applyEnhance ? R.string.auto_enhance_on_toast : R.string.auto_enhance_off_toast);
        ((PhotoGridActivity) getActivity()).showToast(toastMsg, R.color.darkroom_bottom_actionbar);
        pageFragment.setupPage();
    }

    /**
     * From "before", this switches to rotate alone with all three overrides set. Otherwise rotate
     * flips and its override is set.
     */
    final void toggleAutoRotate() {
        if (currentPhoto == null) {
            return;
        }
        if (currentPhoto.keepOriginal) {
            currentPhoto.applyCrop = false;
            currentPhoto.applyEnhance = false;
            currentPhoto.applyRotate = true;
            currentPhoto.manualOverrideEnhance = true;
            currentPhoto.manualOverrideCrop = true;
            currentPhoto.manualOverrideRotate = true;
            currentPhoto.keepOriginal = false;
            currentPhoto.saved = false;
        } else {
            currentPhoto.applyRotate = !currentPhoto.applyRotate;
            currentPhoto.saved = false;
            currentPhoto.manualOverrideRotate = true;
            if (currentPhoto.applyCrop) {
                currentPhoto.keepOriginal = false;
            }
        }
        refreshButtons();
        CharSequence toastMsg = getText(currentPhoto.applyRotate ? R.string.auto_rotate_on_toast : R.string.auto_rotate_off_toast);
        ((PhotoGridActivity) getActivity()).showToast(toastMsg, R.color.darkroom_bottom_actionbar);
        pageFragment.setupPage();
    }

    private boolean isImageDisplayed() {
        // True only when the photo exists, has a content type and its kind is image; the bottom
        // bar is shown only in that case.
        if(currentPhoto != null && (currentPhoto.getContentType() != null && currentPhoto.getContentKind() == PhotoModel.CONTENT_TYPE.image)) {
            return true;
        }
        return false;
    }

    /**
     * Needs a non-null currentPhoto, which every caller checks first. It first resets the options
     * menu and applies preference defaults, then moves the bottom bar if the bars are toggled, and
     * finally colours the buttons.
     */
    final void refreshButtons() {
        getActivity().supportInvalidateOptionsMenu();
        applyAutoDefaults();
        if( barToggled ) {
            if( isImageDisplayed() ) {
                animateBottomBarToggle(true);
            } else {
                animateBottomBarToggle(false);
            }
        }

        Resources res = getResources();
        int highlightColor = res.getColor(R.color.darkroom_icon_text_on);
        int dullColor = res.getColor(R.color.darkroom_icon_text_off);

        // With every edit off, the shown image equals the original, so the state becomes "before".
        if (!currentPhoto.applyCrop && !currentPhoto.applyEnhance && !currentPhoto.applyRotate) {
            currentPhoto.keepOriginal = true;
        }

        // In "before", the three edit buttons are dulled and the before/after button shows the
        // "before" label, highlighted.
        if (currentPhoto.keepOriginal) {
            cropButton.setTextColor(dullColor);
            rotateButton.setTextColor(dullColor);
            enhanceButton.setTextColor(dullColor);
            beforeAfterButton.setText(R.string.darkroom_button_before);
            beforeAfterButton.setTextColor(highlightColor);
        } else {
            cropButton.setTextColor(currentPhoto.applyCrop ? highlightColor : dullColor);
            rotateButton.setTextColor(currentPhoto.applyRotate ? highlightColor : dullColor);
            enhanceButton.setTextColor(currentPhoto.applyEnhance ? highlightColor : dullColor);

            if( !currentPhoto.applyCrop && !currentPhoto.applyEnhance && !currentPhoto.applyRotate ) {
                beforeAfterButton.setText(R.string.darkroom_button_before);
            } else {
                beforeAfterButton.setText(R.string.darkroom_button_after);
            }

            beforeAfterButton.setTextColor(highlightColor);
        }
    }

    final void updateTitle() {
        // The album header must be a PhotoEventItem; both branches read its featured subtitle.
        PhotoEventItem parentItem = (PhotoEventItem)currentAlbum.getHeaderData();
        // Featured albums show the featured title, with a subtitle of "date label • featured
        // subtitle", or just the date label when there is no featured subtitle.
        if (currentAlbum.isFeatured()) {
            // edited
            toolbar.setTitle(parentItem.featuredTitle);
            // With a date label "Nov 5" and a featured subtitle "Beach", the subtitle becomes "Nov
            // 5 • Beach".
            String sub = currentAlbum.shortDateLabel;
            if (parentItem.featuredSubTitle != null) {
                sub += " \u2022 " + parentItem.featuredSubTitle;
            }
            toolbar.setSubtitle(sub);
        } else {
            toolbar.setTitle(currentAlbum.shortDateLabel);
            // Non-featured albums use the date label as the title, and the subtitle may be null.
            toolbar.setSubtitle(parentItem.featuredSubTitle);
        }
    }

    public void saveModel() {
        // Saves only a loaded photo that has unsaved changes, and hands savePhotoUserPrefs a clone
        // rather than currentPhoto itself.
        if (currentPhoto != null && !currentPhoto.saved) {
            PhotoModel clone;
            try {
                clone = (PhotoModel)currentPhoto.clone();
                photoCollection.savePhotoUserPrefs(clone);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each edit that has no manual override takes its preference default. With the crop default
     * on, no crop override and applyCrop false, applyCrop becomes true; an overridden edit keeps
     * its value.
     */
    private void applyAutoDefaults() {
        boolean autoCropDefault = isAutoCropDefault();
        boolean autoRotateDefault = isAutoRotateDefault();
        boolean autoEnhanceDefault = isAutoEnhanceDefault();
        if (!currentPhoto.manualOverrideCrop && !(autoCropDefault == currentPhoto.applyCrop)) {
            currentPhoto.applyCrop = autoCropDefault;
        }
        if (!currentPhoto.manualOverrideRotate && !(autoRotateDefault == currentPhoto.applyRotate)) {
            currentPhoto.applyRotate = autoRotateDefault;
        }
        if (!currentPhoto.manualOverrideEnhance && !(autoEnhanceDefault == currentPhoto.applyEnhance)) {
            currentPhoto.applyEnhance = autoEnhanceDefault;
        }
    }

    /**
     * Each default reads a boolean preference whose key is a string resource, and it is false when
     * the preference was never set.
     */
    private boolean isAutoRotateDefault() {
        Activity activity = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getBoolean(activity.getString(R.string.pref_auto_rotate_on_by_default), false);
    }

    private boolean isAutoCropDefault() {
        Activity activity = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return prefs.getBoolean(activity.getString(R.string.pref_auto_crop_on_by_default), false);
    }

    private boolean isAutoEnhanceDefault() {
        Activity activity = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return prefs.getBoolean(activity.getString(R.string.pref_auto_enhance_on_by_default), false);
    }

    /**
     * Writes one info line per flag, set or unset, for five system UI flags.
     */
    public void logSystemUiFlags(int flags) {
        if ((flags & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            Log.i(tag, "SYSTEM_UI_FLAG_LOW_PROFILE is set");
        } else {
            Log.i(tag, "SYSTEM_UI_FLAG_LOW_PROFILE is unset");
        }
        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
            Log.i(tag, "SYSTEM_UI_FLAG_FULLSCREEN is set");
        } else {
            Log.i(tag, "SYSTEM_UI_FLAG_FULLSCREEN is unset");
        }
        if ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            Log.i(tag, "SYSTEM_UI_FLAG_HIDE_NAVIGATION is set");
        } else {
            Log.i(tag, "SYSTEM_UI_FLAG_HIDE_NAVIGATION is unset");
        }
        if ((flags & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0) {
            Log.i(tag, "SYSTEM_UI_FLAG_IMMERSIVE is set");
        } else {
            Log.i(tag, "SYSTEM_UI_FLAG_IMMERSIVE is unset");
        }
        if ((flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0) {
            Log.i(tag, "SYSTEM_UI_FLAG_IMMERSIVE_STICKY is set");
        } else {
            Log.i(tag, "SYSTEM_UI_FLAG_IMMERSIVE_STICKY is unset");
        }
    }

    public void updateSystemUi() {
        View decor = getActivity().getWindow().getDecorView();
        // FULLSCREEN is always added on top of the decor view's current flags and is never cleared
        // here.
        int uiFlags = decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // While the bars are hidden, the navigation bar is hidden too and IMMERSIVE is set; once
        // they are toggled in, both bits are cleared.
        if(!barToggled) {
            uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            uiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if(!barToggled) {
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            uiFlags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        decor.setSystemUiVisibility(uiFlags);
        logSystemUiFlags(uiFlags);
    }

    /**
     * The visible argument is ignored; the flags come only from barToggled.
     */
    public void onUiChanged(boolean visible) {
        updateSystemUi();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs animateToolbar again, so the toolbar's navigation bar padding matches the new
        // rotation.
        animateToolbar();
    }
}
