package com.jalberix.gps_trace_orange.ui.fragments.base;

import android.app.Activity;
import android.app.Fragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Base class for the app's fragments. It keeps the attached activity in mActivity and hands work
 * to the UI thread or to a worker thread.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Shared by all fragments. Threads are created as needed and reused, so a sleeping task (the
     * header's 500 ms result animation) never holds up another one. Daemon threads do not keep the
     * process alive.
     */
    private static final ExecutorService sWorkerExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "fragment-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The activity this fragment is attached to. Set in onAttach and cleared in onDetach, so it is
     * null while the fragment is not attached.
     */
    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Runs the action on the UI thread: at once when called there, otherwise posted. Callers use it
     * from SDK and worker threads, so nothing runs when the fragment is not attached, neither at
     * the call nor when the posted action comes up.
     *
     * @param action work that touches views
     */
    public void runOnUiThread(final Runnable action) {
        Activity activity = mActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null) {
                    action.run();
                }
            }
        });
    }

    /**
     * Runs the action off the main thread, for file and other slow work (FileCache refuses the
     * main thread). Results go back to the views through runOnUiThread.
     *
     * @param action work that must not run on the UI thread
     */
    public void runOnWorkerThread(Runnable action) {
        sWorkerExecutor.execute(action);
    }
}
