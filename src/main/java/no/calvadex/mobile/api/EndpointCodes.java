/*
 * Builds a read-only lookup from API endpoint paths to integer codes once, at class load. Every
 * key goes through stripSlashes, so a path written with or without one leading or trailing slash
 * ends up with the same key. Several keys come from CachedData.DataType endpoints, and some of
 * those are first passed through EndpointException.extractPath. Entries are collected in a
 * temporary HashMap, which is wrapped as unmodifiable before being published in endpointCodes.
 */
package no.calvadex.mobile.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.cache.CachedData;

public final class EndpointCodes {

    /**
     * Keys are stored without edge slashes, so a lookup of "Order/CancelTicket" returns 3 while
     * "Order/CancelTicket/" finds nothing. Any put or remove through this view throws
     * UnsupportedOperationException.
     */
    public static final Map<String, Integer> endpointCodes;

    static {
        // HashMap.put overwrites, so if two entries below reduce to the same stripped key, the
        // code put last wins.
        final Map<String, Integer> endpointCodesTemp = new HashMap<>();
        endpointCodesTemp.put(stripSlashes("Order/CompleteOrder"), 5);
        endpointCodesTemp.put(stripSlashes("Order/ConfirmTicket"), 6);
        endpointCodesTemp.put(stripSlashes("Order/GetTicket"), 7);
        endpointCodesTemp.put(stripSlashes("Order/GetExpiredTicket"), 81);
        endpointCodesTemp.put(stripSlashes("Common/CompletePaymentAgreement"), 14);

        endpointCodesTemp.put(stripSlashes("Order/GetPrePurchasedTicket"), 59);
        endpointCodesTemp.put(stripSlashes("PrePurchasedOrder/GetPrePurchasedTicketInfo"), 69);

        endpointCodesTemp.put(stripSlashes("Product/GetDistanceInfo"), 66);
        endpointCodesTemp.put(stripSlashes("Product/GetAssociatedTickets"), 39);

        // These DataType endpoints go through extractPath before stripping, so the key is whatever
        // path that method returns, not the raw endpoint string.
        endpointCodesTemp.put(stripSlashes(EndpointException.extractPath(CachedData.DataType.ZONES.endpoint)), 19);
        endpointCodesTemp.put(stripSlashes(EndpointException.extractPath(CachedData.DataType.INFO_PAGE.endpoint)), 80);
        endpointCodesTemp.put(stripSlashes(EndpointException.extractPath(CachedData.DataType.STOPS.endpoint)), 71);
        // These DataType endpoints are stripped exactly as given, with no extractPath step.
        endpointCodesTemp.put(stripSlashes(CachedData.DataType.CONTACT_FORM.endpoint), 32);
        endpointCodesTemp.put(stripSlashes(CachedData.DataType.FARE_LIMIT.endpoint), 40);
        endpointCodesTemp.put(stripSlashes(CachedData.DataType.TICKET_NOTIFICATION_ALTERNATIVES.endpoint), 51);
        endpointCodesTemp.put(stripSlashes(CachedData.DataType.PICKUP_CODE.endpoint), 53);
        endpointCodesTemp.put(stripSlashes(CachedData.DataType.PAYMENT_TYPES.endpoint), 55);
        endpointCodesTemp.put(stripSlashes(EndpointException.extractPath(CachedData.DataType.RECEIPT_SETTINGS.endpoint)), 70);
        endpointCodesTemp.put(stripSlashes(EndpointException.extractPath(CachedData.DataType.ACTIONS.endpoint)), 77);
        endpointCodesTemp.put(stripSlashes(CachedData.DataType.PRODUCTS.endpoint), 78);
        endpointCodesTemp.put(stripSlashes(CachedData.DataType.PROFILES.endpoint), 79);


        // stripSlashes removes the trailing slashes on these literals, so they share the key form
        // of the entries above.
        endpointCodesTemp.put(stripSlashes("Order/CancelTicket/"), 3);
        endpointCodesTemp.put(stripSlashes("Order/ValidateTime/"), 4);
        endpointCodesTemp.put(stripSlashes("Order/UpdateValidityPeriod/"), 10);
        endpointCodesTemp.put(stripSlashes("Common/AddCloudPushID/"), 11);
        endpointCodesTemp.put(stripSlashes("Common/CheckStatus"), 13);
        endpointCodesTemp.put(stripSlashes("Common/CreatePaymentAgreement"), 15);
        endpointCodesTemp.put(stripSlashes("Common/DeletePaymentAgreement/"), 16);

        endpointCodesTemp.put(stripSlashes("Common/GenerateInstanceID"), 17);
        endpointCodesTemp.put(stripSlashes("Common/GetAdjacentZones/"), 18);
        endpointCodesTemp.put(stripSlashes("Common/SendReceipt"), 23);
        endpointCodesTemp.put(stripSlashes("Product/GetDistance/"), 24);
        endpointCodesTemp.put(stripSlashes("ContactForm/AddNewRequest"), 33);
        endpointCodesTemp.put(stripSlashes("Common/ChangePinCode"), 34);

        endpointCodesTemp.put(stripSlashes("Common/SavePinCode"), 54);


        endpointCodesTemp.put(stripSlashes("Common/CheckUserProfile"), 35);
        endpointCodesTemp.put(stripSlashes("Order/ReconstructApp"), 36);
        endpointCodesTemp.put(stripSlashes("Order/GetReconstructedTickets"), 37);
        endpointCodesTemp.put(stripSlashes("Product/GetDistanceAdditionalTicket/"), 38);
        endpointCodesTemp.put(stripSlashes("Common/ChangePaymentLimit"), 41);

        endpointCodesTemp.put(stripSlashes("Product/GetAssociatedZones/"), 45);
        endpointCodesTemp.put(stripSlashes("Order/CheckIfReconstruction"), 46);
        endpointCodesTemp.put(stripSlashes("Common/ChangeAgreementName"), 47);
        endpointCodesTemp.put(stripSlashes("Common/SaveFingerPrintPinCode"), 48);


        endpointCodesTemp.put(stripSlashes("PrePurchasedOrder/GetPrePurchasedTicketDetails/"), 49);
        endpointCodesTemp.put(stripSlashes("PrePurchasedOrder/GetPrePurchasedTicket/"), 50);
        endpointCodesTemp.put(stripSlashes("Order/GetPrePurchasedTicketStatus/"), 52);


        endpointCodesTemp.put(stripSlashes("Sms/SendSmsCode"), 60);
        endpointCodesTemp.put(stripSlashes("Sms/VerifySmsCode"), 61);
        endpointCodesTemp.put(stripSlashes("Product/GetTicketDetails/"), 62);
        endpointCodesTemp.put(stripSlashes(CachedData.DataType.PRODUCT_ICONS.endpoint), 67);
        endpointCodesTemp.put(stripSlashes("Order/AddOrder"), 68);


        endpointCodesTemp.put(stripSlashes(CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES.endpoint), 72);
        endpointCodesTemp.put(stripSlashes("User/RegisterPhoneNumber"), 73);
        endpointCodesTemp.put(stripSlashes("User/CheckIfPhoneNumberExists"), 74);
        endpointCodesTemp.put(stripSlashes("User/ConfirmRegisterPhone"), 75);
        // This literal goes through extractPath, so the stored key is the path that method derives
        // from it rather than the literal itself.
        endpointCodesTemp.put(stripSlashes(EndpointException.extractPath("Places/GetClosestStopsByCoordinates/109")), 30);
        endpointCodesTemp.put(stripSlashes("User/DeletePhoneNumber"), 76);


        endpointCodesTemp.put(stripSlashes("Order/ChangeSelectedZones/"), 82);
        endpointCodesTemp.put(stripSlashes("Order/UpdateOrderExpirationDate/"), 83);

        endpointCodesTemp.put(stripSlashes("profile"), 201);

        // endpointCodes is assigned only after every put, and the temporary map is never exposed,
        // so readers get the finished contents.
        endpointCodes = Collections.unmodifiableMap(endpointCodesTemp);
    }

    private static String stripSlashes(final String in) {
        // When a null is passed in directly, it becomes a null key, which HashMap accepts, so
        // class initialization continues instead of failing here.
        if (in == null) {
            return null;
        }
        // Each regex removes at most one slash at its end. For example, "/Order/CancelTicket/"
        // becomes "Order/CancelTicket", but "//a//" becomes "/a/".
        return in.replaceAll("^/", "").replaceAll("/$", "");
    }
}
