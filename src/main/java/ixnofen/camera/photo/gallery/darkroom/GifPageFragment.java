/*
 * Shows a GIF item of the darkroom pager as an animated drawable decoded straight from its file.
 * onCreate restores the indices from the arguments, takes the photo store and looks up the photo
 * model. onCreateView then resolves the media URI to a file path and loads it into a GifImageView,
 * and the GIF is loaded again each time the page becomes visible. Taps on the page are tracked and
 * reported to the listener as onPageShown.
 */
package ixnofen.camera.photo.gallery.darkroom;

import android.app.Activity;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.util.MediaUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifPageFragment extends AbstractDarkroomPageFragment
{
    private static String TAG = "DarkroomGifPageFragment";
    private GifImageView gifView;

    /**
     * onCreate reads index, section and item back from these arguments, which keeps the indices
     * right when the system recreates the fragment without this factory.
     */
    public static AbstractDarkroomPageFragment newInstance(int index, int section, int item) {
        GifPageFragment thisFragment = new GifPageFragment();
        thisFragment.pageIndex = index;
        thisFragment.sectionIndex = section;
        thisFragment.itemIndex = item;
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putInt("section", section);
        args.putInt("item", item);
        args.putInt("cache-breaker", new Random().nextInt());
        thisFragment.setArguments(args);
        return thisFragment;
    }

    @Override
    public void loadPhoto() {
        try {
            // Any failure here is only printed, leaving photo as it was (null on first load), and
            // loadGif then leaves the view empty.
            photo = (PhotoModel) photoSource.getActiveSections().get(sectionIndex).getDataAtIndex(itemIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            pageIndex = args.getInt("index");
            sectionIndex = args.getInt("section");
            itemIndex = args.getInt("item");
        }
        else {
            Log.d(TAG, "onCreate() NO ARGS!!");
        }

        // The store must be set before loadPhoto, which indexes into its active sections.
        photoSource = ((Application)getActivity().getApplication()).getPhotoStore();
        loadPhoto();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_darkroom_gif_page, container, false);
        gifView = (GifImageView) view.findViewById(R.id.gif_view);
        // onCreate has already tried to load photo; if that failed, loadGif returns early and the
        // view stays empty.
        loadGif();
        return view;
    }

    /**
     * Does nothing; loading is driven by onCreateView and setUserVisibleHint.
     */
    @Override
    public void setupPage() {
    }

    @Override
    public void setUserVisibleHint(boolean visibleToUser) {
        super.setUserVisibleHint(visibleToUser);

        if (!visibleToUser) {
            if (gifView != null) {
            }
        }
        else {
            // gifView is null before onCreateView, so an early hint does nothing; after that, each
            // hint to visible builds a fresh GifDrawable from the file.
            if (gifView != null) {
                loadGif();
            }
        }
    }

    private void loadGif() {
        if (photo == null) {
            return;
        }
        // The MediaStore id becomes a content URI and then a file path, because the GifDrawable
        // here is built from a File.
        Uri photoUri = MediaUtils.getImageUri(photo.photoResourceId);
        try
        {
            String path = MediaUtils.getFilePath(getActivity(), photoUri);
            File gifFile = new File(path);
            GifDrawable gifFromFile = new GifDrawable(gifFile);
            gifView.setImageDrawable(gifFromFile);
        }
        catch(CursorIndexOutOfBoundsException e)
        {
            // A cursor miss while resolving the path, or a failed decode, is only logged, and the
            // view keeps whatever drawable it had.
            Log.e(TAG, e.toString());
        }
        catch(IOException ioe)
        {
            Log.e(TAG, ioe.toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        photoSource = ((Application)activity.getApplication()).getPhotoStore();

        // A tap on the page sends the same onPageShown event as a tap on a photo page.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Application)activity.getApplication()).trackActionEvent("Darkroom", "Tap", "enhancement controls");
                if (listener != null) {
                    listener.onPageShown(pageIndex, sectionIndex, itemIndex, view);
                }
            }
        });
    }
}
