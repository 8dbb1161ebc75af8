/*
 * Builds one raw SQLite statement that lists tickets and pickup codes as a single result, and runs
 * it to collect the product template ids those rows reference. buildQuery joins a ticket SELECT, a
 * pickup code SELECT and, for filtered queries that have product code lists, a block of at most
 * three quick purchase suggestions, all with UNION ALL, and then adds one ORDER BY and LIMIT for
 * the whole result. Every SELECT gives the same columns in the same order, with a ticket_ block
 * and a pickup_code_ block where the other table's half is null, so rows from either table line
 * up. PurchaseGroup supplies the numbers written into group_sort_key, which set the order of the
 * groups and map back to list headlines.
 */
package no.calvadex.mobile.db.dao;

import kotlin.NoWhenBranchMatchedException;
import kotlin.io.CloseableKt;

import android.content.Context;
import android.database.Cursor;

import androidx.sqlite.db.SimpleSQLiteQuery;

import java.util.LinkedHashSet;
import java.util.Set;

import no.akt.aktbillett.R;
import no.calvadex.mobile.base.PickupCodePrefs;
import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.model.ProductCodeLists;
import no.calvadex.mobile.model.pickup.PickupCodeFilter;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.model.ticket2.ValidStatus;
import no.calvadex.mobile.util.JoinKt;

public final class TicketQueries {
    public static final Companion companion = new Companion();

    /**
     * This class consists of static helpers to deal with various queries related to both pickup codes and tickets.
     * The helpers mainly deal with loading products needed for suggestions.
     */
    public static final class Companion {
        private Companion() {}


        /**
         * Loads the product template ids of the tickets and pickup codes matching the query,
         * including suggestions when the query is filtered.
         *
         * @param context The execution context
         * @param purchaseQuery The purchase query containing the filter parameters
         * @param productCodeLists Product code list used for suggestions
         * @return a set of the unique templates found from the query
         */
        public static Set<Integer> loadProductTemplateIds(Context context, final PurchaseQuery purchaseQuery, final ProductCodeLists productCodeLists) {
            // The SQL text is built in full before it runs; buildQuery inlines every filter value
            // into the string, so the query takes no bind arguments.
            Cursor cursor = AppDatabase.Companion.getDatabase(context, null).query(new SimpleSQLiteQuery(buildQuery(purchaseQuery, productCodeLists)));
            Set<Integer> templateIds;
            // The cursor is closed the same way as Kotlin's use {} does
            try {
                // A LinkedHashSet drops a template id seen on several rows and keeps ids in the
                // order the cursor first returned them, which follows the ORDER BY of the built
                // query.
                templateIds = new LinkedHashSet<Integer>();
                // Both columns are looked up by their aliases, which every SELECT in the union
                // fills, so a ticket row has a value only in the first and a pickup code row only
                // in the second.
                int ticketTemplateColumn = cursor.getColumnIndex("ticket_product_template_id");
                int pickupTemplateColumn = cursor.getColumnIndex("pickup_code_product_template_id");
                while (cursor.moveToNext()) {
                    // Each row comes from exactly one table, so the other table's template column
                    // is null and is skipped here.
                    if (!cursor.isNull(ticketTemplateColumn)) {
                        templateIds.add(cursor.getInt(ticketTemplateColumn));
                    }

                    if (!cursor.isNull(pickupTemplateColumn)) {
                        templateIds.add(cursor.getInt(pickupTemplateColumn));
                    }
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(cursor, e);
                }
            }

            // On the normal path the cursor is closed with no cause, so an exception from close
            // reaches the caller.
            CloseableKt.closeFinally(cursor, null);
            return templateIds;
        }

        /**
         * Builds a query over tickets and pickup codes using the filters of the purchase query.
         * The query includes all product fields of both tables, and two extra keys used for
         * sorting and distinction (group_sort_key and unique_suggestion_key).
         *
         * @param query The purchase query containing the filter parameters
         * @param productCodeLists Product code list used for suggestions
         * @return a query based on provided parameters formatted by respective helper functions below.
         */
        public static String buildQuery(final PurchaseQuery query, final ProductCodeLists productCodeLists) {
            String ticketGroupSortKey = ticketGroupSortKey();
            CharSequence ticketWhere = ticketWhereClause(query);
            CharSequence pickupWhere = pickupWhereClause(query);
            String pickupGroupSortKey = pickupGroupSortKey();
            String suggestionQuery;
            // Suggestions are appended only when the query is filtered and code lists were given;
            // otherwise the statement holds just the ticket and pickup code SELECTs.
            if (query.isFiltered() && productCodeLists != null) {
                String it = suggestionQuery(productCodeLists);

                suggestionQuery = it != null ? it : "";
            } else {
                suggestionQuery =  "";
            }

            // The order of appends is the order of the SQL: ticket SELECT, UNION ALL, pickup code
            // SELECT with its WHERE, the optional suggestion block, and then ORDER BY and LIMIT,
            // which apply to the whole compound statement and not only to the last SELECT.
            StringBuilder sb = new StringBuilder();
            // In a UNION the result column names come from the first SELECT and later SELECTs are
            // matched by position, so any column added here needs a null or real value at the same
            // position in the pickup code SELECT and in both suggestion SELECTs.
            sb.append(" SELECT ").append(ticketGroupSortKey).append(", null AS unique_suggestion_key, " +
                " purchased AS ticket_purchased, _id AS ticket__id, order_id AS ticket_order_id," +
                " associated_order_id AS ticket_associated_order_id, order_type AS ticket_order_type, name AS ticket_name," +
                " product_id AS ticket_product_id, product_template_id AS ticket_product_template_id, action_id AS ticket_action_id," +
                " exclude_suggestion AS ticket_exclude_suggestion, valid_start AS ticket_valid_start," +
                " valid_end AS ticket_valid_end, purchased AS ticket_purchased, cancelled AS ticket_cancelled," +
                " reconstructed AS ticket_reconstructed, qr_code_start AS ticket_qr_code_start," +
                " qr_code_end AS ticket_qr_code_end, animation_start AS ticket_animation_start," +
                " animation_end AS ticket_animation_end, latest_start_date AS ticket_latest_start_date," +
                " refresh_date AS ticket_refresh_date, zone_type AS ticket_zone_type, from_zone AS ticket_from_zone," +
                " via_zone AS ticket_via_zone, to_zone AS ticket_to_zone, adjacent_zones AS ticket_adjacent_zones," +
                " number_of_zones AS ticket_number_of_zones, valid_all_zones AS ticket_valid_all_zones, zones AS ticket_zones," +
                " needed_associated_zones AS ticket_needed_associated_zones, valid_area AS ticket_valid_area, price_text AS ticket_price_text," +
                " payment_text AS ticket_payment_text, valid_restrictions AS ticket_valid_restrictions," +
                " owner_name AS ticket_owner_name, birth_date AS ticket_birth_date," +
                " allow_cancel AS ticket_allow_cancel, allow_change_start_date AS ticket_allow_change_start_date," +
                " allow_purchase_similar AS ticket_allow_purchase_similar, ");

            // These nulls fill the pickup code half of ticket rows; purchased_sort_key closes
            // every SELECT so that orderByClause can sort tickets and pickup codes by one column.
            sb.append(" null as pickup_code_purchased, null AS pickup_code__id, null AS pickup_code_pickup_code," +
                " null AS pickup_code_picked_up, null AS pickup_code_order_id, null AS pickup_code_pickup_url," +
                " null AS pickup_code_order_type, null AS pickup_code_name," +
                " null AS pickup_code_product_id, null AS pickup_code_product_template_id," +
                " null AS pickup_code_action_id, null AS pickup_code_exclude_suggestion," +
                " null AS pickup_code_cancelled," +
                " null AS pickup_code_zone_type, null AS pickup_code_from_zone," +
                " null AS pickup_code_via_zone, null AS pickup_code_to_zone," +
                " null AS pickup_code_adjacent_zones, null AS pickup_code_number_of_zones," +
                " null AS pickup_code_valid_all_zones, null AS pickup_code_zones," +
                " null as pickup_code_valid_area, null AS pickup_code_price_text," +
                " null AS pickup_code_payment_text, purchased AS purchased_sort_key " +
                "FROM tickets WHERE ").append(ticketWhere).append(" UNION ALL ").append(" SELECT ").append(pickupGroupSortKey).append(", null AS unique_suggestion_key," +
                " null AS ticket_purchased, null AS ticket__id, null AS ticket_order_id, null AS ticket_associated_order_id, null AS ticket_order_type, null AS ticket_name," +
                " null AS ticket_product_id, null AS ticket_product_template_id," +
                " null AS ticket_action_id, null AS ticket_exclude_suggestion," +
                " null AS ticket_valid_start," +
                " null AS ticket_valid_end, null AS ticket_purchased, null AS ticket_cancelled," +
                " null AS ticket_reconstructed, null AS ticket_qr_code_start," +
                " null AS ticket_qr_code_end, null AS ticket_animation_start," +
                " null AS ticket_animation_end, null AS ticket_latest_start_date," +
                " null AS ticket_refresh_date, null AS ticket_zone_type, null AS ticket_from_zone," +
                " null AS ticket_via_zone, null AS ticket_to_zone, null AS ticket_adjacent_zones, null AS number_of_zones," +
                " null AS ticket_valid_all_zones, null AS ticket_zones, null AS ticket_needed_associated_zones," +
                " null as ticket_valid_area, null AS ticket_price_text," +
                " null AS ticket_payment_text, null AS ticket_valid_restrictions," +
                " null AS ticket_owner_name, null AS ticket_birth_date," +
                " null AS ticket_allow_cancel, null AS ticket_allow_change_start_date," +
                " null AS ticket_allow_purchase_similar, ");

            // The pickup code half: the SELECT starts with pickupGroupSortKey and a null ticket
            // block, then fills these pickup_code_ columns from the pickup_codes table.
            sb.append(" purchased as pickup_code_purchased, pickup_codes._id AS pickup_code__id, pickup_code AS pickup_code_pickup_code," +
                " picked_up AS pickup_code_picked_up, order_id AS pickup_code_order_id, pickup_url AS pickup_code_pickup_url," +
                " order_type AS pickup_code_order_type, pickup_codes.name AS pickup_code_name," +
                " product_id AS pickup_code_product_id, product_template_id AS pickup_code_product_template_id," +
                " action_id AS pickup_code_action_id, exclude_suggestion AS pickup_code_exclude_suggestion, cancelled AS pickup_code_cancelled," +
                " zone_type AS pickup_code_zone_type, from_zone AS pickup_code_from_zone," +
                " via_zone AS pickup_code_via_zone, to_zone AS pickup_code_to_zone," +
                " adjacent_zones AS pickup_code_adjacent_zones, number_of_zones AS pickup_code_number_of_zones," +
                " valid_all_zones AS pickup_code_valid_all_zones, zones AS pickup_code_zones," +
                " valid_area as pickup_code_valid_area, price_text AS pickup_code_price_text," +
                " payment_text AS pickup_code_payment_text, purchased AS purchased_sort_key " +
                "FROM pickup_codes WHERE ").append(pickupWhere).append(suggestionQuery).append(orderByClause(query)).append(limitClause(query));

            return sb.toString();
        }


        /**
         * PurchaseGroup.toString returns its key, so concatenation puts numbers into the SQL, for
         * example " CASE WHEN <VALID condition> THEN 1 WHEN ... THEN 2 ... THEN 5 END"; a ticket
         * that matches no condition gets a null group_sort_key because the CASE has no ELSE.
         */
        private static String ticketGroupSortKey() {
            return " CASE WHEN " + TicketDisplayStatus.VALID.sqlCondition +
                " THEN " + PurchaseGroup.TICKET_GROUP_VALID +
                " WHEN " + TicketDisplayStatus.BEFORE_VALID.sqlCondition +
                " THEN " + PurchaseGroup.TICKET_GROUP_BEFORE_VALID +
                " WHEN " + TicketDisplayStatus.INVALID.sqlCondition +
                " THEN " + PurchaseGroup.PURCHASE_INVALID + " END AS group_sort_key";
        }

        /**
         * Unused pickup codes get 4 and invalid ones 5, so with ordering by group_sort_key the
         * pickup codes come after valid tickets, before-valid tickets and suggestions; invalid
         * tickets and pickup codes share 5.
         */
        private static String pickupGroupSortKey() {
            return " CASE WHEN " + PickupCodeFilter.UNUSED.filterQuery +
                " THEN " + PurchaseGroup.PICKUP_CODE_UNUSED +
                " WHEN "+ PickupCodeFilter.INVALID.filterQuery +
                " THEN " + PurchaseGroup.PURCHASE_INVALID + " END AS group_sort_key";
        }


        // Builds a where clause for ticket queries
        private static CharSequence ticketWhereClause(final PurchaseQuery query) {
            // "1=2" matches no row, so the ticket SELECT still takes its place in the UNION but
            // adds nothing when only pickup codes are asked for or when includeExpired is set.
            if (query.getPurchaseKind() == PurchaseQuery.PurchaseKind.PICKUP_CODES || query.getIncludeExpired()) {
                return "1=2";
            }

            StringBuilder sb = new StringBuilder();
            // Starting with "1=1" lets each filter below begin with " AND" no matter which filters
            // come before it.
            sb.append("1=1");
            // Display statuses are ORed inside one AND group and each condition gets its own
            // brackets; for two statuses A and B the text becomes "1=1 AND ((A) OR (B))".
            if (query.getTicketTypes().length != 0) {
                sb.append(" AND (");

                int index = 0;
                TicketDisplayStatus[] tickets = query.getTicketTypes();
                for(TicketDisplayStatus ticket : tickets){
                    sb.append("(");
                    sb.append(ticket.sqlCondition);
                    sb.append(")");
                    if (index < query.getTicketTypes().length - 1) {
                        sb.append(" OR ");
                    }
                    index++;
                }
                sb.append(")");
            }

            // Unlike the statuses above, each ValidStatus condition is appended without its own
            // brackets, and the whole list sits inside one pair.
            if (query.getProducts().length != 0) {
                sb.append(" AND (");

                int index = 0;
                ValidStatus[] products = query.getProducts();
                for(ValidStatus product : products) {
                    sb.append(product.sqlCondition);
                    if (index < query.getProducts().length - 1) {
                        sb.append(" OR ");
                    }
                    index++;
                }
                sb.append(")");
            }

            // Matches tickets whose order_id is in the list that JoinKt.joinNumbers produces from
            // getPurchaseIds.
            if (!query.getPurchaseIds().isEmpty()) {
                sb.append(" AND order_id IN (");
                sb.append(JoinKt.joinNumbers(query.getPurchaseIds()));
                sb.append(")");
            }

            // Restricts tickets by their _id to the numbers in getStatuses; pickupWhereClause
            // applies the same list to pickup_codes._id.
            if (!query.getStatuses().isEmpty()) {
                sb.append(" AND _id IN (");
                sb.append(JoinKt.joinNumbers(query.getStatuses()));
                sb.append(")");
            }

            // One quoted list is built once and reused, so a ticket matches when any one of its
            // from, via or to zones equals any search term.
            if (query.getSearchTerms().length != 0) {
                CharSequence terms = JoinKt.joinQuoted(query.getSearchTerms());
                sb.append(" AND (from_zone IN (");
                sb.append(terms);
                sb.append(") OR via_zone IN (");
                sb.append(terms);
                sb.append(") OR to_zone IN (");
                sb.append(terms);
                sb.append("))");
            }

            // When a purchase id is set, only tickets whose purchased value is greater than it are
            // kept.
            Long purchaseId = query.getPurchaseId();
            if (purchaseId != null) {
                long it = purchaseId.longValue();
                sb.append(" AND purchased > ");
                sb.append(it);
            }

            return sb;
        }

        // Same as ticketWhereClause, but for pickup code queries
        private static CharSequence pickupWhereClause(final PurchaseQuery query) {
            // The mirror of the ticket check: pickup codes are left out when only tickets are
            // asked for or when includeExpired is set, so with includeExpired both main SELECTs
            // are empty and only suggestions can appear.
            if (query.getPurchaseKind() == PurchaseQuery.PurchaseKind.TICKETS || query.getIncludeExpired()) {
                return "1=2";
            }

            StringBuilder sb = new StringBuilder();
            sb.append("1=1");
            // PickupCodeFilter conditions from getZones are bracketed and ORed inside one AND
            // group, as the display statuses are for tickets.
            if (query.getZones().length != 0) {
                sb.append(" AND (");

                int index = 0;
                PickupCodeFilter[] filters = query.getZones();
                for(PickupCodeFilter filter : filters){
                    sb.append("(");
                    sb.append(filter.filterQuery);
                    sb.append(")");
                    if (index < query.getZones().length - 1) {
                        sb.append(" OR ");
                    }
                    index++;
                }
                sb.append(")");
            }

            // The column is qualified with the table name, while the rest of this WHERE uses bare
            // columns.
            if (!query.getStatuses().isEmpty()) {
                sb.append(" AND pickup_codes._id IN (");
                sb.append(JoinKt.joinNumbers(query.getStatuses()));
                sb.append(")");
            }

            return sb;
        }

        // Returns the order by clause, sorting by the group sort key first when requested
        private static String orderByClause(final PurchaseQuery query) {
            StringBuilder sb = new StringBuilder();
            // With showHidden the rows are first sorted by group_sort_key in ascending order, so
            // groups come in PurchaseGroup key order from 1 to 5.
            if (query.getShowHidden()) {
                sb.append(" group_sort_key");
            }

            // The comma is added only when group_sort_key was written, giving " ORDER BY
            // group_sort_key, purchased_sort_key DESC" with showHidden and " ORDER BY
            // purchased_sort_key DESC" without it.
            if (sb.length() > 0) {
                sb.append(", ");
            }

            String sortColumn;
            // ticket_valid_end is null on pickup code and pickup suggestion rows, so with
            // LATEST_EXPIRATION_FIRST their order among themselves is not set by this column.
            switch (query.getSortOrder()) {
                case NEWEST_PURCHASE_FIRST:
                    sortColumn = "purchased_sort_key DESC";
                    break;
                case LATEST_EXPIRATION_FIRST:
                    sortColumn = "ticket_valid_end DESC";
                    break;
                // Any sort order not handled above throws NoWhenBranchMatchedException while the
                // SQL is built, before any query runs.
                default:
                    throw new NoWhenBranchMatchedException();
            }

            String orderBy = sortColumn;
            sb.append(orderBy);
            return " ORDER BY " + sb;
        }

        /**
         * The limit covers the whole union, suggestions included; with a quantity of 10 this
         * returns " LIMIT 10", and with no quantity there is no limit.
         */
        private static String limitClause(final PurchaseQuery query) {
            final Integer limit = query.getQuantity();
            return limit != null ? " LIMIT " + limit.intValue() : "";
        }

        /**
         * Adds suggestion rows that reuse the main column layout, taken from tickets and pickup
         * codes whose action_id and product_template_id are in the code lists and whose
         * exclude_suggestion is 0. Wrapping both suggestion SELECTs in "SELECT * FROM (...)" keeps
         * their own ORDER BY and LIMIT 3 inside the subquery, so at most three suggestions, newest
         * purchase first, join the outer result, which buildQuery sorts and limits again.
         */
        private static String suggestionQuery(final ProductCodeLists codeLists) {
            StringBuilder sb = new StringBuilder();
            // unique_suggestion_key joins template id, product id and the profiles (group_concat
            // joins rows with commas), then "|a" for all zones or "--from|via|to|count" with "-"
            // for a missing zone; template 7, product 12, one profile 1 with count 2, zones A,
            // none and B over 3 zones gives "7|12|1|2--A|-|B|3". GROUP BY on this key folds
            // matching purchases into one suggestion, and since || with NULL is NULL in SQLite,
            // all rows without profiles share the null key.
            sb.append(" UNION ALL SELECT * FROM(SELECT ").append(PurchaseGroup.SUGGESTIONS).append(" AS group_sort_key, ")
                .append(" product_template_id ||'|'|| product_id ||'|'|| (SELECT group_concat(profile_id ||'|'|| count) FROM ticket_profiles WHERE ticket_profiles.ticket_id == tickets._id)")
                .append(" || CASE WHEN valid_all_zones = 1 THEN '|a' ELSE '--'|| ifnull(from_zone, '-') ||'|'|| ifnull(via_zone, '-') ||'|'|| ifnull(to_zone, '-') ||'|'|| number_of_zones END")
                .append(" AS unique_suggestion_key,   purchased AS ticket_purchased, _id AS ticket__id, order_id AS ticket_order_id, associated_order_id AS ticket_associated_order_id," +
                    " order_type AS ticket_order_type, name AS ticket_name, product_id AS ticket_product_id, product_template_id AS ticket_product_template_id, action_id AS ticket_action_id," +
                    " exclude_suggestion AS ticket_exclude_suggestion, valid_start AS ticket_valid_start," +
                    " valid_end AS ticket_valid_end, purchased AS ticket_purchased, cancelled AS ticket_cancelled," +
                    " reconstructed AS ticket_reconstructed, qr_code_start AS ticket_qr_code_start," +
                    " qr_code_end AS ticket_qr_code_end, animation_start AS ticket_animation_start," +
                    " animation_end AS ticket_animation_end, latest_start_date AS ticket_latest_start_date," +
                    " refresh_date AS ticket_refresh_date, zone_type AS ticket_zone_type, from_zone AS ticket_from_zone," +
                    " via_zone AS ticket_via_zone, to_zone AS ticket_to_zone, adjacent_zones AS ticket_adjacent_zones," +
                    " number_of_zones AS ticket_number_of_zones, valid_all_zones AS ticket_valid_all_zones, zones AS ticket_zones," +
                    " needed_associated_zones AS ticket_needed_associated_zones, valid_area AS ticket_valid_area, price_text AS ticket_price_text," +
                    " payment_text AS ticket_payment_text, valid_restrictions AS ticket_valid_restrictions," +
                    " owner_name AS ticket_owner_name, birth_date AS ticket_birth_date," +
                    " allow_cancel AS ticket_allow_cancel, allow_change_start_date AS ticket_allow_change_start_date," +
                    " allow_purchase_similar AS ticket_allow_purchase_similar, ")
                .append(" null as pickup_code_purchased, null AS pickup_code__id, null AS pickup_code_pickup_code," +
                    " null AS pickup_code_picked_up, null AS pickup_code_order_id, null AS pickup_code_pickup_url," +
                    " null AS pickup_code_order_type, null AS pickup_code_name," +
                    " null AS pickup_code_product_id, null AS pickup_code_product_template_id," +
                    " null AS pickup_code_action_id, null AS pickup_code_exclude_suggestion," +
                    " null AS pickup_code_cancelled," +
                    " null AS pickup_code_zone_type, null AS pickup_code_from_zone," +
                    " null AS pickup_code_via_zone, null AS pickup_code_to_zone," +
                    " null AS pickup_code_adjacent_zones, null AS pickup_code_number_of_zones," +
                    " null AS pickup_code_valid_all_zones, null AS pickup_code_zones," +
                    " null as pickup_code_valid_area, null AS pickup_code_price_text," +
                    " null AS pickup_code_payment_text, purchased AS purchased_sort_key FROM tickets WHERE 1=1 AND action_id IN (")
                .append(codeLists.getProductIds()).append(") AND product_template_id IN (").append(codeLists.getProductCodes()).append(")")
                .append(" AND exclude_suggestion = 0 GROUP BY unique_suggestion_key UNION ALL SELECT ")
                .append(PurchaseGroup.SUGGESTIONS).append(" AS group_sort_key, ")
                .append(" product_template_id ||'|'|| product_id ||'|'|| (SELECT group_concat(profile_id ||'|'|| count) FROM pickup_code_profiles WHERE pickup_code_profiles.pickup_code_id == pickup_codes._id)")
                .append(" || CASE WHEN valid_all_zones = 1 THEN '|a' ELSE '--'|| ifnull(from_zone, '-') ||'|'|| ifnull(via_zone, '-') ||'|'|| ifnull(to_zone, '-') ||'|'|| number_of_zones END")
                .append(" AS unique_suggestion_key,  null AS ticket_purchased, null AS ticket__id, null AS ticket_order_id, null AS ticket_associated_order_id," +
                    " null AS ticket_order_type, null AS ticket_name, null AS ticket_product_id, null AS ticket_product_template_id, null AS ticket_action_id," +
                    " null AS ticket_exclude_suggestion, null AS ticket_valid_start," +
                    " null AS ticket_valid_end, null AS ticket_purchased, null AS ticket_cancelled," +
                    " null AS ticket_reconstructed, null AS ticket_qr_code_start," +
                    " null AS ticket_qr_code_end, null AS ticket_animation_start," +
                    " null AS ticket_animation_end, null AS ticket_latest_start_date," +
                    " null AS ticket_refresh_date, null AS ticket_zone_type, null AS ticket_from_zone," +
                    " null AS ticket_via_zone, null AS ticket_to_zone, null AS ticket_adjacent_zones, null AS number_of_zones," +
                    " null AS ticket_valid_all_zones, null AS ticket_zones, null AS ticket_needed_associated_zones," +
                    " null as ticket_valid_area, null AS ticket_price_text," +
                    " null AS ticket_payment_text, null AS ticket_valid_restrictions," +
                    " null AS ticket_owner_name, null AS ticket_birth_date," +
                    " null AS ticket_allow_cancel, null AS ticket_allow_change_start_date," +
                    " null AS ticket_allow_purchase_similar, ")
                .append(" purchased as pickup_code_purchased, pickup_codes._id AS pickup_code__id, pickup_code AS pickup_code_pickup_code," +
                    " picked_up AS pickup_code_picked_up, order_id AS pickup_code_order_id, pickup_url AS pickup_code_pickup_url," +
                    " order_type AS pickup_code_order_type, pickup_codes.name AS pickup_code_name," +
                    " product_id AS pickup_code_product_id, product_template_id AS pickup_code_product_template_id," +
                    " action_id AS pickup_code_action_id, exclude_suggestion AS pickup_code_exclude_suggestion, cancelled AS pickup_code_cancelled," +
                    " zone_type AS pickup_code_zone_type, from_zone AS pickup_code_from_zone," +
                    " via_zone AS pickup_code_via_zone, to_zone AS pickup_code_to_zone," +
                    " adjacent_zones AS pickup_code_adjacent_zones, number_of_zones AS pickup_code_number_of_zones," +
                    " valid_all_zones AS pickup_code_valid_all_zones, zones AS pickup_code_zones," +
                    " valid_area as pickup_code_valid_area, price_text AS pickup_code_price_text," +
                    " payment_text AS pickup_code_payment_text, purchased AS purchased_sort_key ")
                .append(" FROM pickup_codes ")
                .append(" WHERE action_id IN (").append(codeLists.getProductIds()).append(") AND product_template_id IN (").append(codeLists.getProductCodes()).append(")")
                .append(" AND exclude_suggestion = 0 GROUP BY unique_suggestion_key HAVING MAX(purchased) ORDER BY purchased_sort_key DESC LIMIT 3)");

            return sb.toString();
        }
    }

    // Keys used as group_sort_key to group tickets, pickup codes and suggestions.
    public enum PurchaseGroup {
        /**
         * Keys are written into SQL as group_sort_key and sorted in ascending order, so the
         * numbers set the order in which the groups are listed, and fromKey reads them back; two
         * constants must not share a key.
         */
        TICKET_GROUP_VALID(1),
        TICKET_GROUP_BEFORE_VALID(2),
        SUGGESTIONS(3),
        PICKUP_CODE_UNUSED(4),
        PURCHASE_INVALID(5),
        UNDEFINED(6);

        /**
         * The number used both in the SQL and by toString.
         */
        public final int key;

        PurchaseGroup(int key) {
            this.key = key;
        }

        /**
         * Returns the headline string for this group, or an empty string for UNDEFINED.
         */
        public final String getHeadline(Context context) {
            String headline = "";

            Integer resId = null;
            if (this == TICKET_GROUP_VALID) {
                resId = R.string.ticket_headline_valid;
            } else if (this == TICKET_GROUP_BEFORE_VALID) {
                resId = R.string.ticket_headline_before_valid;
            } else if (this == SUGGESTIONS) {
                resId = R.string.quick_purchase;
            } else if (this == PICKUP_CODE_UNUSED) {
                resId = R.string.pickup_code_list_headline_ready_for_download;
            } else if (this == PURCHASE_INVALID && PickupCodePrefs.Companion.isPickupCodeListRevealed(context)) {
                resId = R.string.ticket_headline_expired_downloaded;
            } else if (this == PURCHASE_INVALID) {
                resId = R.string.ticket_headline_invalid;
            }

            // A null text from getString also leaves the empty headline.
            Integer res = resId;
            if (res != null) {
                String text = context.getString(res.intValue());
                if (text != null) {
                    headline = text;
                }
                return headline;
            } else {
                return headline;
            }
        }

        public static final Companion companion = new Companion();

        public static final class Companion {

            /**
             * Scans values() in order and returns the first constant with this key; for example 3
             * gives SUGGESTIONS.
             */
            public static PurchaseGroup fromKey(final int key) {
                for (final PurchaseGroup group : PurchaseGroup.values()) {
                    if (group.key == key) {
                        return group;
                    }
                }

                // Any number outside the keys above, such as 0 or 7, fails here instead of
                // yielding a default group.
                throw new IllegalArgumentException("Illegal key " + key);
            }

            private Companion() {}
        }

        private static final String className;

        /**
         * The query builders concatenate constants straight into SQL, so this must keep returning
         * the bare key number or the built CASE and SUGGESTIONS values break.
         */
        @Override
        public final String toString() {
            return String.valueOf(this.key);
        }

        public static final String getClassName() {
            return className;
        }

        static {
            // Set once when the enum class is initialized; getClassName returns it.
            className = PurchaseGroup.class.getName();
        }
    }
}
