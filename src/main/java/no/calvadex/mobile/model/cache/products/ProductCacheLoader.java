/*
 * Replaces the locally cached product catalogue with the contents of a JSON stream. parseStream
 * wraps the stream in a UTF-8 JsonReader and hands it to importDatabase. Under a lock on
 * BaseDao.class and inside one database transaction, importDatabase empties six tables and then
 * walks the top-level object, writing product templates with their nested products and prices, and
 * product owners, as rows. Child rows are inserted before their parent's id is known and are
 * linked afterwards by UPDATE statements that fill every still-NULL foreign key, so rows must be
 * written in exactly the order the stream nests them. Static helper parsers turn valid periods and
 * per-zone minute limits into model objects that are stored as JSON text.
 */
package no.calvadex.mobile.model.cache.products;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.SparseArray;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.SqlUtils;
import no.calvadex.mobile.db.dao.BaseDao;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.TimeRange;
import no.calvadex.mobile.model.ValidMinutesPerZoneDef;
import no.calvadex.mobile.model.ValidPeriods;
import no.calvadex.mobile.util.JsonUtils;
import no.calvadex.mobile.util.Logger;

/**
 * Implements StreamParser so a caller can feed it a catalogue stream; apart from the static log
 * tag it keeps no fields of its own and uses the context handed to the BaseDao constructor to open
 * the database.
 */
public class ProductCacheLoader extends BaseDao implements StreamParser {

    /**
     * Used as the tag for the debug messages that record JSON keys the parsers ignore.
     */
    private static final String logTag = ProductCacheLoader.class.getName();

    public ProductCacheLoader(Context context) {
        super(context);
    }

    /**
     * Reads the whole stream into the database in one pass. An AppException passes through
     * unchanged; any other exception, such as an I/O or JSON syntax error, is wrapped in a
     * CodeException with code 5013. The reader is closed on every path, which also closes the
     * caller's stream, and an IOException from closing is swallowed so it cannot replace the
     * exception already being thrown.
     */
    @Override
    public void parseStream(InputStream inputStream) {

        JsonReader reader = null;
        try { // Initiate JsonReader to read Json
            // Buffers the raw stream in 8192-byte blocks and decodes it explicitly as UTF-8, so
            // the result does not depend on the platform's default charset.
            reader = new JsonReader(new InputStreamReader(new BufferedInputStream(inputStream, 8192), "UTF-8"));
            importDatabase(reader);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                throw new CodeException(e, 5013);
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Does the actual import. The caller's thread holds the lock and the transaction for the whole
     * parse, so a slow stream keeps both for as long as reading takes.
     */
    private void importDatabase(JsonReader reader) {
        // Locking the BaseDao class object serialises this import with any other code in the
        // process that synchronises on the same object, so no such code sees the tables
        // half-emptied or half-filled.
        synchronized(BaseDao.class) {
            androidx.sqlite.db.SupportSQLiteDatabase db = null;
            try {
                db = AppDatabase.Companion.getInstance(this.context);

                // Everything from the deletes to the last insert is one transaction; if it is not
                // marked successful, endTransaction rolls back and the previous cache contents
                // remain.
                db.beginTransaction();

                // The tables are emptied before parsing starts. Besides replacing the old data,
                // this guarantees that the later "IS NULL" link updates only ever see rows
                // inserted by this import.
                SqlUtils.Companion.execSql(db, "DELETE FROM product_templates");
                SqlUtils.Companion.execSql(db, "DELETE FROM products");
                SqlUtils.Companion.execSql(db, "DELETE FROM prices");
                SqlUtils.Companion.execSql(db, "DELETE FROM profiles");
                SqlUtils.Companion.execSql(db, "DELETE FROM profile_texts");
                SqlUtils.Companion.execSql(db, "DELETE FROM product_owners");

                // The stream must be a single JSON object; its "ProductTemplates" and
                // "ProductOwners" keys may appear in either order, and any other key is skipped
                // whole.
                reader.beginObject();
                while (reader.hasNext()) {
                    String elementName = reader.nextName();
                    switch (elementName) {
                        case "ProductTemplates":
                            // The five statements are compiled once per "ProductTemplates" array
                            // and rebound for every template, product and price; the 25
                            // placeholders are filled by position in the order of the column list.
                            SupportSQLiteStatement productTemplateStatement = db.compileStatement(
                                    "INSERT INTO product_templates (name, product_owner_id, all_zones_text, valid_ticket_desc, confirm_text, zone_type, pt_id, purchase, auto_renew," +
                                            " allow_pickup_code, change_start_date, cancel_ticket, quick_purchase, send_receipt, nr_zones_valid_all, max_total_passanger, max_days_start_date," +
                                            " min_allow_repurchase, product_desc, min_count_discount, valid_periods_for_purchase, valid_minutes_per_zone, allow_change_zones," +
                                            " allow_set_expiration_date, deactivated_date) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                            SupportSQLiteStatement productStatement = db.compileStatement(
                                    "INSERT INTO products (product_id, profile_text_id, include_for_discount) VALUES (?,?,?)");
                            // Products are inserted without a pt_id. Once their parent template
                            // row has been written, this update stamps the template's id onto
                            // every product still lacking one, which are exactly the products read
                            // inside that template.
                            SupportSQLiteStatement productPTIDStatement = db.compileStatement(
                                    "UPDATE products SET pt_id = ? WHERE pt_id IS NULL");
                            SupportSQLiteStatement priceStatement = db.compileStatement(
                                    "INSERT INTO prices (nr_zones, price_cent, discount_price_cent) VALUES (?,?,?)");
                            // Prices are linked to their product the same way: inserted with no
                            // product_id, then claimed by the product that was just written.
                            SupportSQLiteStatement priceProductIDStatement = db.compileStatement(
                                    "UPDATE prices SET product_id = ? WHERE product_id IS NULL");
                            try {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                // Each template starts from these defaults, so a key missing from
                                // the JSON is stored as an empty string, 0 or false rather than
                                // failing the import.
                                String name = "", zoneType = "", allZonesText = "", confirmText = "", desc = "", validTicketDesc = "";
                                int ownerId = 0, ptId = 0, nrZonesGetAll = 0, maxTotalPassengers = 0, maxDaysStartDate = 0, maxMinutesPurchaseBeforeExpire = 0, groupDiscountPassengerCount = 0, deactivatedDate = 0;
                                boolean purchase = false, subscription = false, prePurchase = false, changeStartDate = false, cancelTicket = false, quickPurchase = false, sendReceipt = false,
                                        changeZones = false, setExpirationDate = false;
                                // Empty defaults mean toJson always yields a value to bind even
                                // when the template has no "ValidPeriods" or "ValidMinutesPerZone"
                                // key.
                                ValidPeriods validPeriods = new ValidPeriods(new SparseArray<>());
                                ValidMinutesPerZoneDef validMinutesPerZone = new ValidMinutesPerZoneDef(new HashMap<>());
                                while (reader.hasNext()) {
                                    String productTemplatesAttName = reader.nextName();
                                    switch (productTemplatesAttName) {
                                        case "PtID":
                                            ptId = JsonUtils.readInt(reader);
                                            break;
                                        case "Name":
                                            name = JsonUtils.readString(reader);
                                            break;
                                        case "AllZonesText":
                                            allZonesText = JsonUtils.readString(reader);
                                            break;
                                        case "ConfirmText":
                                            confirmText = JsonUtils.readString(reader);
                                            break;
                                        case "Purchase":
                                            purchase = JsonUtils.readBoolean(reader);
                                            break;
                                        case "QuickPurchase":
                                            quickPurchase = JsonUtils.readBoolean(reader);
                                            break;
                                        case "CancelTicket":
                                            cancelTicket = JsonUtils.readBoolean(reader);
                                            break;
                                        case "ChangeStartDate":
                                            changeStartDate = JsonUtils.readBoolean(reader);
                                            break;
                                        case "Desc":
                                            desc = JsonUtils.readString(reader);
                                            break;
                                        case "ValidTicketDescription":
                                            validTicketDesc = JsonUtils.readString(reader);
                                            break;
                                        case "PrePurchase":
                                            prePurchase = JsonUtils.readBoolean(reader);
                                            break;
                                        case "OwnerID":
                                            ownerId = JsonUtils.readInt(reader);
                                            break;
                                        case "ZoneType":
                                            zoneType = JsonUtils.readString(reader);
                                            break;
                                        case "Subscription":
                                            subscription = JsonUtils.readBoolean(reader);
                                            break;
                                        case "SendReceipt":
                                            sendReceipt = JsonUtils.readBoolean(reader);
                                            break;
                                        case "NrOfZonesGetAll":
                                            nrZonesGetAll = JsonUtils.readInt(reader);
                                            break;
                                        // Products and their prices are written to the database
                                        // right here, while the template is still being read and
                                        // before its own row exists; they stay unlinked until the
                                        // update after the template insert.
                                        case "Products":
                                            importProducts(reader, productStatement, priceStatement, priceProductIDStatement);
                                            break;
                                        case "MaxTotalNrPassengers":
                                            maxTotalPassengers = JsonUtils.readInt(reader);
                                            break;
                                        case "MaxDaysStartDate":
                                            maxDaysStartDate = JsonUtils.readInt(reader);
                                            break;
                                        case "MaxMinutesPurchaseBeforeExpire":
                                            maxMinutesPurchaseBeforeExpire = JsonUtils.readInt(reader);
                                            break;
                                        case "GroupDiscountPassengerCount":
                                            groupDiscountPassengerCount = JsonUtils.readInt(reader);
                                            break;
                                        // Expects an array of objects, each with a "Day" number
                                        // and a "Periods" array, and builds a map from day to its
                                        // list of time ranges.
                                        case "ValidPeriods":
                                            reader.beginArray();
                                            SparseArray<List<TimeRange>> dayToPeriods = new SparseArray<>();
                                            while (reader.hasNext()) {
                                                reader.beginObject();
                                                List<TimeRange> periods = null;
                                                // A missing "Day" leaves the entry under key -1, and
                                                // a missing "Periods" stores a null list for that
                                                // day.
                                                int day = -1;
                                                while (reader.hasNext()) {
                                                    String validPeriodOrDayName = reader.nextName();
                                                    int intName = -1;
                                                    // The key is bucketed by hashCode and confirmed with
                                                    // equals; any key that matches neither name keeps
                                                    // intName at -1 and falls through to the default
                                                    // branch, where it is skipped.
                                                    switch (validPeriodOrDayName.hashCode()) {
                                                        case 68476:
                                                            if (validPeriodOrDayName.equals("Day")) {
                                                                intName = 0;
                                                            }
                                                            break;
                                                        case 985914034:
                                                            if (validPeriodOrDayName.equals("Periods")) {
                                                                intName = 1;
                                                            }
                                                            break;
                                                    }
                                                    switch(intName) {
                                                        case 0:
                                                            day = JsonUtils.readInt(reader);
                                                            break;
                                                        case 1:
                                                            periods = parsePeriods(reader);
                                                            break;
                                                        default:
                                                            Logger.logDebug(logTag, "Ignoring " + validPeriodOrDayName + " in valid periods");
                                                            reader.skipValue();
                                                            break;
                                                    }
                                                }
                                                // A repeated day replaces the earlier entry: for
                                                // [{"Day":1,...},{"Day":1,...}] only the second
                                                // object's periods are kept.
                                                dayToPeriods.put(day, periods);
                                                reader.endObject();
                                            }
                                            reader.endArray();
                                            validPeriods = new ValidPeriods(dayToPeriods);
                                            break;
                                        case "ValidMinutesPerZone":
                                            validMinutesPerZone = parseValidMinutesPerZone(reader);
                                            break;
                                        case "ChangeZones":
                                            changeZones = JsonUtils.readBoolean(reader);
                                            break;
                                        case "SetExpirationDate":
                                            setExpirationDate = JsonUtils.readBoolean(reader);
                                            break;
                                        case "DeactivationDate":
                                            deactivatedDate = JsonUtils.readInt(reader);
                                            break;
                                        // Unknown template keys are logged and skipped, so new
                                        // fields added to the feed do not break the import.
                                        default:
                                            Logger.logDebug(logTag, "Ignoring " + productTemplatesAttName + " in product templates");
                                            reader.skipValue();
                                            break;
                                    }
                                }
                                reader.endObject();
                                // Positions follow the column list, not the JSON key names:
                                // Subscription goes to auto_renew, PrePurchase to
                                // allow_pickup_code, MaxMinutesPurchaseBeforeExpire to
                                // min_allow_repurchase and GroupDiscountPassengerCount to
                                // min_count_discount. Adding a column means changing the SQL and
                                // every later position together.
                                productTemplateStatement.bindString(1, name);
                                productTemplateStatement.bindLong(2, ownerId);
                                productTemplateStatement.bindString(3, allZonesText);
                                productTemplateStatement.bindString(4, validTicketDesc);
                                productTemplateStatement.bindString(5, confirmText);
                                productTemplateStatement.bindString(6, zoneType);
                                productTemplateStatement.bindLong(7, ptId);
                                // Booleans are stored as integers, 1 for true and 0 for false.
                                productTemplateStatement.bindLong(8, purchase ? 1 : 0);
                                productTemplateStatement.bindLong(9, subscription ? 1 : 0);
                                productTemplateStatement.bindLong(10, prePurchase ? 1 : 0);
                                productTemplateStatement.bindLong(11, changeStartDate ? 1 : 0);
                                productTemplateStatement.bindLong(12, cancelTicket ? 1 : 0);
                                productTemplateStatement.bindLong(13, quickPurchase ? 1 : 0);
                                productTemplateStatement.bindLong(14, sendReceipt ? 1 : 0);
                                productTemplateStatement.bindLong(15, nrZonesGetAll);
                                productTemplateStatement.bindLong(16, maxTotalPassengers);
                                productTemplateStatement.bindLong(17, maxDaysStartDate);
                                productTemplateStatement.bindLong(18, maxMinutesPurchaseBeforeExpire);
                                productTemplateStatement.bindString(19, desc);
                                productTemplateStatement.bindLong(20, groupDiscountPassengerCount);
                                // Valid periods and per-zone minutes are stored as JSON text in
                                // single columns rather than in tables of their own.
                                productTemplateStatement.bindString(21, validPeriods.toJson());
                                productTemplateStatement.bindString(22, validMinutesPerZone.toJson());
                                productTemplateStatement.bindLong(23, changeZones ? 1 : 0);
                                productTemplateStatement.bindLong(24, setExpirationDate? 1 : 0);
                                productTemplateStatement.bindLong(25, deactivatedDate);
                                productTemplateStatement.executeInsert();
                                // Must run after the template insert and before the next
                                // template's products are read. For example, a template with PtID
                                // 7 containing products 101 and 102 leaves both product rows with
                                // pt_id 7.
                                productPTIDStatement.bindLong(1, ptId);
                                productPTIDStatement.executeUpdateDelete();
                            }
                            reader.endArray();
                            } finally {
                            // The prepared statements live for the whole "ProductTemplates" array
                            // and are closed once it has been read or reading it has failed.
                            productTemplateStatement.close();
                            productStatement.close();
                            productPTIDStatement.close();
                            priceStatement.close();
                            priceProductIDStatement.close();
                            }
                            break;
                        case "ProductOwners":
                            importProductOwners(reader, db);
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                // Consumes the closing brace of the top-level object; a truncated stream fails
                // here or earlier and so never reaches setTransactionSuccessful.
                reader.endObject();

                // db.setTransactionSuccessful() is reached only when the whole stream has been read and written without
                // an exception. db.endTransaction() in the finally block runs on both paths.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // AppException is rethrown as is; anything else, for example an
                // IllegalStateException from JsonReader on an unexpected token, becomes a
                // CodeException with code 5014. The finally block still ends the transaction
                // before the exception leaves, which rolls it back.
                if (e instanceof AppException) {
                    throw (AppException) e;
                } else {
                    throw new CodeException(e, 5014);
                }
            } finally {
                // db stays null only when getInstance itself threw, in which case no transaction
                // was begun and there is none to end.
                if (db != null) {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Accepts either a JSON null, which yields an empty map, or an array of objects with
     * "NrOfZones" and "ValidMinutes". For example,
     * [{"NrOfZones":2,"ValidMinutes":60},{"NrOfZones":3,"ValidMinutes":90}] gives {2=60, 3=90}.
     */
    private static ValidMinutesPerZoneDef parseValidMinutesPerZone(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return new ValidMinutesPerZoneDef(new HashMap<>());
        } else {
            reader.beginArray();
            Map<Integer, Integer> minutesByZone = new HashMap<>();
            while (reader.hasNext()) {
                reader.beginObject();
                // A missing field counts as 0, so an object with only "ValidMinutes":45 is stored
                // under zone count 0.
                int nrOfZones = 0;
                int validMinutes = 0;
                while (reader.hasNext()) {
                    String validMinutesName = reader.nextName();
                    int intName = -1;
                    switch (validMinutesName.hashCode()) {
                        case 369739107:
                            if (validMinutesName.equals("ValidMinutes")) {
                                intName = 1;
                            }
                            break;
                        case 1969408044:
                            if (validMinutesName.equals("NrOfZones")) {
                                intName = 0;
                            }
                            break;
                    }
                    switch (intName) {
                        case 0:
                            nrOfZones = JsonUtils.readInt(reader);
                            break;
                        case 1:
                            validMinutes = JsonUtils.readInt(reader);
                            break;
                        default:
                            Logger.logDebug(logTag, "Ignoring " + validMinutesName + " in valid minutes per zone");
                            reader.skipValue();
                            break;
                    }
                }
                // A repeated zone count overwrites the earlier value, so the last object in the
                // array wins.
                minutesByZone.put(nrOfZones, validMinutes);
                reader.endObject();
            }
            reader.endArray();
            return new ValidMinutesPerZoneDef(minutesByZone);
        }
    }

    /**
     * Reads an array of objects with "From" and "To" strings into time ranges, keeping their
     * order. The value must be an array: a JSON null makes beginArray throw, which fails the whole
     * import.
     */
    private static List<TimeRange> parsePeriods(JsonReader reader) throws IOException {
        reader.beginArray();
        List<TimeRange> periods = new ArrayList<>();
        while (reader.hasNext()) {
            reader.beginObject();
            // A missing bound is passed to TimeRange parsing as an empty string.
            String fromTime = "", toTime = "";
            while (reader.hasNext()) {
                String periodAttName = reader.nextName();
                int intName = -1;
                switch (periodAttName.hashCode()) {
                    case 2198474:
                        if (periodAttName.equals("From")) {
                            intName = 0;
                        }
                        break;
                    case 2715:
                        if (periodAttName.equals("To")) {
                            intName = 1;
                        }
                        break;
                }
                switch (intName) {
                    case 0:
                        fromTime = JsonUtils.readString(reader);
                        break;
                    case 1:
                        toTime = JsonUtils.readString(reader);
                        break;
                    default:
                        Logger.logDebug(logTag, "Ignoring " + periodAttName + " in periods");
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            periods.add(TimeRange.Companion.parse(fromTime, toTime));
        }
        reader.endArray();
        return periods;
    }

    /**
     * Reads one template's "Products" array. For each product its prices are inserted first, as
     * they are met inside the object, then the product row, then the update that attaches those
     * prices to it. The statements are owned and closed by the caller.
     */
    private static void importProducts(JsonReader reader, SupportSQLiteStatement productStatement, SupportSQLiteStatement priceStatement, SupportSQLiteStatement priceProductIDStatement) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            // Missing product keys default to 0 or false, the same as for templates.
            int productId = 0, profileTextId = 0;
            boolean includeForDiscount = false;
            while (reader.hasNext()) {
                String productAttName = reader.nextName();
                switch (productAttName) {
                    case "PrID":
                        productId = JsonUtils.readInt(reader);
                        break;
                    case "ProfileTextID":
                        profileTextId = JsonUtils.readInt(reader);
                        break;
                    case "IncludeForDiscount":
                        includeForDiscount = JsonUtils.readBoolean(reader);
                        break;
                    case "Prices":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // Each price object is bound and inserted as soon as it has been read,
                            // so a product's prices are in the table before the product itself.
                            int nrOfZones = 0, priceCent = 0;
                            Integer discountPriceCent = null;
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String priceAttName = reader.nextName();
                                switch (priceAttName.hashCode()) {
                                    case 77381929:
                                        if (priceAttName.equals("Price")) {
                                            // Converted to whole cents, rounded to the nearest
                                            // cent. For example, 35.5 is stored as 3550.
                                            priceCent = (int) Math.round(JsonUtils.readDouble(reader) * 100);
                                        }
                                        break;
                                    case 652188776:
                                        if (priceAttName.equals("DiscountPrice")) {
                                            // A JSON null discount is kept as SQL NULL, so "no
                                            // discount" stays distinct from a discount price of 0.
                                            if (reader.peek() == JsonToken.NULL) {
                                                reader.nextNull();
                                                discountPriceCent = null;
                                            } else {
                                                // Rounding rather than truncating absorbs
                                                // floating-point error: 0.29 * 100 evaluates to
                                                // 28.999999999999996, which rounds to 29 cents where
                                                // a plain int cast would give 28.
                                                discountPriceCent = (int) Math.round(reader.nextDouble() * 100);
                                            }
                                        }
                                        break;
                                    case 1969408044:
                                        if (priceAttName.equals("NrOfZones")) {
                                            nrOfZones = JsonUtils.readInt(reader);
                                        }
                                        break;
                                    default:
                                        Logger.logDebug(logTag, "Ignoring " + priceAttName + " in products");
                                        reader.skipValue();
                                        break;
                                }
                            }
                            reader.endObject();
                            // The price row is written without a product_id; the update after the
                            // product insert fills it in.
                            priceStatement.bindLong(1, nrOfZones);
                            priceStatement.bindLong(2, priceCent);
                            // A missing or null "DiscountPrice" leaves discountPriceCent null,
                            // which binds SQL NULL instead of a number.
                            if (discountPriceCent == null) {
                                priceStatement.bindNull(3);
                            } else {
                                priceStatement.bindLong(3, discountPriceCent);
                            }
                            priceStatement.executeInsert();
                        }
                        reader.endArray();
                        break;
                    default:
                        Logger.logDebug(logTag, "Ignoring " + productAttName + " in products");
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            productStatement.bindLong(1, productId);
            productStatement.bindLong(2, profileTextId);
            productStatement.bindLong(3, includeForDiscount ? 1 : 0);
            productStatement.executeInsert();
            // Claims every price still lacking a product_id, which are the ones read inside this
            // product; a product with PrID 101 and three prices leaves those three rows with
            // product_id 101.
            priceProductIDStatement.bindLong(1, productId);
            priceProductIDStatement.executeUpdateDelete();
        }
        reader.endArray();
    }

    /**
     * Writes one row per owner object, mapping "OwnerID", "Owner" and "Terms" to owner_id, name
     * and terms_of_use. It compiles its own statement on each call, and missing keys default to 0
     * or an empty string.
     */
    private static void importProductOwners(JsonReader reader, androidx.sqlite.db.SupportSQLiteDatabase db) throws IOException {
        SupportSQLiteStatement productOwnersStatement = db.compileStatement(
                "INSERT INTO product_owners (owner_id, name, terms_of_use) VALUES (?,?,?)");
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            String name = "", terms = "";
            int ownerId = 0;
            while (reader.hasNext()) {
                String ownerAttName = reader.nextName();
                switch (ownerAttName.hashCode()) {
                    case 76612243:
                        if (ownerAttName.equals("Owner")) {
                            name = JsonUtils.readString(reader);
                        }
                        break;
                    case 80697703:
                        if (ownerAttName.equals("Terms")) {
                            terms = JsonUtils.readString(reader);
                        }
                        break;
                    case 609923822:
                        if (ownerAttName.equals("OwnerID")) {
                            ownerId = JsonUtils.readInt(reader);
                        }
                        break;
                    // Unknown owner keys are skipped without the debug log the other parsers
                    // write.
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            productOwnersStatement.bindLong(1, ownerId);
            productOwnersStatement.bindString(2, name);
            productOwnersStatement.bindString(3, terms);
            productOwnersStatement.executeInsert();
        }
        reader.endArray();
        // Closes the statement once the array has been read completely.
        productOwnersStatement.close();
    }
}
