/*
 * Shows a video item of the darkroom pager as a thumbnail with a play button that hands the video
 * to an external viewer through an ACTION_VIEW intent. onCreate restores the indices from the
 * arguments and looks up the photo model, and onCreateView inflates the layout and wires the play
 * button. onActivityCreated then wires page taps to the listener and loads the thumbnail through
 * the hosting CacheActivity. If the first lookup left the model null, loading the thumbnail tries
 * the lookup once more.
 */
package ixnofen.camera.photo.gallery.darkroom;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Random;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.activities.CacheActivity;
import ixnofen.camera.photo.gallery.util.MediaUtils;

public class VideoPageFragment extends AbstractDarkroomPageFragment
{
    static String TAG = "DarkroomVideoPageFragment";

    private ImageView videoView;
    private ImageView playButton;

    /**
     * The indices are mirrored into the arguments so onCreate can restore them; the random
     * cache-breaker value makes each instance's bundle differ.
     */
    public static AbstractDarkroomPageFragment newInstance(int index, int section, int item) {
        VideoPageFragment thisFragment = new VideoPageFragment();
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
            // Any exception from the lookup or the cast is only printed, and photo keeps its
            // previous value.
            photo = (PhotoModel) photoSource.getActiveSections().get(sectionIndex).getDataAtIndex(itemIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing; the thumbnail is loaded from onActivityCreated.
     */
    @Override
    public void setupPage() {
    }

    /**
     * Retries the lookup when photo is still null, giving a failed lookup in onCreate one more
     * chance.
     */
    void loadThumbnail() {
        if (photo == null) {
            loadPhoto();
        }
        if (photo != null) {
            ((CacheActivity)getActivity()).loadImage(photo, 1, videoView, false);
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

        // Must come before loadPhoto, which reads from the store.
        photoSource = ((Application)getActivity().getApplication()).getPhotoStore();
        loadPhoto();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_darkroom_video_page, container, false);
        videoView = (ImageView) view.findViewById(R.id.darkroom_video_imageview);
        playButton = (ImageView) view.findViewById(R.id.play_button_view);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Without a photo (its lookup failed) there is nothing to play.
                if (photo == null) {
                    return;
                }
                // open an external viewer for the video
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Built from the external Files collection and the MediaStore id; the resolved
                    // path below is only logged, while the intent carries the URI with the photo's
                    // own content type.
                    Uri videoUri = Uri.parse(MediaStore.Files.getContentUri("external").toString()
                            + "/" + photo.photoResourceId);
                    String videoPath = MediaUtils.getFilePath(getActivity(), videoUri);
                    Log.d(TAG, "uri: " + videoUri + ", path=" + videoPath);

                    intent.setDataAndType(videoUri, photo.getContentType());
                    startActivity(intent);
                }
                catch(ActivityNotFoundException ex)
                {
                    // Thrown when no installed app handles this URI and type; showNotFound handles
                    // the message.
                    showNotFound("video");
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        photoSource = ((Application)activity.getApplication()).getPhotoStore();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Application)activity.getApplication()).trackActionEvent("Darkroom", "Tap", "enhancement controls");
                if (listener != null) {
                    listener.onPageShown(pageIndex, sectionIndex, itemIndex, view);
                }
            }
        });

        // Runs after onCreateView, so videoView is already set when the thumbnail loads into it.
        loadThumbnail();
    }

    @Override
    public void onDestroyView() {
        // The view references are dropped before the superclass's teardown.
        videoView = null;
        playButton = null;
        super.onDestroyView();
    }
}
