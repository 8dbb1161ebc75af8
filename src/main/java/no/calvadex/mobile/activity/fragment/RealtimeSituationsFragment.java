/*
 * Shows the situations of one realtime departure in a list inside a bottom-sheet dialog. The
 * departure is read lazily from the fragment arguments, stored under the departure's class name,
 * and a missing departure throws on first use. When the view is created, a
 * RealtimeSituationAdapter receives the departure's situations and the bottom sheet is opened
 * fully expanded. Views looked up by id are cached in a map that is emptied in onDestroyView, so a
 * recreated view hierarchy is searched afresh.
 */
package no.calvadex.mobile.activity.fragment;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.adapter.RealtimeSituationAdapter;
import no.calvadex.mobile.controller.fragment.ControllerFragment;
import no.calvadex.mobile.model.realtime.RealtimeDeparture;

/**
 * Bottom sheet fragment listing the situations of a realtime departure.
 */
public final class RealtimeSituationsFragment extends ControllerFragment {
    public static final Companion Companion = new Companion((byte) 0);
    private static final String             TAG2    = RealtimeSituationsFragment.class.getName();
    /**
     * Holds views of the current view hierarchy keyed by resource id; it must be emptied when the
     * view is destroyed or lookups would return detached views.
     */
    public Map<Integer, View> viewCache3 = new LinkedHashMap<>();

    // The departure is read from the fragment arguments on first use
    private final Lazy departureLazy = LazyKt.lazy(new Function0() {
      @Override
      public final Object invoke() {
         // getArguments() returns null when the fragment was created without an arguments bundle,
         // which ends in the exception below.
         Bundle arguments = RealtimeSituationsFragment.this.getArguments();
         RealtimeDeparture departure;
         if(arguments == null) {
            departure = null;
         } else {
            RealtimeDeparture.Companion companion = RealtimeDeparture.companion;
            // The caller must put the departure into the arguments under the key returned by
            // RealtimeDeparture.getClassName(); any other key reads as null here.
            departure = (RealtimeDeparture)arguments.getParcelable(RealtimeDeparture.getClassName());
         }

         // Both a missing bundle and a missing parcel end here, so the first getValue() throws
         // IllegalArgumentException; a successful result is kept by the Lazy and the arguments are
         // not read again.
         if(departure == null) {
            throw new IllegalArgumentException();
         } else {
            return departure;
         }
      }
   });

    /** The tag the favourite panel shows this dialog under (the same as getTAG). */
    public static final String getFragmentTag() {
        return TAG2;
    }

    /**
     * Returns the same class-name tag as getFragmentTag, so either can be used to find the shown
     * dialog.
     */
    public static final String getTAG() {
        return TAG2;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.realtime_situations_bottom_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findCachedView works here because getView() is already set once onCreateView has
        // returned; the layout must contain a RecyclerView with this id, or listView is null and
        // setAdapter fails.
        RecyclerView listView = (RecyclerView) this.findCachedView(no.calvadex.mobile.R.id.realtime_situations_list_grp);
        RealtimeSituationAdapter situationAdapter = new RealtimeSituationAdapter();
        // This is the first read of the Lazy, so a missing departure makes onViewCreated throw
        // before the list gets its adapter.
        situationAdapter.setSituations(((RealtimeDeparture)this.departureLazy.getValue()).situations);
        listView.setAdapter(situationAdapter);
        // getDialog() is null when the fragment is not shown as a dialog; the expansion step is
        // then skipped and the list is still filled.
        Dialog dialog = this.getDialog();
        if(dialog != null) {
            FrameLayout bottomSheet = (FrameLayout)dialog.findViewById(R.id.design_bottom_sheet);
            if(bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                if(behavior != null) {
                    // Expanding the behaviour opens the sheet at full height instead of leaving it
                    // at its collapsed peek height.
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        }
   }

   @Override
   public final View findCachedView(int id) {
      Map<Integer, View> cache = this.viewCache3;
      // A cache hit returns at once; on a miss the view is searched in the root view and stored
      // for later calls.
      View view = cache.get(id);
      if(view == null) {
         View root = this.getView();
         // Before onCreateView or after onDestroyView there is no root view, so null is returned
         // and nothing is cached.
         if(root == null) {
            return null;
         }

         view = root.findViewById(id);
         // Ids that are not found are not cached, so a later call searches the hierarchy again.
         if(view == null) {
            return null;
         }

         cache.put(id, view);
      }

      return view;
   }

   @Override
   public final void clearViews() {
      this.viewCache3.clear();
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      // Clearing after super.onDestroyView drops the references to the destroyed views, so the
      // next view hierarchy fills the cache from scratch.
      this.clearViews();
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Public constructor with an unused marker byte that only delegates to the private one; the
       * companion has no other members.
       */
      public Companion(byte marker) {
         this();
      }
   }
}
