/*
 * Describes each kind of cached server data and the metadata shared by every cached entry: expiry
 * time, version and language. create picks the concrete class from the DataType settings, and an
 * entry is saved and restored through a Bundle. isExpired, matchesLanguage and needsRefresh decide
 * whether a stored entry can still be used under a given fetch policy. Subclasses extend toBundle
 * and the Bundle constructor with their own payload.
 */
package no.calvadex.mobile.model.cache;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.FareLimit;
import no.calvadex.mobile.model.ProductGroupCache;
import no.calvadex.mobile.model.cache.data.products.ActionsData;
import no.calvadex.mobile.model.phone.CountryCodes;
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy;
import no.calvadex.mobile.util.Locales;

public class CachedData implements BundleSerializable {
    /**
     * Non-persistent types get a plain CachedData. Persistent types get a JsonCachedData when no
     * handler class is set; otherwise the handler is built by reflection through its (Context,
     * DataType) constructor. Any reflection failure, such as a handler without that constructor,
     * becomes an IllegalArgumentException naming the type.
     */
    public static CachedData create(final Context context, final CachedData.DataType dt) {
        if (!dt.persistent)
            return new CachedData(context, dt);
        if (dt.handlerClass == null)
            return new JsonCachedData(context, dt);
        else
            try {
                final CachedData r =
                        (CachedData) Class.forName(dt.handlerClass.getName()).getConstructor(Context.class, DataType.class).newInstance(context, dt);
                return r;
            } catch (Exception e) {
                throw new IllegalArgumentException("Creating cached data from bundle failed. Type " + dt, e);
            }
    }

    /**
     * Each constant carries a numeric code, a short name, a server endpoint path and an optional
     * handler class. It then takes three flags in this order: persistent, language specific and
     * stateful, the last passed as requiresLogin.
     */
    public static enum DataType {
        ACTIONS(112, "ac", "Product/Actions/109" , ActionsData.class, true, true, true),
        PRODUCTS(113, "pr", "Product/Products", null, false, true, true),
        PROFILES(114, "pf", "Common/Profiles",  no.calvadex.mobile.model.cache.data.ProfileCache.class, true, true, true),
        INFO_PAGE(102, "ip", "Common/GetInfoPage/109", null, false, true, true),
        CONTACT_FORM(103, "cf", "ContactForm/GetContactForms", no.calvadex.mobile.model.cache.data.ContactFormCache.class , true, true, false),
        PAYMENT_TYPES(104, "ptd", "Common/GetPaymentTypes", no.calvadex.mobile.model.cache.data.PaymentTypeCache.class, true, true, true),
        STOPS(105, "rs",  "Places/GetStops/109", null, false, false, true),
        ZONES(106, "rz",  "Common/GetAllZones/109", null, false, false, true),
        FARE_LIMIT(107, "flm", "Common/GetPaymentLimit", FareLimit.class, true, false, false),
        PICKUP_CODE(108, "pcd", "Common/GetPrepurchaseData", no.calvadex.mobile.model.payment2.CountryCodeCache.class, true, true, false),
        TICKET_NOTIFICATION_ALTERNATIVES(109, "tna",  "Product/GetTicketNotificationPreferences", ProductGroupCache.class, true, true, false),
        RECEIPT_SETTINGS(110, "crs",  "Product/GetTicketReceiptSettings/109", no.calvadex.mobile.model.cache.data.settings.SettingsCache.class, true, true, true),
        REGISTER_PHONE_COUNTRY_CODES(111, "rpcc", "User/GetRegisterPhoneCountryCodes", CountryCodes.class, true, true, true),
        PRODUCT_ICONS(115, "pi", "Product/Icons" , null, false, false, true)
        ;

        private DataType(int cacheKey, String globalCacheKey, String endpoint, Class<? extends JsonCachedData> handlerClass, boolean persistent, boolean languageSpecific, boolean requiresLogin) {
            this.code = cacheKey;
            this.shortName = globalCacheKey;
            this.endpoint = endpoint;
            this.handlerClass = handlerClass;
            this.persistent = persistent;
            this.languageSpecific = languageSpecific;
            this.stateful = requiresLogin;
        }

        public final boolean stateful;
        public final boolean languageSpecific;
        public final int code;
        public final String shortName;
        public final String endpoint;
        final Class<? extends JsonCachedData> handlerClass;
        public final boolean persistent;
    }

    /**
     * A new entry has an empty version, expiration 0 and no language. It therefore counts as
     * expired and, for a language-specific type, does not match the current language until these
     * are set. An Activity is replaced by its application context so the entry does not keep the
     * Activity reachable.
     */
    CachedData(final Context context, final DataType dataType) {
        this.context = context instanceof Activity ? context.getApplicationContext() : context;
        this.dataType = dataType;
        version = "";
        expiration = 0;
        language = null;
    }

    protected CachedData(final Context context, final Bundle b) {
        this.context = context instanceof Activity ? context.getApplicationContext() : context;

        expiration =  b.getLong("expiration");
        version = b.getString("version");
        dataType =  DataType.valueOf(b.getString("CachedDataType"));
        // toBundle writes language only when it is non-null, so if the key is absent language
        // stays null.
        if (b.containsKey("language")) {
            language =  b.getString("language");
        }
    }

    public final boolean isExpired() {
        // expiration is an absolute time in milliseconds since the epoch. An entry expiring at
        // exactly the current millisecond is not yet expired.
        return expiration < System.currentTimeMillis();
    }

    /**
     * Language of the data, compared case-insensitively with the current language
     */
    public String language;

    public final boolean matchesLanguage() {
        // Types that are not language specific match any language, including a null one.
        if (dataType.languageSpecific) {
            return language != null && language.equalsIgnoreCase(Locales.getCurrentLanguage());
        }
        return true;
    }

    /**
     * Whether the data is missing, or expired while the policy does not allow expired data
     * @param cachedData
     * @param scope
     * @return
     */
    public static boolean needsRefresh(final CachedData cachedData, final FetchPolicy scope) {
        // && binds tighter than ||. A null entry always needs a refresh, and an expired entry
        // needs one only when the policy does not allow expired data. An entry that has not
        // expired never needs one.
        return cachedData == null || cachedData.isExpired() && !scope.allowsExpired();
    }

    public long expiration;
    public String version;
    private DataType dataType;

    protected Context context;

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putLong("expiration", expiration);
        b.putString("version", version);
        b.putString("CachedDataType", dataType.name());
        if (language != null) {
            b.putString("language", language);
        }
        return b;
    }

    public final Context getContext() {
        return this.context;
    }
}
