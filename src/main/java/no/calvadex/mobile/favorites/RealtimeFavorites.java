/*
 * Holds the entry points that add or remove a stored favorite. Each builds a task that takes a
 * Context, changes the database, and reloads the full favorite list. The task is handed to
 * workerTask together with the caller's callback. Adding is refused once 15 favorites are stored.
 * The class also exposes a log tag, which FavoriteRefresher uses.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.dao.FavoriteQueries;
import no.calvadex.mobile.error.TitledException;
import no.calvadex.mobile.model.room.RealtimeFavorite;
import no.calvadex.mobile.thread.task.WorkerTaskKt;
import no.calvadex.mobile.data.callback.AbstractCallback;

public final class RealtimeFavorites {

    /**
     * The editor's methods are static, so this instance only gives callers a shared reference to
     * pass around.
     */
    public static final FavoriteEditor instance = new FavoriteEditor();
    /** Java callers name the editor as the Kotlin companion. */
    public static final FavoriteEditor Companion = instance;
    /**
     * The fully qualified class name serves as the log tag.
     */
    private static final String TAG = RealtimeFavorites.class.getName();

    /**
     * Removes and adds [RealtimeFavorite]s from the database.
     */
    public static final class FavoriteEditor {
        private FavoriteEditor() {}

        /**
         * Adds realtimeFavorite to the list of favorites unless 15 favorites are stored already.
         * Passes the current favorite list to the callback.
         */
        public static void addFavorite(final RealtimeFavorite realtimeFavorite, final AbstractCallback<List<RealtimeFavorite>> callback) {
            // The task captures realtimeFavorite and reads the database through the Context it
            // receives as its single argument.
            final class AddTask extends Lambda implements Function1 {
                AddTask() {
                    super(1);
                }

                @Override
                public final Object invoke(Object p) {
                    Context context = (Context) p;
                    FavoriteQueries.Companion companion = FavoriteQueries.companion;
                    // The count is read before the insert. With 15 favorites stored, a 16th add
                    // throws TitledException instead of inserting.
                    if (AppDatabase.companion.getDatabase(context, null).favoriteDao().count() >= 15) {
                        throw new TitledException();
                    }
                    FavoriteQueries.Companion companion2 = FavoriteQueries.companion;
                    RealtimeFavorite realtimeFavorite2 = realtimeFavorite;
                    AppDatabase.companion.getDatabase(context, null).favoriteDao().insert(realtimeFavorite2);
                    FavoriteQueries.Companion companion3 = FavoriteQueries.companion;
                    // The list is reloaded after the insert, so the returned result reflects what
                    // is now stored rather than the argument alone.
                    return FavoriteQueries.Companion.loadFavorites(context);
                }
            }
            // Only the task and the callback are passed here; the Context the task needs comes
            // from workerTask.
            WorkerTaskKt.workerTask(callback, new AddTask());
        }

        /**
         * Removes realtimeFavorite from the list of favorites. Passes the current favorite list to the callback.
         */
        public static void removeFavorite(final RealtimeFavorite realtimeFavorite, final AbstractCallback<List<RealtimeFavorite>> callback) {
            // Like AddTask, this task captures the favorite and takes a Context as its only
            // argument, but it has no count limit.
            final class RemoveTask extends Lambda implements Function1 {
                RemoveTask() {
                    super(1);
                }

                @Override
                public final Object invoke(Object p) {
                    Context context = (Context) p;
                    FavoriteQueries.Companion companion = FavoriteQueries.companion;
                    RealtimeFavorite realtimeFavorite2 = realtimeFavorite;
                    AppDatabase.companion.getDatabase(context, null).favoriteDao().delete(realtimeFavorite2);
                    FavoriteQueries.Companion companion2 = FavoriteQueries.companion;
                    // The list is reloaded after the delete, so the removed favorite is no longer
                    // in it.
                    return FavoriteQueries.Companion.loadFavorites(context);
                }
            }
            WorkerTaskKt.workerTask(callback, new RemoveTask());
        }
    }

    /**
     * The private constructor prevents instances; all members are static.
     */
    private RealtimeFavorites() {}

    /**
     * FavoriteRefresher reads this tag when logging the stops it deleted.
     */
    public static final String getTag() {
        return TAG;
    }
}
