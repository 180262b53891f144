/*
 * Tests the app's SQLite helper both on a fresh install and when it opens a database file left at
 * an older schema version. Each test begins and ends with DbReset, so the singleton helper is
 * rebuilt against the current test's data directory. The upgrade tests first write an old-version
 * file through a raw SQLiteDatabase at the database path, then close it before the helper opens
 * it. The helper's getWritableDatabase then runs the upgrade, and the table contents are compared
 * as joined strings.
 */
package org.syvanor.android.symptofree.utils.dba;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syvanor.android.symptofree.R;

@RunWith(RobolectricTestRunner.class)
public class DatabaseConnectionTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs both before and after each test, so no test sees a helper or provider that is still
	 * bound to an earlier test's files.
	 */
	@Before
	@After
	public void reset() throws Exception {
		DbReset.reset();
	}

	/**
	 * Joins each row's columns with single spaces; the List's toString then gives "[a b, c d]",
	 * which the assertions compare against.
	 */
	private List<String> rows(SQLiteDatabase db, String sql) {
		List<String> rows = new ArrayList<String>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.append(i == 0 ? "" : " ").append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	/**
	 * Counts the lines of the raw moon resource; the tests expect exactly one sy_moon row per
	 * line.
	 */
	private int moonLines() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.moon)));
		int lines = 0;
		while (in.readLine() != null) {
			lines++;
		}
		in.close();
		return lines;
	}

	/** A database file left by an older app version, with the same tables. */
	private SQLiteDatabase oldDatabase(int version) {
		File file = context.getDatabasePath("syvanor.sqlite");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Uses the helper's own onCreate to build the current tables, then lowers the stored
		// version, so the helper's next open treats the file as that old version.
		DatabaseConnection.getInstance(context).onCreate(db);
		db.setVersion(version);
		// A marker day row, used to show whether an upgrade keeps or clears sy_cycleday.
		db.execSQL("INSERT INTO sy_cycleday (cy_day, cy_blood) VALUES (9001, 3)");
		return db;
	}

	/**
	 * Fixes the account id at 1 and binds the ten values, in order, to the ten placeholders; the
	 * argument order is listed in the comment inside version3CleansTheCycleInfo.
	 */
	private void cycle(SQLiteDatabase db, Object... values) {
		db.execSQL("INSERT INTO sy_cycleinfo (ci_abo_id, ci_cycle_nb, ci_first_day_pos, ci_temp_method, ci_goal,"
				+ " ci_billings, ci_doering_desired, ci_doering_accepted, ci_palp, ci_input_time, ci_description)"
				+ " VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
	}

	@Test
	public void newDatabaseHasEveryTableAndTheMoons() throws Exception {
		// On a fresh data directory this first open creates the database.
		SQLiteDatabase db = DatabaseConnection.getInstance(context).getWritableDatabase();
		assertEquals("[sy_abo, sy_cycleday, sy_cycleinfo, sy_day_incid, sy_engine_info, sy_engine_status,"
				+ " sy_montee_days, sy_moon]", rows(db, "SELECT name FROM sqlite_master WHERE name LIKE 'sy_%' ORDER BY name").toString());
		assertEquals("[" + moonLines() + "]", rows(db, "SELECT count(*) FROM sy_moon").toString());
	}

	@Test
	public void version3CleansTheCycleInfo() {
		SQLiteDatabase old = oldDatabase(3);
		// nb, first day, temp method, goal, billings, doering desired/accepted, palp, input time, text
		cycle(old, 0, 9000, 1, 3, 2, 0, 0, 2, 100, "no cycle 0");
		cycle(old, 1, 9001, 1, 3, 2, 0, 6, 2, 100, "one");
		cycle(old, 1, 0, 1, 3, 2, 0, 0, 2, 101, "empty twin");
		cycle(old, 2, 9030, 2, 1, 1, 8, 7, 1, 200, "it's two");
		cycle(old, 2, 9031, 3, 3, 2, 0, 5, 2, 201, "second start");
		cycle(old, 3, 0, 1, 3, 2, 0, 0, 2, 300, "no first day");
		// The raw handle must be closed before the helper opens the same file for the upgrade.
		old.close();
		SQLiteDatabase db = DatabaseConnection.getInstance(context).getWritableDatabase();
		assertEquals(5, db.getVersion());
		// Cycles without number or first day go; two starts of cycle 2 merge into the first stored one.
		assertEquals("[1 1 9001 1 3 2 0 6 2 100 one, 1 2 9030 2 1 1 8 7 1 200 it's two]", rows(db,
				"SELECT ci_abo_id, ci_cycle_nb, ci_first_day_pos, ci_temp_method, ci_goal, ci_billings, ci_doering_desired,"
						+ " ci_doering_accepted, ci_palp, ci_input_time, ci_description FROM sy_cycleinfo ORDER BY ci_cycle_nb").toString());
		// The day data survives the version-3 upgrade; only the cycle info is rewritten.
		assertEquals("[9001]", rows(db, "SELECT cy_day FROM sy_cycleday").toString());
	}

	@Test
	public void version4StartsOverWithEmptyTables() throws Exception {
		SQLiteDatabase old = oldDatabase(4);
		cycle(old, 1, 9001, 1, 3, 2, 0, 6, 2, 100, "one");
		// An account row, so the test can show the version-4 upgrade empties sy_abo too.
		old.execSQL("INSERT INTO sy_abo (email) VALUES ('a@b.example')");
		old.close();
		SQLiteDatabase db = DatabaseConnection.getInstance(context).getWritableDatabase();
		assertEquals(5, db.getVersion());
		// Every user table ends up empty, while the moon table is refilled with one row per
		// resource line.
		assertEquals("[0 0 0 " + moonLines() + "]", rows(db, "SELECT (SELECT count(*) FROM sy_cycleday),"
				+ " (SELECT count(*) FROM sy_cycleinfo), (SELECT count(*) FROM sy_abo), (SELECT count(*) FROM sy_moon)").toString());
	}
}
