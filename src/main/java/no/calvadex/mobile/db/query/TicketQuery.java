/*
 * Describes a ticket lookup by ticket ids, order ids and display statuses, and produces either a
 * PurchaseQuery for a request or a SQL select over tickets_data joined to tickets. Each collection
 * starts as an empty set and adds no condition while empty. The display statuses are joined with
 * OR, and that group is ANDed with the id lists.
 */
package no.calvadex.mobile.db.query;

import kotlin.collections.EmptySet;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;

import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.util.JoinKt;

public final class TicketQuery {

    /**
     * Defaults to an empty set, so toSql adds no id condition until setTicketIds is called.
     */
    private Collection<Integer> ticketIds = (Collection) EmptySet.INSTANCE;
    public TicketDisplayStatus[] filters = new TicketDisplayStatus[0];
    public Collection<Long> orderIds = (Collection) EmptySet.INSTANCE;

    public final Collection<Integer> getTicketIds() {
        return ticketIds;
    }

    public final void setTicketIds(Collection<Integer> collection) {
        // Rejects null here, which lets toSql call isEmpty without a null check.
        Intrinsics.checkNotNullParameter(collection, "<set-?>");
        this.ticketIds = collection;
    }

    /**
     * Maps ticketIds to setStatuses, filters to setTicketTypes and orderIds to setPurchaseIds.
     */
    public final PurchaseQuery toRequest() {
        PurchaseQuery purchaseQuery = new PurchaseQuery();
        purchaseQuery.setStatuses(this.ticketIds);
        purchaseQuery.setTicketTypes(this.filters);
        purchaseQuery.setPurchaseIds(this.orderIds);
        return purchaseQuery;
    }

    public final String toSql() {
        StringBuilder sb = new StringBuilder(
                "SELECT tickets_data.* FROM tickets_data, tickets " + "WHERE tickets_data._id = tickets._id ");
        if (!this.ticketIds.isEmpty()) {
            sb.append(" AND tickets_data._id IN (");
            // Ids are written into the SQL text through joinNumbers, not bound as parameters.
            sb.append(JoinKt.joinNumbers(this.ticketIds));
            sb.append(")");
        }
        if (!this.orderIds.isEmpty()) {
            sb.append(" AND order_id IN (");
            sb.append(JoinKt.joinNumbers(this.orderIds));
            sb.append(")");
        }
        // True when filters is not empty. For two statuses A and B this appends " AND ((A) OR
        // (B))".
        if (((this.filters.length == 0 ? 1 : 0) ^ 1) != 0) {
            sb.append(" AND (");
            int length = this.filters.length;
            int i = 0;
            int i2 = 0;
            while (i < length) {
                TicketDisplayStatus ticketDisplayStatus = this.filters[i];
                i++;
                // i2 advances together with i and counts the conditions appended so far.
                i2++;
                sb.append("(");
                sb.append(ticketDisplayStatus.sqlCondition);
                sb.append(")");
                // Separator after every condition but the last
                if (i2 < this.filters.length) {
                    sb.append(" OR ");
                }
            }
            sb.append(")");
        }
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue((Object) sb2, "sql.toString()");
        return sb2;
    }
}
