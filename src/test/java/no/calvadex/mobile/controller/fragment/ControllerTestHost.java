package no.calvadex.mobile.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;

/** A controller fragment with a plain view, hosted in an activity, that records its results. */
public class ControllerTestHost extends FragmentControllerBase {
    public int lastRequestCode = -100;
    public int lastResultCode = -100;
    public Intent lastData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        lastRequestCode = requestCode;
        lastResultCode = resultCode;
        lastData = data;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Hosts the controller in an activity, with the app pointed at a live stand-in server. */
    public static ControllerTestHost start() {
        try {
            no.calvadex.mobile.favorites.ServicesTestSupport.startServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ControllerTestHost host = new ControllerTestHost();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        return host;
    }
}
