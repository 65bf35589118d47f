/*
 * Runs an onboarding walkthrough in which stages are read from a JSON asset and each stage shows
 * two positioned captions over a raw video clip. onCreateView binds the views, loads the stages
 * and shows stage 0 paused behind an intro overlay. The shared nextClickListener then advances
 * stageIndex: it dismisses the intro, steps through the stages with showStage, and past the last
 * stage shows a permissions overlay (skipped under TutorialActivity), then an outro overlay that
 * saves the upload switch, and finally ends the tutorial through the host activity. The repeat
 * button replays the current clip and fades in when a clip completes. Button presses and clip
 * completions are reported through Application.trackEvent.
 */
package ixnofen.camera.photo.gallery.darkroom;

import android.animation.Animator;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.activities.TutorialActivity;
import ixnofen.camera.photo.gallery.ui.FloatingActionButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorialFragment extends Fragment {
    /**
     * Used as the log tag here and in VideoErrorListener's log message.
     */
    final String tag = TutorialFragment.class.getSimpleName();

    /**
     * Asset read by loadStages; its root object holds a "stages" array.
     */
    private final static String TUTORIAL_FILE = "tutorial.json";

    FrameLayout container;
    TextView primaryText;
    private TextView secondaryText;
    ViewGroup secondaryTextContainer;
    VideoView videoView;
    VideoErrorListener videoErrorListener;
    /**
     * Filled once by loadStages in onCreateView; stays null if that call throws.
     */
    List<TutorialStage> stages;
    SwitchCompat uploadCheckBox;

    FloatingActionButton introButton, nextButton, repeatButton;

    private FragmentActivity hostActivity;
    /**
     * Position in the walkthrough: values below stages.size() select a stage, stages.size() is the
     * permissions overlay, stages.size()+1 is the outro, and a click beyond that finishes.
     */
    int stageIndex = 0;

    /**
     * Shared by the intro and next buttons; which step it takes depends on overlay visibility and
     * stageIndex.
     */
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A JSONException here only drops the analytics event; navigation below still runs.
            try {
                JSONObject params = new JSONObject();
                params.put("stage", stageIndex);
                params.put("action", "next");
                
                Application app = (Application)getActivity().getApplication();
                app.trackEvent("Onboarding", params);
            } catch (JSONException e) {
            }

            fadeOutRepeatButton();
            // Stage 0 was loaded paused under the intro overlay, so the first click only uncovers
            // it and plays the clip from the start instead of advancing.
            if (introOverlay.getVisibility() == View.VISIBLE) {
                introOverlay.setVisibility(View.GONE);
                introButton.setVisibility(View.GONE);
                secondaryTextContainer.setVisibility(View.VISIBLE);
                videoView.seekTo(1);
                videoView.start();
            } else {
                stageIndex++;
                // Under TutorialActivity the permissions step is skipped: with 3 stages, leaving
                // stage 2 gives 3, which is bumped to 4 and lands in the outro branch.
                if (stageIndex == stages.size() && getActivity() instanceof TutorialActivity) {
                    stageIndex++;
                }
                // With 3 stages in PhotoGridActivity, index 3 shows the permissions overlay, and
                // the GONE check keeps it from being set up twice.
                if (stageIndex == stages.size()) {
                    if (permissionsOverlay.getVisibility() == View.GONE) {
                        permissionsOverlay.setVisibility(View.VISIBLE);
                        outroOverlay.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);
                        introButton.setVisibility(View.VISIBLE);

                        repeatButton.setVisibility(View.GONE);
                        fadeOutRepeatButton();
                    }
                }
                else if (stageIndex < stages.size() + 1) {
                    showStage(true);
                } else if (stageIndex >= stages.size() + 1) {
                    // The first click past the permissions step shows the outro; the next one
                    // finds the outro already visible and ends the tutorial.
                    if (outroOverlay.getVisibility() == View.GONE) {
                        permissionsOverlay.setVisibility(View.GONE);
                        outroOverlay.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        introButton.setVisibility(View.VISIBLE);
                        
                        // Outside TutorialActivity the switch's current state is saved even if the
                        // user never toggled it.
                        if (!TutorialActivity.class.isInstance(getActivity())) {
                            boolean shouldUpload = uploadCheckBox.isChecked();
                            setUploadEnabled(shouldUpload);
                        }
                        
                        fadeOutRepeatButton();
                    } else {
                        finishTutorial();
                    }
                }
            }
        }
    };

    View introOverlay = null, permissionsOverlay = null, outroOverlay = null;

    /**
     * Fades the repeat button to transparent over 400 ms; fillAfter holds it at zero alpha and the
     * end callback marks it INVISIBLE. It is skipped only when already INVISIBLE, so a GONE button
     * still runs the fade.
     */
    final void fadeOutRepeatButton() {
        if (repeatButton.getVisibility() != View.INVISIBLE) {
            AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
            fade.setDuration(400);
            fade.setFillAfter(true);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    repeatButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            repeatButton.startAnimation(fade);
        }
    }
    
    /**
     * Counterpart of fadeOutRepeatButton, triggered when a clip completes; the button becomes
     * VISIBLE once the 400 ms fade ends.
     */
    final void fadeInRepeatButton() {
        if (repeatButton.getVisibility() != View.VISIBLE) {
            AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
            fade.setDuration(400);
            fade.setFillAfter(true);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    repeatButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            repeatButton.startAnimation(fade);
        }
    }

    /**
     * A caption object needs "s" and a two-element "pos" array of fractions of the container size;
     * a null object yields a hidden, empty caption at 0,0.
     */
    private TutorialText parseText(JSONObject obj) throws JSONException {
        TutorialText tt = new TutorialText(this);
        JSONArray posArray;

        if (obj != null) {
            tt.text = obj.getString("s");
            posArray = obj.getJSONArray("pos");
            // Each element is cast to Double, so positions must be written with a decimal point in
            // the JSON.
            tt.position = new Pair(((Double) posArray.get(0)).floatValue(), ((Double) posArray.get(1)).floatValue());
            tt.visible = true;
        } else {
            tt.text = "";
            tt.position = new Pair(0f, 0f);
            tt.visible = false;
        }


        return tt;
    }

    /**
     * Missing or null caption keys become hidden captions, "uri" is required (getString throws if
     * it is absent), and hasButtons defaults to false.
     */
    private TutorialStage parseStage(JSONObject obj) throws JSONException {
        JSONObject primaryTextObject, secondaryTextObject;
        TutorialStage stage = new TutorialStage(this);

        primaryTextObject = obj.isNull("primaryText") ? null : obj.getJSONObject("primaryText");
        secondaryTextObject = obj.isNull("secondaryText") ? null : obj.getJSONObject("secondaryText");

        stage.primaryText = parseText(primaryTextObject);
        stage.secondaryText = parseText(secondaryTextObject);

        stage.hiResUri = Uri.parse(obj.getString("uri"));
        // The low-resolution clip is the same raw resource name with "_low" appended, e.g.
        // "stage1" and "stage1_low".
        stage.lowResUri = Uri.parse(obj.getString("uri") + "_low");
        stage.hasButtons = obj.isNull("hasButtons") ? false : obj.getBoolean("hasButtons");
        
        return stage;
    }

    /**
     * Reads the whole asset into a buffer sized by available(), decodes it as UTF-8 and parses
     * each element of "stages" in order, so list order is walkthrough order.
     */
    private List<TutorialStage> loadStages() throws IOException, JSONException {
        int tutorialSize;
        JSONArray stagesObject;
        JSONObject rootJsonObject;
        ArrayList<TutorialStage> stagesList = new ArrayList();
        byte[] buffer;
        InputStream tutorialStream;
        String tutorialJson;

        tutorialStream = getActivity().getAssets().open(TUTORIAL_FILE);

        tutorialSize = tutorialStream.available();
        buffer = new byte[tutorialSize];
        tutorialStream.read(buffer);
        tutorialStream.close();

        tutorialJson = new String(buffer, "UTF-8");
        rootJsonObject = new JSONObject(tutorialJson);
        stagesObject = rootJsonObject.getJSONArray("stages");

        for (int i = 0; i < stagesObject.length(); i++) {
            stagesList.add(parseStage(stagesObject.getJSONObject(i)));
        }
        return stagesList;
    }

    private boolean tutorialMode = false;
    /**
     * The flag goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment; onCreate reads it back.
     */
    public static TutorialFragment newInstance(boolean tutorialMode) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putBoolean("tutorialMode", tutorialMode);
        fragment.setArguments(args);
        return fragment;
    }
    
    public TutorialFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tutorialMode = getArguments().getBoolean("tutorialMode");
        }
    }
    
    /**
     * Cleared in onCreateView on screens below DENSITY_HIGH, which makes showStage load the "_low"
     * clip.
     */
    boolean hiResEnabled = true;

    /**
     * Applies stages[stageIndex]: the captions change at once, the primary one jumps into place,
     * and the secondary container slides vertically over 400 ms. The video is paused while the
     * caption slides and is swapped only when the slide ends. autoPlay is false only for the
     * initial call from onCreateView, where the intro click starts playback.
     */
    private void showStage(final boolean autoPlay) {
        final TutorialStage stage = stages.get(stageIndex);
        float width = container.getWidth();
        float height = container.getHeight();

        primaryText.setVisibility(stage.primaryText.visible ? View.VISIBLE : View.INVISIBLE);
        secondaryText.setVisibility(stage.secondaryText.visible ? View.VISIBLE : View.INVISIBLE);

        primaryText.setText(stage.primaryText.text);
        secondaryText.setText(stage.secondaryText.text);

        // Positions scale with the container: x = 0.5 on a 1080-pixel-wide container gives a
        // 540-pixel offset.
        primaryText.setTranslationX(stage.primaryText.position.first * width);
        primaryText.setTranslationY(stage.primaryText.position.second * height);

        secondaryTextContainer.setTranslationX(stage.secondaryText.position.first * width);
        secondaryTextContainer.animate()
                .translationY(stage.secondaryText.position.second * height)
                .setDuration(400)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                                 public void onAnimationStart(Animator a) {
                                     videoView.pause();
                                 }

                                 public void onAnimationEnd(Animator a) {
                                     // Replaced for each stage; it reports stageIndex as it is
                                     // when the clip ends and brings back the repeat button.
                                     videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                                           public void onCompletion(MediaPlayer mp) {
                                                                               try {
                                                                                   JSONObject params = new JSONObject();
                                                                                   params.put("stage", stageIndex);
                                                                                   params.put("action", "finished-video");

                                                                                   Application app = (Application) getActivity().getApplication();
                                                                                   app.trackEvent("Onboarding", params);
                                                                               } catch (JSONException e) {
                                                                               }

                                                                               fadeInRepeatButton();
                                                                           }
                                                                       });

                                     videoView.setVideoPath("android.resource://" + getActivity().getPackageName() + "/raw/" + (hiResEnabled ? stage.hiResUri : stage.lowResUri));
                                     // The low-res address is always passed to the error listener,
                                     // which also resets its retry count, so each stage gets one
                                     // fallback attempt.
                                     Uri lowResUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/" + stage.lowResUri);
                                     videoErrorListener.setFallbackUri(lowResUri);
                                     if (autoPlay)
                                        videoView.start();
                                 }

                                 public void onAnimationCancel(Animator a) {
                                 }

                                 public void onAnimationRepeat(Animator a) {
                                 }
                             }

                );
    }

    @Override
    public void onAttach(Activity activity) {
        hostActivity = (FragmentActivity)activity;
        super.onAttach(activity);
    }

    /**
     * Hands control back to the host: PhotoGridActivity is told to finish the tutorial on its UI
     * thread, TutorialActivity simply finishes, and any other host is left unchanged.
     */
    final void finishTutorial() {
        final Activity activity = getActivity();
        
        if (activity instanceof PhotoGridActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PhotoGridActivity)activity).finishTutorial(true);
                }
            });
        } else if (activity instanceof TutorialActivity) {
            activity.finish();
        }
    }
    
    /**
     * Stores the choice as "pref_should_upload" in the default shared preferences; commit() writes
     * synchronously before returning.
     */
    final void setUploadEnabled(boolean shouldUpload) {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
        .edit()
        .putBoolean("pref_should_upload", shouldUpload)
        .commit();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);

        // Web content debugging is for debuggable builds only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Consume every touch on the fragment's root view
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true keeps touches from reaching views underneath the tutorial.
                return true;
            }
        });

        this.container = (FrameLayout)rootView.findViewById(R.id.container);
        introButton = (FloatingActionButton)rootView.findViewById(R.id.fabbuttonIntro);
        uploadCheckBox = (SwitchCompat)rootView.findViewById(R.id.checkboxp);
        // Each toggle is saved at once; the outro step saves the state again.
        uploadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setUploadEnabled(isChecked);
            }
        });
        nextButton = (FloatingActionButton)rootView.findViewById(R.id.fabbutton);
        repeatButton = (FloatingActionButton)rootView.findViewById(R.id.fabbuttonRepeat);

        videoView = (VideoView) rootView.findViewById(R.id.video);
        // Created before the first showStage, whose end-of-slide callback sets its fallback URI.
        videoErrorListener = new VideoErrorListener(TutorialFragment.this);
        videoView.setOnErrorListener(videoErrorListener);
        
        if (getActivity().getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_HIGH) {
            hiResEnabled = false;
        }

        primaryText = (TextView) rootView.findViewById(R.id.primaryText);
        secondaryText = (TextView) rootView.findViewById(R.id.secondaryText);
        secondaryTextContainer = (ViewGroup) rootView.findViewById(R.id.secondaryTextContainer);

        introOverlay = rootView.findViewById(R.id.introOverlayLayout);
        permissionsOverlay = rootView.findViewById(R.id.permissionsOverlayLayout);
        outroOverlay = rootView.findViewById(R.id.outroOverlayLayout);

        // Replays the current clip from the start; the button fades out unless the intro or outro
        // overlay is showing, in which case it stays as it is.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("stage", stageIndex);
                    params.put("action", "repeat");

                    Application app = (Application)getActivity().getApplication();
                    app.trackEvent("Onboarding", params);
                } catch (JSONException e) {
                }

                if (introOverlay.getVisibility() != View.VISIBLE && outroOverlay.getVisibility() != View.VISIBLE) {
                    fadeOutRepeatButton();
                }

                videoView.seekTo(1);
                videoView.start();
            }
        });

        // Positions the first stage's text relative to the container after each layout pass
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only stage 0 needs this, because the initial showStage ran before layout, while
                // the container measured 0 by 0; later stages are shown with real sizes.
                if (stageIndex <= 0) {
                    TutorialStage stage = stages.get(stageIndex);
                    float width = TutorialFragment.this.container.getWidth();
                    float height = TutorialFragment.this.container.getHeight();

                    primaryText.setTranslationX(stage.primaryText.position.first * width);
                    primaryText.setTranslationY(stage.primaryText.position.second * height);

                    secondaryTextContainer.setTranslationX(stage.secondaryText.position.first * width);
                    secondaryTextContainer.setTranslationY(stage.secondaryText.position.second * height);
                }
            }
        });

        introButton.setOnClickListener(nextClickListener);
        nextButton.setOnClickListener(nextClickListener);
        
        rootView.requestLayout();

        // Must run after all views and listeners are bound, since showStage uses them; a read or
        // parse error is only logged.
        try {
            stages = loadStages();
            showStage(false);
        } catch (JSONException e) {
            Log.e(tag, "Bad " + TUTORIAL_FILE + ": " + e);
        } catch (IOException e) {
            Log.e(tag, "Bad " + TUTORIAL_FILE + ": " + e);
        }
        
        return rootView;
    }
}
