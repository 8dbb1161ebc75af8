/*
 * Shows a card where the user picks the route for a ticket purchase, on up to two pager tabs: one
 * for from, via and to stops, and one for zones. All choices live in the TicketSelection held by
 * details.route, together with locationFinder's searching flag and detected zone. Clicks open
 * pickers through the fragment controller with request codes. Their results come back to the
 * controller registered in setupFragmentController, which updates the TicketSelection and calls
 * refreshViews. refreshViews redraws every row from that state, starts loadDistance when a
 * complete selection has no distance info yet, opens DistanceDialog when no alternative is chosen,
 * and reports the route to OnRouteChangeListener.
 */
package no.calvadex.mobile.view.module.ticketMachine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.PickZoneOnMapActivity;
import no.calvadex.mobile.activity.adapter.PagerItem;
import no.calvadex.mobile.activity.adapter.PagerItemAdapter;
import no.calvadex.mobile.activity.fragment.PickLocationFragment;
import no.calvadex.mobile.activity.fragment.ThirdPartyLauncherFragment;
import no.calvadex.mobile.controller.fragment.BaseFragmentController;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.LocationFinder;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.JourneyRequest;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.action.association.ActionState;
import no.calvadex.mobile.model.action.distance.Question;
import no.calvadex.mobile.model.action.distance.TicketMachineAction;
import no.calvadex.mobile.model.action.distance.TicketSelection;
import no.calvadex.mobile.model.action.distance.ZoneDetails;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.ticket2.ZoneType;
import no.calvadex.mobile.model.validity.ZoneText;
import no.calvadex.mobile.model.watcher.NoOpPageChangeListener;
import no.calvadex.mobile.model.zone.NoZone;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.zone.StopZone;
import no.calvadex.mobile.model.zone.StopsNearbyZone;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.model.zone.ZoneSource;
import no.calvadex.mobile.favorites.TransitRequests;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.loader.Callback;
import no.calvadex.mobile.request.callback.FragmentRequestCallback;
import no.calvadex.mobile.cloudbackup.RouteCardPreferences;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.dialog.DismissDialog;
import no.calvadex.mobile.dialog.DistanceDialog;
import no.calvadex.mobile.util.EqualityUtils;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.ViewUtils;
import no.calvadex.mobile.analytics.TicketAnalytics;
import no.calvadex.mobile.view.module.LocationRow;

/**
 * TicketMachineTab.isAvailable and TicketMachineTab.fromIndex take this card as their host. Their
 * answers decide which tabs are built, which click listeners are wired and which parts of
 * refreshViews run.
 */
public final class RouteCard extends LinearLayout implements TicketMachineTab.Host {
    private final OnRouteChangeListener routeChangeListener;
    private final ActionDef productGroup;
    /**
     * Set by startPicker to the request code of the picker it launched. It survives a view state
     * save and restore under the key "plrc".
     */
    public int lastRequestCode;
    private final NewPurchaseDetails details;
    private final LocationFinder locationFinder;
    private final FragmentControllerBase fragmentController;
    private final ExceptionDialogHelper exceptionHelper;
    private final SnackbarController snackbarController;
    private final OfflineSnackbarController offlineSnackbarController;
    private ViewPager viewPager;
    /**
     * The stop-tab fields are assigned only in createTabs, and only when the FROM_TO tab is
     * available, so they stay null otherwise. setEnabled skips null entries for this reason.
     */
    private LocationRow fromStopRow;
    private View fromToSeparator;
    ViewGroup fromStopGroup;
    private ViewGroup fromZoneGroup;
    private LocationRow fromZoneRow;

    private LocationRow viaStopRow;
    private View viaSeparator;
    ViewGroup viaStopGroup;

    private LocationRow toStopRow;
    ViewGroup toStopGroup;

    private LocationRow toZoneRow;
    private ViewGroup toZoneGroup;
    private View toSeparator;

    /**
     * Zone-tab fields are assigned only when the ZONES tab is available. zonePicker is hidden for
     * products that are not zone based, and refreshViews and onToZoneClick read its visibility to
     * tell the two modes apart.
     */
    private View pickZonesSeparator;
    private LabeledNumberPicker zonePicker;
    private View fromToNumberOfZonesSeparator;
    private TextView numberOfZonesText;
    private View zonesNumberSeparator;
    private TextView zonesCountText;
    private TextView validAllZonesInfoText;
    /**
     * Set while a from/to swap is running so that further taps on the reverse icon are ignored. It
     * is cleared only after the route has been swapped.
     */
    private boolean transitioning;

    /**
     * Field setup must come before inflating the layout, because createTabs and refreshViews read
     * details, productGroup, fragmentController and locationFinder. routeChangeListener is
     * assigned last, so a refreshViews that runs synchronously inside the constructor sees it as
     * null and notifies nobody.
     */
    public RouteCard(ExceptionDialogHelper exceptionHelper, OfflineSnackbarController offlineSnackbarController, SnackbarController snackbarController, NewPurchaseDetails details, OnRouteChangeListener routeChangeListener) {
        // The card is created in the context of the activity that hosts the exception helper's
        // fragment.
        super(exceptionHelper.fragment.getActivity());
        transitioning = false;

        // The view gets a generated id because Android saves and restores a view's instance state
        // only when the view has an id. onSaveInstanceState and onRestoreInstanceState depend on
        // that.
        setId(View.generateViewId());
        // getEnteredRoute repeats this check at every call. Rejecting other route types here makes
        // a failure show up at construction.
        if (!(details.route instanceof TicketSelection))
            throw new IllegalArgumentException("Route must be of type EnteredRoute");

        this.details = details;
        this.productGroup = details.action;
        // exceptionHelper.fragment must be a FragmentControllerBase, otherwise this cast throws.
        // Picker launches, dialogs and result callbacks all go through it.
        this.fragmentController = (FragmentControllerBase) exceptionHelper.fragment;
        // The LocationFinder is registered with the fragment controller, and the instance returned
        // by addController is kept. Its searching flag and detected zone feed refreshViews and
        // startPicker.
        this.locationFinder = fragmentController.addController(new LocationFinder(fragmentController, exceptionHelper, offlineSnackbarController, snackbarController));
        this.offlineSnackbarController = offlineSnackbarController;
        this.exceptionHelper = exceptionHelper;
        this.snackbarController = snackbarController;

        // Registers the result handler before any picker can be opened, so that every request code
        // launched by this card has a receiver.
        setupFragmentController(fragmentController);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.route_card, this, true);
        // A headline exists only when an associated ticket is present. In that case the card gets
        // zero card margin; otherwise it gets 8.
        if (getCustomHeadlineText() != null) {
            ViewUtils.applyCardMargins((CardView) findViewById(R.id.card), 0);
        } else {
            ViewUtils.applyCardMargins((CardView) findViewById(R.id.card), 8);
        }

        setupHeadlineAndInfoText(details);

        setOrientation(VERTICAL);
        viewPager = findViewById(R.id.viewpager);
        // createTabs fills the group, row and picker fields that the listener wiring below
        // dereferences, so it must run first.
        createTabs(inflater);

        if (TicketMachineTab.isAvailable(TicketMachineTab.FROM_TO, this)) {
            this.fromStopGroup.setOnClickListener(this::onFromStopClick);
            this.viaStopGroup.setOnClickListener(this::onDistanceClick);
            this.toStopGroup.setOnClickListener(this::onToStopClick);
        }

        if (TicketMachineTab.isAvailable(TicketMachineTab.ZONES, this)) {
            this.zonePicker.setOnValueChangedListener(this::onZoneCountChanged);
            this.fromZoneGroup.setOnClickListener(this::onFromZoneClick);
            this.toZoneGroup.setOnClickListener(this::onToZoneClick);
        }

        // When the product has fixed zones or a from stop is already chosen, the refresh is posted
        // to run after the current message. Otherwise a location lookup starts first, and the
        // immediate refresh can then show the searching state in the from rows.
        if (details.action.hasFixedZones() || getEnteredRoute().fromStop != null) {
            this.post(this::refreshViews);
        } else {
            this.locationFinder.requestLocation(false);
            refreshViews();
        }

        this.routeChangeListener = routeChangeListener;

        // The whole card is hidden when details.canUseZone(1) is false. Everything above is still
        // built in that case.
        setVisibility(details.canUseZone(1) ? VISIBLE : View.GONE);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent state is wrapped together with lastRequestCode in a Bundle.
        // onRestoreInstanceState casts the incoming state back to Bundle and reads the same two
        // keys, so the two methods must change together.
        Bundle out = new Bundle();
        Parcelable parentState = super.onSaveInstanceState();
        out.putParcelable("parentState", parentState);
        out.putInt("plrc", lastRequestCode);
        return out;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle in = (Bundle) state;
        super.onRestoreInstanceState(in.getParcelable("parentState"));
        lastRequestCode = in.getInt("plrc");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Both the click groups and the LocationRow children are toggled. Entries belonging to an
        // unavailable tab are null and are skipped.
        ViewGroup[] allViews = new ViewGroup[]{fromStopGroup, viaStopGroup, toStopGroup, fromZoneGroup, toZoneGroup, fromStopRow, viaStopRow, toStopRow, fromZoneRow, toZoneRow};
        for (ViewGroup v : allViews) {
            if (v != null)
                v.setEnabled(enabled);
        }
    }

    public ActionState getNewAssociatedTicket() {
        return details.associatedTicket;
    }

    /**
     * Both texts appear only when details.associatedTicket is set; otherwise they keep the
     * visibility set in the layout. The headline text comes from getCustomHeadlineText, so it and
     * the card margins always agree.
     */
    private void setupHeadlineAndInfoText(NewPurchaseDetails details) {
        CharSequence headline = getCustomHeadlineText();
        if (headline != null) {
            TextView headlineText = findViewById(R.id.headline_txt);
            headlineText.setVisibility(VISIBLE);
            headlineText.setText(headline);
        }

        String infoText = details.associatedTicket != null ? getContext().getString(R.string.enter_complete_route) : null;
        if (infoText != null) {
            TextView infoTextView = findViewById(R.id.info_txt);
            infoTextView.setVisibility(VISIBLE);
            infoTextView.setText(infoText);
        }
    }

    /**
     * The reverse icon is shown only for purchases tied to an associated ticket. Its click handler
     * receives the icon itself so that it can spin it.
     */
    private void setupReverseIcon(View routeView) {
        ImageView reverseImg = routeView.findViewById(R.id.reverse_img);
        reverseImg.setVisibility(details.associatedTicket != null ? VISIBLE : GONE);
        reverseImg.setOnClickListener(view -> onReverseClicked(reverseImg, view));
    }

    /**
     * End callback of the to-row animation in onReverseClicked. The route data is swapped only
     * after the rows have visually traded places. Clearing transitioning here re-enables the
     * reverse icon.
     */
    private void resetRoute(Void p) {
        getEnteredRoute().swapFromTo();
        refreshViews();
        transitioning = false;
    }

    // Moves the row into the frame layout, animates it to the given y and puts it back into its group afterwards.
    private void animateRowToGroup(LocationRow row, ViewGroup parentGroup, float y, Callback<Void> done) {
        ViewGroup relativeLayout = findViewById(R.id.frame_layout);
        // The row's drawing rect is converted into the frame layout's coordinates before the row
        // is moved. Adding r.top after reparenting keeps the row at the spot it occupied on
        // screen, instead of letting it jump to the frame's top.
        Rect r = new Rect();
        row.getDrawingRect(r);
        relativeLayout.offsetDescendantRectToMyCoords(row, r);

        parentGroup.removeView(row);
        relativeLayout.addView(row);
        row.setY(row.getY() + r.top);

        // The spring drives TRANSLATION_Y toward y, which onReverseClicked sets to the other row's
        // position, so the two rows pass each other.
        SpringAnimation animation = new SpringAnimation(row, DynamicAnimation.TRANSLATION_Y, y);
        // The end listener runs whether the animation finished or was canceled, so the row always
        // returns to its group and done is still called.
        DynamicAnimation.OnAnimationEndListener listener = (animation1, canceled, value, velocity) -> finishRowAnimation(relativeLayout, row, parentGroup, done, animation1, canceled, value, velocity);
        animation.addEndListener(listener);
        animation.start();
    }

    /**
     * Reverses animateRowToGroup. The row is removed from the frame, appended as the last child of
     * its group, and has its Y reset to 0 so that normal layout positions it again. done, when
     * given, is called with null.
     */
    private static void finishRowAnimation(ViewGroup relativeLayout, LocationRow row, ViewGroup parentGroup, Callback done, DynamicAnimation property, boolean canceled, float value, float velocity) {
        relativeLayout.removeView(row);
        parentGroup.addView(row);
        row.setY(0);
        if (done != null)
            done.callback(null);
    }

    /**
     * Returns a headline only when an associated ticket is present. Both the constructor's margin
     * choice and setupHeadlineAndInfoText depend on this null versus non-null result.
     */
    private CharSequence getCustomHeadlineText() {
        if (details.associatedTicket != null) {
            return getContext().getString(R.string.pick_route);
        }
        return null;
    }

    /**
     * Builds one pager page for each available tab, FROM_TO before ZONES, and binds the view
     * fields of each page. It then chooses the initial tab and decides whether the tab strip is
     * shown.
     */
    private void createTabs(LayoutInflater inflater) {
        List<PagerItem> items = new ArrayList<>();

        if (TicketMachineTab.isAvailable(TicketMachineTab.FROM_TO, this)) {
            String title = getContext().getString(R.string.stops);
            View fromToView = inflater.inflate(R.layout.route_card_from_to, viewPager, false);
            fromStopGroup = fromToView.findViewById(R.id.from_stop_grp);
            fromStopRow = fromToView.findViewById(R.id.from_stop_row);
            viaStopGroup = fromToView.findViewById(R.id.via_stop_grp);
            viaStopRow = fromToView.findViewById(R.id.via_stop_row);
            toStopGroup = fromToView.findViewById(R.id.to_stop_grp);
            toStopRow = fromToView.findViewById(R.id.to_stop_row);
            fromToSeparator = fromToView.findViewById(R.id.from_to_separator);
            viaSeparator = fromToView.findViewById(R.id.via_separator);
            fromToNumberOfZonesSeparator = fromToView.findViewById(R.id.number_of_zones_separator);
            numberOfZonesText = fromToView.findViewById(R.id.number_of_zones_txt);
            setupReverseIcon(fromToView);
            items.add(new PagerItem(title, fromToView));
        }

        if (TicketMachineTab.isAvailable(TicketMachineTab.ZONES, this)) {
            String title = getContext().getString(R.string.zones_tab_name);
            View zonesView = inflater.inflate(R.layout.route_card_zones, viewPager, false);
            boolean zoneBased = this.productGroup.isZoneBased();
            zonePicker = zonesView.findViewById(R.id.number_of_zones_picker);
            if (zoneBased) {
                int value = getEnteredRoute().zoneCount;
                // The picker starts at the route's zoneCount, limited by the product's minZones
                // and maxZones. A zoneCount of 0 is shown as 1, so a new route with count 0
                // displays "1".
                zonePicker.setValues(getContext().getString(R.string.travel_within_number_of_zones), "", value == 0 ? 1 : value, productGroup.minZones, productGroup.maxZones);
            } else {
                zonePicker.setVisibility(GONE);
            }
            pickZonesSeparator = zonesView.findViewById(R.id.pick_number_of_zones_separator);
            fromZoneGroup = zonesView.findViewById(R.id.from_zone_grp);
            fromZoneRow = zonesView.findViewById(R.id.from_zone_row);
            toZoneGroup = zonesView.findViewById(R.id.to_zone_grp);
            toZoneRow = zonesView.findViewById(R.id.to_zone_row);
            toSeparator = zonesView.findViewById(R.id.to_separator);
            zonesNumberSeparator = zonesView.findViewById(R.id.number_of_zones_separator);
            zonesCountText = zonesView.findViewById(R.id.number_of_zones_txt);
            validAllZonesInfoText = zonesView.findViewById(R.id.valid_all_zones_info_txt);
            items.add(new PagerItem(title, zonesView));
        }

        viewPager.setAdapter(new PagerItemAdapter(items));
        // With a single page there is nothing to switch, so no listener is added. A page change
        // saves the tab index to preferences, stores the tab on the route, calls refreshKey and
        // redraws.
        if (items.size() > 1) {
            viewPager.addOnPageChangeListener(new NoOpPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    TicketMachineTab tab = TicketMachineTab.fromIndex(position, RouteCard.this);
                    RouteCardPreferences.setLastUsedTabIndex(RouteCard.this.getContext(), tab.index);
                    getEnteredRoute().tab = tab;
                    getEnteredRoute().refreshKey();
                    refreshViews();
                }
            });
        }

        // The from/to separator is shown only when both tabs exist.
        if (TicketMachineTab.isAvailable(TicketMachineTab.FROM_TO, this))
            fromToSeparator.setVisibility(items.size() > 1 ? VISIBLE : View.GONE);

        // A tab stored on the route that this card cannot show is replaced with the first
        // available tab in TicketMachineTab.values() order. This keeps route.tab valid for
        // setCurrentItem and for the tab checks in refreshViews.
        if (!TicketMachineTab.isAvailable(getEnteredRoute().tab, this)) {
            for (TicketMachineTab tab : TicketMachineTab.values()) {
                if (TicketMachineTab.isAvailable(tab, this)) {
                    getEnteredRoute().tab = tab;
                    break;
                }
            }
        }

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The page listener is already attached, so moving to a page other than the first here
        // also runs onPageSelected. That call saves the preference and refreshes the views during
        // construction.
        if (items.size() > 1) {
            tabLayout.setupWithViewPager(viewPager);
            viewPager.setCurrentItem(getEnteredRoute().tab.index);
        } else {
            tabLayout.setVisibility(GONE);
        }
    }

    /**
     * Throws IllegalStateException if details.route has been replaced by something that is not a
     * TicketSelection after construction.
     */
    public TicketSelection getEnteredRoute() {
        if (!(details.route instanceof TicketSelection))
            throw new IllegalStateException();

        return (TicketSelection) details.route;
    }

    /**
     * Request codes pair each picker with its handler in setupFragmentController: 20 and 21 are
     * the from and to stops with picker type 1, and 22 and 24 are the from and to zones with
     * picker type 2.
     */
    private void onFromStopClick(View ignore) {
        startPicker(20, 1, fromStopRow, null);
    }

    /**
     * The dialog opens only when the loaded distance info offers several alternatives. The user's
     * choice comes back as request 3020 with a "pickedIndex" extra.
     */
    private void onDistanceClick(View ignore) {
        if (getEnteredRoute().distanceInfo != null && getEnteredRoute().distanceInfo.hasMultipleAlternatives()) {
            DistanceDialog
                    .newInstance(getEnteredRoute().distanceInfo)
                    .showFor(fragmentController, 3020);
        }
    }

    private void onToStopClick(View ignore) {
        startPicker(21, 1, toStopRow, null);
    }

    /**
     * Changing the zone count can show or hide the from and to zone groups and the all-zones text,
     * so a full refresh follows every change.
     */
    private void onZoneCountChanged(LabeledNumberPicker picker, int oldValue, int newValue) {
        getEnteredRoute().setZoneCount(newValue);
        refreshViews();
    }

    private void onFromZoneClick(View fromView) {
        startPicker(22, 2, fromZoneRow, null);
    }

    private void onToZoneClick(View view) {
        // When the zone picker is visible and more than one zone is chosen, the current from zone
        // is passed as currentZone. In startPicker a non-null currentZone turns off the map
        // picker. For example, a count of 3 opens the list picker for the second zone with the
        // from zone given.
        startPicker(24, 2, toZoneRow, zonePicker.getVisibility() == VISIBLE && getEnteredRoute().zoneCount > 1 ? getFromSource() : null);
    }

    // Zone pickers open the map unless touch exploration is on; everything else uses the list picker.
    private void startPicker(int action, int pickerType, LocationRow targetElement, PickedZoneStop currentZone) {
        final AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean mapEnabled = pickerType == 2 && currentZone == null && (manager == null || !manager.isTouchExplorationEnabled());
        // Recorded before launching so that it can be saved with the view state.
        lastRequestCode = action;
        if (mapEnabled) {
            // The map picker starts at the current from zone for request 22 and at the current to
            // zone for request 24; for any other code it gets null.
            PickedZoneStop zone = action == 22 && getEnteredRoute().fromStop != null ? getEnteredRoute().fromStop :
                    (action == 24 && getEnteredRoute().toStop != null ? getEnteredRoute().toStop : null);
            String title = getContext().getString(action == 22 ? R.string.from_zone_label : R.string.to_zone_label);
            Context context = getContext();
            StopsNearbyZone detectedZone = locationFinder.getDetectedZone();
            Intent intent = new Intent(context, PickZoneOnMapActivity.class);
            // The map activity is given a title, the preselected zone under
            // "AbstractPickedZoneStop" and, when one is known, the detected zone under
            // "AutoDetectedZone". The result handler reads back the same "AbstractPickedZoneStop"
            // key.
            intent.putExtra("t", (CharSequence) title);
            intent.putExtra("AbstractPickedZoneStop", zone != null ? zone.toBundle() : null);
            if (detectedZone != null) {
                intent.putExtra("AutoDetectedZone", detectedZone.toBundle());
            }
            fragmentController.startActivityForResult(intent, action);
        } else {
            // The list picker receives the picker type, the detected zone and currentZone, and
            // gets a transition animation built from the row that was tapped.
            fragmentController.startActivityForResult(PickLocationFragment.createActivityIntent(getContext(), pickerType, this.locationFinder.getDetectedZone(), currentZone), action, PickLocationFragment.createTransitionAnimation(this.locationFinder.fragment.getActivity(), targetElement));
        }

    }

    /**
     * Redraws both tabs from the current TicketSelection and locationFinder state. It then
     * triggers the distance lookup or the alternative dialog when needed, and notifies the
     * listener. It is safe to call repeatedly, and it returns at once while the fragment is not
     * added.
     */
    private void refreshViews() {
        if (!fragmentController.isAdded())
            return;

        if (TicketMachineTab.isAvailable(TicketMachineTab.FROM_TO, this)) {
            boolean searching = locationFinder.searching;
            // getFromSource unwraps a ZoneSource to its inner source when that source is set. The
            // branches below therefore test the underlying stop type.
            PickedZoneStop fromStop = getFromSource();

            // Checked in order: an active search wins over any stored stop. After that come a
            // nearby-stops location, a rejected NoZone, a zone-only pick, any other stop, and
            // finally nothing chosen, shown in red.
            if (searching) {
                fromStopRow.setLabel(R.string.localizes_cap);
                fromStopRow.setIcon(LocationRow.LocationIcon.LOCALIZES_GRAY);
                fromStopRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
            } else if (fromStop instanceof StopsNearbyZone) {
                fromStopRow.setLabel(R.string.current_location_cap);
                fromStopRow.setIcon(LocationRow.LocationIcon.CURRENT_LOCATION_GREEN);
                fromStopRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
            } else if (fromStop instanceof NoZone) {
                fromStopRow.setLabel(R.string.select_stop);
                fromStopRow.setIcon(LocationRow.LocationIcon.ALERT);
                fromStopRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
            } else if (fromStop instanceof ZoneOnly) {
                fromStopRow.setLabelVisibility(false);
                fromStopRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
                if (locationFinder.isZoneMatch(fromStop, TicketMachineTab.FROM_TO)) {
                    fromStopRow.setIcon(LocationRow.LocationIcon.CURRENT_LOCATION_GREEN);
                } else {
                    fromStopRow.setIconVisibility(false);
                }
            } else if (fromStop != null) {
                // Only a StopZone has a stop name. Any other non-null source gets an empty label
                // and relies on its sub-label.
                fromStopRow.setLabel(fromStop instanceof StopZone ? ((StopZone) fromStop).stopName : "");
                fromStopRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
                if (locationFinder.isZoneMatch(fromStop, TicketMachineTab.FROM_TO)) {
                    fromStopRow.setIcon(LocationRow.LocationIcon.CURRENT_LOCATION_GREEN);
                } else {
                    fromStopRow.setIconVisibility(false);
                }
            } else {
                fromStopRow.setLabel(R.string.select_stop);
                fromStopRow.setLabelStyle(R.style.Text_Medium_Regular_Red);
                fromStopRow.setIcon(LocationRow.LocationIcon.LOCATION_DISABLED);
            }

            // A StopZone uses its own display text as sub-label. Other sources get a zone prefix
            // from formatZoneLabel followed by their label. When there is no source or its label
            // is empty, the sub-label is hidden.
            if (fromStop != null && !TextUtils.isEmpty(fromStop.getLabel())) {
                if (fromStop instanceof StopZone) {
                    fromStopRow.setSubLabel(((StopZone) fromStop).getDisplayText(getContext()));
                } else {
                    fromStopRow.setSubLabel(formatZoneLabel(getContext(), fromStop) + fromStop.getLabel());
                }
            } else {
                fromStopRow.setSubLabelVisibility(false);
            }

            Question routeInfo = getEnteredRoute().distanceInfo;
            // The via row appears only when the distance info has several alternatives and one of
            // them is selected.
            if (routeInfo != null && routeInfo.hasMultipleAlternatives() && routeInfo.selectedAlternative != null) {
                ZoneDetails via = routeInfo.selectedAlternative;
                viaStopRow.setLabel(via.via);
                // A null source is not a ZoneSource, so formatZoneLabel uses its fixed default
                // index for the via zone prefix.
                viaStopRow.setSubLabel(formatZoneLabel(getContext(), null) + via.zoneVia);
                viaStopGroup.setVisibility(VISIBLE);
                viaSeparator.setVisibility(VISIBLE);
            } else {
                viaStopGroup.setVisibility(GONE);
                viaSeparator.setVisibility(GONE);
            }

            boolean stopsSearching = locationFinder.searching;
            PickedZoneStop toStop = getToSource();
            // While searching, the to row hides its label, sub-label and icon, which leaves it
            // blank rather than showing a placeholder.
            if (stopsSearching) {
                toStopRow.setLabelVisibility(false);
                toStopRow.setSubLabelVisibility(false);
                toStopRow.setIconVisibility(false);
                toStopRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
            } else if (toStop instanceof StopsNearbyZone) {
                toStopRow.setLabelVisibility(false);
                toStopRow.setSubLabel(formatZoneLabel(getContext(), toStop)
                        + toStop.getLabel());
                toStopRow.setIconVisibility(false);
                toStopRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
            } else if (toStop instanceof NoZone) {
                toStopRow.setLabel(R.string.select_stop);
                toStopRow.setSubLabelVisibility(false);
                toStopRow.setIcon(LocationRow.LocationIcon.ALERT);
                toStopRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
            } else if (toStop instanceof StopZone) {
                toStopRow.setLabel(((StopZone) toStop).stopName);
                toStopRow.setSubLabel(((StopZone) toStop).getDisplayText(getContext()));
                toStopRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
                if (locationFinder.isZoneMatch(toStop, TicketMachineTab.FROM_TO)) {
                    toStopRow.setIcon(LocationRow.LocationIcon.CURRENT_LOCATION_GREEN);
                } else {
                    toStopRow.setIconVisibility(false);
                }
            } else if (toStop != null) {
                toStopRow.setLabelVisibility(false);
                toStopRow.setSubLabel(formatZoneLabel(getContext(), toStop)
                        + toStop.getLabel());
                toStopRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
                if (locationFinder.isZoneMatch(toStop, TicketMachineTab.FROM_TO)) {
                    toStopRow.setIcon(LocationRow.LocationIcon.CURRENT_LOCATION_GREEN);
                } else {
                    toStopRow.setIconVisibility(false);
                }
            } else {
                toStopRow.setLabel(R.string.select_stop);
                toStopRow.setLabelStyle(R.style.Text_Medium_Regular_Red);
                toStopRow.setSubLabelVisibility(false);
                toStopRow.setIconVisibility(false);
            }

            Question distanceInfo = getEnteredRoute().distanceInfo;
            String numberOfZones;
            // The count stays "-" until an alternative is selected, for example while the distance
            // is loading or when the user still has to pick in DistanceDialog.
            if (distanceInfo != null && distanceInfo.selectedAlternative != null) {
                numberOfZones = String.valueOf(distanceInfo.selectedAlternative.zoneCount);
            } else {
                numberOfZones = "-";
            }

            numberOfZonesText.setText(getContext().getString(R.string.number_of_zones_colon, numberOfZones));

            // Heights are reset to WRAP_CONTENT first so that each group measures its natural
            // height. Without the reset, a height equalized earlier would keep a group from
            // shrinking when its text gets shorter.
            fromStopGroup.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viaStopGroup.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            toStopGroup.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Once laid out, give the from, via and to groups the height of the tallest one.
            post(new Runnable() {
                @Override
                public void run() {
                    int height = Math.max(fromStopGroup.getHeight(), Math.max(viaStopGroup.getHeight(), toStopGroup.getHeight()));
                    // A height of 0 means the groups have not been laid out yet, so the existing
                    // sizes are left alone.
                    if (height > 0) {
                        setGroupHeight(fromStopGroup, height);
                        setGroupHeight(viaStopGroup, height);
                        setGroupHeight(toStopGroup, height);
                    }
                }

                private void setGroupHeight(ViewGroup group, int height) {
                    ViewGroup.LayoutParams layoutParams = group.getLayoutParams();
                    layoutParams.height = height;
                    group.setLayoutParams(layoutParams);
                }
            });
        }

        if (TicketMachineTab.isAvailable(TicketMachineTab.ZONES, this)) {
            // The from-zone group hides only when the picker is visible and the count equals
            // maxZones. For example, with maxZones 5 a count of 5 hides it, because the all-zones
            // text covers that case.
            fromZoneGroup.setVisibility((zonePicker.getVisibility() == GONE || getEnteredRoute().zoneCount != productGroup.maxZones) ? VISIBLE : GONE);
            // For zone-based products the separator follows the from-zone group; otherwise it is
            // always hidden.
            pickZonesSeparator.setVisibility(productGroup.isZoneBased() ? fromZoneGroup.getVisibility() : GONE);
            PickedZoneStop fromStop = getFromSource();

            if (fromZoneGroup.getVisibility() == VISIBLE) {
                if (locationFinder.searching) {
                    fromZoneRow.setLabel(R.string.localizes_cap);
                    fromZoneRow.setSubLabelVisibility(false);
                    fromZoneRow.setIcon(LocationRow.LocationIcon.LOCALIZES_GRAY);
                    fromZoneRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
                } else if (fromStop instanceof StopsNearbyZone) {
                    fromZoneRow.setLabel(R.string.current_location_cap);
                    fromZoneRow.setIcon(LocationRow.LocationIcon.CURRENT_LOCATION_GREEN);
                    fromZoneRow.setSubLabel(formatZoneLabel(getContext(), fromStop)
                            + fromStop.getLabel());
                    fromZoneRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
                } else if (fromStop instanceof NoZone) {
                    fromZoneRow.setLabel(R.string.select_stop);
                    fromZoneRow.setSubLabelVisibility(false);
                    fromZoneRow.setIcon(LocationRow.LocationIcon.ALERT);
                    fromZoneRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
                } else if (fromStop != null) {
                    fromZoneRow.setLabel(formatZoneLabel(getContext(), fromStop) + fromStop.getLabel());
                    fromZoneRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
                    if (locationFinder.isZoneMatch(fromStop, TicketMachineTab.ZONES)) {
                        fromZoneRow.setIcon(LocationRow.LocationIcon.CURRENT_LOCATION_GREEN);
                    } else {
                        fromZoneRow.setIconVisibility(false);
                    }
                    fromZoneRow.setSubLabelVisibility(false);
                } else {
                    fromZoneRow.setLabel(R.string.select_zone);
                    fromZoneRow.setLabelStyle(R.style.Text_Medium_Regular_Red);
                    fromZoneRow.setIcon(LocationRow.LocationIcon.LOCATION_DISABLED);
                    fromZoneRow.setSubLabelVisibility(false);
                }
            }

            // RADIUS products never show a second zone. For others it appears when the picker is
            // hidden, or when the count is strictly between 1 and maxZones. With maxZones 5,
            // counts 2 to 4 show it, while 1 and 5 hide it.
            toZoneGroup.setVisibility((productGroup.zoneType != ZoneType.RADIUS &&
                    (zonePicker.getVisibility() == GONE || (getEnteredRoute().zoneCount > 1 && getEnteredRoute().zoneCount < productGroup.maxZones)))
                    ? VISIBLE : GONE);
            toSeparator.setVisibility(toZoneGroup.getVisibility());
            if (toZoneGroup.getVisibility() == VISIBLE) {
                // Zone-based products take the second zone from the route's via stop, which is
                // where onToPicked stores request 24 for them. Other products show the route's to
                // stop.
                if (productGroup.isZoneBased()) {
                    PickedZoneStop toAdjacentSource = getToAdjacentSource();
                    if (toAdjacentSource != null) {
                        toZoneRow.setLabel(formatZoneLabel(getContext(), toAdjacentSource) + toAdjacentSource.getLabel());
                        toZoneRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
                        if (locationFinder.isZoneMatch(toAdjacentSource, TicketMachineTab.ZONES)) {
                            toZoneRow.setIcon(LocationRow.LocationIcon.CURRENT_LOCATION_GREEN);
                        } else {
                            toZoneRow.setIconVisibility(false);
                        }
                    } else {
                        toZoneRow.setLabel(R.string.select_second_zone_cap);
                        toZoneRow.setLabelStyle(R.style.Text_Medium_Regular_Red);
                        toZoneRow.setIconVisibility(false);
                    }
                } else {
                    PickedZoneStop toStop = getToSource();
                    if (locationFinder.searching) {
                        toZoneRow.setLabel("");
                        toZoneRow.setIconVisibility(false);
                        toZoneRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
                    } else if (toStop != null) {
                        toZoneRow.setLabel(formatZoneLabel(getContext(), toStop) + toStop.getLabel());
                        toZoneRow.setIconVisibility(false);
                        toZoneRow.setLabelStyle(R.style.Text_Medium_Regular_GrayDark);
                    } else {
                        toZoneRow.setLabel(R.string.select_zone);
                        toZoneRow.setLabelStyle(R.style.Text_Medium_Regular_Red);
                        toZoneRow.setSubLabelVisibility(false);
                        toZoneRow.setIcon(LocationRow.LocationIcon.LOCATION_DISABLED);
                    }
                }
            }

            // For products that are not zone based the separator is always visible. For zone-based
            // ones it shows only when the from-zone group is visible and the count has reached
            // maxZones.
            zonesNumberSeparator.setVisibility(productGroup.isZoneBased() && ((fromZoneGroup.getVisibility() != VISIBLE || getEnteredRoute().zoneCount < productGroup.maxZones)) ? GONE : VISIBLE);
            boolean zoneBased = productGroup.isZoneBased();
            // The zone count text is used only for products that are not zone based, where the
            // count comes from the selected distance alternative instead of the picker.
            zonesCountText.setVisibility(zoneBased ? GONE : VISIBLE);
            if (!zoneBased) {
                String numberOfZones;

                Question routeInfo = getEnteredRoute().distanceInfo;
                if (routeInfo != null && routeInfo.selectedAlternative != null) {
                    numberOfZones = String.valueOf(routeInfo.selectedAlternative.zoneCount);
                } else {
                    numberOfZones = "-";
                }

                zonesCountText.setText(getContext().getString(R.string.number_of_zones_colon, numberOfZones));
            }

            // A count at or above maxZones means the ticket is valid in all zones, and maxZones is
            // inserted into the info text.
            boolean allZones = getEnteredRoute().zoneCount >= productGroup.maxZones;
            validAllZonesInfoText.setVisibility(allZones ? VISIBLE : GONE);
            if (allZones) {
                validAllZonesInfoText.setText(getContext().getString(R.string.valid_all_zones_info, productGroup.maxZones));
            }
        }

        TicketSelection route = getEnteredRoute();
        // loadDistance runs only while no distance info is stored. Its success handler stores the
        // result before refreshing again, so that refresh does not start another load.
        if (route.distanceInfo == null && route.hasRequiredSelection()) {
            loadDistance();
        }

        Question distanceInfo = route.distanceInfo;
        // Loaded alternatives with none selected, on the FROM_TO tab, switch to that page and show
        // DistanceDialog. The lookup in the parent fragment manager keeps repeated refreshes from
        // stacking several dialogs.
        if (distanceInfo != null && distanceInfo.selectedAlternative == null && getEnteredRoute().tab == TicketMachineTab.FROM_TO) {
            viewPager.setCurrentItem(TicketMachineTab.FROM_TO.index);
            if (DistanceDialog.findIn(fragmentController.getParentFragmentManager()) == null) {
                DistanceDialog.newInstance(distanceInfo).showFor(fragmentController, 3020);
            }
        }

        // Called at the end of every refresh that gets past the isAdded check, including refreshes
        // caused by distance loads and picker results.
        if (routeChangeListener != null) {
            routeChangeListener.onValueChange(getEnteredRoute());
        }
    }

    /**
     * Builds the zone prefix that goes before a label. A ZoneSource supplies its own sourceIndex,
     * and any other source, including null, uses the fixed index 109. The empty string is returned
     * only when a ZoneSource has a null sourceIndex.
     */
    private static String formatZoneLabel(Context context, PickedZoneStop source) {
        Integer zoneType = source instanceof ZoneSource ? ((ZoneSource) source).sourceIndex : Integer.valueOf(109);
        if (zoneType != null)
            return ZoneText.FORMATTER.formatZone(zoneType, context, true, true, false, true);
        else
            return "";
    }

    /**
     * Unwraps one level: a ZoneSource with a non-null source yields that source. A ZoneSource
     * without a source, or any other type, is returned as it is.
     */
    private PickedZoneStop getFromSource() {
        PickedZoneStop fromStop = getEnteredRoute().fromStop;
        if (fromStop instanceof ZoneSource && ((ZoneSource) fromStop).source != null) {
            fromStop = ((ZoneSource) fromStop).source;
        }
        return fromStop;
    }

    /**
     * Same unwrapping as getFromSource, applied to the route's to stop.
     */
    private PickedZoneStop getToSource() {
        PickedZoneStop toStop = getEnteredRoute().toStop;
        if (toStop instanceof ZoneSource && ((ZoneSource) toStop).source != null) {
            toStop = ((ZoneSource) toStop).source;
        }
        return toStop;
    }

    /**
     * Reads the via stop, which serves as the second zone for zone-based products. Unlike
     * getFromSource, a ZoneSource with a null source yields null here instead of the wrapper
     * itself.
     */
    public PickedZoneStop getToAdjacentSource() {
        PickedZoneStop toStop = getEnteredRoute().viaStop;
        return toStop instanceof ZoneSource ? ((ZoneSource) toStop).source : toStop;
    }

    /**
     * Asks the server for distance info on the current selection. It clears the previous info and
     * hides the no-products box first, so that stale alternatives and messages never show next to
     * a new request.
     */
    private void loadDistance() {
        final TicketSelection route = getEnteredRoute();
        if (!route.hasRequiredSelection()) {
            Logger.logDebug("RCa", "Illegal request. Missing from or to zone.");
            return;
        }

        if (!fragmentController.isAdded())
            return;

        route.setDistanceInfo(null);
        hideNoProductsInfo();

        TicketMachineAction action = route.buildAction(details);
        // The callback is created with request code 4042. When a result with 4042 and RESULT_OK
        // arrives in the registered controller, loadDistance runs again.
        TransitRequests.loadDistanceInfo(fragmentController, action, new FragmentRequestCallback(offlineSnackbarController, exceptionHelper, snackbarController, R.string.dialog_loading_spinner, 4042, null) {
            @Override
            public <T> void onSuccess(T result) {
                route.setDistanceInfo((Question) result);
                refreshViews();

                // For a purchase tied to an associated ticket, a tariff index of 1 brings up an
                // informational dialog after the route has been redrawn.
                if (details.associatedTicket != null && route.getTariffIndex() == 1) {
                    DialogText dialogText = new DialogText().withTitle(RouteCard.this.getContext().getString(R.string.dialog_info_title))
                            .withMessage(RouteCard.this.getContext().getString(R.string.dialog_additionalTicket_noSingleZone));
                    dialogText.positiveText = RouteCard.this.getContext().getString(R.string.close);
                    DismissDialog.newInstance(dialogText).showFor(exceptionHelper.fragment, 0);
                }
            }

            @Override
            public void onError(AppException ex) {
                // Some server codes mark parts of the selection instead of showing the default
                // error. 200 wraps the sent from in NoZone, 201 wraps the to, and 221 wraps both,
                // so the rows show the alert state. 223 and 224 load a message and show it inside
                // the card.
                if (ex instanceof AppServerException) {
                    int code = ((AppServerException) ex).code;
                    if (code == 200) {
                        route.setFrom(new NoZone(action.from));
                        refreshViews();
                        return;
                    } else if (code == 201) {
                        route.setTo(new NoZone(action.to));
                        refreshViews();
                        return;
                    } else if (code == 221) {
                        route.setFrom(new NoZone(action.from));
                        route.setTo(new NoZone(action.to));
                        refreshViews();
                        return;
                    } else if (code == 223 || code == 224) {
                        fragmentController.getErrorMessageReader().loadMessage(ex, false, this::showError);
                        return;
                    }
                }
                // Every other error, including those that are not AppServerException, goes to the
                // default FragmentRequestCallback handling.
                super.onError(ex);
            }

            // The loaded message is shown in the card's no-products group, which stays visible
            // until the next loadDistance calls hideNoProductsInfo.
            private void showError(DialogText dialogText) {
                ViewUtils.setTextOrHide(findViewById(R.id.no_products_info_txt), dialogText.message.toString());
                findViewById(R.id.no_products_info_grp).setVisibility(VISIBLE);
            }
        });
    }

    private void hideNoProductsInfo() {
        findViewById(R.id.no_products_info_grp).setVisibility(View.GONE);
    }

    /**
     * Registers a controller on the fragment that routes each request code started by this card,
     * or by the dialogs it shows, to the matching update of the TicketSelection.
     */
    private void setupFragmentController(FragmentControllerBase fragmentController) {
        fragmentController.addController(new BaseFragmentController(fragmentController) {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                Logger.logInfo("RCa", "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);

                // Codes 20 and 22 both set the from stop. The to side gets the request code
                // because onToPicked treats 24 differently from 21.
                if (requestCode == 20 || requestCode == 22) {
                    // Analytics failures must not block the pick.
                    try {
                        PickedZoneStop.fromBundle(data.getBundleExtra("AbstractPickedZoneStop"));
                        Context context = getContext();
                        getEnteredRoute();
                        TicketAnalytics.TicketEvents.logZonesSelected(context);
                    } catch (Exception e) {
                    }

                    onFromPicked(resultCode, data);
                } else if (requestCode == 21 || requestCode == 24) {
                    try {
                        PickedZoneStop.fromBundle(data.getBundleExtra("AbstractPickedZoneStop"));
                        Context context = getContext();
                        getEnteredRoute();
                        TicketAnalytics.TicketEvents.logZonesSelected(context);
                    } catch (Exception e) {
                    }

                    onToPicked(requestCode, resultCode, data);
                } else if (requestCode == 3020) {
                    // 3020 is the DistanceDialog result. "pickedIndex" defaults to 0, and an index
                    // outside the alternatives list leaves the selection unchanged, but the views
                    // are still refreshed.
                    TicketSelection enteredRoute = getEnteredRoute();
                    if (resultCode == Activity.RESULT_OK && enteredRoute.distanceInfo != null) {
                        Question zoneInfo = enteredRoute.distanceInfo;
                        int selectedId = data.getIntExtra("pickedIndex", 0);
                        if (selectedId >= 0 && selectedId < zoneInfo.alternatives.size()) {
                            zoneInfo.selectedAlternative = zoneInfo.alternatives.get(selectedId);
                        }

                        refreshViews();
                        if (details.associatedTicket != null && enteredRoute.getTariffIndex() == 1) {
                            DialogText dialogText = new DialogText()
                                    .withTitle(RouteCard.this.getContext().getString(R.string.dialog_info_title))
                                    .withMessage(RouteCard.this.getContext().getString(R.string.dialog_additionalTicket_noSingleZone));
                            dialogText.positiveText = RouteCard.this.getContext().getString(R.string.close);
                            DismissDialog.newInstance(dialogText).showFor(exceptionHelper.fragment, 0);
                        }
                    }
                } else if (requestCode == 4042) {
                    if (resultCode == Activity.RESULT_OK) {
                        loadDistance();
                    }
                } else if (requestCode == 3053) {
                    // 3053 opens a journey in a third-party launcher, but only when both ends of
                    // the route are StopZone instances. The via text is taken from the route.
                    if (resultCode == Activity.RESULT_OK && details.route instanceof TicketSelection) {
                        TicketSelection route = (TicketSelection) details.route;
                        if (route.fromStop instanceof StopZone && route.toStop instanceof StopZone) {
                            StopZone from = (StopZone) route.fromStop;
                            StopZone to = (StopZone) route.toStop;
                            String via = route.getVia();

                            JourneyRequest jr = new JourneyRequest(from, to, via);
                            Intent i = ThirdPartyLauncherFragment.Companion.createIntent(getContext(), jr);
                            startActivity(i);
                        }
                    }
                } else if (requestCode == 4001) {
                    // 4001 takes a detected location. An empty zoneName clears the from stop.
                    // Without an associated ticket, an empty to stop is filled with the same from.
                    // The refresh runs for any result code.
                    if (resultCode == Activity.RESULT_OK) {
                        TicketSelection route = getEnteredRoute();
                        Bundle b = data.getBundleExtra("AutoDetectedZone");
                        StopsNearbyZone detectedZone = new StopsNearbyZone(b);
                        route.setFrom(detectedZone.zoneName.isEmpty() ? null : detectedZone);
                        if (route.toStop == null && details.associatedTicket == null)
                            route.setTo(route.fromStop);
                    }

                    refreshViews();
                }

            }

            @Override
            public void onRequestPermissionsResult(int requestCode, int[] permissions) {
                Logger.logInfo("RCa", "Got RequestPermissions requestCode " + requestCode);
                // A permission result with request code 1 only triggers a redraw, which picks up
                // any change in the location search state.
                if (requestCode == 1) {
                    refreshViews();
                }
            }
        });
    }

    /**
     * Applies a picked from stop. A non-OK result is ignored. Picking the same stop, or the stop
     * already wrapped by the current NoZone or ZoneSource, returns early, which keeps existing via
     * and distance state.
     */
    public void onFromPicked(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            PickedZoneStop fromStop = PickedZoneStop.fromBundle(data.getBundleExtra("AbstractPickedZoneStop"));
            TicketSelection enteredRoute = getEnteredRoute();
            PickedZoneStop from = enteredRoute.fromStop;
            if(fromStop.isSameAs(from)){
                return;
            }
            if (from instanceof NoZone && fromStop.isSameAs(((NoZone) from).inner)){
                return;
            }
            if (from instanceof ZoneSource && fromStop.isSameAs(((ZoneSource) from).source)){
                return;
            }

            enteredRoute.setFrom(fromStop);
            // A manual pick ends any location search, so the from rows stop showing the searching
            // state.
            locationFinder.searching = false;

            // The via is cleared when there was no previous from, when the label changed, or when
            // the new value is a NoZone. Picking another stop with the same label keeps the via.
            if (from == null || !EqualityUtils.objectsEqual(from.getLabel(), fromStop.getLabel()) || fromStop instanceof NoZone) {
                enteredRoute.setVia(null);
            }

            refreshViews();
        }
    }

    /**
     * Applies a picked to stop using the same early returns as onFromPicked: a non-OK result and a
     * repeat of the current stop are ignored.
     */
    public void onToPicked(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            PickedZoneStop toStop = PickedZoneStop.fromBundle(data.getBundleExtra("AbstractPickedZoneStop"));
            TicketSelection route = getEnteredRoute();
            PickedZoneStop to = route.toStop;
            if(toStop.isSameAs(to)){
                return;
            }
            if (to instanceof NoZone && toStop.isSameAs(((NoZone) to).inner)){
                return;
            }
            if (to instanceof ZoneSource && toStop.isSameAs(((ZoneSource) to).source)){
                return;
            }

            // On zone-based products the second zone from request 24 is stored as via, where
            // getToAdjacentSource reads it. All other picks replace the to stop.
            if (requestCode == 24 && productGroup.isZoneBased()) {
                route.setVia(toStop);
            } else {
                route.setTo(toStop);
            }

            locationFinder.searching = false;

            refreshViews();
        }
    }

    public ActionDef getProductGroup() {
        return productGroup;
    }

    /**
     * Swaps from and to. When both are StopZone, the two rows animate to each other's positions
     * and the data swap waits for the to-row animation to end through resetRoute. Otherwise the
     * swap happens at once. In both cases the icon spins.
     */
    private void onReverseClicked(ImageView reverseImg, View ignore) {
        if (!transitioning) {
            transitioning = true;
            boolean animate = getFromSource() instanceof StopZone && getToSource() instanceof StopZone;
            if (animate) {
                // Each target is the other row's y plus its group's y. The from row heads for the
                // to row's place and the to row for the from row's place.
                float parentYFrom = toStopRow.getY() + ((ViewGroup) toStopRow.getParent()).getY();
                float parentYTo = fromStopRow.getY() + ((ViewGroup) fromStopRow.getParent()).getY();
                animateRowToGroup(fromStopRow, fromStopGroup, parentYFrom, null);
                // Only the to row carries the completion callback, so the route swaps and
                // transitioning clears when that animation ends.
                animateRowToGroup(toStopRow, toStopGroup, parentYTo, this::resetRoute);
            }

            // Spin the reverse icon half a turn from a start value of 0.
            SpringAnimation animation = new SpringAnimation(reverseImg, DynamicAnimation.ROTATION, 180.0F);
            animation.setStartValue(0.0F);
            SpringForce spring = animation.getSpring();
            // A higher stiffness makes the spin settle faster. The default spring damping is left
            // unchanged.
            spring.setStiffness(500.0F);
            animation.start();

            if (!animate) {
                getEnteredRoute().swapFromTo();
                refreshViews();
                transitioning = false;
            }
        }
    }

    /**
     * Receives the entered route at the end of each refreshViews that runs while the fragment is
     * added.
     */
    public interface OnRouteChangeListener {
        void onValueChange(TicketSelection route);
    }

}
