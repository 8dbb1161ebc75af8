/*
 * Builds one instance of each schema step from version 31 to 37 and collects them, in ascending
 * order, into one array. Every step gets the same callback, so onStart fires once across a
 * multi-step upgrade. For example, a database at 33 needs the steps 33→34, 34→35, 35→36 and 36→37,
 * and all four are present. Only the two steps that edit preferences or files need the Context.
 */
package no.calvadex.mobile.db;

import android.content.Context;

/**
 * Migrations über die Datenbankversionen
 */

// @formatter:off
public final class DbMigrations {
	private static final String TAG = DbMigrations.class.getName();

	private final Migration31To32 migration31To32;
	private final Migration32To33 migration32To33;
	private final Migration33To34 migration33To34;
	private final Migration34To35 migration34To35;
	private final Migration35To36 migration35To36;
	private final Migration36To37 migration36To37;

	/**
	 * The steps are contiguous, so each step's end version equals the next step's start version.
	 */
	final BaseMigration[] migrations;

	public DbMigrations(Context context, MigrationCallback callback) {
		migration31To32 = new Migration31To32(callback);
		migration32To33 = new Migration32To33(callback, context);
		migration33To34 = new Migration33To34(callback, context);
		migration34To35 = new Migration34To35(callback);
		migration35To36 = new Migration35To36(callback);
		migration36To37 = new Migration36To37(callback);

		migrations = new BaseMigration[]{
			migration31To32,
			migration32To33,
			migration33To34,
			migration34To35,
			migration35To36,
			migration36To37
		};
	}

	/**
	 * Shared tag that the steps use for their log lines.
	 */
	public static String getTAG() {
		return TAG;
	}
}
