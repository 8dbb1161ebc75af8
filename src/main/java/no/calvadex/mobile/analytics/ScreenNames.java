/*
 * Maps each known screen fragment to the fixed name reported for it in analytics, through one
 * static lookup on the nested Companion. The lookup tests the fragment's type against each listed
 * class in turn with instanceof and returns the first match. Any other fragment gets an empty
 * string, and Analytics.AnalyticsEvents.logScreenView sends nothing for a blank name. The returned
 * strings are the values Firebase records, so renaming one splits that screen's history under two
 * names.
 */
package no.calvadex.mobile.analytics;

import kotlin.jvm.internal.Intrinsics;

import androidx.fragment.app.Fragment;

import no.calvadex.mobile.activity.fragment.ChangeFareLimitPasswordFragment;
import no.calvadex.mobile.activity.fragment.ChangePasswordFragment;
import no.calvadex.mobile.activity.fragment.ChangeZonesFragment;
import no.calvadex.mobile.activity.fragment.CityBikeFragment;
import no.calvadex.mobile.activity.fragment.ConfirmPurchaseFragment;
import no.calvadex.mobile.activity.fragment.ConfirmUsePickupCodeFragment;
import no.calvadex.mobile.activity.fragment.ContactFormFragment;
import no.calvadex.mobile.activity.fragment.ContactFormPostedFragment;
import no.calvadex.mobile.activity.fragment.EmailRegistrationFragment;
import no.calvadex.mobile.activity.fragment.EnterPickupCodeFragment;
import no.calvadex.mobile.activity.fragment.InfoFragment;
import no.calvadex.mobile.activity.fragment.LauncherFragment;
import no.calvadex.mobile.activity.fragment.ListContactFormsFragment;
import no.calvadex.mobile.activity.fragment.ListPurchasesFragment;
import no.calvadex.mobile.activity.fragment.ListRealtimeFavoritesFragment;
import no.calvadex.mobile.activity.fragment.ListRestoreFragment;
import no.calvadex.mobile.activity.fragment.NewPasswordFragment;
import no.calvadex.mobile.activity.fragment.NewRealtimeFavoriteFragment;
import no.calvadex.mobile.activity.fragment.PaymentInputFragment;
import no.calvadex.mobile.activity.fragment.PaymentNotificationSettingsFragment;
import no.calvadex.mobile.activity.fragment.PhoneRegistrationFragment;
import no.calvadex.mobile.activity.fragment.PickDateFragment;
import no.calvadex.mobile.activity.fragment.PickNewPaymentFragment;
import no.calvadex.mobile.activity.fragment.PickPaymentFragment;
import no.calvadex.mobile.activity.fragment.PickPhoneCountryCodeFragment;
import no.calvadex.mobile.activity.fragment.ReadTravelCardInstructionsFragment;
import no.calvadex.mobile.activity.fragment.ReceiptSettingsFragment;
import no.calvadex.mobile.activity.fragment.RegistrationEnterPhoneNumberFragment;
import no.calvadex.mobile.activity.fragment.RegistrationEnterSmsVerificationCodeFragment;
import no.calvadex.mobile.activity.fragment.RenewTicketFragment;
import no.calvadex.mobile.activity.fragment.RestoreFromInstanceNameFragment;
import no.calvadex.mobile.activity.fragment.RestoreSummaryFragment;
import no.calvadex.mobile.activity.fragment.SettingsFragment;
import no.calvadex.mobile.activity.fragment.StatisticsSettingsFragment;
import no.calvadex.mobile.activity.fragment.SurveySettingsFragment;
import no.calvadex.mobile.activity.fragment.ThirdPartyLauncherFragment;
import no.calvadex.mobile.activity.fragment.TicketMachineFragment;
import no.calvadex.mobile.activity.fragment.TicketNotificationSettingsFragment;
import no.calvadex.mobile.activity.fragment.ViewPickupCodeFragment;
import no.calvadex.mobile.activity.fragment.ViewTicketFragment;
import no.calvadex.mobile.activity.fragment.ViewTravelcardFragment;
import no.calvadex.mobile.bottomsheet.ChangeZonesBottomSheetFragment;
import no.calvadex.mobile.pickaction.TicketBottomSheet;

// This class contains a mapping from screen (Fragment) to screen names which will be logged as part of our analytics
public final class ScreenNames {
    /**
     * Built through the byte-marker constructor because the no-argument constructor is private. It
     * holds no state, and screenNameFor is static.
     */
    public static final Companion companion = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {}

        // Returns the analytics screen name of the fragment, or "" for fragments without one
        public static String screenNameFor(Fragment fragment) {
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            // The fragment must be non-null; the check fails fast before any type test.
            if (fragment instanceof LauncherFragment) {
                return "launch_page";
            }
            // A bottom sheet is reported as a screen like the full fragments.
            if (fragment instanceof TicketBottomSheet) {
                return "buy_ticket";
            }
            if (fragment instanceof TicketMachineFragment) {
                return "ticket_machine";
            }
            if (fragment instanceof ConfirmPurchaseFragment) {
                return "confirm_purchase";
            }
            if (fragment instanceof NewPasswordFragment) {
                return "make_password";
            }
            // Tickets and pickup codes have separate viewers and separate names, so views of the
            // two purchase kinds can be counted apart.
            if (fragment instanceof ViewTicketFragment) {
                return "show_ticket";
            }
            if (fragment instanceof ViewPickupCodeFragment) {
                return "show_pickup_code";
            }
            if (fragment instanceof ListPurchasesFragment) {
                return "purchased_tickets_list";
            }
            // The settings screen and its sub-pages each get their own name. This lets each page
            // be measured separately rather than all counting as "settings".
            if (fragment instanceof SettingsFragment) {
                return "settings";
            }
            if (fragment instanceof StatisticsSettingsFragment) {
                return "usage_statistics_settings";
            }
            if (fragment instanceof SurveySettingsFragment) {
                return "usage_survey_settings";
            }
            if (fragment instanceof TicketNotificationSettingsFragment) {
                return "notification_tickets";
            }
            if (fragment instanceof PaymentNotificationSettingsFragment) {
                return "notification_card_expiry";
            }
            if (fragment instanceof ReceiptSettingsFragment) {
                return "receipt_settings";
            }
            if (fragment instanceof ChangeFareLimitPasswordFragment) {
                return "password_amount_limit";
            }
            if (fragment instanceof ChangePasswordFragment) {
                return "change_password";
            }
            // The registration flow: choosing phone registration, entering the number, entering
            // the SMS code, then email and payment card. Each step has its own name, so drop-off
            // can be followed step by step.
            if (fragment instanceof PhoneRegistrationFragment) {
                return "registration_phonenumber";
            }
            if (fragment instanceof RegistrationEnterPhoneNumberFragment) {
                return "enter_phonenumber";
            }
            if (fragment instanceof RegistrationEnterSmsVerificationCodeFragment) {
                return "enter_smscode";
            }
            if (fragment instanceof EmailRegistrationFragment) {
                return "registration_email";
            }
            if (fragment instanceof PaymentInputFragment) {
                return "register_paymentcard";
            }
            if (fragment instanceof ReadTravelCardInstructionsFragment) {
                return "travelcard_instructions";
            }
            if (fragment instanceof ViewTravelcardFragment) {
                return "travelcard_content";
            }
            // Entering a pickup code and confirming its use are two separate screens in the
            // reports.
            if (fragment instanceof EnterPickupCodeFragment) {
                return "enter_pickupcode";
            }
            if (fragment instanceof ConfirmUsePickupCodeFragment) {
                return "confirm_pickupcode";
            }
            // The restore flow: the list, restoring by instance name, then the summary.
            if (fragment instanceof ListRestoreFragment) {
                return "restore_list";
            }
            if (fragment instanceof RestoreFromInstanceNameFragment) {
                return "restore_appid";
            }
            if (fragment instanceof RestoreSummaryFragment) {
                return "restore_summary";
            }
            if (fragment instanceof InfoFragment) {
                return "help_contact";
            }
            // The contact-form list, the form itself and the sent confirmation each report
            // separately.
            if (fragment instanceof ListContactFormsFragment) {
                return "contactform_list";
            }
            if (fragment instanceof ContactFormFragment) {
                return "contactform";
            }
            if (fragment instanceof ContactFormPostedFragment) {
                return "contactform_sent";
            }
            // Adding a new payment method is tested before picking an existing one. If one of
            // these types extends the other, this order decides which name it gets.
            if (fragment instanceof PickNewPaymentFragment) {
                return "add_payment_method";
            }
            if (fragment instanceof PickPaymentFragment) {
                return "choose_payment_method";
            }
            if (fragment instanceof PickPhoneCountryCodeFragment) {
                return "choose_phonecountrycode";
            }
            if (fragment instanceof PickDateFragment) {
                return "choose_date";
            }
            if (fragment instanceof ThirdPartyLauncherFragment) {
                return "buy_thirdpart";
            }
            if (fragment instanceof RenewTicketFragment) {
                return "renew_ticket";
            }
            // The zone-change bottom sheet is reported as "change_ticket", apart from the full
            // ChangeZonesFragment, which follows it.
            if (fragment instanceof ChangeZonesBottomSheetFragment) {
                return "change_ticket";
            }
            if (fragment instanceof ChangeZonesFragment) {
                return "change_zones";
            }
            if (fragment instanceof CityBikeFragment) {
                return "city_bike";
            }
            // The two real-time favorite screens are the last named ones.
            if (fragment instanceof ListRealtimeFavoritesFragment) {
                return "stop_lines";
            }
            if (fragment instanceof NewRealtimeFavoriteFragment) {
                return "favorite_lines";
            }
            // The empty string marks an unnamed screen rather than null, so callers can pass the
            // result straight to logScreenView, which skips blank names.
            return "";
        }

        /**
         * The byte only sets this signature apart from the private constructor; its value is
         * ignored.
         */
        public Companion(byte marker) {
            this();
        }
    }
}
