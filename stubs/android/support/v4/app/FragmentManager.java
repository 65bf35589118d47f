// Stand-in for the Android support library's FragmentManager: only the members this app calls.
// It keeps the added fragments at the state of its host (the activity, or the parent fragment for
// a child manager), runs the lifecycle callbacks on the way, and puts each fragment's view into
// its container view.
package android.support.v4.app;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    private final FragmentActivity activity;
    private final Fragment parent;
    private final ArrayList<Fragment> added = new ArrayList<Fragment>();
    private final ArrayList<FragmentTransaction> pending = new ArrayList<FragmentTransaction>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable execPending = new Runnable() {
        @Override
        public void run() {
            executePendingTransactions();
        }
    };
    private int state = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity activity, Fragment parent) {
        this.activity = activity;
        this.parent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void enqueue(FragmentTransaction transaction) {
        pending.add(transaction);
        handler.removeCallbacks(execPending);
        handler.post(execPending);
    }

    /**
     * Returns nothing and does not check the calling thread in this stub, unlike the support
     * library, which returns whether anything ran and throws IllegalStateException off the main
     * thread.
     */
    public void executePendingTransactions() {
        while (!pending.isEmpty()) {
            pending.remove(0).run();
        }
    }

    void add(Fragment f, int containerId) {
        f.mContainerId = containerId;
        // A fragment added twice is listed twice here; the support library throws
        // IllegalStateException for a fragment that is already added.
        added.add(f);
        moveToState(f, state);
    }

    void remove(Fragment f) {
        added.remove(f);
        // Always goes down to INITIALIZING and onDetach, whereas the support library stops at
        // CREATED for a fragment kept on the back stack.
        moveToState(f, Fragment.INITIALIZING);
    }

    void setHidden(Fragment f, boolean hidden) {
        if (f.mHidden != hidden) {
            f.mHidden = hidden;
            if (f.mView != null) {
                f.mView.setVisibility(hidden ? View.GONE : View.VISIBLE);
            }
            f.onHiddenChanged(hidden);
        }
    }

    void dispatch(int newState) {
        state = newState;
        for (Fragment f : new ArrayList<Fragment>(added)) {
            moveToState(f, newState);
        }
    }

    void dispatchConfigurationChanged(Configuration newConfig) {
        for (Fragment f : added) {
            f.onConfigurationChanged(newConfig);
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatchConfigurationChanged(newConfig);
            }
        }
    }

    void dispatchPrepareOptionsMenu(Menu menu) {
        for (Fragment f : added) {
            if (!f.mHidden) {
                if (f.mHasMenu && f.mMenuVisible) {
                    f.onPrepareOptionsMenu(menu);
                }
                if (f.mChildFragmentManager != null) {
                    f.mChildFragmentManager.dispatchPrepareOptionsMenu(menu);
                }
            }
        }
    }

    private void moveToState(Fragment f, int newState) {
        // Upwards each step runs the fragment's callback before its children follow; downwards the
        // children go first.
        while (f.mState < newState) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mActivity = activity;
                    f.mParentFragment = parent;
                    f.onAttach(activity);
                    f.onCreate(null);
                    break;
                case Fragment.CREATED:
                    ViewGroup container = null;
                    if (f.mContainerId != 0) {
                        container = (ViewGroup) (parent != null ? parent.mView.findViewById(f.mContainerId) : activity.findViewById(f.mContainerId));
                    }
                    f.mView = f.onCreateView(activity.getLayoutInflater(), container, null);
                    if (f.mView != null) {
                        if (f.mHidden) {
                            f.mView.setVisibility(View.GONE);
                        }
                        if (container != null) {
                            container.addView(f.mView);
                        }
                    }
                    f.onActivityCreated(null);
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onStart();
                    break;
                case Fragment.STARTED:
                    f.onResume();
                    break;
            }
            f.mState++;
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatch(f.mState);
            }
        }
        while (f.mState > newState) {
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatch(f.mState - 1);
            }
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.onPause();
                    break;
                case Fragment.STARTED:
                    f.onStop();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onDestroyView();
                    if (f.mView != null && f.mView.getParent() != null) {
                        ((ViewGroup) f.mView.getParent()).removeView(f.mView);
                    }
                    f.mView = null;
                    break;
                case Fragment.CREATED:
                    f.onDestroy();
                    f.onDetach();
                    f.mActivity = null;
                    f.mParentFragment = null;
                    break;
            }
            f.mState--;
        }
    }
}
