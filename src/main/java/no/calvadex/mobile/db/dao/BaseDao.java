package no.calvadex.mobile.db.dao;

/**
 * Common base of the plain-SQLite cache writers. Its class object is the global database lock:
 * writers of the cache and key-value tables synchronize on BaseDao.class.
 */
public abstract class BaseDao {
}
