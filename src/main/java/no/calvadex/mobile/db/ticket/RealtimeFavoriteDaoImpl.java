package no.calvadex.mobile.db.ticket;

import android.database.Cursor;

import androidx.room.f;
import androidx.room.g;
import androidx.room.t;
import androidx.room.w;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.calvadex.mobile.model.room.RealtimeFavorite;

/**
 * Reads and writes the realtime_favorites table; a favorite is identified by stop_id, line_id and
 * destination together.
 */
public final class RealtimeFavoriteDaoImpl implements RealtimeFavoriteDao
{
    private final t database;

    private final g<RealtimeFavorite> insertionAdapter;

    private final f<RealtimeFavorite> deletionAdapter;

    public RealtimeFavoriteDaoImpl(t database)
    {
        this.database = database;
        insertionAdapter = new g<RealtimeFavorite>(database)
        {
            @Override
            public String a()
            {
                // There is no id column; INSERT OR REPLACE drops a conflicting existing row before
                // inserting this one.
                return "INSERT OR REPLACE INTO `realtime_favorites` (`stop_id`,`stop_name`,`line_id`,`line_name`,`destination`,`color`,`text_color`,`latitude`,`longitude`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void a(androidx.i.a.f statement, RealtimeFavorite entity)
            {
                // Each null field takes the one-argument call; the positions follow the column
                // list above.
                if (entity.stopId == null)
                {
                    statement.a(1);
                }
                else
                {
                    statement.a(1, entity.stopId);
                }

                if (entity.stopName == null)
                {
                    statement.a(2);
                }
                else
                {
                    statement.a(2, entity.stopName);
                }

                if (entity.lineId == null)
                {
                    statement.a(3);
                }
                else
                {
                    statement.a(3, entity.lineId);
                }

                if (entity.lineName == null)
                {
                    statement.a(4);
                }
                else
                {
                    statement.a(4, entity.lineName);
                }

                if (entity.destination == null)
                {
                    statement.a(5);
                }
                else
                {
                    statement.a(5, entity.destination);
                }

                if (entity.color == null)
                {
                    statement.a(6);
                }
                else
                {
                    statement.a(6, entity.color);
                }

                if (entity.textColor == null)
                {
                    statement.a(7);
                }
                else
                {
                    statement.a(7, entity.textColor);
                }

                if (entity.latitude == null)
                {
                    statement.a(8);
                }
                else
                {
                    // Latitude and longitude are stored and read back as strings.
                    statement.a(8, entity.latitude);
                }

                if (entity.longitude == null)
                {
                    statement.a(9);
                }
                else
                {
                    statement.a(9, entity.longitude);
                }
            }
        };

        deletionAdapter = new f<RealtimeFavorite>(database)
        {
            @Override
            public String a()
            {
                // Matching uses = on all three columns, and since NULL = NULL is never true in
                // SQL, a favorite with a null stopId, lineId or destination matches no row.
                return "DELETE FROM `realtime_favorites` WHERE `stop_id` = ? AND `line_id` = ? AND `destination` = ?";
            }

            @Override
            public void a(androidx.i.a.f statement, RealtimeFavorite entity)
            {
                if (entity.stopId == null)
                {
                    statement.a(1);
                }
                else
                {
                    statement.a(1, entity.stopId);
                }

                if (entity.lineId == null)
                {
                    statement.a(2);
                }
                else
                {
                    statement.a(2, entity.lineId);
                }

                if (entity.destination == null)
                {
                    statement.a(3);
                }
                else
                {
                    statement.a(3, entity.destination);
                }
            }
        };
    }

    @Override
    public void insert(RealtimeFavorite favorite)
    {
        // The insert runs between database.i() and database.j(); database.k() is reached only when
        // it did not throw.
        this.database.h();
        this.database.i();
        try
        {
            this.insertionAdapter.a(favorite);
            this.database.k();
        }
        finally
        {
            this.database.j();
        }
    }

    @Override
    public void deleteAll(List<RealtimeFavorite> items)
    {
        this.database.h();
        this.database.i();
        try
        {
            // All items go through the same statement within one i()/j() pair, so k() is reached
            // only if none of them threw.
            this.deletionAdapter.a(items);
            this.database.k();
        }
        finally
        {
            this.database.j();
        }
    }

    @Override
    public void delete(RealtimeFavorite favorite)
    {
        this.database.h();
        this.database.i();
        try
        {
            this.deletionAdapter.a(favorite);
            this.database.k();
        }
        finally
        {
            this.database.j();
        }
    }

    @Override
    public List<RealtimeFavorite> getAll()
    {
        // Sorted by stop name, then line name, then destination, all ascending.
        final w _statement = w.a("SELECT * FROM realtime_favorites ORDER BY stop_name ASC, line_name ASC, destination ASC", 0);
        this.database.h();
        final Cursor _cursor = androidx.room.c.c_2.a(this.database, _statement, false);
        try
        {
            // Column positions are looked up by name once, so the row loop does not depend on the
            // column order of SELECT *.
            final int _cursorIndexOfStopId = androidx.room.c.b_2.b(_cursor, "stop_id");
            final int _cursorIndexOfStopName = androidx.room.c.b_2.b(_cursor, "stop_name");
            final int _cursorIndexOfLineId = androidx.room.c.b_2.b(_cursor, "line_id");
            final int _cursorIndexOfLineName = androidx.room.c.b_2.b(_cursor, "line_name");
            final int _cursorIndexOfDestination = androidx.room.c.b_2.b(_cursor, "destination");
            final int _cursorIndexOfColor = androidx.room.c.b_2.b(_cursor, "color");
            final int _cursorIndexOfTextColor = androidx.room.c.b_2.b(_cursor, "text_color");
            final int _cursorIndexOfLatitude = androidx.room.c.b_2.b(_cursor, "latitude");
            final int _cursorIndexOfLongitude = androidx.room.c.b_2.b(_cursor, "longitude");
            // Presized to the row count; the loop starts before the first row, so an empty table
            // gives an empty list.
            final List<RealtimeFavorite> _result = new ArrayList<RealtimeFavorite>(_cursor.getCount());
            while (_cursor.moveToNext())
            {
                final RealtimeFavorite _item;
                final String _tmpStopId;
                // Each column that is NULL becomes a null field rather than a string.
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
                // Fields are passed in the order in which the columns were read.
                _item = new RealtimeFavorite(_tmpStopId, _tmpStopName, _tmpLineId, _tmpLineName, _tmpDestination, _tmpColor, _tmpTextColor, _tmpLatitude, _tmpLongitude);
                _result.add(_item);
            }
            return _result;
        }
        finally
        {
            // The cursor is closed and the statement passed back in finally, even when reading a
            // row threw.
            _cursor.close();
            _statement.a();
        }
    }

    @Override
    public List<RealtimeFavorite> getByStopId(String stopId)
    {
        // Returns every favorite on the stop, with no ORDER BY, unlike getAll.
        final w _statement = w.a("SELECT * FROM realtime_favorites WHERE stop_id = ?", 1);
        if (stopId == null)
        {
            _statement.f[1] = 1;
        }
        else
        {
            _statement.a(1, stopId);
        }
        this.database.h();
        final Cursor _cursor = androidx.room.c.c_2.a(this.database, _statement, false);
        try
        {
            final int _cursorIndexOfStopId = androidx.room.c.b_2.b(_cursor, "stop_id");
            final int _cursorIndexOfStopName = androidx.room.c.b_2.b(_cursor, "stop_name");
            final int _cursorIndexOfLineId = androidx.room.c.b_2.b(_cursor, "line_id");
            final int _cursorIndexOfLineName = androidx.room.c.b_2.b(_cursor, "line_name");
            final int _cursorIndexOfDestination = androidx.room.c.b_2.b(_cursor, "destination");
            final int _cursorIndexOfColor = androidx.room.c.b_2.b(_cursor, "color");
            final int _cursorIndexOfTextColor = androidx.room.c.b_2.b(_cursor, "text_color");
            final int _cursorIndexOfLatitude = androidx.room.c.b_2.b(_cursor, "latitude");
            final int _cursorIndexOfLongitude = androidx.room.c.b_2.b(_cursor, "longitude");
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
                _item = new RealtimeFavorite(_tmpStopId, _tmpStopName, _tmpLineId, _tmpLineName, _tmpDestination, _tmpColor, _tmpTextColor, _tmpLatitude, _tmpLongitude);
                _result.add(_item);
            }
            return _result;
        }
        finally
        {
            _cursor.close();
            _statement.a();
        }
    }

    @Override
    public int count()
    {
        final w _statement = w.a("SELECT COUNT(*) FROM realtime_favorites", 0);
        this.database.h();
        final Cursor _cursor = androidx.room.c.c_2.a(this.database, _statement, false);
        try
        {
            final int _result;
            // An empty cursor yields 0.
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
            _statement.a();
        }
    }

    /**
     * No extra type converters are declared for this DAO.
     */
    public static List<Class<?>> getRequiredConverters()
    {
        return Collections.emptyList();
    }
}
