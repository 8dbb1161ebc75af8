package no.calvadex.mobile.controller.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import no.calvadex.mobile.model.ContextManagerProvider;

/**
 *  Class that abstracts some of the common lifecycle/creation/destruction stuff that fragments do.
 */
public class BaseFragmentController implements ContextManagerProvider{

    /**
     * All helpers below go through this fragment. Those using getActivity() throw a
     * NullPointerException when the fragment is not attached, because getActivity() then returns
     * null.
     */
    public Fragment fragment;

    public BaseFragmentController(Fragment fragment) {
        this.fragment = fragment;
    }

    public final Object getSystemService(String service){
        return fragment.getActivity().getSystemService(service);
    }

    public final void registerReceiver(BroadcastReceiver receiver, IntentFilter filter){
        fragment.getActivity().registerReceiver(receiver, filter);
    }

    public final void unregisterReceiver(BroadcastReceiver receiver){
        fragment.getActivity().unregisterReceiver(receiver);
    }

    public final String getString(int res){
       return fragment.getString(res);
    }

    public final String getStringWithArgs(int res, Object... args){
        return fragment.getString(res, args);
    }

    /**
     * getParentFragmentManager throws IllegalStateException when the fragment has no manager. This
     * returns null instead, so callers must handle null.
     */
    public final FragmentManager getParentManager(){
        try {
            return fragment.getParentFragmentManager();
        }
        catch (IllegalStateException ise){
            return null;
        }
    }

    @Override
    public Context getContext() {
        // Null while the fragment is not attached to a host.
        return fragment.getContext();
    }

    @Override
    public LoaderManager getManager() {
        return fragment.getLoaderManager();
    }

    public final void startActivity(Intent i){
        fragment.startActivity(i);
    }

    /**
     * The result comes back to the fragment's onActivityResult with the same code.
     */
    public final void startActivityForResult(Intent i, int code){
        fragment.startActivityForResult(i, code);
    }

    /**
     *  Called in onCreate in the host fragment.
     *  */
    public void onCreate(Bundle savedState){}

    public void onViewCreated(View view, Bundle savedState){}

    public void onStart(Bundle savedState){}

    public void onActivityCreated(Bundle savedState){}

    /**
     * Called when the fragment receives onStop
     */
    public void onStop(){}

    /**
     * Called in onSaveInstanceState in the host fragment.
     */
    public void onSaveInstanceState(Bundle outState) {}

    /**
     * Called when the fragment receives onPause
     */
    public void onPause(){}

    /**
     * Called when the fragment receives onResume
     */
    public void onResume(){}

    /**
     * Called when the fragment is being destroyed
     */
    public void onDestroy(){}

    /**
     * Receives an activity result.
     */
    public void onActivityResult(int request, int result, Intent data){}

    /**
     * Receives the result of a permission request.
     */
    public void onRequestPermissionsResult(int requestCode, int[] result){}
}
