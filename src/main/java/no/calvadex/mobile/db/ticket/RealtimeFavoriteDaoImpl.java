/*
 * Implements RealtimeFavoriteDao on a RoomDatabase. Writes go through a prepared insert adapter
 * and delete adapter, each call in its own transaction, while reads run SELECT queries and map
 * every row to a RealtimeFavorite. A favorite has no numeric id: deletion finds it by stop_id,
 * line_id and destination together. Read queries are taken from RoomSQLiteQuery.acquire and handed
 * back with release after the cursor is closed.
 */
package no.calvadex.mobile.db.ticket;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.calvadex.mobile.model.room.RealtimeFavorite;

public final class RealtimeFavoriteDaoImpl implements RealtimeFavoriteDao
{
    private final RoomDatabase database;

    /**
     * Writes all nine columns with INSERT OR REPLACE, so an insert that breaks a uniqueness
     * constraint of realtime_favorites replaces the older row instead of failing.
     */
    private final EntityInsertionAdapter<RealtimeFavorite> insertionAdapter;

    /**
     * Matches rows on stop_id, line_id and destination only; the other fields of the favorite
     * passed in play no part in deletion.
     */
    private final EntityDeletionOrUpdateAdapter<RealtimeFavorite> deletionAdapter;

    public RealtimeFavoriteDaoImpl(RoomDatabase database)
    {
        this.database = database;
        insertionAdapter = new EntityInsertionAdapter<RealtimeFavorite>(database)
        {
            @Override
            protected String createQuery()
            {
                return "INSERT OR REPLACE INTO `realtime_favorites` (`stop_id`,`stop_name`,`line_id`,`line_name`,`destination`,`color`,`text_color`,`latitude`,`longitude`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, RealtimeFavorite entity)
            {
                // Positions 1 to 9 follow the column list of the INSERT, and each field is bound
                // as NULL when it is null.
                if (entity.stopId == null)
                {
                    statement.bindNull(1);
                }
                else
                {
                    statement.bindString(1, entity.stopId);
                }

                if (entity.stopName == null)
                {
                    statement.bindNull(2);
                }
                else
                {
                    statement.bindString(2, entity.stopName);
                }

                if (entity.lineId == null)
                {
                    statement.bindNull(3);
                }
                else
                {
                    statement.bindString(3, entity.lineId);
                }

                if (entity.lineName == null)
                {
                    statement.bindNull(4);
                }
                else
                {
                    statement.bindString(4, entity.lineName);
                }

                if (entity.destination == null)
                {
                    statement.bindNull(5);
                }
                else
                {
                    statement.bindString(5, entity.destination);
                }

                if (entity.color == null)
                {
                    statement.bindNull(6);
                }
                else
                {
                    statement.bindString(6, entity.color);
                }

                if (entity.textColor == null)
                {
                    statement.bindNull(7);
                }
                else
                {
                    statement.bindString(7, entity.textColor);
                }

                // Latitude and longitude are held and stored as strings, not numbers.
                if (entity.latitude == null)
                {
                    statement.bindNull(8);
                }
                else
                {
                    statement.bindString(8, entity.latitude);
                }

                if (entity.longitude == null)
                {
                    statement.bindNull(9);
                }
                else
                {
                    statement.bindString(9, entity.longitude);
                }
            }
        };

        deletionAdapter = new EntityDeletionOrUpdateAdapter<RealtimeFavorite>(database)
        {
            @Override
            protected String createQuery()
            {
                return "DELETE FROM `realtime_favorites` WHERE `stop_id` = ? AND `line_id` = ? AND `destination` = ?";
            }

            @Override
            protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, RealtimeFavorite entity)
            {
                // A null stopId, lineId or destination is bound as NULL, and because NULL = NULL
                // is never true in SQL, such a favorite matches no row and nothing is deleted.
                if (entity.stopId == null)
                {
                    statement.bindNull(1);
                }
                else
                {
                    statement.bindString(1, entity.stopId);
                }

                if (entity.lineId == null)
                {
                    statement.bindNull(2);
                }
                else
                {
                    statement.bindString(2, entity.lineId);
                }

                if (entity.destination == null)
                {
                    statement.bindNull(3);
                }
                else
                {
                    statement.bindString(3, entity.destination);
                }
            }
        };
    }

    @Override
    public void insert(RealtimeFavorite favorite)
    {
        // The insert runs between database.i() and database.endTransaction(); database.k() is reached only when
        // it did not throw.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try
        {
            this.insertionAdapter.insert(favorite);
            this.database.setTransactionSuccessful();
        }
        finally
        {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteAll(List<RealtimeFavorite> items)
    {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try
        {
            // All items go through the same statement within one transaction, so it is marked successful
            // only if none of them threw.
            this.deletionAdapter.handleMultiple(items);
            this.database.setTransactionSuccessful();
        }
        finally
        {
            this.database.endTransaction();
        }
    }

    @Override
    public void delete(RealtimeFavorite favorite)
    {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try
        {
            // Deletes the row matching the favorite's three key columns; a favorite that is not
            // stored leaves the table unchanged.
            this.deletionAdapter.handle(favorite);
            this.database.setTransactionSuccessful();
        }
        finally
        {
            this.database.endTransaction();
        }
    }

    @Override
    public List<RealtimeFavorite> getAll()
    {
        // Sorted by stop name, then line name, then destination, so favorites sharing a stop name
        // come out together.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM realtime_favorites ORDER BY stop_name ASC, line_name ASC, destination ASC", 0);
        // The check throws when called from a coroutine context inherited from a suspending
        // transaction, before any query is run.
        this.database.assertNotSuspendingTransaction();
        // With false the cursor is used directly rather than first being copied into memory.
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false);
        try
        {
            // Column positions are looked up by name once before the loop; getColumnIndexOrThrow
            // throws when a column is missing instead of returning an unusable index.
            final int _cursorIndexOfStopId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "stop_id");
            final int _cursorIndexOfStopName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "stop_name");
            final int _cursorIndexOfLineId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "line_id");
            final int _cursorIndexOfLineName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "line_name");
            final int _cursorIndexOfDestination = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
            final int _cursorIndexOfColor = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "color");
            final int _cursorIndexOfTextColor = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "text_color");
            final int _cursorIndexOfLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            // getCount only sizes the list; the list ends up holding exactly the rows the loop
            // visits.
            final List<RealtimeFavorite> _result = new ArrayList<RealtimeFavorite>(_cursor.getCount());
            // The cursor starts before the first row, so the loop visits every row and an empty
            // table gives an empty list, not null.
            while (_cursor.moveToNext())
            {
                final RealtimeFavorite _item;
                final String _tmpStopId;
                // Each column is tested with isNull before getString, and a NULL value maps to a
                // Java null.
                if (_cursor.isNull(_cursorIndexOfStopId))
                {
                    _tmpStopId = null;
                }
                else
                {
                    _tmpStopId = _cursor.getString(_cursorIndexOfStopId);
                }
                final String _tmpStopName;
                if (_cursor.isNull(_cursorIndexOfStopName))
                {
                    _tmpStopName = null;
                }
                else
                {
                    _tmpStopName = _cursor.getString(_cursorIndexOfStopName);
                }
                final String _tmpLineId;
                if (_cursor.isNull(_cursorIndexOfLineId))
                {
                    _tmpLineId = null;
                }
                else
                {
                    _tmpLineId = _cursor.getString(_cursorIndexOfLineId);
                }
                final String _tmpLineName;
                if (_cursor.isNull(_cursorIndexOfLineName))
                {
                    _tmpLineName = null;
                }
                else
                {
                    _tmpLineName = _cursor.getString(_cursorIndexOfLineName);
                }
                final String _tmpDestination;
                if (_cursor.isNull(_cursorIndexOfDestination))
                {
                    _tmpDestination = null;
                }
                else
                {
                    _tmpDestination = _cursor.getString(_cursorIndexOfDestination);
                }
                final String _tmpColor;
                if (_cursor.isNull(_cursorIndexOfColor))
                {
                    _tmpColor = null;
                }
                else
                {
                    _tmpColor = _cursor.getString(_cursorIndexOfColor);
                }
                final String _tmpTextColor;
                if (_cursor.isNull(_cursorIndexOfTextColor))
                {
                    _tmpTextColor = null;
                }
                else
                {
                    _tmpTextColor = _cursor.getString(_cursorIndexOfTextColor);
                }
                final String _tmpLatitude;
                if (_cursor.isNull(_cursorIndexOfLatitude))
                {
                    _tmpLatitude = null;
                }
                else
                {
                    _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
                }
                final String _tmpLongitude;
                if (_cursor.isNull(_cursorIndexOfLongitude))
                {
                    _tmpLongitude = null;
                }
                else
                {
                    _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
                }
                // All nine arguments are strings, so the order must match the constructor's
                // parameters; a swap would compile and assign values to the wrong fields.
                _item = new RealtimeFavorite(_tmpStopId, _tmpStopName, _tmpLineId, _tmpLineName, _tmpDestination, _tmpColor, _tmpTextColor, _tmpLatitude, _tmpLongitude);
                _result.add(_item);
            }
            return _result;
        }
        finally
        {
            // The cursor is closed and the query handed back even when mapping throws, and the
            // query must not be used after release.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<RealtimeFavorite> getByStopId(String stopId)
    {
        // The second argument reserves one bind slot for the stop id; with no ORDER BY, rows come
        // back in the order SQLite yields them, unlike getAll.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM realtime_favorites WHERE stop_id = ?", 1);
        // A null stopId is bound as NULL, and stop_id = NULL matches no row, so the result is then
        // an empty list.
        if (stopId == null)
        {
            _statement.bindNull(1);
        }
        else
        {
            _statement.bindString(1, stopId);
        }
        this.database.assertNotSuspendingTransaction();
        // Same checks and direct cursor as in getAll.
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false);
        try
        {
            final int _cursorIndexOfStopId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "stop_id");
            final int _cursorIndexOfStopName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "stop_name");
            final int _cursorIndexOfLineId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "line_id");
            final int _cursorIndexOfLineName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "line_name");
            final int _cursorIndexOfDestination = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
            final int _cursorIndexOfColor = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "color");
            final int _cursorIndexOfTextColor = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "text_color");
            final int _cursorIndexOfLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            // The list is sized by the row count and filled only with rows whose stop_id equals
            // the argument.
            final List<RealtimeFavorite> _result = new ArrayList<RealtimeFavorite>(_cursor.getCount());
            while (_cursor.moveToNext())
            {
                final RealtimeFavorite _item;
                final String _tmpStopId;
                if (_cursor.isNull(_cursorIndexOfStopId))
                {
                    _tmpStopId = null;
                }
                else
                {
                    _tmpStopId = _cursor.getString(_cursorIndexOfStopId);
                }
                final String _tmpStopName;
                if (_cursor.isNull(_cursorIndexOfStopName))
                {
                    _tmpStopName = null;
                }
                else
                {
                    _tmpStopName = _cursor.getString(_cursorIndexOfStopName);
                }
                final String _tmpLineId;
                if (_cursor.isNull(_cursorIndexOfLineId))
                {
                    _tmpLineId = null;
                }
                else
                {
                    _tmpLineId = _cursor.getString(_cursorIndexOfLineId);
                }
                final String _tmpLineName;
                if (_cursor.isNull(_cursorIndexOfLineName))
                {
                    _tmpLineName = null;
                }
                else
                {
                    _tmpLineName = _cursor.getString(_cursorIndexOfLineName);
                }
                final String _tmpDestination;
                if (_cursor.isNull(_cursorIndexOfDestination))
                {
                    _tmpDestination = null;
                }
                else
                {
                    _tmpDestination = _cursor.getString(_cursorIndexOfDestination);
                }
                final String _tmpColor;
                if (_cursor.isNull(_cursorIndexOfColor))
                {
                    _tmpColor = null;
                }
                else
                {
                    _tmpColor = _cursor.getString(_cursorIndexOfColor);
                }
                final String _tmpTextColor;
                if (_cursor.isNull(_cursorIndexOfTextColor))
                {
                    _tmpTextColor = null;
                }
                else
                {
                    _tmpTextColor = _cursor.getString(_cursorIndexOfTextColor);
                }
                final String _tmpLatitude;
                if (_cursor.isNull(_cursorIndexOfLatitude))
                {
                    _tmpLatitude = null;
                }
                else
                {
                    _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
                }
                final String _tmpLongitude;
                if (_cursor.isNull(_cursorIndexOfLongitude))
                {
                    _tmpLongitude = null;
                }
                else
                {
                    _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
                }
                // Built the same way as in getAll, with the nine values in constructor order.
                _item = new RealtimeFavorite(_tmpStopId, _tmpStopName, _tmpLineId, _tmpLineName, _tmpDestination, _tmpColor, _tmpTextColor, _tmpLatitude, _tmpLongitude);
                _result.add(_item);
            }
            return _result;
        }
        finally
        {
            // Released in finally as in getAll, so an exception while mapping still frees the
            // cursor and the query.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int count()
    {
        // No bind slots are reserved because the query has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM realtime_favorites", 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false);
        try
        {
            final int _result;
            // COUNT(*) yields one row even on an empty table, giving 0; the else branch covers a
            // cursor with no row at all.
            if (_cursor.moveToFirst())
            {
                _result = _cursor.getInt(0);
            }
            else
            {
                _result = 0;
            }
            return _result;
        }
        finally
        {
            _cursor.close();
            _statement.release();
        }
    }

    public static List<Class<?>> getRequiredConverters()
    {
        // No type converters are listed because every column maps directly to a String.
        return Collections.emptyList();
    }
}
