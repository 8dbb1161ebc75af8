package no.calvadex.mobile.request.result;

import android.database.Cursor;

/**
 * Holds a cursor together with related data.
 */
@Deprecated
public final class CursorResult<T> {
	/**
	 * This class pairs the cursor with data but does not close the cursor.
	 */
	public final Cursor cursor;
	private final T data;

	public CursorResult(Cursor cursor, T data) {
		this.cursor = cursor;
		this.data = data;
	}
}
