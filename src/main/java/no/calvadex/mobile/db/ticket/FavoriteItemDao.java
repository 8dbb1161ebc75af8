/*
 * Declares purchase lookups driven by a caller-built query, returned either as a paging data
 * source keyed by Integer or as a full list.
 */
package no.calvadex.mobile.db.ticket;

import java.util.List;

import no.calvadex.mobile.model.room.Purchase;

public interface FavoriteItemDao
{
    androidx.paging.DataSource.Factory<Integer, Purchase> getPagedPurchases(androidx.sqlite.db.SupportSQLiteQuery query);

    List<Purchase> getPurchases(androidx.sqlite.db.SupportSQLiteQuery query);
}
