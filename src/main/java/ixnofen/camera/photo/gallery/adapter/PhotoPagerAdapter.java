/*
 * Supplies a pager with one page fragment per photo held by a PhotoManager, turning each flat page
 * position into a section and item position. getItem picks a GIF, video or still-photo fragment
 * from the item's content kind and attaches the listener if one has been set. getCount reads the
 * manager's total and, when it differs from the last count seen, notifies the pager; because
 * getItemPosition always answers POSITION_NONE, such a notification makes the pager rebuild every
 * page.
 */
package ixnofen.camera.photo.gallery.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Pair;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.darkroom.AbstractDarkroomPageFragment;
import ixnofen.camera.photo.gallery.darkroom.DarkroomPageFragment;
import ixnofen.camera.photo.gallery.darkroom.DarkroomPageListener;
import ixnofen.camera.photo.gallery.darkroom.GifPageFragment;
import ixnofen.camera.photo.gallery.darkroom.VideoPageFragment;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel.CONTENT_TYPE;

/**
 * Adapter class for managing a list of page fragments, one for each photo, GIF or video
 */
public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    private Application application = null;
    private PhotoManager photoSections = null;
    private FragmentManager fragmentManager = null;
    private DarkroomPageListener listener = null;
    /**
     * Last total read from the manager; it is returned unchanged when there is no manager, and
     * starts at 1.
     */
    private int cachedCount = 1;

    public PhotoPagerAdapter(FragmentManager fm, Application application, PhotoManager photoSections) {
        super(fm);
        this.application = application;
        this.photoSections = photoSections;
        this.fragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {

        /**
         * Get section and item position
         */
        Pair<Integer, Integer> sectionPosition = this.photoSections.getSectionPosition(position);

        PhotoModel photoModel = (PhotoModel) this.photoSections.getActiveSections()
                .get(sectionPosition.first).getDataAtIndex((int) sectionPosition.second);

        AbstractDarkroomPageFragment fragment;
        // The gif and gifsicle kinds share the GIF page; any kind other than these and video falls
        // through to the still-photo page.
        if (photoModel.getContentKind() == PhotoModel.CONTENT_TYPE.gif ||
              photoModel.getContentKind() == PhotoModel.CONTENT_TYPE.gifsicle) {
            fragment = GifPageFragment.newInstance(position,
                    sectionPosition.first, sectionPosition.second);
        }
        else if (photoModel.getContentKind() == CONTENT_TYPE.video) {
            fragment = VideoPageFragment.newInstance(position,
                    sectionPosition.first, sectionPosition.second);
        }
        else {
            fragment = DarkroomPageFragment.newInstance(position, sectionPosition.first, sectionPosition.second);
        }
        // setListener has to be called before pages are created, because each fragment only
        // receives the listener here when it is built.
        if (fragment != null && this.listener != null) {
            fragment.setListener(listener);
        }

        return fragment;
    }

    @Override
    public int getCount() {

        int count;
        if (this.photoSections == null){
            count = this.cachedCount;
        }
        else{
            count = this.photoSections.getTotalPhotoCount();

            // TODO can we be notified of changes here instead?
            if (count != this.cachedCount) {
                this.cachedCount = count;
                notifyDataSetChanged();
            }
        }

        return count;
    }

    public void setListener(DarkroomPageListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing fragment as gone, so after notifyDataSetChanged the
        // pager destroys and recreates all pages instead of keeping them at their old positions.
        return POSITION_NONE;
    }
}
