package no.calvadex.mobile.db.ticket;

import java.util.List;

import no.calvadex.mobile.model.room.RealtimeFavorite;

/**
 * count returns the number of stored favorites, 0 when there are none.
 */
public interface RealtimeFavoriteDao
{
    List<RealtimeFavorite> getAll();

    List<RealtimeFavorite> getByStopId(String stopId);

    void insert(RealtimeFavorite favorite);

    void deleteAll(List<RealtimeFavorite> items);

    void delete(RealtimeFavorite favorite);

    int count();
}
