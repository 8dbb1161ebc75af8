/*
 * A DialogFragment that forwards its lifecycle callbacks to each controller in its private list,
 * which starts empty. Create, pause, resume, stop, destroy and save-state reach every controller,
 * while start reaches none. Each override runs the controllers first and only then calls the
 * DialogFragment's own handler, so controllers see every event before the framework processes it.
 * For onSaveInstanceState this order lets a controller write into outState before super saves the
 * fragment's state, and in onCreate each controller receives the same saved Bundle before super
 * restores anything.
 */
package no.calvadex.mobile.controller.fragment;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that dispatches lifecycle callbacks to its controllers
 */
public class LifecycleDispatchFragment extends androidx.fragment.app.DialogFragment {

    private List<BaseFragmentController> controllers = new ArrayList<>();

    @Override
    public void onCreate(Bundle state) {
        for (BaseFragmentController controller : controllers) {
            controller.onCreate(state);
        }

        super.onCreate(state);
    }

    @Override
    public void onStart() {
        // Nothing is forwarded on start.
        for (BaseFragmentController controller : controllers) {
        }

        super.onStart();
    }

    @Override
    public void onPause() {
        for (BaseFragmentController controller : controllers) {
            controller.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        for (BaseFragmentController controller : controllers) {
            controller.onResume();
        }

        super.onResume();
    }

    @Override
    public void onStop() {
        // Controllers get onStop before the fragment's own.
        for (BaseFragmentController controller : controllers) {
            controller.onStop();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        for (BaseFragmentController controller : controllers) {
            controller.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        for (BaseFragmentController controller : controllers) {
            controller.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }
}
