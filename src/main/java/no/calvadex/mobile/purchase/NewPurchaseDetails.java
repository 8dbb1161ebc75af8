/*
 * Collects the state of a ticket purchase being set up: action, product template, passengers,
 * route, start date, associated ticket, source and title. It writes that state to a Bundle and
 * reads it back, so it can travel as an extra. Derived values are computed on demand from the
 * mutable fields: the effective start date is moved into the window from getTemplateDateOrNow to
 * getLatestStartDate, zones come from the route as adjusted by the associated ticket, and the
 * price is the per-profile sum done in Companion. Setting the product template reprices the
 * passenger profiles when the route is a TicketSelection with distance info, so route and profiles
 * should be set first.
 */
package no.calvadex.mobile.purchase;

import android.os.Bundle;

import java.util.Calendar;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.SpecifiedDateTimesValidForPurchase;
import no.calvadex.mobile.model.action.ProfileCounter;
import no.calvadex.mobile.model.action.TicketAction;
import no.calvadex.mobile.model.action.TicketActionImpl;
import no.calvadex.mobile.model.action.association.ActionState;
import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.action.distance.ProductOffer;
import no.calvadex.mobile.model.action.distance.Question;
import no.calvadex.mobile.model.action.distance.TicketMachineAction;
import no.calvadex.mobile.model.action.distance.TicketSelection;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.cache.data.products.ActionsData;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.cache.data.products.ProductPrices;
import no.calvadex.mobile.model.price.Price;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.validity.ZoneSelection;
import no.calvadex.mobile.util.DateUtils;
import no.calvadex.mobile.util.Logger;

public final class NewPurchaseDetails implements BundleSerializable {

    public static final Companion COMPANION = new Companion((byte) 0);

    public static final String className = NewPurchaseDetails.class.getName();

    /**
     * toBundle and canUseZone dereference this without a null check, so it must be non-null.
     */
    public final ActionDef action;

    public Product productTemplate;
    public int passengerCount;
    public TicketAction route;
    public ProfileCounter profiles;
    /**
     * Raw requested start; getEffectiveStartDate moves it to a valid date, and toBundle stores
     * only that effective value.
     */
    private Calendar startDate;

    // Prepurchase
    public final boolean prePurchase;

    /**
     * When non-null, hasDiscount switches to the tariff rule, canUseZone accepts any zone other
     * than 1, and getLatestStartDate and getRouteZones may be narrowed by it.
     */
    public final ActionState associatedTicket;

    /**
     * toBundle calls source.toBundle() unconditionally, so this must be non-null.
     */
    public final NPDSource source;

    /** Title that overrides the one otherwise taken from the route or the product template. */
    private String cachedTitle;

    public static final String getClassName() {
        return className;
    }

    private NewPurchaseDetails(
            ActionDef actionDefinition,
            Product productTemplate, int passengerCount,
            TicketAction route, ProfileCounter profiles,
            boolean prePurchase, Calendar startDate,
            ActionState associatedTicket,
            NPDSource source,
            String cachedTitle
    ) {
        this.action = actionDefinition;
        this.passengerCount = passengerCount;
        this.route = route;
        this.profiles = profiles;
        this.prePurchase = prePurchase;
        this.associatedTicket = associatedTicket;
        this.source = source;
        this.cachedTitle = cachedTitle;

        this.productTemplate = productTemplate;
        this.startDate = startDate;

        // Runs after route and profiles are assigned because it reads both to reprice the
        // profiles; it also repeats the productTemplate assignment made above.
        setProductTemplate(productTemplate);
        this.startDate = startDate;
    }

    /**
     * Each set bit in defaultsMask replaces its argument with a default: 2 product, 4 passenger
     * count (0), 8 route, 16 profiles, 32 prePurchase (false), 64 start date (now), 128 associated
     * ticket, 512 title. Action and source are always taken as given. The associated-ticket
     * default is a new ActionState only when the action has a non-blank urlGetAssociatedTickets;
     * otherwise it is null.
     */
    NewPurchaseDetails(
            ActionDef actionDefinition,
            Product productTemplate, int passengerCount,
            TicketAction route, ProfileCounter profiles,
            boolean prePurchase, Calendar startDate,
            ActionState associatedTicket,
            NPDSource source,
            String cachedTitle, int defaultsMask
    ) {
        this(
                actionDefinition,
                (defaultsMask & 2) != 0 ? (Product) null : productTemplate,
                (defaultsMask & 4) != 0 ? 0 : passengerCount,
                (defaultsMask & 8) != 0 ? (TicketAction) null : route,
                (defaultsMask & 16) != 0 ? (ProfileCounter) null : profiles,
                (defaultsMask & 32) != 0 ? false : prePurchase,
                (defaultsMask & 64) != 0 ? Calendar.getInstance() : startDate,
                (defaultsMask & 128) != 0 ? (actionDefinition.urlGetAssociatedTickets != null && !StringsKt.isBlank((CharSequence) actionDefinition.urlGetAssociatedTickets) ? new ActionState() : null) : associatedTicket,
                source,
                (defaultsMask & 512) != 0 ? (String) null : cachedTitle
        );
    }

    /**
     * Reads the keys toBundle writes. Absent optional bundles become null, a missing "p" gives 0,
     * and a missing "s" gives the calendar for 0 ms. The source bundle is required, and without it
     * sourceFromBundle throws IllegalArgumentException. The saved title is restored as
     * cachedTitle, so the title resolved at save time stays even if the route or template change
     * later.
     */
    public NewPurchaseDetails(Bundle bundle) {
        this(
                new ActionDef(bundle.getBundle("ActionDef")),
                productFromBundle(bundle.getBundle(Product.TAG)),
                bundle.getInt("p"),
                routeFromBundle(bundle.getBundle("NewTicketRoute")),
                profilesFromBundle(bundle.getBundle("PassengerProfiles")),
                bundle.getBoolean("ipc"),
                DateUtils.DateCalculations.calendarForMillis(bundle.getLong("s")),
                associatedTicketFromBundle(bundle.getBundle("NewAssociatedTicket")),
                sourceFromBundle(bundle.getBundle(NPDSource.getClassNameKey())),
                bundle.getString("ct")
        );
    }

    private static Product productFromBundle(Bundle productBundle) {
        return productBundle == null ? null : new Product(productBundle);
    }

    // The route type is recognised by the keys its bundle holds
    private static TicketAction routeFromBundle(Bundle routeBundle) {
        if (routeBundle == null) {
            return null;
        }
        // Checked before "TA", so a bundle holding both keys becomes a TicketMachineAction; a
        // bundle with neither key falls through to TicketSelection.
        if (routeBundle.containsKey("di-az")) {
            return new TicketMachineAction(routeBundle);
        }
        if (routeBundle.containsKey("TA")) {
            return new TicketActionImpl(routeBundle);
        }
        return new TicketSelection(routeBundle);
    }

    private static ProfileCounter profilesFromBundle(Bundle profilesBundle) {
        return profilesBundle == null ? null : new ProfileCounter(profilesBundle);
    }

    private static ActionState associatedTicketFromBundle(Bundle associatedTicketBundle) {
        return associatedTicketBundle == null ? null : new ActionState(associatedTicketBundle);
    }

    private static NPDSource sourceFromBundle(Bundle sourceBundle) {
        // A missing bundle leads to the IllegalArgumentException below; a bundle without the name
        // makes fromBundle throw IllegalStateException first.
        NPDSource source = sourceBundle == null ? null : NPDSource.Companion.fromBundle(sourceBundle);
        if (source == null) {
            throw new IllegalArgumentException();
        }
        return source;
    }

    /**
     * Reprices only when profiles exist, the route is a TicketSelection carrying distanceInfo, and
     * the new template is non-null. Otherwise the template is just stored; passing null clears it
     * without touching profile prices.
     */
    public final void setProductTemplate(Product productTemplate) {
        this.productTemplate = productTemplate;
        TicketSelection selection = (TicketSelection)(route instanceof TicketSelection ? route : null);
        Question distanceInfo = selection != null ? selection.distanceInfo : null;
        if (profiles != null && distanceInfo != null && productTemplate != null) {
            profiles.updatePrices(distanceInfo, productTemplate);
        }
    }

    public final Calendar getStartDate() {
        return startDate;
    }

    public final void setStartDate(Calendar calendar) {

        startDate = calendar;
    }

    // Effective start date. If startDate isn't currently valid, this will return the next available valid date
    public final Calendar getEffectiveStartDate() {
        Product it = productTemplate;
        if (it == null) {
            return startDate;
        } else {
            // The validity window runs from getTemplateDateOrNow to getLatestStartDate, and
            // adjustToValid searches forward from startDate; a null result falls back to the raw
            // startDate.
            Calendar validStart = it.createValidityBetween(getTemplateDateOrNow(), getLatestStartDate()).adjustToValid(SpecifiedDateTimesValidForPurchase.Direction.AFTER, startDate);
            return validStart != null ? validStart : startDate;
        }
    }

    /**
     * @return The cached title, else the route's confirm text, else the product template's confirm text
     */
    public final String getTitle() {
        String title = cachedTitle;
        if (title == null) {
            // Only TicketSelection routes supply a confirm text; other route types go straight to
            // the template's text.
            TicketSelection selection = (TicketSelection)(route instanceof TicketSelection ? route : null);
            title = selection != null ? selection.getConfirmText() : null;
            if (title == null) {
                title = productTemplate != null ? productTemplate.getConfirmText() : null;
            }
        }
        return title;
    }

    @Override
    public final Bundle toBundle() {
        // Template, route, profiles and associated ticket are written only when non-null, matching
        // the null-tolerant readers used by the bundle constructor.
        Bundle bundle = new Bundle();
        bundle.putBundle("ActionDef", action.toBundle());
        if (productTemplate != null) {
            final Bundle productBundle = productTemplate.toBundle();
            bundle.putBundle(Product.TAG, productBundle);
        }

        bundle.putInt("p", passengerCount);
        Bundle newTicketRouteBundle;

        final TicketAction route = this.route;
        if (route != null) {
            newTicketRouteBundle = route.toBundle();
            bundle.putBundle("NewTicketRoute", newTicketRouteBundle);
        }

        // Stores the effective start date, so a start that is currently invalid is saved already
        // moved to the next valid one.
        bundle.putLong("s", getEffectiveStartDate().getTimeInMillis());
        Bundle profilesBundle;
        if (profiles != null) {
            profilesBundle = profiles.toBundle();
            bundle.putBundle("PassengerProfiles", profilesBundle);
        }

        bundle.putBoolean("ipc", prePurchase);
        final ActionState associatedTicket = this.associatedTicket;
        if (associatedTicket != null) {
            final Bundle associatedTicketBundle = associatedTicket.toBundle();
            bundle.putBundle("NewAssociatedTicket", associatedTicketBundle);
        }

        bundle.putBundle(NPDSource.getClassNameKey(), source.toBundle());
        // Writes the resolved title, which the bundle constructor restores as cachedTitle.
        bundle.putString("ct", getTitle());

        return bundle;
    }

    /**
     * Profiles, template and route are all required; the first one missing is logged, and the
     * default Price is returned. The zone count comes from getRouteZones, which can update the
     * route's zone selection, and is 0 when the route has no travel area.
     */
    public final Price calculatePrice() {
        Product template = productTemplate;
        ProfileCounter p = profiles;

        if (p == null) {
            Logger.logInfo(className, "Cannot calculate price: Empty profiles");
            return Price.Companion.getDefault();
        } else if (template == null) {
            String loggerMsg = "Cannot calculate price: Missing productTemplate";
            Logger.logInfo(className, loggerMsg);
            return Price.Companion.getDefault();
        } else if (route == null) {
            Logger.logInfo(className, "Cannot calculate price: No route");
            return Price.Companion.getDefault();
        } else {
            ProfileCounter profileCounter = p;
            Product productTemplate = template;

            ZoneSelection routeZones = getRouteZones();
            int zoneCount = routeZones != null ? routeZones.numberOfZones : 0;

            return Companion.calculatePrice(profileCounter, productTemplate, zoneCount);
        }
    }

    /**
     * Without an associated ticket or a template, the route's travel area is returned unchanged.
     */
    public final ZoneSelection getRouteZones() {

        TicketAction route = this.route;

        ZoneSelection zones = route != null ? route.getTravelArea() : null;

        // Alter zone selection based on associated ticket, if present
        if (zones == null) return null;

        ActionState it = associatedTicket;

        Product product = productTemplate;

        if (it != null && product != null) {
            ZoneSelection zoneSelection = zones;

            // Charged zones come from the association's status when there is one, else from the
            // selection's own count. Example: status 3 with nrZonesValidAll 4 calls updateZones(3,
            // false); a status of 4 or more passes true.
            int numChargeZones =
                    it.association != null
                        ? it.association.status
                        : zoneSelection.numberOfZones;

            zoneSelection.updateZones(numChargeZones, numChargeZones >= product.nrZonesValidAll);
        }

        return zones;
    }

    /**
     * Without an associated ticket: true only with a template, a zone-based route and profiles
     * with passengers. With one: true when the route is zone-based with tariff index
     * above 1, whatever the template.
     */
    public final boolean hasDiscount() {
        ActionState it = associatedTicket;
        if (it == null) {
            Product product = productTemplate;
            if (product != null) {
                TicketAction itRoute = route;
                if (itRoute != null) {
                    if (itRoute.isZoneBased()) {
                        ProfileCounter itProfiles = profiles;
                        if (itProfiles != null && itProfiles.hasPassengers()) {
                            return true;
                        }
                    }
                }
            }
        } else {
            TicketAction distanceInfo = route;
            if (distanceInfo == null) return false;
            // Example: a zone-based route with tariff index 1 gives false, and index 2 gives true.
            return distanceInfo.isZoneBased() && distanceInfo.getTariffIndex() > 1;
        }
        return false;
    }

    /**
     * @return The product template's current date, or now when there is none
     */
    public final Calendar getTemplateDateOrNow() {
        // Calls the static Product.getCurrentCalendar, so the template's presence only decides
        // whether that call is made; a null result falls back to now.
        Calendar templateDate = productTemplate != null ? Product.getCurrentCalendar() : null;
        return templateDate != null ? templateDate : Calendar.getInstance();
    }

    /**
     * Without a template this is now. Otherwise it is the template's expiration date, pulled
     * earlier to the associated ticket's expiry when that expiry is nonzero and comes first.
     * Example: a template expiring in ten days and a ticket expiring in three gives three days; an
     * expiry of 0 is ignored.
     */
    public final Calendar getLatestStartDate() {

        Product product = this.productTemplate;
        Calendar latestStartDate;
        if (product == null) {
            latestStartDate = Calendar.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(latestStartDate, "getInstance()");
            return latestStartDate;
        }

        latestStartDate = product.getExpirationDate();
        Intrinsics.checkExpressionValueIsNotNull(latestStartDate, "productTemplate.latestStartDate");
        ActionState associatedTicket = this.associatedTicket;
        TicketWrapper ticket;
        long expiryMs;
        if (associatedTicket != null && (ticket = associatedTicket.state) != null) {
            expiryMs = ticket.getExpiryMs();
        } else {
            expiryMs = 0L;
        }

        if (expiryMs != 0L) {
            Calendar ticketValidExpiration = DateUtils.DateCalculations.calendarForMillis(expiryMs);
            if (ticketValidExpiration.before(latestStartDate)) {
                Intrinsics.checkExpressionValueIsNotNull(ticketValidExpiration, "ticketValidExpiration");
                latestStartDate = ticketValidExpiration;
            }
        }

        return latestStartDate;
    }

    public final TicketOrderType getPurchaseType() {
        return this.prePurchase ? TicketOrderType.PRE_PURCHASE : TicketOrderType.MOBILE_TICKET;
    }

    /**
     * Zone 1 needs module 1 in the action plus either the from-to picker or the zone picker. Any
     * other zone is allowed when the action lists its id as a module or when an associated ticket
     * exists.
     */
    public final boolean canUseZone(int zoneId) {
        if (zoneId == 1) {
            return action.modules.moduleIds.contains(1) && (action.fromToPicker || action.zonePicker);
        } else {
            return action.modules.moduleIds.contains(zoneId) || associatedTicket != null;
        }
    }

    public static final class Companion {

        private Companion() {}

        /** The extra key, as ConfirmPurchaseFragment reads it through the companion. */
        public static String getTag() {
            return getClassName();
        }

        /**
         * Throws IllegalArgumentException when no action has the request's defaultType. Mask 766
         * sets bits 2, 4, 8, 16, 32, 64, 128 and 512. So template, route, profiles and title start
         * null, passengers start at 0, prePurchase is false, the start date is now, and the
         * associated ticket follows the urlGetAssociatedTickets rule.
         */
        public static NewPurchaseDetails createFromRequest(ExtendTicketSource request, ActionsData actions) {
            Intrinsics.checkParameterIsNotNull(request, "request");
            Intrinsics.checkParameterIsNotNull(actions, "actions");

            ActionDef action = actions.findById(request.defaultType);
            if (action == null) throw new IllegalArgumentException();

            NewPurchaseDetails newDetails = new NewPurchaseDetails (
                    action, null, 0, null,
                    null, false, null, null,
                    request.source, null, 766
            );

            final ActionState associatedTicket = newDetails.associatedTicket;
            // The ticket to extend is attached only when the action's urlGetAssociatedTickets
            // produced an ActionState; otherwise it is not stored.
            if (associatedTicket != null) {
                associatedTicket.state = request.ticketToExtend;
            }
            return newDetails;
        }

        /**
         * The minimum-count check runs once for the whole group, and its result is passed to every
         * profile. Example: profiles priced 2000 and 1500 cents, the second discounted, give
         * Price(3500, true); an empty profile map gives Price(0, false).
         */
        public static Price calculatePrice(ProfileCounter profiles, Product productTemplate, int zones) {
            Intrinsics.checkParameterIsNotNull(profiles, "profiles");
            Intrinsics.checkParameterIsNotNull(productTemplate, "productTemplate");

            boolean meetsMinimum = meetsMinimumCount(profiles, productTemplate);
            Map<DistanceProfile, Integer> profileToCount = profiles.profileCounts;
            Intrinsics.checkExpressionValueIsNotNull(profileToCount, "profiles.profileToCount");

            int totalPrice = 0;
            boolean totalDiscount = false;

            for (Map.Entry<DistanceProfile, Integer> entry : profileToCount.entrySet()) {
                DistanceProfile profile = entry.getKey();
                Integer count = entry.getValue();
                Intrinsics.checkExpressionValueIsNotNull(profile, "key");
                Intrinsics.checkExpressionValueIsNotNull(count, "value");
                Price profilePrice = calculateProfilePrice(profile, productTemplate, count, zones, meetsMinimum);
                // Any profile priced at 0 cents, including one with no matching offer, ends the
                // sum, and that zero price is returned as the total.
                if (profilePrice.priceCent == 0) return profilePrice;

                totalPrice += profilePrice.priceCent;
                if (profilePrice.isDiscounted || totalDiscount) {
                    totalDiscount = true;
                }
            }

            return new Price(totalPrice, totalDiscount);
        }

        /** @return Whether the [profiles] meet the minimum required passenger count for pt template [productTemplate] */
        public static boolean meetsMinimumCount(
                ProfileCounter profiles, Product productTemplate
        ) {
            Intrinsics.checkParameterIsNotNull(profiles, "profiles");
            Intrinsics.checkParameterIsNotNull(productTemplate, "productTemplate");

            // A minimum of 0 makes the check fail outright instead of passing trivially.
            if (productTemplate.minCountDiscount == 0) {
                return false;
            }

            Map<DistanceProfile, Integer> profileToCount = profiles.profileCounts;
            Intrinsics.checkExpressionValueIsNotNull(profileToCount, "profiles.profileToCount");

            int countedPassengers = 0;

            // Counts only passengers whose profile has an offer for the template's product type
            // and whose prices are marked includeForDiscount. Example: minimum 3, with two
            // included adults and one excluded child, counts 2 and returns false.
            for (Map.Entry<DistanceProfile, Integer> entry : profileToCount.entrySet()) {
                DistanceProfile profile = entry.getKey();
                Integer value = entry.getValue();
                ProductOffer match = profile.findProductById(productTemplate.productTypeId);
                if (match != null) {
                    ProductPrices prices = productTemplate.getProductPrices(match.productId);
                    if (prices != null && prices.includeForDiscount) {
                        // Ok to add
                        countedPassengers += value;
                    }
                }
            }

            return countedPassengers >= productTemplate.minCountDiscount;
        }

        public static Price calculateProfilePrice(
                DistanceProfile profile, Product productTemplate,
                int count, int zones, boolean eligibleForDiscount
        ) {
            Intrinsics.checkParameterIsNotNull(profile, "profile");
            Intrinsics.checkParameterIsNotNull(productTemplate, "productTemplate");

            // With no offer for the template's product type, this logs a warning and returns
            // Price(0, false), which makes calculatePrice stop and return zero.
            ProductOffer product = profile.findProductById(productTemplate.productTypeId);
            if (product == null) {
                Logger.logWarning(
                        getClassName(),
                    "Cannot calculate price. Product for profile " + profile.profile.id + " and " +
                    "product template " + productTemplate + " not found"
                );

                return new Price(0, false);
            } else {
                // The price comes from the offer's own template, keyed by the offer's productId,
                // not from the productTemplate argument.
                Price price = product.template.getPrice(product.productId, zones, count, eligibleForDiscount);
                Intrinsics.checkExpressionValueIsNotNull(price, "product.productTemplate.\u2026ers, eligibleForDiscount)");

                String loggerMsg = "Calculated price: " +
                        price.priceCent + ", discount " + price.isDiscounted + ", product " +
                        product.productId + ", passengers " + count +
                        ", ptId " + productTemplate + ", zones " + zones;
                Logger.logInfo(getClassName(), loggerMsg);

                return price;
            }
        }

        /**
         * The argument is ignored; this constructor only lets COMPANION be built through the
         * private constructor.
         */
        public Companion(byte marker) {
            this();
        }
    }

}
