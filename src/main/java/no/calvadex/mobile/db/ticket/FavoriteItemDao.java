package no.calvadex.mobile.db.ticket;

import java.util.List;

import no.calvadex.mobile.model.room.Purchase;

/**
 * Both methods run whatever query the caller passes in.
 */
public interface FavoriteItemDao
{
    androidx.h.d.a_2<Integer, Purchase> getPagedItems(androidx.i.a.e query);

    List<Purchase> getItems(androidx.i.a.e query);
}
