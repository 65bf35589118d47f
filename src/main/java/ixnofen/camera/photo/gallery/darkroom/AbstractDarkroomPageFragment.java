/*
 * Base class for a darkroom page that shows one photo. In onCreate it reads its page, section and
 * item positions from the fragment arguments, takes the photo store from the Application, and
 * loads the matching PhotoModel. Visibility changes are passed to the listener together with those
 * positions, and preparing the options menu hands the photo to the parent container. Subclasses
 * supply setupPage.
 */
package ixnofen.camera.photo.gallery.darkroom;

import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.ui.TouchImageView;

public abstract class AbstractDarkroomPageFragment extends Fragment {

    protected static final String mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();

    /**
     * userVisible holds the last value given to setUserVisibleHint.
     */
    protected boolean loaded = false, selected = false, userVisible = false;
    /**
     * These stay -1 until onCreate finds arguments, and remain -1 when there are none.
     */
    protected int pageIndex = -1, sectionIndex = -1, itemIndex = -1;

    protected PhotoManager photoSource = null;
    protected PhotoModel photo = null;
    protected View view = null;
    protected TouchImageView imageView = null;

    protected DarkroomPageListener listener = null;

    public abstract void setupPage();

    protected void showNotFound(String errorMsg) {
        String message = String.format(getString(R.string.intent_not_found), errorMsg);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        // With no listener set, visibility changes are recorded in userVisible but not reported.
        if (listener != null) {
            if (userVisible) {
                listener.onPageShownFragment(pageIndex, sectionIndex, itemIndex, this);
            } else {
                listener.onPageHidden(pageIndex, sectionIndex, itemIndex);
            }

        }
    }

    public void setListener(DarkroomPageListener pageListener) {
        listener = pageListener;
    }

    public void setPhotoSource(PhotoManager store) {
        photoSource = store;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hand the current photo to the parent container
        DarkroomContainer container = (DarkroomContainer) getParentFragment();
        // The parent fragment must be a DarkroomContainer, or the cast throws; a null parent fails
        // at setPhoto.
        container.setPhoto(photo);
        super.onPrepareOptionsMenu(menu);
    }

    public void loadPhoto() {
        // Any failure, such as an index out of range or a null photoSource, is printed and leaves
        // photo unchanged, which is null on first load.
        try {
            EventSection event = photoSource.getActiveSections().get(sectionIndex);
            photo = (PhotoModel) event.getDataAtIndex(itemIndex);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // This must be enabled, or onPrepareOptionsMenu is never called and the container never
        // receives the photo.
        setHasOptionsMenu(true);


        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 for a missing key, so a bundle that lacks a key yields 0
            // rather than -1.
            pageIndex = args.getInt("index");
            sectionIndex = args.getInt("section");
            itemIndex = args.getInt("item");
        } else {
            Log.d("AbstractDarkroomPageFragment", "onCreate() NO ARGS!!");
        }
        Log.d("AbstractDarkroomPageFragment", "onCreate() index=" + pageIndex + " section=" + sectionIndex + ", item=" + itemIndex);

        // loadPhoto reads photoSource, so the store must be set first.
        setPhotoSource(((Application)getActivity().getApplication()).getPhotoStore());

        loadPhoto();
    }
}
