/*
 * Builds, once at class load, a read-only lookup from fragment and bottom sheet class names to
 * fixed integer ids. The static block fills a HashMap and then publishes it through fragmentIds
 * wrapped as unmodifiable, so callers can read but not add entries at runtime; any change means
 * editing this block.
 */
package no.calvadex.mobile.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import no.calvadex.mobile.activity.fragment.ChangeFareLimitPasswordFragment;
import no.calvadex.mobile.activity.fragment.ChangePasswordFragment;
import no.calvadex.mobile.activity.fragment.ChangeZonesFragment;
import no.calvadex.mobile.activity.fragment.CityBikeFragment;
import no.calvadex.mobile.activity.fragment.ConfirmPurchaseFragment;
import no.calvadex.mobile.activity.fragment.ConfirmUsePickupCodeFragment;
import no.calvadex.mobile.activity.fragment.ContactFormFragment;
import no.calvadex.mobile.activity.fragment.ContactFormPickTicketsFragment;
import no.calvadex.mobile.activity.fragment.ContactFormPostedFragment;
import no.calvadex.mobile.activity.fragment.EmailRegistrationFragment;
import no.calvadex.mobile.activity.fragment.EnterPickupCodeFragment;
import no.calvadex.mobile.activity.fragment.InfoFragment;
import no.calvadex.mobile.activity.fragment.InvoicePaymentRegistrationFragment;
import no.calvadex.mobile.activity.fragment.LauncherFragment;
import no.calvadex.mobile.activity.fragment.ListContactFormsFragment;
import no.calvadex.mobile.activity.fragment.ListPurchasesFragment;
import no.calvadex.mobile.activity.fragment.ListRealtimeFavoritesFragment;
import no.calvadex.mobile.activity.fragment.ListRestoreFragment;
import no.calvadex.mobile.activity.fragment.NewPasswordFragment;
import no.calvadex.mobile.activity.fragment.NewRealtimeFavoriteFragment;
import no.calvadex.mobile.activity.fragment.PaymentInputFragment;
import no.calvadex.mobile.activity.fragment.PhoneRegistrationFragment;
import no.calvadex.mobile.activity.fragment.PickDateFragment;
import no.calvadex.mobile.activity.fragment.PickLocationFragment;
import no.calvadex.mobile.activity.fragment.PickNewPaymentFragment;
import no.calvadex.mobile.activity.fragment.PickPaymentFragment;
import no.calvadex.mobile.activity.fragment.PickZoneOnMapFragment;
import no.calvadex.mobile.activity.fragment.ReceiptSettingsFragment;
import no.calvadex.mobile.activity.fragment.RegistrationEnterPhoneNumberFragment;
import no.calvadex.mobile.activity.fragment.RegistrationEnterSmsVerificationCodeFragment;
import no.calvadex.mobile.activity.fragment.RenewTicketFragment;
import no.calvadex.mobile.activity.fragment.RestoreFromInstanceNameFragment;
import no.calvadex.mobile.activity.fragment.SettingsFragment;
import no.calvadex.mobile.activity.fragment.SurveySettingsFragment;
import no.calvadex.mobile.activity.fragment.ThirdPartyLauncherFragment;
import no.calvadex.mobile.activity.fragment.TicketMachineFragment;
import no.calvadex.mobile.activity.fragment.TicketNotificationSettingsFragment;
import no.calvadex.mobile.activity.fragment.ViewPickupCodeFragment;
import no.calvadex.mobile.activity.fragment.ViewTicketFragment;
import no.calvadex.mobile.activity.fragment.ViewTravelcardFragment;
import no.calvadex.mobile.bottomsheet.ChangeZonesBottomSheetFragment;
import no.calvadex.mobile.pickaction.PickupCodeBottomSheet;
import no.calvadex.mobile.pickaction.TicketBottomSheet;

public final class FragmentIdRegistry {

    /**
     * Keys are Class.getName() strings, so a lookup must use the fully qualified binary name of
     * the same class; a simple name, or a class renamed or moved to another package, finds nothing
     * and get returns null, which throws NullPointerException if unboxed straight into an int.
     */
    public static final Map<String, Integer> fragmentIds;

    static {
        // Each of the 43 entries uses a distinct class and a distinct id, so the mapping can be
        // read both ways; a new screen needs a number not used below, the highest now being 72.
        Map<String, Integer> map = new HashMap<>();
        // Ids start at 2 and skip many numbers (1, 5, 9, 10, 14, 15 and others), so they are fixed
        // labels rather than positions, and nothing here needs them to be contiguous.
        map.put(ListPurchasesFragment.class.getName(), 2);
        map.put(ViewTicketFragment.class.getName(), 3);
        map.put(ConfirmPurchaseFragment.class.getName(), 4);
        map.put(SettingsFragment.class.getName(), 6);
        map.put(InfoFragment.class.getName(), 7);
        map.put(PickLocationFragment.class.getName(), 8);
        map.put(ListContactFormsFragment.class.getName(), 11);
        map.put(ContactFormFragment.class.getName(), 12);
        // Insertion order does not follow the ids (18 and 19 come before 13 here); this has no
        // effect, since a HashMap keeps no order and iteration over fragmentIds follows no fixed
        // sequence.
        map.put(ContactFormPickTicketsFragment.class.getName(), 18);
        map.put(ContactFormPostedFragment.class.getName(), 19);
        map.put(ChangePasswordFragment.class.getName(), 13);
        map.put(ChangeFareLimitPasswordFragment.class.getName(), 16);
        map.put(ReceiptSettingsFragment.class.getName(), 17);
        map.put(PaymentInputFragment.class.getName(), 25);
        map.put(PickDateFragment.class.getName(), 26);
        map.put(ListRestoreFragment.class.getName(), 27);
        map.put(LauncherFragment.class.getName(), 28);
        map.put(RenewTicketFragment.class.getName(), 30);
        map.put(EnterPickupCodeFragment.class.getName(), 31);
        map.put(ConfirmUsePickupCodeFragment.class.getName(), 32);
        map.put(NewPasswordFragment.class.getName(), 33);
        map.put(TicketNotificationSettingsFragment.class.getName(), 34);
        map.put(ViewPickupCodeFragment.class.getName(), 38);
        map.put(PickNewPaymentFragment.class.getName(), 42);
        map.put(PickPaymentFragment.class.getName(), 43);
        map.put(ThirdPartyLauncherFragment.class.getName(), 47);
        map.put(TicketMachineFragment.class.getName(), 48);
        map.put(ViewTravelcardFragment.class.getName(), 49);
        map.put(RestoreFromInstanceNameFragment.class.getName(), 50);
        map.put(PhoneRegistrationFragment.class.getName(), 51);
        map.put(RegistrationEnterPhoneNumberFragment.class.getName(), 52);
        map.put(RegistrationEnterSmsVerificationCodeFragment.class.getName(), 53);
        map.put(EmailRegistrationFragment.class.getName(), 54);
        // Bottom sheet classes from other packages share the same id space as the fragments, so
        // their numbers must not collide with any fragment id.
        map.put(TicketBottomSheet.class.getName(), 57);
        map.put(ChangeZonesBottomSheetFragment.class.getName(), 60);
        map.put(CityBikeFragment.class.getName(), 61);
        map.put(ChangeZonesFragment.class.getName(), 63);
        map.put(InvoicePaymentRegistrationFragment.class.getName(), 65);
        map.put(SurveySettingsFragment.class.getName(), 68);
        map.put(ListRealtimeFavoritesFragment.class.getName(), 69);
        map.put(NewRealtimeFavoriteFragment.class.getName(), 70);
        map.put(PickZoneOnMapFragment.class.getName(), 71);
        map.put(PickupCodeBottomSheet.class.getName(), 72);

        // The wrapper makes put, remove and clear on fragmentIds throw
        // UnsupportedOperationException, and the local map is kept nowhere else, so the contents
        // stay fixed after this block.
        fragmentIds = Collections.unmodifiableMap(map);
    }
}
