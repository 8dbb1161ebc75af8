package no.calvadex.mobile.db.dao;

import android.content.Context;

/**
 * Common base of the plain-SQLite cache writers. Its class object is the global database lock:
 * writers of the cache and key-value tables synchronize on BaseDao.class.
 */
public abstract class BaseDao {
    /** The context the writer opens the database with; null for writers that keep their own. */
    protected Context context;

    protected BaseDao() {
    }

    protected BaseDao(Context context) {
        this.context = context;
    }
}
