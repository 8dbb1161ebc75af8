/*
 * Shows one LabeledNumberPicker per distance profile inside an inflated card, keeps the chosen
 * passenger counts in step with the shared NewPurchaseDetails, and shows the price of the
 * selection. updateProfiles is the entry point. When the profile list changes, it removes and adds
 * pickers, sets their starting counts and restores the last-used counts from preferences. It then
 * rebuilds purchaseDetails.profiles, saves the counts and recomputes each picker's upper bound.
 * Every picker shares one lazily created listener that reruns the cap, rebuild and save steps and
 * then calls onChange. While the card is attached to a window, it registers a logging fragment
 * controller with the dialog helper's fragment, and it removes that controller on detach.
 */
package no.calvadex.mobile.view.module.ticketMachine;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.akt.aktbillett.R;
import no.calvadex.mobile.base.PassengersPrefs;
import no.calvadex.mobile.controller.fragment.BaseFragmentController;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.model.action.ProfileCounter;
import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.action.distance.ProductOffer;
import no.calvadex.mobile.model.action.distance.TicketSelection;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.price.Price;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.util.CollectionUtils;
import no.calvadex.mobile.util.DateUtils;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.PriceFormatter;
import no.calvadex.mobile.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

    /** Card with one number picker per passenger profile and the price of the current selection. */
    public final class MultiplePassengersPickerCard extends LinearLayout implements PassengerPickerView {

        public static final Companion Companion = new Companion((byte) 0);

        /**
         * Run after every picker change, once the caps, purchase details and saved counts already
         * reflect the new value.
         */
        private final Function0<Unit> onChange;
        /**
         * Its fragment field must be a FragmentControllerBase, because the attach and detach
         * handlers cast it to one to add and remove the controller.
         */
        private final ExceptionDialogHelper dialogController;

        /**
         * Insertion-ordered, so entries follow the order in which pickers were added to
         * profiles_grp. updateProfiles measures the first entry to size the price column.
         */
        private final LinkedHashMap<DistanceProfile, LabeledNumberPicker> profilesToView;
        /**
         * Filled by saveLastUsedPassengers and never pruned here, so a profile that is removed and
         * later shown again falls back to its earlier count when purchaseDetails has none for it.
         */
        private final HashMap<DistanceProfile, Integer> profileToCount;

        /**
         * Created on first use, so every picker receives the same listener instance.
         */
        private final Lazy changeListenerLazy;
        /**
         * Lazy, so the add on attach and the remove on detach use the same controller instance,
         * which lets the fragment drop the one it was given.
         */
        private final Lazy fragmentControllerLazy;

        public static final String TAG = MultiplePassengersPickerCard.class.getName();

        /**
         * Each Intrinsics check throws if its argument is null. The card starts as GONE and only
         * becomes visible once updateProfiles finds profiles and canUseZone(2) is true.
         */
        public MultiplePassengersPickerCard(Context context, NewPurchaseDetails newPurchaseDetails, ExceptionDialogHelper dialogController, Function0<Unit> onChange) {
            super(context);
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(newPurchaseDetails, "newPurchaseDetails");
            Intrinsics.checkNotNullParameter(dialogController, "dialogController");
            Intrinsics.checkNotNullParameter(onChange, "onChange");

            this.purchaseDetails = newPurchaseDetails;
            this.dialogController = dialogController;
            this.onChange = onChange;
            this.profilesToView = new LinkedHashMap<>();
            this.profileToCount = new HashMap<>();

            // When the service is not a LayoutInflater, nothing is inflated and the views looked
            // up later through findCachedView are absent.
            Object systemService = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LayoutInflater layoutInflater = systemService instanceof LayoutInflater ? (LayoutInflater) systemService : null;
            if (layoutInflater != null) {
                layoutInflater.inflate(R.layout.multiple_passengers_picker_card, this, true);
            }

            // The card view only exists after inflation, so this call has to follow the inflate
            // step.
            ViewUtils.applyCardMargins((CardView) findCachedView(R.id.card), 0);

            setOrientation(VERTICAL);
            setVisibility(GONE);

            // The order matters. The caps are recomputed first from the new total, then
            // purchaseDetails.profiles is rebuilt from the pickers, then the counts are saved, and
            // only then does onChange see the updated state.
            this.changeListenerLazy = LazyKt.lazy(() -> new LabeledNumberPicker.OnValueChangedListener() {
                @Override
                public final void onValueChange(final LabeledNumberPicker labeledNumberPicker, int oldVal, int newVal) {
                    Intrinsics.checkNotNullParameter(labeledNumberPicker, "labeledNumberPicker");
                    final ActionDef actionDef = MultiplePassengersPickerCard.this.purchaseDetails.action;
                    MultiplePassengersPickerCard.resetIfMarked(actionDef);
                    updateHighestValues();
                    buildPurchaseDetails();
                    saveLastUsedPassengers();
                    MultiplePassengersPickerCard.this.onChange.invoke();
                }
            });
            // The controller does nothing but log activity results; it exists so there is
            // something to register with the fragment while the card is attached.
            this.fragmentControllerLazy = LazyKt.lazy(() -> {
                Fragment fragment = MultiplePassengersPickerCard.this.dialogController.fragment;
                return new BaseFragmentController(fragment) {
                    @Override
                    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
                        Logger.logInfo(MultiplePassengersPickerCard.TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
                    }
                };
            });
        }

        private final LabeledNumberPicker.OnValueChangedListener getChangeListener() {
            return (LabeledNumberPicker.OnValueChangedListener) this.changeListenerLazy.getValue();
        }

        /**
         * Copies every picker's current value into profileToCount before writing, so the saved
         * data covers the profiles on screen plus any earlier ones still in the map. The key
         * combines the action id and the purchase type, so each pair keeps its own counts. A write
         * failure is only logged, and the in-memory map stays updated.
         */
        private final void saveLastUsedPassengers() {
            for (Map.Entry<DistanceProfile, LabeledNumberPicker> element : this.profilesToView.entrySet()) {
                this.profileToCount.put(element.getKey(), element.getValue().getCurrentValue());
            }
            PassengersPrefs.PassengersPrefsHelper passengersPrefsHelper = PassengersPrefs.Companion;
            Context context = getContext();
            Intrinsics.checkNotNullExpressionValue(context, "context");
            int actionId = this.purchaseDetails.action.actionId;
            TicketOrderType orderType = this.purchaseDetails.getPurchaseType();
            HashMap<DistanceProfile, Integer> profileToCount = this.profileToCount;
            // Stored as a JSON array of {profile id, count} under a key for this action and order type
            try {
                JSONArray array = new JSONArray();
                for (Map.Entry<DistanceProfile, Integer> entry : profileToCount.entrySet()) {
                    DistanceProfile key = entry.getKey();
                    int count = entry.getValue().intValue();
                    JSONObject object = new JSONObject();
                    object.put("pi", key.profile.id);
                    object.put("c", count);
                    array.put(object);
                }
                // The entry's key is "pi" for the profile id and "c" for the count. apply()
                // commits the edit asynchronously.
                PassengersPrefs.PassengersPrefsHelper.getPassengersPreferences(context).edit().putString(PassengersPrefs.PassengersPrefsHelper.getLastUsedKey(actionId, orderType), array.toString()).apply();
            } catch (Exception exception) {
                Logger.logException(PassengersPrefs.getTag(), "Writing last used passengers failed.", exception);
            }
        }

        /**
         * Replaces details.profiles with a fresh ProfileCounter holding only pickers above zero.
         * For example, pickers showing 2, 0 and 1 give a counter with two profiles, counted 2 and
         * 1. If every picker is 0, an empty counter is still assigned.
         */
        private final void buildPurchaseDetails() {
            NewPurchaseDetails details = this.purchaseDetails;
            ProfileCounter profileCounter = new ProfileCounter();
            Set<Map.Entry<DistanceProfile, LabeledNumberPicker>> entrySet = this.profilesToView.entrySet();
            Intrinsics.checkNotNullExpressionValue(entrySet, "profilesToView.entries");
            Collection selected = new ArrayList();
            for (Object element : (Iterable) entrySet) {
                if (((LabeledNumberPicker) ((Map.Entry<? extends DistanceProfile, ? extends LabeledNumberPicker>) element).getValue()).getCurrentValue() > 0) {
                    selected.add(element);
                }
            }
            for (Map.Entry it : (List<? extends Map.Entry<? extends DistanceProfile, ? extends LabeledNumberPicker>>) selected) {

                profileCounter.addProfile((DistanceProfile) it.getKey(), ((LabeledNumberPicker) it.getValue()).getCurrentValue());
            }
            details.profiles = profileCounter;
        }

        /**
         * Rebuilds the pickers only when CollectionUtils.collectionsEqual reports that the
         * incoming list differs from the profiles already shown. The price text below is refreshed
         * in both cases.
         */
        @Override
        public final void updateProfiles(Activity activity, List<? extends DistanceProfile> profiles, TicketSelection ticketSelection) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(profiles, "profiles");
            if (!CollectionUtils.collectionsEqual(profiles, this.profilesToView.keySet())) {

                long start = System.currentTimeMillis();
                // Removes each profile that is no longer offered from the layout and from the map.
                // Removal goes through the iterator so the map can change while it is being
                // walked.
                Iterator iterator = this.profilesToView.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry it = (Map.Entry) iterator.next();
                    if (!profiles.contains(it.getKey())) {
                        ((LinearLayout) findCachedView(R.id.profiles_grp)).removeView((View) it.getValue());
                        iterator.remove();
                    }
                }
                for (DistanceProfile distanceProfile : profiles) {
                    if (!this.profilesToView.containsKey(distanceProfile)) {

                        // Finds the profile in the current purchase details with the same profile
                        // id (id match, not equality). Its first product's maxPass is carried over
                        // to the incoming profile.
                        ProfileCounter p = this.purchaseDetails.profiles;
                        Map r = p != null ? p.profileCounts : null;
                        Set s = r != null ? r.keySet() : null;

                        Integer maxPass = null;
                        if(s != null) {

                            DistanceProfile pro = null;
                            for (Object obj : s) {
                                if (((DistanceProfile) obj).profile.id == distanceProfile.profile.id) {
                                    pro = (DistanceProfile)obj;
                                    break;
                                }
                            }
                            if (pro != null) {
                                List<ProductOffer> products = pro.products;
                                if (products != null) {
                                    ProductOffer po = CollectionsKt.firstOrNull(products);
                                    if(po != null) {
                                        maxPass = po.maxPass;
                                    }
                                }
                            }
                        }

                        // Writes that maxPass into every product of the incoming profile, changing
                        // those ProductOffer objects in place. For example, if the old profile's
                        // first product has maxPass 5, each new product gets 5.
                        if(maxPass != null) {
                            List<ProductOffer> products = distanceProfile.products;

                            for (ProductOffer po : products){
                                po.maxPass = maxPass;
                            }
                        }

                        // Chooses the starting count in this order: the count in
                        // purchaseDetails.profiles for an equal DistanceProfile, then
                        // profileToCount, then 0.
                        Integer startPastangere = null;

                        p = this.purchaseDetails.profiles;
                        r = p != null ? p.profileCounts : null;
                        s = r != null ? r.entrySet() : null;

                        if(s != null) {
                            Map.Entry<DistanceProfile, Integer> pro = null;
                            for (Object obj : s) {
                                if (Intrinsics.areEqual(((Map.Entry<DistanceProfile, Integer>) obj).getKey(), distanceProfile)) {
                                    pro = (Map.Entry<DistanceProfile, Integer>)obj;
                                    break;
                                }
                            }
                            if (pro != null) {
                                startPastangere = pro.getValue();
                            }
                        }

                        Integer backUpPassanger = null;
                        if(startPastangere == null) {
                            backUpPassanger = this.profileToCount.get(distanceProfile);
                            if(backUpPassanger != null){
                                startPastangere = backUpPassanger;
                            }
                        }

                        if(startPastangere == null){
                            startPastangere = 0;
                        }

                        // The picker's first maximum is the first product's maxPass, or 0 when
                        // there are no products. updateHighestValues later replaces it with the
                        // last product's cap, limited by the remaining total.
                        ProductOffer product = CollectionsKt.firstOrNull(distanceProfile.products);
                        int maxPassangere;
                        if(product == null) {
                            maxPassangere = 0;
                        }
                        else {
                            maxPassangere = product.maxPass;
                        }

                        LinearLayout viewProfile = (LinearLayout) findCachedView(R.id.profiles_grp);
                        Context context2 = getContext();
                        Intrinsics.checkNotNullExpressionValue(context2, "context");
                        CharSequence profileName2 = (CharSequence)distanceProfile.profileText.getName(true, 0);

                        Intrinsics.checkNotNullExpressionValue((Object) profileName2, "distanceProfile.profileText.getName(true, 0)");

                        // The description is chosen per action id, while the name comes from
                        // profileText.
                        CharSequence profileDescription2 = (CharSequence) distanceProfile.profile.getDescription(this.purchaseDetails.action.actionId);

                        LabeledNumberPicker labeledNumberPicker = new LabeledNumberPicker(context2, profileName2, profileDescription2, startPastangere, maxPassangere);
                        // The shared listener is set before the picker is stored and shown, so
                        // later value changes run the full update chain.
                        labeledNumberPicker.setOnValueChangedListener(getChangeListener());
                        this.profilesToView.put(distanceProfile, labeledNumberPicker);

                        MultiplePassengersPickerCard.resetIfMarked(purchaseDetails.action);
                        viewProfile.addView((View) labeledNumberPicker);
                    }
                }
                // Restore the counts last used for this action and order type
                PassengersPrefs.PassengersPrefsHelper passengersPrefsHelper = PassengersPrefs.Companion;
                // Saved counts are matched to pickers by profile id. Ids without a picker are
                // skipped, and a match overrides the starting count chosen above.
                Context context3 = getContext();
                Intrinsics.checkNotNullExpressionValue(context3, "context");
                Map<Integer, Integer> map = PassengersPrefs.PassengersPrefsHelper.getLastUsedPassengers(context3, purchaseDetails.action.actionId, purchaseDetails.getPurchaseType());
                if(map != null){
                    for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                        int profileId = entry.getKey();
                        int count = entry.getValue();

                        Set<Map.Entry<DistanceProfile, LabeledNumberPicker>> entries = this.profilesToView.entrySet();
                        Intrinsics.checkNotNullExpressionValue(entries, "profilesToView.entries");

                        Map.Entry<DistanceProfile, LabeledNumberPicker> pro = null;
                        for (Map.Entry<DistanceProfile, LabeledNumberPicker> obj : entries) {
                            if (obj.getKey().profile.id == profileId) {
                                pro = obj;
                                break;
                            }
                        }

                        LabeledNumberPicker labeldPicker = pro == null ? null : (LabeledNumberPicker) pro.getValue();

                        if(labeldPicker != null){
                            labeldPicker.setCurrentValue(count);
                        }
                    }
                }

                // With exactly one profile, a count of 0 is raised to 1, so a lone profile starts
                // with one passenger.
                if (this.profilesToView.size() == 1) {
                    Collection<LabeledNumberPicker> values = this.profilesToView.values();

                    LabeledNumberPicker numberPicker = (LabeledNumberPicker) CollectionsKt.singleOrNull(values);
                    if (numberPicker == null ? false : numberPicker.getCurrentValue() == 0) {
                        Collection<LabeledNumberPicker> values2 = this.profilesToView.values();
                        Intrinsics.checkNotNullExpressionValue(values2, "profilesToView.values");
                        LabeledNumberPicker numberPicker2 = (LabeledNumberPicker) CollectionsKt.singleOrNull(values2);
                        if (numberPicker2 != null) {
                            numberPicker2.setCurrentValue(1);
                        }
                    }
                }
                // Measures the first picker's minus button, number text and plus button, passing
                // the screen's pixel width and height straight to measure. The price box's minimum
                // width is set to the sum of the three measured widths.
                if (!this.profilesToView.isEmpty()) {
                    LinearLayout priceRowGrp = (LinearLayout) findCachedView(R.id.price_box_grp);
                    Set<Map.Entry<DistanceProfile, LabeledNumberPicker>> entrySet2 = this.profilesToView.entrySet();
                    Intrinsics.checkNotNullExpressionValue(entrySet2, "profilesToView.entries");
                    Map.Entry first = (Map.Entry) CollectionsKt.first((Iterable) entrySet2);
                    Intrinsics.checkNotNullParameter(activity, "activity");
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;
                    int height = displayMetrics.heightPixels;
                    ((View) ((LabeledNumberPicker) ((Map.Entry<? extends DistanceProfile, ? extends LabeledNumberPicker>) first).getValue()).findCachedView(R.id.minus_btn)).measure(width, height);
                    ((TextView) ((LabeledNumberPicker) first.getValue()).findCachedView(R.id.number_txt)).measure(width, height);
                    ((View) ((LabeledNumberPicker) first.getValue()).findCachedView(R.id.plus_btn)).measure(width, height);
                    priceRowGrp.setMinimumWidth(((View) ((LabeledNumberPicker) first.getValue()).findCachedView(R.id.minus_btn)).getMeasuredWidth() + ((TextView) ((LabeledNumberPicker) first.getValue()).findCachedView(R.id.number_txt)).getMeasuredWidth() + ((View) ((LabeledNumberPicker) first.getValue()).findCachedView(R.id.plus_btn)).getMeasuredWidth());
                }

                LinearLayout priceRow = (LinearLayout) findCachedView(R.id.price_row_grp);
                // The price row is shown only when the action's module ids contain 2.
                priceRow.setVisibility(this.purchaseDetails.action.modules.moduleIds.contains(2) ? VISIBLE : GONE);

                // Runs after the restore steps, so the purchase details, the saved counts and the
                // caps all reflect the final picker values.
                buildPurchaseDetails();
                saveLastUsedPassengers();
                updateHighestValues();

                boolean areProfilesVisisble = true;
                boolean isZoneAsked = false;
                if(profilesToView.isEmpty()){
                    areProfilesVisisble = false;
                }

                // The card is VISIBLE only when at least one picker exists and canUseZone(2)
                // returns true; otherwise it is GONE.
                isZoneAsked = areProfilesVisisble && this.purchaseDetails.canUseZone(2);
                setVisibility(areProfilesVisisble && isZoneAsked ? VISIBLE : GONE);

                long end = System.currentTimeMillis() - start;
                Logger.logInfo(TAG, "All options redrawn in " + end + " ms");
            } else {
                Logger.logInfo(TAG, "No changes, not redrawing");
            }

            // The price appears only when the selection has distance info, and calculatePrice
            // reads the profiles just assigned. The discount text is shown (0, VISIBLE) only for a
            // discounted price, and is otherwise GONE (8).
            if (ticketSelection != null && ticketSelection.distanceInfo != null) {
                Price price = this.purchaseDetails.calculatePrice();
                ((TextView) findCachedView(R.id.price_txt)).setText((CharSequence)PriceFormatter.formatPrice(price.priceCent, getContext()));
                TextView rabatView = (TextView) findCachedView(R.id.group_discount_txt);
                int visibility = 8;
                if(price.isDiscounted){
                    visibility = 0;
                }
                rabatView.setVisibility(visibility);

                return;
            }

            ((TextView) findCachedView(R.id.price_txt)).setText((CharSequence)"-");
            ((TextView) findCachedView(R.id.group_discount_txt)).setVisibility(View.GONE);
        }

        /**
         * Caps every picker so the sum of all pickers can never exceed action.maxTotalPassengers.
         * The per-profile cap is the maxPass of the last product. A profile with no products
         * gets a cap of 0.
         */
        private final void updateHighestValues() {
            // Worked example: maxTotalPassengers is 6, the pickers show 2 and 3, and both last
            // products allow 4. The first picker may reach 6 - (5 - 2) = 3, which is below 4, so
            // its cap is 3. The second may reach 6 - (5 - 3) = 4, so its cap stays 4.
            int currentTotalCount = 0;
            for (LabeledNumberPicker labeledNumberPicker : this.profilesToView.values()) {
                currentTotalCount += labeledNumberPicker.getCurrentValue();
            }
            int maxTotalPeople = this.purchaseDetails.action.maxTotalPassengers;
            for (Map.Entry viewEntry : this.profilesToView.entrySet()) {
                ProductOffer lastProduct = CollectionsKt.lastOrNull(((DistanceProfile) viewEntry.getKey()).products);
                int maxPassengersPerProfile = lastProduct == null ? 0 : lastProduct.maxPass;
                // The room left is the total limit minus the other pickers' sum. It is not clamped
                // at zero, so it can be negative when the others already exceed the limit.
                int maxPassengerLeft = maxTotalPeople - (currentTotalCount - ((LabeledNumberPicker) viewEntry.getValue()).getCurrentValue());
                if (maxPassengerLeft <= maxPassengersPerProfile) {
                    maxPassengersPerProfile = maxPassengerLeft;
                }
                ((LabeledNumberPicker) viewEntry.getValue()).setHighestValue(maxPassengersPerProfile);
            }
        }

        /**
         * Does something only when childFreeWeekend is set. It then calls isWeekend,
         * isEasterHoliday and isAdultWorkday on DateCalculations and uses none of their results.
         */
        private static final void resetIfMarked(ActionDef actionDef) {
            if (actionDef.childFreeWeekend) {
                DateUtils.DateCalculations dateUtils = DateUtils.instance;
                DateUtils.DateCalculations.isWeekend();
                DateUtils.DateCalculations dateUtils2 = DateUtils.instance;
                DateUtils.DateCalculations.isEasterHoliday();


                DateUtils.DateCalculations dateUtils3 = DateUtils.instance;
                DateUtils.DateCalculations.isAdultWorkday();
            }
        }

        private final BaseFragmentController getFragmentController() {
            return (BaseFragmentController) this.fragmentControllerLazy.getValue();
        }

        /**
         * Registration is posted to run after the attach pass. It casts the dialog helper's
         * fragment to FragmentControllerBase, which throws ClassCastException if the fragment is
         * not one.
         */
        @Override
        protected final void onAttachedToWindow() {
            super.onAttachedToWindow();
            post(() -> addFragmentController(MultiplePassengersPickerCard.this));
        }

        private static final void addFragmentController(MultiplePassengersPickerCard this$0) {
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            ((FragmentControllerBase) this$0.dialogController.fragment).addController(this$0.getFragmentController());
        }

        /**
         * Removal is posted as well and uses the same lazy controller instance that was added on
         * attach.
         */
        @Override
        protected final void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            post(() -> removeFragmentController(MultiplePassengersPickerCard.this));
        }

        private static final void removeFragmentController(MultiplePassengersPickerCard this$0) {
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            ((FragmentControllerBase) this$0.dialogController.fragment).removeController(this$0.getFragmentController());
        }

        /**
         * Shared with the caller. This card writes its profiles field and reads the action's
         * limits, modules and id from it.
         */
        private final NewPurchaseDetails purchaseDetails;

        /**
         * Caches findViewById results by id. A miss is returned as null and is not cached, so a
         * later lookup tries again.
         */
        public Map<Integer, View> viewCache = (Map) new LinkedHashMap();

        private View findCachedView(int i) {
            Map<Integer, View> cache = this.viewCache;
            View view = (View) cache.get(i);
            if (view == null) {
                View findViewById = findViewById(i);
                if (findViewById == null) {
                    return null;
                }
                view = findViewById;
                cache.put(i, view);
            }
            return view;
        }

        /**
         * Holds no members; the byte constructor only delegates to the private one.
         */
        public static final class Companion {
            private Companion() {
            }

            public Companion(byte b) {
                this();
            }
        }
    }
