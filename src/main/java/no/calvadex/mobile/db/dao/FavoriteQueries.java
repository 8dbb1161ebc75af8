/*
 * Returns the realtime favorites by calling getAll on the favorite DAO of the AppDatabase instance
 * that getInstance yields, passing the given context and a null second argument; both this class
 * and its Companion have private constructors, so callers use the static method.
 */
package no.calvadex.mobile.db.dao;

import android.content.Context;

import java.util.List;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.model.room.RealtimeFavorite;

public final class FavoriteQueries {
    /**
     * This class contains simple static helpers for fetching favorite data
     * from the database.
     */
    public static final class Companion {
        private Companion() {}


        public static List<RealtimeFavorite> loadFavorites(Context context) {
            return AppDatabase.Companion.getInstance(context, null).favoriteDao().getAll();
        }


    }

    private static final String className = FavoriteQueries.class.getName();


    public static final Companion companion = new Companion();

    private FavoriteQueries() {}
}
