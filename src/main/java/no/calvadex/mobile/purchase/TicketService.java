/*
 * Turns server ticket responses into stored purchases and keeps the server and the device in step
 * when a ticket changes. A change request (start date, zones, expiration date or cancellation) is
 * sent first. The ticket URL it yields then goes through fetchAndConfirmTicket, which parses the
 * JSON into either a pickup code or an encrypted ticket, saves it and posts the confirmation. Each
 * save in this file goes through savePurchase, so it also refreshes the valid-ticket notification,
 * schedules a sync, updates the widget and checks the cloud backup record. Known server error
 * codes are mapped by handleTicketError onto dates on the stored ticket. The outer class's static
 * methods only run Companion logic on a worker thread and pass the result to a callback.
 */
package no.calvadex.mobile.purchase;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import kotlin.jvm.internal.Ref;

import android.app.backup.BackupManager;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import no.akt.aktbillett.R;
import no.calvadex.mobile.api.ApiLogger;
import no.calvadex.mobile.api.ChangeZonesCallback;
import no.calvadex.mobile.api.EmptyResponseCallback;
import no.calvadex.mobile.api.TicketLogCallback;
import no.calvadex.mobile.api.ValidityPeriodCallback;
import no.calvadex.mobile.api.ExpirationDateCallback;
import no.calvadex.mobile.api.OrderApi;
import no.calvadex.mobile.api.RestClient;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.cloudbackup.CloudBackupStore;
import no.calvadex.mobile.data.callback.AbstractCallback;
import no.calvadex.mobile.db.dao.KeyValueDao;
import no.calvadex.mobile.db.dao.PickupCodeHelper;
import no.calvadex.mobile.db.dao.TicketQueries;
import no.calvadex.mobile.db.dao.TicketDao;
import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.db.query.TicketQuery;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.error.ExceptionBundle;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy;
import no.calvadex.mobile.favorites.ProductCache;
import no.calvadex.mobile.favorites.SecurityServiceManager;
import no.calvadex.mobile.payment.PaymentAlarms;
import no.calvadex.mobile.model.CloudDevice;
import no.calvadex.mobile.model.CloudDeviceList;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.OnMoveListener;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.ProductCodeLists;
import no.calvadex.mobile.model.ConfirmationState;
import no.calvadex.mobile.model.TicketConfirmation;
import no.calvadex.mobile.model.TicketBundle;
import no.calvadex.mobile.model.TicketChangeRequest;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.products.ActionFilter;
import no.calvadex.mobile.model.cache.data.products.ActionsData;
import no.calvadex.mobile.model.cache.data.products.CatalogData;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.cache.data.products.ProductFilter;
import no.calvadex.mobile.model.cache.data.products.ProfileText;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.room.PickupCode;
import no.calvadex.mobile.model.room.PickupCodeProfile;
import no.calvadex.mobile.model.room.PickupCodeWrapper;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.model.room.EncryptedTicket;
import no.calvadex.mobile.model.room.Ticket;
import no.calvadex.mobile.model.room.TicketView;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.ticket2.ZoneType;
import no.calvadex.mobile.receiver.TicketWidgetProvider;
import no.calvadex.mobile.service.ticket.ChangeTicketZonesRequest;
import no.calvadex.mobile.service.ticket.TicketOrderParams;
import no.calvadex.mobile.service.ticket.TicketUpdateParams;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.thread.task.WorkerTaskKt;
import no.calvadex.mobile.i.datetime.JsonUtilsKt;
import no.calvadex.mobile.i.datetime.TextUtilsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketService {
    /**
     * The single Companion object; instance methods such as updateTicket and handleTicketError are
     * reached through it, while its static methods are called on the class.
     */
    public static final Companion INSTANCE = new Companion((byte) 0);
    /**
     * The fully qualified class name, used as the log tag for every message written by the
     * Companion.
     */
    private static final String TAG = TicketService.class.getName();

    /**
     * Protected and empty: all behaviour lives in static methods and in the Companion.
     */
    protected TicketService() {
    }

    public static final String getTag() {
        return TAG;
    }

    /** Kotlin callers reach the companion's fetchTickets through the class. */
    public static void fetchTickets(TicketQuery query, FetchPolicy cacheMode, AbstractCallback callback) {
        Companion.fetchTickets(query, cacheMode, callback);
    }

    // The ticket view's requests, each on a worker thread.

    /** Watches the stored (encrypted) tickets of the query. */
    public static void fetchSecureTickets(TicketQuery query, AbstractCallback<androidx.lifecycle.LiveData<List<EncryptedTicket>>> callback) {
        // The SQL comes from query.toSql() and runs through the product DAO as a raw query, so the
        // callback receives LiveData that emits again whenever the matching rows change, not a
        // one-time list.
        WorkerTaskKt.workerTask(callback, context -> no.calvadex.mobile.db.AppDatabase.Companion.getInstance(context, null)
                .productDao().observeTicketData(new androidx.sqlite.db.SimpleSQLiteQuery(query.toSql())));
    }

    /** Cancels the ticket on the server and stamps the stored ticket (Companion.updateTicket). */
    public static void cancelTicket(Ticket ticket, AbstractCallback callback) {
        // updateTicket is an instance method, so it is reached through INSTANCE; the Holder it
        // returns becomes the callback's result.
        WorkerTaskKt.workerTask(callback, context -> INSTANCE.updateTicket(context, ticket));
    }

    /** Checks the device clock and the ticket's validity with the server. */
    public static void checkTicketValid(Ticket ticket, AbstractCallback callback) {
        // The check runs on a worker thread, and its outcome reaches the callback like the other
        // requests here.
        WorkerTaskKt.workerTask(callback, new TicketValidityCheck(ticket));
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Loads the catalog with firstFlag and thirdFlag set and returns the purchasable actions
         * plus the products that are not deactivated. Throws AppException when the load yields no
         * catalog data. Example: products [A, B, C] with B deactivated gives [A, C], in catalog
         * order.
         */
        public static Holder<ProductCodeLists> getProductCodeLists(Context context, FetchPolicy cacheMode) {
            ProductFilter ptQuery = new ProductFilter();
            ptQuery.thirdFlag = true;
            ptQuery.firstFlag = true;
            Holder actionsAndProducts = ProductCache.loadProductsAndActions(context, ptQuery, cacheMode);
            CatalogData catalogData = (CatalogData) actionsAndProducts.value;
            if (catalogData == null) {
                throw new AppException();
            }
            ActionsData aData = catalogData.actions;
            ActionFilter aQuery = new ActionFilter();
            aQuery.purchasable = true;
            // Only actions marked purchasable are kept; the filter is applied by
            // ActionsData.getActions.
            List actions = aData.getActions(aQuery);
            List<Product> productTemplates = catalogData.products.products;
            Iterable templates = (Iterable) productTemplates;
            Collection activeTemplates = (Collection) new ArrayList();
            // Filters the product templates in a single pass; deactivated ones are dropped and the
            // order of the rest is unchanged.
            for (Object template : templates) {
                Product product = (Product) template;
                if (!product.isDeactivated()) {
                    activeTemplates.add(template);
                }
            }
            // The catalog load's holder is passed along with the new value, the same wrapping
            // pattern that findTicketById and getTickets use for their results.
            return new Holder<>(actionsAndProducts, new ProductCodeLists((List) activeTemplates, actions));
        }

        /**
         * Posts the order id and the new start date to the validity-period endpoint, then fetches
         * and confirms the ticket at the URL that request produced. The ticket's id is passed as
         * refreshTicketId, so the parsed purchase gets it through setStatus. A server error is
         * first offered to handleTicketError and then rethrown whatever it returns.
         */
        public final Holder<ConfirmationState> changeTicketStart(Context context, TicketUpdateParams changeTicketStartRequest) {
            ClientInfo request = ClientInfo.create(context);
            try {
                ApiLogger.ConstructorTag instance = ApiLogger.instance;
                StringBuilder url = new StringBuilder();
                ValidityPeriodCallback changeValidityPeriodCallback = new ValidityPeriodCallback(request, url);
                // The order id is read from the nested ticket inside the request's ticket wrapper.
                changeValidityPeriodCallback.addQueryParam("ticketID", changeTicketStartRequest.ticket.ticket.getOrderId());
                // syncDate is in milliseconds and the server takes seconds; for example 90000 ms
                // is sent as 90.
                changeValidityPeriodCallback.addQueryParam("startDate", changeTicketStartRequest.syncDate / 1000);
                changeValidityPeriodCallback.sendToServer(RestClient.HttpMethod.POST);
                Thread.yield();
                // The ticket URL is whatever the callback wrote into the url builder during
                // sendToServer, so it can only be read after the request has returned.
                Holder<String> holder = new Holder<>(url.toString(), "Order/UpdateValidityPeriod/");
                String ticketUrl = holder.value;
                if (!(ticketUrl != null)) {
                    throw new IllegalStateException("Missing TicketURL");
                }
                Companion companion = TicketService.INSTANCE;
                // refreshOnly is false, so no email receipt is sent for a start-date change.
                return fetchAndConfirmTicket(context, ticketUrl, changeTicketStartRequest.ticket.ticket.id, false);
            } catch (AppServerException e) {
                AppServerException e2 = e;
                // The boolean result is ignored here: the stored ticket may be updated for a known
                // code, but the caller still always sees the exception.
                handleTicketError(context, changeTicketStartRequest.ticket.ticket.id, e2);
                throw e2;
            }
        }

        /**
         * Re-fetches a ticket by URL. When the server error is one handleTicketError recognises,
         * the stored ticket has already been updated and the original exception is rethrown. Any
         * other server error is replaced by a plain AppException.
         */
        public final Holder<ConfirmationState> refreshTicket(Context context, int refreshTicketId, String ticketUrl) {
            try {
                Logger.logInfo(TicketService.getTag(), "refreshTicket");
                return fetchAndConfirmTicket(context, ticketUrl, refreshTicketId, false);
            } catch (AppServerException e) {
                if (handleTicketError(context, refreshTicketId, e)) {
                    throw e;
                }
                throw new AppException();
            }
        }

        /**
         * Requires a non-empty ticketUrl, otherwise it throws IllegalArgumentException. The ticket
         * JSON is fetched with a GET, parsed, stored, and the start time is saved. It then posts
         * to the confirmation URL if the response has one. A missing response returns a holder
         * with a null ConfirmationState and nothing is stored. refreshOnly additionally sends an
         * email receipt; every caller in this class passes false.
         */
        public static Holder<ConfirmationState> fetchAndConfirmTicket(Context context, String ticketUrl, int refreshTicketId, boolean refreshOnly) {
            ClientInfo request = ClientInfo.create(context);
            Exception technicalError = null;
            Logger.logInfo(TicketService.getTag(), "fetchAndConfirmTicket");
            // The return value is not kept; the call is made for its effect on the ticket
            // notification alternatives cache before the ticket is fetched.
            CacheServiceManager.getCache(context, new CacheKey(CachedData.DataType.TICKET_NOTIFICATION_ALTERNATIVES, FetchPolicy.NORMAL_UPDATED), null);
            ApiLogger.ConstructorTag instance = ApiLogger.instance;
            // Starts as true and is cleared only when a confirmation URL with at least one
            // character is found, so an empty URL fails below.
            boolean confirmationUrlEmpty = true;
            if (!(ticketUrl.length() == 0)) {
                Logger.logInfo(ApiLogger.getClassName(), "fetchTicket");
                // A one-element array lets the callback hand the parsed response back out of
                // sendToServer.
                JSONObject[] responses = new JSONObject[1];
                new TicketLogCallback(request, ticketUrl, responses).sendToServer(RestClient.HttpMethod.GET);
                Thread.yield();
                Holder<JSONObject> fetchTicketResponseHolder = new Holder<>(responses[0], ticketUrl);
                JSONObject fetchTicketResponse = fetchTicketResponseHolder.value;
                if (fetchTicketResponse == null) {
                    // No response body: nothing is parsed, saved or confirmed, and the caller
                    // receives a null state.
                    return new Holder<>(fetchTicketResponseHolder, (ConfirmationState) null);
                }
                ConfirmationState confirmState = new ConfirmationState(ticketUrl);
                // optString with a null fallback leaves confirmationUrl null when the key is
                // absent, which skips the confirmation step entirely.
                confirmState.confirmationUrl = fetchTicketResponse.optString("ConfirmationUrl", null);
                PurchaseWrapper storedTicket = parseTicket(context, fetchTicketResponse, FetchPolicy.NORMAL_UPDATED);
                confirmState.storedTicket = storedTicket;
                // -1 means "leave the status as parsed"; fetchTicketsWithRetry and the first fetch
                // in changeZones pass it.
                if (refreshTicketId != -1) {
                    storedTicket.setStatus(refreshTicketId);
                }
                // The purchase is saved before the confirmation POST, so a stored copy exists even
                // when confirming fails; saving also triggers the cache refresh and the cloud
                // backup check.
                savePurchase(context, storedTicket);
                SecurityServiceManager.saveStartTime(context);
                if (confirmState.confirmationUrl != null) {
                    try {
                        ApiLogger.ConstructorTag instance2 = ApiLogger.instance;
                        String confirmationUrl = confirmState.confirmationUrl;
                        // An empty confirmation URL raises IllegalArgumentException, which is not
                        // caught by the EndpointException handler below. For example "" throws,
                        // while any non-empty URL is posted.
                        if (confirmationUrl.length() != 0) {
                            confirmationUrlEmpty = false;
                        }
                        if (confirmationUrlEmpty) {
                            throw new IllegalArgumentException("Confirm URL cannot be null");
                        }
                        new EmptyResponseCallback(request, confirmationUrl).sendToServer(RestClient.HttpMethod.POST);
                        Thread.yield();
                        new Holder<>((Object) null, confirmationUrl);
                    } catch (EndpointException e) {
                        ArrayList methodList = new ArrayList();
                        Logger.logException(TicketService.getTag(), "Confirm ticket failed", e);
                        methodList.add(e);
                    }
                }
                // When refreshOnly is set, a failure to send the receipt does not abort the call;
                // it is recorded on confirmState.serviceException and the state is still returned.
                if (refreshOnly) {
                    try {
                        EmailReceipts.Companion companion = EmailReceipts.Companion;
                        EmailReceipts.Companion.sendEmailReceipt(context, storedTicket, true);
                    } catch (Exception e2) {
                        technicalError = e2;
                    }
                    if (technicalError != null) {
                        confirmState.serviceException = new ExceptionBundle(technicalError);
                        return new Holder<>(fetchTicketResponseHolder, confirmState);
                    }
                }
                return new Holder<>(fetchTicketResponseHolder, confirmState);
            }
            throw new IllegalArgumentException();
        }

        /**
         * Handles two response shapes. JSON with PrePurchaseInfo becomes a PickupCodeWrapper built
         * field by field; any other JSON becomes an EncryptedTicket and then a ticket view. In
         * both cases the catalog is loaded for just the one product, and AppException is thrown
         * when that load returns nothing. A JSONException from a missing or mistyped key becomes
         * CodeException 5020.
         */
        private static PurchaseWrapper parseTicket(Context context, JSONObject serverJson, FetchPolicy cacheMode) {
            try {
                if (serverJson.has("PrePurchaseInfo")) {
                    // The catalog load is narrowed to the PtID in the response, so lookups below
                    // only find that product.
                    ProductFilter productFilter = new ProductFilter().addProductId(serverJson.getInt("PtID"));
                    Holder actionsAndProducts = ProductCache.loadProductsAndActions(context, productFilter, cacheMode);
                    CatalogData catalogData = (CatalogData) actionsAndProducts.value;
                    if (catalogData == null) {
                        throw new AppException();
                    }
                    JSONObject pickupCodeJson = serverJson.getJSONObject("PrePurchaseInfo");
                    // The template id is read by PickupCodeWrapper's helper rather than directly
                    // from "PtID", and it is this id that the product and profile lookups use.
                    int productTemplateId = PickupCodeWrapper.Companion.getPtId(serverJson);
                    String pickupCodeValue = pickupCodeJson.getString("PrePurchasedPickUpCode");
                    String pickupUrl = pickupCodeJson.getString("PrePurchasedPickUpUrl");
                    long ticketId = serverJson.getLong("TicketID");
                    TicketOrderType orderType = TicketOrderType.TicketOrderTypeFactory.fromCode(serverJson.getInt("OrderTypeID"));
                    String name = serverJson.getString("Name");
                    int productId = serverJson.getInt("ProductID");
                    int actionId = serverJson.getInt("ActionID");
                    long purchaseDate = serverJson.getLong("PurchaseDate");
                    String zoneTypeName = serverJson.getString("ZoneType");
                    ZoneType zoneType = ZoneType.ZoneTypeFactory.fromJsonValue(zoneTypeName);
                    // The three zone fields fall back to empty strings when absent, whereas the
                    // other fields here throw JSONException if missing.
                    String zoneFrom = JsonUtilsKt.getStringOrEmpty(serverJson, "ZoneFrom");
                    String zoneVia = JsonUtilsKt.getStringOrEmpty(serverJson, "ZoneVia");
                    String zoneTo = JsonUtilsKt.getStringOrEmpty(serverJson, "ZoneTo");
                    boolean adjacentZones = serverJson.getBoolean("AdjacentZones");
                    int nrOfZones = serverJson.getInt("NrOfZones");
                    boolean validAllZones = serverJson.getBoolean("ValidAllZones");
                    List<String> zones = JsonUtilsKt.getStringListOrEmpty(serverJson, "Zones");
                    Product template = catalogData.products.getProduct(productTemplateId);
                    String description;
                    // A missing template or a template without a description both give an empty
                    // description instead of failing the parse.
                    if (template == null || (description = template.productDesc) == null) {
                        description = "";
                    }
                    String priceText = serverJson.getString("PriceText");
                    Object[] formatArgs = new Object[1];
                    formatArgs[0] = serverJson.getString("PaymentRefName");
                    // The server's payment reference name is inserted as the single argument of
                    // the payment_ref_name string resource.
                    String paymentRefName = context.getString(R.string.payment_ref_name, formatArgs);
                    // The id and two long fields start at 0 and the boolean flag at false; all
                    // other values come from the response or the catalog.
                    PickupCode pickupCode = new PickupCode(0, pickupCodeValue, 0L, pickupUrl, ticketId, orderType, name, productId,
                            productTemplateId, actionId, false, purchaseDate, 0L, zoneType, zoneFrom, zoneVia, zoneTo, adjacentZones,
                            nrOfZones, validAllZones, zones, description, priceText, paymentRefName);
                    ArrayList profiles = new ArrayList();
                    JSONArray passengers = serverJson.getJSONArray("Passengers");
                    int length = passengers.length();
                    // Each passenger entry needs profile text in the catalog for this template and
                    // product; a single missing one throws CodeException 5025 and aborts the whole
                    // parse.
                    for (int index = 0; index < length; index++) {
                        JSONObject passenger = passengers.getJSONObject(index);
                        int profileId = passenger.getInt("ProfileID");
                        int passengerCount = passenger.getInt("NrOfPassengers");
                        int passengerProductId = passenger.getInt("ProductID");
                        ProfileText it = catalogData.products.getProfileText(pickupCode.productTemplateId, passengerProductId);
                        if (it == null) {
                            throw new CodeException(null, 5025);
                        }
                        // The profile is linked through pickupCode.id, which is 0 at this point
                        // because the PickupCode was constructed with id 0.
                        PickupCodeProfile profile = new PickupCodeProfile(0, pickupCode.id, profileId, passengerCount, passengerProductId);
                        profile.product = it;
                        profiles.add(profile);
                    }
                    // The action lookup result is not checked and may be null, but a missing
                    // product template throws IllegalArgumentException. That exception is not a
                    // JSONException, so it propagates unchanged.
                    ActionDef action = catalogData.actions.findById(pickupCode.actionId);
                    Product productTemplate = catalogData.products.getProduct(pickupCode.productTemplateId);
                    if (!(productTemplate != null)) {
                        throw new IllegalArgumentException("Missing PtID " + pickupCode.productTemplateId);
                    }
                    // The purchase group is left UNDEFINED for a pickup code parsed here.
                    return new PickupCodeWrapper(pickupCode, action, productTemplate, (List) profiles, TicketQueries.PurchaseGroup.UNDEFINED);
                }
                // For a regular ticket, the product template id needed for the catalog filter is
                // only available after loadTicket on the encrypted ticket.
                EncryptedTicket encryptedTicket = EncryptedTicket.Companion.fromServerJson(context, serverJson);
                ProductFilter productFilter2 = new ProductFilter().addProductId(encryptedTicket.loadTicket(context).getProductTemplateId());
                Holder actionsAndProducts2 = ProductCache.loadProductsAndActions(context, productFilter2, cacheMode);
                CatalogData catalogData2 = (CatalogData) actionsAndProducts2.value;
                if (catalogData2 == null) {
                    throw new AppException();
                }
                return (PurchaseWrapper) encryptedTicket.createView(context, catalogData2);
            } catch (JSONException e) {
                throw new CodeException(e, 5020);
            }
        }

        /**
         * Keeps this device's entry in the cloud device list in line with the latest expiration
         * among tickets that are valid or not yet valid. The list is saved and Android's
         * BackupManager notified only when the entry was added, removed or changed. A failure
         * while loading purchases is logged and ends the method without touching the list.
         */
        private static void backupToCloud(Context context) {
            long nowMs = SystemClock.elapsedRealtime();
            long expM;
            try {
                PurchaseList.Companion purchaseList = PurchaseList.Companion;
                PurchaseQuery query = new PurchaseQuery();
                query.setTicketTypes(new TicketDisplayStatus[]{TicketDisplayStatus.BEFORE_VALID, TicketDisplayStatus.VALID});
                query.setPurchaseKind(PurchaseQuery.PurchaseKind.TICKETS);
                // A quantity of one with latest-expiration-first ordering means at most one
                // purchase is loaded, and it is the one that expires last.
                query.setQuantity(1);
                query.setSortOrder(PurchaseQuery.SortOrder.LATEST_EXPIRATION_FIRST);
                Iterable list = (Iterable) PurchaseList.Companion.loadPurchases(context, query, FetchPolicy.WITH_FALLBACK);
                TicketWrapper latestTicket = null;
                // Sorted by latest expiration, so the first ticket holds the latest date
                for (Object purchase : list) {
                    // Only a TicketWrapper can supply an expiry, so any other purchase type is
                    // skipped.
                    if (purchase instanceof TicketWrapper) {
                        latestTicket = (TicketWrapper) purchase;
                        break;
                    }
                }
                Ticket ticket;
                // expM is 0 when there is no matching ticket; 0 is the "no valid tickets" marker
                // in the comparisons below.
                if (latestTicket != null && (ticket = latestTicket.ticket) != null) {
                    expM = latestTicket.getExpiryMs();
                    Logger.logInfo(TicketService.getTag(), "Latest expiration date found: " + new Date(expM));
                } else {
                    expM = 0;
                }
            } catch (Exception ex) {
                Logger.logThrowable(TicketService.getTag(), "Backup to cloud failed.", ex);
                return;
            }
            String currentInstanceName = InstanceNamePrefs.InstanceNamePrefsHelper.getInstanceName(context);
            CloudBackupStore.Companion companion = CloudBackupStore.Companion;
            CloudDeviceList cloudDevices = CloudBackupStore.Companion.loadCloudDevices(context);
            CloudDevice findCurrentDevice = cloudDevices.cloudDevices.get(currentInstanceName);
            // No entry and no ticket, or an entry already holding the same expiration, leaves the
            // list untouched. The remaining cases add, remove or update the entry. Example: stored
            // 5000, found 7000 gives an update to 7000; stored 5000, found 0 removes the entry.
            if (findCurrentDevice != null || expM != 0) {
                if (findCurrentDevice == null || findCurrentDevice.latestTicketExpirationMs != expM) {
                    if (findCurrentDevice == null && expM != 0) {
                        String instanceId = KeyValueDao.getValue(context, "instanceId");
                        // Only an MD5 of the upper-cased instance id is stored; the upper-casing
                        // uses the fixed NO_LOCALE so the hash does not depend on the device
                        // locale.
                        String md5 = TextUtilsKt.md5(instanceId.toUpperCase(Locales.NO_LOCALE));
                        Object companion2 = CloudDevice.Companion;
                        String phoneName = Locales.getFormattedDeviceName().toString();
                        cloudDevices.cloudDevices.put(currentInstanceName, new CloudDevice(phoneName, currentInstanceName, md5, expM));
                        Logger.logInfo(TicketService.getTag(), "Backup found valid ticket. Current device added.");
                    } else if (findCurrentDevice != null && expM == 0) {
                        cloudDevices.cloudDevices.remove(currentInstanceName);
                        Logger.logInfo(TicketService.getTag(), "Backup removed current device. No longer any valid tickets.");
                    } else if (findCurrentDevice != null && expM != 0) {
                        // The update keeps the stored device name, instance name and hash, and
                        // replaces only the expiration.
                        cloudDevices.cloudDevices.put(currentInstanceName, CloudDevice.create(findCurrentDevice.deviceName, findCurrentDevice.instanceName, findCurrentDevice.instanceIdMD5, expM));
                        Logger.logInfo(TicketService.getTag(), "Backup updated latest expiration date.");
                    }
                    CloudBackupStore.Companion companion3 = CloudBackupStore.Companion;
                    CloudBackupStore.Companion.saveCloudDevices(cloudDevices, context);
                    // dataChanged asks Android to schedule a backup; it is only called after the
                    // list has been saved.
                    new BackupManager(context).dataChanged();
                    Logger.logInfo(TicketService.getTag(), "Backup to cloud requested. Spent total " + (SystemClock.elapsedRealtime() - nowMs) + "ms");
                    return;
                }
                Logger.logInfo(TicketService.getTag(), "Backup found the same latest expiration date. Spent " + (SystemClock.elapsedRealtime() - nowMs) + "ms");
                return;
            }
            Logger.logInfo(TicketService.getTag(), "Backup found no valid tickets. Spent " + (SystemClock.elapsedRealtime() - nowMs) + "ms");
        }

        /**
         * Writes the purchase with the DAO for its type; any type other than TicketView or
         * PickupCodeWrapper throws IllegalArgumentException before anything is stored. After the
         * write it refreshes notifications, schedules a sync, runs the backup check and requests a
         * widget update, so a single save carries all of those side effects.
         */
        private static void savePurchase(Context context, PurchaseWrapper purchase) {
            if (purchase instanceof TicketView) {
                TicketDao.TicketQueries ticketQueries = TicketDao.Companion;
                TicketDao.TicketQueries.writeTicket(context, (TicketView) purchase);
            } else if (purchase instanceof PickupCodeWrapper) {
                PickupCodeHelper.PickupCodeOps.insertPickupCode(context, (PickupCodeWrapper) purchase);
            } else {
                throw new IllegalArgumentException("Instance not supported: " + purchase);
            }
            refreshTickets(context, true);
            TicketWidgetProvider.Companion companion = TicketWidgetProvider.Companion;
            TicketWidgetProvider.Companion.requestUpdate(context);
        }

        /**
         * Does not reschedule payment alarms; it only passes scheduleSync through and then runs
         * the cloud backup check.
         */
        public static void refreshTickets(Context context, boolean scheduleSync) {
            clearCaches(context, false, scheduleSync);
            backupToCloud(context);
        }

        /**
         * The valid-ticket notification is refreshed on every call. Payment alarms and the ticket
         * sync are only scheduled when their flags are set.
         */
        public static void clearCaches(Context context, boolean scheduleRemainders, boolean scheduleSync) {
            ValidTicketNotificationServiceManager.refresh(context, (Integer) null);
            if (scheduleRemainders) {
                PaymentAlarms.rescheduleAlarms(context);
            }
            if (scheduleSync) {
                TicketSyncServiceManager.schedule(context);
            }
        }

        /**
         * Fetches and confirms each reference in order. It retries a fetch only while the failure
         * is an IO failure, with up to three attempts and a one-second pause between them. The
         * first non-IO AppException, or an IO failure that outlasts its retries, stops the whole
         * run. Any other exception type escapes on the first attempt. moveListener gets progress
         * after each successful reference except the last.
         */
        public final void fetchTicketsWithRetry(Context context, OnMoveListener moveListener, List<? extends TicketConfirmation> ticketRefs) {
            int size = ticketRefs.size();
            Iterator<? extends TicketConfirmation> it = ticketRefs.iterator();
            int i = 0;
            while (it.hasNext()) {
                TicketConfirmation ticketRef = it.next();
                // Trace with three IO failures: attempts run with retries 3, 2 and 1; retriesLeft
                // becomes 2, 1 and 0; sleeps happen only after the first two. With retries at 0
                // the loop breaks, after three attempts in total.
                int retries = 3;
                Holder<ConfirmationState> holder = null;
                AppException lastException = null;
                while (true) {
                    if (holder != null) {
                        break;
                    }
                    // A non-IO failure ends the retries at once and is rethrown below unchanged.
                    if (lastException != null && !lastException.isIoFailure()) {
                        break;
                    }
                    int retriesLeft = retries - 1;
                    if (retries <= 0) {
                        break;
                    }
                    try {
                        // The reference's confirmationUrl is passed as the ticket URL, and -1
                        // leaves the ticket status as parsed.
                        String ticketUrl = ticketRef.confirmationUrl;
                        holder = fetchAndConfirmTicket(context, ticketUrl, -1, false);
                        lastException = null;
                        // Success clears the last failure; the continue returns to the top, where
                        // the non-null holder ends the loop.
                        continue;
                    } catch (AppException e) {
                        AppException e2 = e;
                        lastException = e2;
                        if (e2.isIoFailure()) {
                            Logger.logInfo(TicketService.getTag(), "Network problem, retrying! Retries left: " + retriesLeft);
                            if (retriesLeft > 0) {
                                try {
                                    // An interrupt only cuts the pause short; the next attempt
                                    // still runs.
                                    Thread.sleep(1000);
                                } catch (InterruptedException e3) {
                                }
                            }
                        }
                        retries = retriesLeft;
                    }
                }
                // After exhausted IO retries, a new exception of the same kind is thrown carrying
                // only the code (and the URL for an EndpointException), not the original cause.
                if (lastException != null) {
                    if (!lastException.isIoFailure()) {
                        throw lastException;
                    } else if (lastException instanceof EndpointException) {
                        throw new EndpointException(((EndpointException) lastException).code, ticketRef.confirmationUrl);
                    } else if (lastException instanceof CodeException) {
                        throw new CodeException(null, ((CodeException) lastException).code);
                    } else {
                        throw new AppException(null);
                    }
                } else if (it.hasNext()) {
                    moveListener.onMove(i, size);
                    i++;
                }
            }
        }

        /**
         * Cancels the order on the server, then stamps the stored ticket as cancelled at the
         * current time and sends an email receipt with the flag false. A server error that
         * handleTicketError recognises lets the method continue; an unrecognised one is rethrown
         * before anything is stamped. When the ticket is no longer stored, updateCanceledDate
         * throws AppException.
         */
        public final Holder<TicketView> updateTicket(Context context, Ticket ticket) {
            try {
                ClientInfo request = ClientInfo.create(context);
                OrderApi.Factory factory = OrderApi.factory;
                OrderApi.Factory.cancelTicket(request, ticket.getOrderId());
            } catch (AppServerException e) {
                if (!handleTicketError(context, ticket.id, e)) {
                    throw e;
                }
            }
            long now = System.currentTimeMillis();
            Holder<TicketView> holder = updateCanceledDate(context, ticket.id, now);
            TicketView updated = holder.value;
            if (updated != null) {
                EmailReceipts.Companion companion = EmailReceipts.Companion;
                EmailReceipts.Companion.sendEmailReceipt(context, updated, false);
            }
            return holder;
        }

        /**
         * Stores the time in milliseconds as the last refresh, with no conversion, unlike the two
         * methods below. Throws AppException when no stored ticket has the id.
         */
        private static Holder<TicketView> updateTicketDate(Context context, int ticketId, long When) {
            Holder updatedHolder = findTicketById(context, ticketId, FetchPolicy.WITH_FALLBACK);
            TicketView updated = (TicketView) updatedHolder.value;
            if (updated == null) {
                throw new AppException();
            }
            updated.setLastRefresh(When);
            savePurchase(context, (PurchaseWrapper) updated);
            return updatedHolder;
        }

        /**
         * The expiration is stored in seconds: 120000 ms becomes validEnd 120. The ticket is saved
         * through savePurchase with all its side effects.
         */
        private static Holder<TicketView> updateExpirationDate(Context context, int ticketId, long When) {
            Holder updatedHolder = findTicketById(context, ticketId, FetchPolicy.WITH_FALLBACK);
            TicketWrapper updated = (TicketWrapper) updatedHolder.value;
            if (updated == null) {
                throw new AppException();
            }
            updated.ticket.setValidEnd(When / 1000);
            savePurchase(context, updated);
            return updatedHolder;
        }

        /**
         * The cancellation time is stored in seconds, as with validEnd; a missing ticket throws
         * AppException.
         */
        private static Holder<TicketView> updateCanceledDate(Context context, int ticketId, long When) {
            Holder updatedHolder = findTicketById(context, ticketId, FetchPolicy.WITH_FALLBACK);
            TicketWrapper updated = (TicketWrapper) updatedHolder.value;
            if (updated == null) {
                throw new AppException();
            }
            updated.ticket.setCancelled(When / 1000);
            savePurchase(context, updated);
            return updatedHolder;
        }

        /**
         * Queries the database for this single id and returns the first view, or null when the
         * ticket is not stored or no list came back.
         */
        private static Holder<TicketView> findTicketById(Context context, int ticketId, FetchPolicy cacheMode) {
            TicketQuery query = new TicketQuery();
            query.setTicketIds((Collection) CollectionsKt.listOf(Integer.valueOf(ticketId)));
            Holder<List<TicketView>> holder = getTickets(context, query, cacheMode);
            Object first = null;
            if (!(holder.value == null)) {
                List<TicketView> list = holder.value;
                first = CollectionsKt.firstOrNull(list);
            }
            return new Holder<>(holder, (TicketView) first);
        }

        /**
         * Reads the encrypted tickets matching the query. An empty result returns an empty list
         * without loading the catalog. Otherwise the products the query needs are loaded, and each
         * ticket is turned into a view against that catalog, keeping database order. Throws
         * AppException when the catalog load yields nothing.
         */
        public static Holder<List<TicketView>> getTickets(Context context, TicketQuery query, FetchPolicy cacheMode) {
            long start = SystemClock.elapsedRealtime();
            TicketDao.TicketQueries ticketQueries = TicketDao.Companion;
            List<EncryptedTicket> tickets = TicketDao.TicketQueries.queryTickets(context, query);
            if (tickets.isEmpty()) {
                return new Holder<>((List) EmptyList.INSTANCE, null);
            }
            Holder actionsProducts = ProductCache.loadProductsForQuery(context, query.toRequest(), cacheMode);
            CatalogData catalogData = (CatalogData) actionsProducts.value;
            if (catalogData == null) {
                throw new AppException();
            }
            Iterable<EncryptedTicket> ticketIterable = tickets;
            // The list is pre-sized to the number of tickets because each encrypted ticket
            // produces exactly one view.
            Collection views = new ArrayList(CollectionsKt.collectionSizeOrDefault(ticketIterable, 10));
            for (EncryptedTicket ticket : ticketIterable) {
                views.add(ticket.createView(context, catalogData));
            }
            List<TicketView> result = (List) views;
            Logger.logInfo(TicketService.getTag(), result.size() + " st with products read from database in " + (SystemClock.elapsedRealtime() - start) + "ms");
            return new Holder<>(actionsProducts, result);
        }

        /**
         * Maps known server codes onto the stored ticket and returns true when it did so. 941, 978
         * and 1978 set the last refresh to now. 986 and 983 set the cancellation time from
         * DateReconstructed or DateCanceled, and 982 sets the expiration from DateExpired. The
         * metadata values are seconds. A missing value, or any other code, returns false. Example:
         * code 982 with DateExpired "120" stores validEnd 120.
         */
        public final boolean handleTicketError(Context context, int ticketId, AppServerException e) {
            Logger.logThrowable(TicketService.getTag(), "TicketException " + e.code, e);
            switch (e.code) {
                case 941:
                case 978:
                    updateTicketDate(context, ticketId, System.currentTimeMillis());
                    return true;
                case 1978:
                    updateTicketDate(context, ticketId, System.currentTimeMillis());
                    return true;
                case 986:
                    String dateReconstructedString = e.metadata.get("DateReconstructed");
                    if (dateReconstructedString == null) {
                        return false;
                    }
                    // Long.parseLong throws NumberFormatException if the metadata is not numeric;
                    // that exception is not caught here.
                    long expired = Long.parseLong(dateReconstructedString);
                    updateCanceledDate(context, ticketId, expired * 1000);
                    return true;
                case 982:
                    String dateExpiredString = e.metadata.get("DateExpired");
                    if (dateExpiredString == null) {
                        return false;
                    }
                    long expired2 = Long.parseLong(dateExpiredString);
                    updateExpirationDate(context, ticketId, expired2 * 1000);
                    return true;
                case 983:
                    String dateCanceledString = e.metadata.get("DateCanceled");
                    if (dateCanceledString == null) {
                        return false;
                    }
                    long canceled = Long.parseLong(dateCanceledString);
                    updateCanceledDate(context, ticketId, canceled * 1000);
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Returns what hasValidTicket reports for the ticket and order ids; any exception from the
         * query gives false instead of being thrown.
         */
        public static boolean deleteOrders(Context context, long ticketId, Collection<Long> orderIds) {
            boolean deleted = false;
            try {
                TicketDao.TicketQueries ticketQueries = TicketDao.Companion;
                deleted = TicketDao.TicketQueries.hasValidTicket(context, ticketId, orderIds);
            } catch (Exception e) {
            }
            return deleted;
        }

        /**
         * Posts the zone change as a JSON body. The server answers with two ticket URLs, one for
         * the original ticket and one for the new one, and both are fetched and confirmed; the
         * state of the new ticket is returned. A missing answer throws IllegalStateException.
         * Server errors go to handleTicketError and are always rethrown.
         */
        public final Holder<ConfirmationState> changeZones(Context context, ChangeTicketZonesRequest zonesRequest) throws JSONException {
            ClientInfo request = ClientInfo.create(context);
            try {
                ApiLogger.ConstructorTag instance = ApiLogger.instance;
                Ref.ObjectRef resultRef = new Ref.ObjectRef();
                ChangeZonesCallback changeZonesCallback = new ChangeZonesCallback(request, resultRef);
                JSONObject json = new JSONObject();
                json.put("OrderId", zonesRequest.orderId);
                json.put("NumberOfZones", zonesRequest.numberOfZones);
                json.put("ZoneFrom", zonesRequest.zoneFrom);
                // Boolean.TRUE.equals treats a null viaAllowed as false. With all zones valid,
                // ZoneVia and ZoneTo are not sent at all.
                if (Boolean.TRUE.equals(zonesRequest.viaAllowed)) {
                    json.put("ValidAllZones", true);
                } else {
                    json.put("ValidAllZones", false);
                    CharSequence charSequence = (CharSequence) zonesRequest.zoneVia;
                    // Null and empty via or to zones are both left out of the body, so the server
                    // never receives an empty zone value.
                    if (!(charSequence == null || charSequence.length() == 0)) {
                        json.put("ZoneVia", zonesRequest.zoneVia);
                    }
                    CharSequence charSequence2 = (CharSequence) zonesRequest.zoneTo;
                    if (!(charSequence2 == null || charSequence2.length() == 0)) {
                        json.put("ZoneTo", zonesRequest.zoneTo);
                    }
                }
                changeZonesCallback.setBody(json);
                changeZonesCallback.sendToServer(RestClient.HttpMethod.POST);
                Thread.yield();
                Holder<TicketChangeRequest> bundleResult = new Holder<>((TicketChangeRequest) resultRef.element, "Order/ChangeSelectedZones/");
                TicketChangeRequest bundle = bundleResult.value;
                if (bundle != null) {
                    Companion companion = TicketService.INSTANCE;
                    // The first fetch refreshes the original ticket with its status unchanged
                    // (-1); its result is discarded and only the new ticket's state is returned.
                    fetchAndConfirmTicket(context, bundle.ticketUrl, -1, false);
                    Companion companion2 = TicketService.INSTANCE;
                    return fetchAndConfirmTicket(context, bundle.newTicketUrl, zonesRequest.passengerCount, false);
                }
                throw new IllegalStateException("Missing TicketURLs");
            } catch (AppServerException e) {
                AppServerException e2 = e;
                handleTicketError(context, zonesRequest.passengerCount, e2);
                throw e2;
            }
        }

        /**
         * Sends the order id and the new end date, converted from milliseconds to seconds, then
         * fetches and confirms the ticket URL from the response. A missing response throws
         * IllegalStateException. Server errors are passed to handleTicketError and then always
         * rethrown.
         */
        public final Holder<ConfirmationState> changeExpirationDate(Context context, TicketOrderParams request) throws JSONException {
            ClientInfo clientInfo = ClientInfo.create(context);
            try {
                ApiLogger.ConstructorTag instance = ApiLogger.instance;
                Ref.ObjectRef resultRef = new Ref.ObjectRef();
                ExpirationDateCallback expirationDateCallback = new ExpirationDateCallback(clientInfo, resultRef);
                JSONObject json = new JSONObject();
                json.put("OrderId", request.orderId);
                json.put("ExpirationDate", request.endDate / 1000);
                expirationDateCallback.setBody(json);
                expirationDateCallback.sendToServer(RestClient.HttpMethod.POST);
                Thread.yield();
                Holder<TicketBundle> changeExpirationResult = new Holder<>((TicketBundle) resultRef.element, "Order/UpdateOrderExpirationDate/");
                TicketBundle changeRequest = changeExpirationResult.value;
                if (changeRequest != null) {
                    Companion companion = TicketService.INSTANCE;
                    return fetchAndConfirmTicket(context, changeRequest.ticketUrl, request.passengerCount, false);
                }
                throw new IllegalStateException("Missing TicketURL");
            } catch (AppServerException e) {
                AppServerException e2 = e;
                handleTicketError(context, request.passengerCount, e2);
                throw e2;
            }
        }

        /**
         * Loads the stored tickets of the query with their catalog on a worker thread.
         */
        public static void fetchTickets(TicketQuery query, FetchPolicy cacheMode, AbstractCallback callback) {
            // getTickets runs on a worker thread, and its Holder of ticket views, or an empty
            // list, is what the callback receives.
            WorkerTaskKt.workerTask(callback, context -> getTickets(context, query, cacheMode));
        }

        /**
         * The stored version of the ticket, or null when it is no longer stored.
         */
        public static Ticket lookupTicket(Context context, Ticket ticket) {
            // The lookup uses WITH_FALLBACK for the catalog, the same policy the date updates use.
            TicketView stored = findTicketById(context, ticket.id, FetchPolicy.WITH_FALLBACK).value;
            return stored == null ? null : stored.ticket;
        }

        /**
         * A failed validity check is handled like any other ticket error: true when the stored
         * ticket was updated for a known code.
         */
        public static boolean handleValidityError(Context context, int ticketId, AppServerException e) {
            // Goes through INSTANCE because handleTicketError is an instance method.
            return INSTANCE.handleTicketError(context, ticketId, e);
        }

        /**
         * Used by the INSTANCE initializer; the byte argument is ignored.
         */
        public Companion(byte b) {
            this();
        }
    }
}
