/*
 * Base fragment that shared screens extend. It holds request-code constants and two lazily built
 * helpers: an ErrorMessageController tied to the current context and the subclass name, and a
 * SnackbarController from a shared factory. Each resume logs a screen view under getScreenName(),
 * which subclasses may override. The fragment also serves as a ContextManagerProvider by handing
 * out its loader manager.
 */
package no.calvadex.mobile.activity.fragment;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.functions.Function0;

import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.analytics.ScreenNames;
import no.calvadex.mobile.error2.ErrorMessageController;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.util.Logger;

/*
	Base fragment for the app's screens.
	Contains IDs for the various activities started by these, and also IDs
	for the various request dialogs shown as DialogFragments.

	Dialog request codes have the form RD_xx, the other requests RA_xx.
 */

public class TicketFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback, SnackbarProvider, ContextManagerProvider {
    public static final TicketFragment.Companion Companion = new TicketFragment.Companion((byte) 0);
    /**
     * The tag is fixed to the base class name, so log lines written here do not name the subclass.
     */
    private static final String TAG = TicketFragment.class.getName();

    /**
     * These codes mostly sit in the 2001 to 2030 block. Values need only differ among the codes
     * that the same result handler compares.
     */
    public static final int REQUEST_LOCATION_SETTINGS = 2001;
    public static final int REQUEST_DATE_SETTINGS = 2002;
    public static final int REQUEST_PICK_START_DATE = 2003;
    public static final int REQUEST_NETWORK_SETTINGS = 2004;
    public static final int REQUEST_PICK_NEW_FORM_OF_PAYMENT = 2013;
    public static final int REQUEST_PICK_FORM_OF_PAYMENT = 2014;
    public static final int REQUEST_ENTER_PAYMENT_DATA = 2015;
    public static final int REQUEST_CONTACT = 2010;
    public static final int REQUEST_FETCH_PICKUP_CODE_STATUSES = 2011;
    public static final int REQUEST_NEW_PASSWORD_MISSING_PASSWORD = 2007;
    public static final int REQUEST_SAVE_NEW_PASSWORD = 2008;
    public static final int REQUEST_PICK_NEW_FORM_OF_PAYMENT_CITYBIKE = 2027;
    public static final int REQUEST_BUY_TICKET_CITYBIKE = 2028;
    public static final int REQUEST_CHANGE_ZONES = 2026;
    public static final int REQUEST_CHANGE_ZONES_BOTTOM_FRAGMENT = 2025;
    /**
     * This value lies outside the 2000s block, among the small values further down.
     */
    public static final int REQUEST_PAYMENT_AND_PASSWORD = 5;
    public static final int REQUEST_PICK_PHONE_COUNTRY_CODE = 2023;
    public static final int REQUEST_EMAIL_REGISTRATION = 2022;
    public static final int REQUEST_PHONE_REGISTRATION = 2021;
    public static final int REQUEST_CONFIRM_THIRD_PART_PAYMENT = 2020;
    public static final int REQUEST_INIT_PAYPAL = 2024;
    /**
     * The stop and zone choosers use 20 to 26, and 23 is not used.
     */
    public static final int REQUEST_CHOOSE_DEPARTURE_STOP = 20;
    public static final int REQUEST_CHOOSE_DESTINATION_STOP = 21;
    public static final int REQUEST_CHOOSE_DEPARTURE_ZONE = 22;
    public static final int REQUEST_CHOOSE_DESTINATION_ZONE = 24;
    public static final int REQUEST_NEW_REALTIME_FAVORITE = 25;
    public static final int REQUEST_REALTIME_DEPARTURES = 26;
    public static final int REQUEST_INVOICE_PAYMENT_REGISTRATION = 2029;
    public static final int REQUEST_INVOICE_PAYMENT_WRONG_POSTAL_CODE = 2030;

    /**
     * These small values, 3 to 9, overlap the permission codes below, which is possible because
     * permission codes return through the permission-result callback rather than an activity
     * result.
     */
    public static final int REQUEST_AUTOMATIC_RECEIPT = 4;
    public static final int REQUEST_CHANGE_PASSWORD = 6;
    public static final int REQUEST_CHANGE_FARE_LIMIT_PASSWORD = 7;
    public static final int REQUEST_ENTER_PAYMENT_TYPE_DATA = 3;
    public static final int REQUEST_STATISTICS = 8;
    public static final int REQUEST_SURVEY = 9;

    /* Runtime permission request codes */
    public static final int RP_ACCESS_FINE_LOCATION = 1;
    public static final int RP_READ_CONTACTS = 2;
    public static final int RP_ACCESS_BACKGROUND_LOCATION = 3;

    /* Range 3000-3999:
       Request IDs for request codes passed to DialogFragments */
    public static final int RD_PICK_ROUTE = 3020;
    public static final int RD_CANNOT_USE_TICKET_CHANGE_ROUTE = 3018;
    public static final int RD_ADDITIONAL_TICKET_ALREADY_COVERING_ZONE = 3017;
    public static final int RD_ADDITIONAL_TICKET_NA_PURCHASE_SINGLE_JOURNEY = 3019;
    public static final int RD_ADDITIONAL_TICKET_NA_PURCHASE_NEW_TICKET = 3053;
    public static final int RD_APP_BLOCKED_AFTER_RECONSTRUCTION = 3021;
    public static final int RD_UPGRADE_RECOMMENDED = 3023;
    public static final int RD_UPGRADE_REQUIRED = 3024;
    public static final int RD_AUTHENTICATE = 3004;
    public static final int RD_INSPECTION = 3025;
    public static final int RD_RESET_PASSWORD = 3027;
    public static final int RD_REFRESH_TICKET_SECURITY_EXCEPTION = 3029;
    public static final int RD_DB_EXCEPTION_FINISH_ON_CLOSE = 3030;
    public static final int RD_ENTER_PASSWORD_ADD_PAYMENT_REF = 3031;
    public static final int RD_ENTER_PASSWORD_TO_ENABLE_BIO_AUTH = 3033;
    public static final int RD_ENTER_PASSWORD_ENABLE_BIO_AUTH = 3034;
    public static final int RD_ENTER_PASSWORD_REPLACE_PAYMENT_REF = 3035;
    public static final int RD_NEW_PICKUP_CONTACT_EXCEPTION = 3036;
    public static final int RD_CONFIRM_CANCEL_PICKUP_CODE = 3037;
    public static final int RD_CONFIRM_DELETE_PICKUP_CODE = 3038;
    public static final int RD_CONFIRM_DELETE_USED_PICKUP_CODES = 3039;
    public static final int RD_CONFIRM_START_TICKET = 3041;
    public static final int RD_CONFIRM_DELETE_TICKET = 3042;
    public static final int RD_CONFIRM_CANCEL_TICKET = 3043;
    public static final int RD_TICKET_ALREADY_STARTED = 3044;
    public static final int RD_SETUP_CARD_VIEW = 3040;
    public static final int RD_NEW_PICKUP_CODE_BOTTOM_SHEET = 3070;
    public static final int RD_INSTANCE_NAME_QR_CODE = 3026;
    public static final int RD_INPUT_EMAIL = 3045;
    public static final int RD_EMAIL_TICKET_RECEIPT = 3010;
    public static final int RD_PICK_AUTOMATIC_RECEIPT_OPTIONS = 3046;
    public static final int RD_CONFIRM_DISPLAY_GOOGLE_PLAY = 3050;
    public static final int RD_TICKET_ALREADY_COVERING_ZONES_MULTIPLE = 3055;
    public static final int RD_PICK_PROFILE = 3052;
    public static final int RD_PICK_PRODUCT_TYPE = 3051;
    public static final int RD_TICKET_ALREADY_COVERING_ZONES_SINGLE = 3054;
    public static final int RD_SELECTED_TICKET_ALREADY_CONVER_ZONES = 3056;
    public static final int RD_STOP_NOT_ADJACENT = 3058;
    public static final int RD_TICKET_EXPIRED_ADDITIONAL_NOT_AVAIL = 3057;
    public static final int RD_THIRD_PARTY_BACKUP_UNSUPPORTED = 3059;
    public static final int RD_EXCEPTION_FINISH_ON_CLOSE = 3060;
    public static final int RD_CONFIRM_REMOVE_REGISTERED_PHONE_NUMBER = 3061;
    public static final int RD_PHONE_NUMBER_EXISTS_ON_OTHER_DEVICE = 3062;
    public static final int RD_PHONE_NUMBER_NOT_REGISTERED_ON_ANY_DEVICE = 3063;
    public static final int RD_PRODUCT_NO_LONGER_AVAIL = 3064;
    public static final int RD_CONFIRM_AUTOMATIC_RESTORE = 3065;
    public static final int RD_THIRT_PART_NOT_AVAIL = 3066;
    public static final int RD_CONFIRM_SET_EXPIRATION_DATE = 3067;
    public static final int RD_CHANGE_ZONES = 3068;
    public static final int RD_CHANGE_TICKET_MENU = 3069;
    public static final int RD_PAYMENT_TYPE_UNAVAILABLE = 3071;
    /**
     * These two RA_ values fall in the 4000 to 5000 RA_ range, although they are listed among the
     * dialog codes.
     */
    public static final int RA_REVOKE_CONSENT = 4093;
    public static final int RA_GIVE_CONSENT = 4094;

    /**
     * These further dialog codes also fall in the 3000 to 3400 part of the range.
     */
    public static final int RD_PICK_DATE = 3015;
    public static final int RD_PICK_TIME = 3016;
    public static final int RD_CONFIRM_CLOUD_RESTORING = 3013;
    public static final int RD_MISSING_PASSWORD_RESTORING = 3014;
    public static final int RD_MAINTENANCE = 3009;

    public static final int RD_CONFIRM_DELETE_EXPIRED_TICKETS = 3006;
    public static final int RD_CONFIRM_DELETE_SELECTED_TICKETS = 3007;
    public static final int RD_CONFIRM_DELETE_PAYMENT = 3001;
    public static final int RD_RENAME_PAYMENT = 3002;


    /* Range 3401 - 3600:
       Spinner dialogs. */

    public static final int RD_SPINNER_RESTORING = 3407;
    public static final int RD_SPINNER_DOWNLOADING_TICKET = 3411;
    public static final int RD_SPINNER_FETCHING_FARE_LIMIT_BEFORE_PASSWORD = 3403;
    public static final int RD_SPINNER_UPGRADING_DB = 3412;

    public static final int RD_SPINNER_SENDING_RECEIPT = 3401;
    public static final int RD_SPINNER_RETRIEVE_TICKETS = 3405;
    /**
     * These two values, 3011 and 3012, belong to the general dialog range, not the spinner range
     * they are listed under.
     */
    public static final int RD_INACCURATE_SYSTEM_CLOCK = 3011;
    public static final int RD_NO_TICKETS_FOUND_CS = 3012;

    /**
     * Progress dialogs start at 3601, just above the spinner range.
     */
    public static final int RD_PROGRESS_RESTORING = 3601;
    public static final int RD_PROGRESS_FETCHING_STOPS = 3602;

    /* Range 4000 - 5000:
       RA_ request codes. */
    public static final int RA_UPDATE_AUTO_RECEIPTS = 4011;
    public static final int RA_WRONG_PASSWORD_TO_MANY_TIMES = 4006;
    public static final int RA_COMPLETE_NEW_PAYMENT_AGREEMENT = 4005;
    public static final int RA_PREPARE_NEW_PAYMENT_AGREEMENT = 4004;
    public static final int RA_AUTO_DETECTED_ZONE = 4001;
    public static final int RA_ENABLE_BIO_AUTH = 4002;
    public static final int RA_REQUEST_ENABLE_BLUETOOTH = 4088;
    public static final int RA_RELOAD_WEBVIEW = 4037;
    public static final int RA_VALIDATED_TELEPHONY = 4061;
    public static final int RA_READ_TRAVEL_CARD = 4058;
    public static final int RA_VALIDATE_PASSWORD = 4064;
    public static final int RA_APP_ID_NOT_FOUND = 4059;
    public static final int RA_REFRESH_SECURITY = 4016;
    public static final int RA_LOAD_DATA_SHOW_INSPECTION_DIALOG = 4095;
    public static final int RA_FETCH_CONTACT_FORM_LIST = 4067;
    public static final int RA_REFRESH_PAYMENT_LIST = 4015;
    public static final int RA_ACTIVATE_PAYMENT_TYPE = 4018;
    public static final int RA_REFRESH_PRICES = 4023;
    public static final int RA_LOAD_INFO = 4026;
    public static final int RA_VERIFY_MAINTENANCE = 4029;
    public static final int RA_VALIDATE_DEVICE_LIST = 4030;

    public static final int RA_PICK_METHOD_OF_PAYMENT = 4031;
    public static final int RA_SEND_SMS_VALIDATION_CODE = 4032;
    public static final int RA_RESEND_SMS_VALIDATION_CODE = 4033;
    public static final int RA_METHOD_OF_PAYMENT_RESET_PASSWORD = 4034;
    public static final int RA_AUTO_DETECT_ZONE = 4045;
    public static final int RA_FETCH_DISTANCE_INFO = 4047;
    public static final int RA_REPEAT_PURCHASE = 4048;
    public static final int RA_CHANGE_TICKET_START_DATE = 4052;
    public static final int RA_FETCH_THIRD_PARTY_REQUEST_DETAILS = 4041;
    public static final int RA_FETCH_ROUTE_ALTERNATIVES = 4042;
    public static final int RA_VALIDATE_TIME_AND_TICKET = 4043;
    public static final int RA_VALIDATE_PICKUP_CODE = 4044;
    public static final int RA_REGISTER_PHONE_NUMBER_NO_RECONSTRUCT = 4062;
    public static final int RA_GET_DEFAULT_COUNTRY_CODE = 4060;
    public static final int RA_POST_FORM = 4066;
    public static final int RA_LOAD_PRODUCTS_DATA = 4037;
    public static final int RA_NFC_ADAPTER_ENABLED = 4071;
    public static final int RA_NFC_ADAPTER_DISABLED = 4072;
    public static final int RA_START_TICKET_MACHINE_WITH_ACTION = 4075;
    public static final int RA_START_TICKET_MACHINE_WITH_PURCHASE = 4076;

    /**
     * This lies between 4037 and 4040, so check the list before adding a code nearby.
     */
    public static final int RA_UPDATE_CACHE = 4038;

    public static final int RA_NOTIFICATION_POLICY = 4091;
    public static final int RA_UPDATE_ALL_VIEWS = 4092;
    public static final int RA_SET_EXPIRATION_DATE = 4083;
    public static final int RA_CHANGE_ZONES = 4084;
    public static final int RA_EXTRA_ZONES = 4086;

    public static final int RA_FETCH_ZONE_MAP = 4101;
    public static final int RA_DRAW_SUGGESTIONS = 4077;

    /**
     * These two values, 4089 and 4090, belong to the RA_ range and are separate from the RP_
     * permission codes of the same name.
     */
    public static final int RA_ACCESS_BACKGROUND_LOCATION = 4089;
    public static final int RA_ACCESS_LOCATION = 4090;
    public static final int RA_ADD_NEW_PAYMENT_REF = 4036;
    public static final int RA_AUTOCOMPLETE_PHONE_NUMBER = 4081;
    public static final int RA_CHANGE_PASSWORD = 4063;
    public static final int RA_DAILY_UPDATE = 4053;
    public static final int RA_DOWNLOAD_PRE_PURCHASED_TICKET = 4056;
    public static final int RA_DOWNLOAD_TICKET_CS = 4055;
    public static final int RA_EMAIL_RECEIPT = 4007;
    public static final int RA_EMAIL_RECEIPTS = 4010;
    public static final int RA_FETCH_ASSOCIABLE_TICKETS = 4050;
    public static final int RA_FETCH_DATA_AND_CONSENTS = 4079;
    public static final int RA_FETCH_LINES_FOR_STOP = 4096;
    public static final int RA_FETCH_PAPER_TICKET_ZONES = 4051;
    public static final int RA_GET_ZONES = 4097;
    public static final int RA_LOAD_ACTIONS_DATA = 4074;
    public static final int RA_LOAD_CITY_BIKE = 4085;
    public static final int RA_LOAD_PAYMENTS = 4020;
    public static final int RA_LOAD_PICKUP_DATA = 4027;
    public static final int RA_LOAD_RECEIPT_SETTINGS = 4049;
    public static final int RA_LOAD_TICKET_NOTIFICATION_ALTERNATIVES = 4003;
    public static final int RA_NEW_FORM_OF_PAYMENT_SAVED = 4073;
    public static final int RA_PURCHASE = 4046;
    public static final int RA_REFRESH = 4013;
    public static final int RA_REQUEST_PASSWORD_CITY_BIKE = 4087;
    public static final int RA_RESTORE = 4054;
    public static final int RA_SAVE_DATA_AND_CONSENTS = 4080;
    public static final int RA_SAVE_EMAIL_ADDRESS = 4078;
    public static final int RA_SAVE_PASSWORD = 4019;
    public static final int RA_SETUP_SEEKBAR = 4065;
    public static final int RA_SET_TERMS_OF_USE = 4057;
    public static final int RA_UPDATE_ACTIONS_DATA = 4082;
    public static final int RA_UPDATE_ADJACENT_ZONES = 4040;

    /**
     * Built on the first getErrorMessageReader() call. If the fragment had no context at that
     * moment, the lazy holder stores the null, and every later call returns null as well.
     */
    private final Lazy errorMessageReaderDelegate;

    /**
     * The controller is produced by FragmentSnackbarFactory on the first getFragmentSnackbar()
     * call and then reused for this fragment.
     */
    private final Lazy fragmentSnackbarDelegate;

    public TicketFragment() {
        super();
        // Created on first use; yields null while the fragment has no context.
        errorMessageReaderDelegate = LazyKt.lazy(
            new Function0() {
                @Override
                public final Object invoke() {
                    // This check only logs; the context is read again below, and that second read
                    // decides whether null is returned.
                    if (TicketFragment.this.getContext() == null) {
                        Logger.logDebug(TAG, "Cannot create ErrorMessageReader. Context is null.");
                    }
                    Context context = TicketFragment.this.getContext();
                    if (context == null) {
                        return null;
                    }

                    TicketFragment fragment = TicketFragment.this;
                    // getClass() gives the runtime subclass, so the controller is keyed to the
                    // concrete screen's name and not to TicketFragment.
                    return new ErrorMessageController(context, fragment.getClass().getName());
                }
            }
        );

        fragmentSnackbarDelegate = LazyKt.lazy(FragmentSnackbarFactory.INSTANCE);
    }

    /**
     * Subclasses may override this; by default the name comes from ScreenNames for this fragment's
     * instance.
     */
    public String getScreenName() {
        ScreenNames.Companion companion = ScreenNames.companion;
        return ScreenNames.Companion.screenNameFor((Fragment) this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.AnalyticsEvents companion = Analytics.companion;
        // The screen view is logged on every resume, so returning to the screen from another
        // activity or dialog counts again.
        Analytics.AnalyticsEvents.logScreenView((Fragment) this, getScreenName());
    }

    /**
     * This may return null when the lazy value was first computed without a context, so callers
     * must check the result.
     */
    public ErrorMessageController getErrorMessageReader() {
        return (ErrorMessageController) errorMessageReaderDelegate.getValue();
    }

    @Override
    public SnackbarController getFragmentSnackbar() {
        return (SnackbarController) fragmentSnackbarDelegate.getValue();
    }

    @Override
    public LoaderManager getManager() {
        // This satisfies ContextManagerProvider's getManager(), so code holding only that
        // interface can reach this fragment's loaders.
        LoaderManager loaderManager = getLoaderManager();
        return loaderManager;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(byte marker) {
            this();
        }
    }
}
