/*
 * Shows one photo page of the darkroom pager: a thumbnail placeholder first, then a full bitmap
 * rendered off the main thread by RenderTask according to the photo's flags. The fragment and its
 * RenderTask share currentState, previousState and previousBitmap. Together these form a two-slot
 * cache keyed by photo.flagHash(), so toggling between two flag combinations swaps bitmaps instead
 * of rendering again. onActivityCreated wires the image view and starts the first render for a
 * visible page, and later visibility hints either re-render or cancel and drop the cache. Each new
 * render first cancels the old one, so the page keeps at most one task.
 */
package ixnofen.camera.photo.gallery.darkroom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.activities.CacheActivity;
import ixnofen.camera.photo.gallery.task.PriorityAsyncTask;
import ixnofen.camera.photo.gallery.ui.TouchImageView;

public class DarkroomPageFragment extends AbstractDarkroomPageFragment
{
    private static String TAG = "DarkroomPageFragment";

    // state hashes of the shown and the previous bitmap; -1 means the placeholder
    int currentState = -1;
    int previousState = -1;
    /**
     * Bitmap that was on screen for previousState; filled by RenderTask.showResult and by the swap
     * in showEdited, and recycled in onDestroyView.
     */
    Bitmap previousBitmap = null;

    /**
     * The one render in flight, or null; cancelRender and onDestroyView clear it.
     */
    private RenderTask renderTask = null;

    @Override
    public void setListener(DarkroomPageListener pageListener) {
        this.listener = pageListener;
    }

    /**
     * Loads the thumbnail through the hosting CacheActivity, looking up the photo model first if
     * needed; if that lookup leaves photo null, nothing is shown.
     */
    void showPlaceholder() {
        Log.d(TAG, "populateWithPlaceholder() index=" + pageIndex + " section=" + sectionIndex + ", item=" + itemIndex);
        if (photo == null) {
            loadPhoto();
        }
        if (photo != null) {
            ((CacheActivity)getActivity()).loadImage(photo, 1, imageView, false);
        }
    }

    /**
     * Brings imageView to the photo's current flag state: a hash equal to currentState does
     * nothing, a hash equal to previousState swaps in the cached bitmap, and any other hash starts
     * a new RenderTask.
     */
    void showEdited()
    {
        Log.d(TAG, "populateWithEdited() index=" + pageIndex + " section=" + sectionIndex + ", item=" + itemIndex);
        // Cancelling first means a render for an older flag state cannot land on screen after the
        // one requested now.
        cancelRender();

        if (photo == null) {
            loadPhoto();
        }

        if (photo != null) {
            int newState = photo.flagHash();
            // short cut if the requested image is already shown
            if (newState != currentState) {
                // Example: A was rendered, then B, so currentState=B and previousState=A with A's
                // bitmap cached; asking for A again shows A's bitmap and stores B's hash and
                // bitmap as the new previous pair, so toggling back to B is also free.
                if (newState == previousState) {
                    if (currentState != -1) {
                        Bitmap shownBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                        previousState = currentState;
                        currentState = newState;
                        imageView.setImageBitmap(previousBitmap);
                        previousBitmap = shownBitmap;
                    }
                    else {
                        // We are back to the initial state
                        currentState = newState;
                        // previousState and previousBitmap are left unchanged here, so both still
                        // describe the bitmap now on screen.
                        imageView.setImageBitmap(previousBitmap);
                    }
                }
                else  {
                    // show the original placeholder as necessary,
                    // otherwise keep the current bitmap drawing
                    if (photo.keepOriginal)
                    {
                        // The rendered bitmap moves into the previous slot and currentState
                        // becomes -1, so showResult will not later cache the placeholder as if it
                        // were a rendered state.
                        if (currentState != -1) {
                            previousState = currentState;
                            previousBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                            currentState = -1;
                        }
                        showPlaceholder();
                    }

                    // The render also runs when keepOriginal is set; RenderTask then skips rotate,
                    // crop and enhance, so the result is the unaltered photo.
                    renderTask = new RenderTask(this, getActivity(), imageView);
                    renderTask.executeOnExecutor(PriorityAsyncTask.PRIORITY_EXECUTOR, photo);
                }
            }
        }
    }

    @Override
    public void setupPage() {
        showEdited();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() index=" + pageIndex + " section=" + sectionIndex + ", item=" + itemIndex);
        view = inflater.inflate(R.layout.fragment_darkroom_page, container, false);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean visibleToUser) {
        Log.d(TAG, "setUserVisibleHint() index=" + pageIndex + " section=" + sectionIndex + ", item=" + itemIndex
                + ",visibleToUser=" + visibleToUser + ", shown=" + selected);
        super.setUserVisibleHint(visibleToUser);

        // Only a fragment whose view already exists reacts; otherwise selected is cleared and
        // onActivityCreated does the first population later.
        if (getView() != null) {
            selected = true;

            // The branch reads the inherited userVisible field rather than the visibleToUser
            // argument.
            if (userVisible) {
                setupPage();
            }
            else {
                // A page leaving view stops its render and forgets the cached previous bitmap, so
                // coming back renders again unless currentState still matches.
                cancelRender();

                // invalidate the cached bitmap
                previousState = -1;
                previousBitmap = null;
            }
        }
        else {
            selected = false;
        }
    }

    /**
     * The indices are set on the new instance and also stored in its arguments; the random
     * cache-breaker value makes each instance's bundle differ even for the same index, section and
     * item.
     */
    public static AbstractDarkroomPageFragment newInstance(int index, int section, int item)
    {
        DarkroomPageFragment mFragment = new DarkroomPageFragment();
        mFragment.pageIndex = index;
        mFragment.sectionIndex = section;
        mFragment.itemIndex = item;
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putInt("section", section);
        args.putInt("item", item);
        args.putInt("cache-breaker", new Random().nextInt());
        mFragment.setArguments(args);
        return mFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated() index=" + pageIndex + " section=" + sectionIndex + ", item=" + itemIndex);
        final Activity activity = getActivity();
        photoSource = ((Application)activity.getApplication()).getPhotoStore();
        imageView = (TouchImageView)view.findViewById(R.id.darkroom_imageview);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Application)activity.getApplication()).trackActionEvent("Darkroom", "Tap", "enhancement controls");
                if (listener != null) {
                    listener.onPageShown(pageIndex, sectionIndex, itemIndex, view);
                }
            }
        });

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((Application)activity.getApplication()).trackActionEvent("Darkroom", "Tap", "toggle Lumified/original fullscreen");
                if (listener != null) {
                    listener.onPageSelectedWithView(pageIndex, sectionIndex, itemIndex, v);
                }
                return true;
            }
        });

        // populate with placeholder image (thumbnail)
        showPlaceholder();

        // Only the visible page starts a render here; other pages wait for setUserVisibleHint.
        if (userVisible) {
            imageView.setAnimationDuration(150);
            showEdited();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelRender();
    }

    private void cancelRender() {
        if (renderTask != null) {
            // cancel(true) also asks for the running background work to be interrupted; the task's
            // own isCancelled checks recycle intermediate bitmaps.
            renderTask.cancel(true);
            renderTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Views and state hashes are reset so a recreated view starts from the placeholder state;
        // only previousBitmap is recycled here, not the bitmap the view was showing.
        view = null;
        imageView = null;
        photo = null;
        photoSource = null;
        renderTask = null;

        currentState = -1;
        previousState = -1;

        if (previousBitmap != null) {
            previousBitmap.recycle();
            previousBitmap = null;
        }
    }

    /**
     * Nothing beyond the superclass is saved, so the state hashes and the cached bitmap do not
     * survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
