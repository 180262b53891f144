package org.syvanor.android.symptofree.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDay;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syvanor.android.symptofree.utils.dba.DatabaseConnection;
import org.syvanor.android.symptofree.utils.dba.DbReset;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

@RunWith(RobolectricTestRunner.class)
public class EngineUtilTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final short today = SyvanorDay.getTodayNumber();

	@Before
	@After
	public void reset() throws Exception {
		DbReset.reset();
	}

	private SyvanorDataProviderDB db() {
		return SyvanorDataProviderDB.getSimpleUniqueInstance(context);
	}

	/** Saves a day the way CycleEntryFragment.saveValues does (temperature code, time slot). */
	private void enter(int offset, int blood, int mucus, int temp, int time) {
		SyvanorDay day = db().getDayAt((short) (today + offset));
		day.setInputDataField((byte) 3, (byte) time);
		day.setInputDataField((byte) 2, (byte) temp);
		day.setInputDataField((byte) 0, (byte) blood);
		day.setInputDataField((byte) 1, (byte) mucus);
		db().updateCalcRangeWithDay(day.dayPos);
		day.markModified();
		db().saveOrUpdateDay(day);
	}

	/**
	 * Two cycles: bleeding (GU3) starts each one; mucus rises (ELX, ELM) up to its peak, the day
	 * before the first dry day (NOX); three temperatures (36.45, taken at 07:00) above the six
	 * before (36.15) close the fertile time. The first infertile time lasts past the engine's
	 * checkpoint (today - 15).
	 */
	private void enterTwoCycles() {
		for (int d = -50; d <= -3; d++) {
			int c = d < -14 ? d + 50 : d + 14;
			int peak = d < -14 ? 12 : 6;
			int blood = c < 2 ? 3 : c == 2 ? 2 : c == 3 ? 1 : 0;
			int mucus = c > peak ? 4 : c > peak - 2 ? 2 : c > peak - 4 ? 1 : 0;
			enter(d, blood, mucus, c > peak ? 14 : 8, 15);
		}
	}

	/**
	 * Stored outputs by day (offset from today): cycle, cycle day, phase, advice, motiv A, motiv B,
	 * peak (JS), special / star, doering, baseline, breastfeeding mode.
	 */
	private List<String> outputs() {
		List<String> rows = new ArrayList<String>();
		Cursor c = DatabaseConnection.getInstance(context).getReadableDatabase().rawQuery(
				"SELECT cy_day - ?, cy_cycle_nb, cy_out_cycleday, cy_out_phase, cy_out_advice, cy_out_motiv,"
						+ " cy_out_motiv_b, cy_out_js, cy_out_special, cy_out_star, cy_out_doering,"
						+ " cy_out_baseline, cy_out_bf_current FROM sy_cycleday ORDER BY cy_day",
				new String[] { "" + today });
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder(c.getInt(0) + ":");
			for (int i = 1; i < c.getColumnCount(); i++) {
				row.append(i == 9 ? " / " : " ").append(c.getInt(i));
			}
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	/** Cycle to special of the day at offset, or null when the day is not stored. */
	private String day(List<String> rows, int offset) {
		for (String row : rows) {
			if (row.startsWith(offset + ":")) {
				return row.substring(row.indexOf(' ') + 1, row.indexOf(" /"));
			}
		}
		return null;
	}

	@Test
	public void outputsFollowTheEnteredSigns() {
		enterTwoCycles();
		new EngineUtil(context).calculate();
		List<String> out = outputs();
		// First bleeding: cycle 1 starts, its first days get the first-cycle advice and motiv.
		assertEquals("1 1 2 1402 1170 0 0 0", day(out, -50));
		// Mucus peak (ELM) before a dry day is the peak day, a most fertile day.
		assertEquals("1 13 4 1162 1203 0 1 0", day(out, -38));
		// Third high temperature at 07:00: infertile from 07:00 + 12 h (special 15 + 24).
		assertEquals("1 16 3 1156 1174 0 0 39", day(out, -35));
		// More than 16 infertile days in a row: the pregnancy motiv.
		assertEquals("1 33 3 0 1177 0 0 0", day(out, -18));
		// Bleeding in the infertile time starts cycle 2: rose phase, 5 days to the Doering day 6.
		assertEquals("2 1 1 1205 5005 0 0 0", day(out, -14));
		assertEquals("2 6 4 1155 1203 1592 0 0", day(out, -9));
		assertEquals("2 7 4 1156 1203 0 1 0", day(out, -8));
		assertEquals("2 10 3 1159 1174 0 0 39", day(out, -5));
		assertEquals("2 12 3 1165 1175 0 0 0", day(out, -3));
	}

	@Test
	public void outputsReachTodayAfterTheLastEntry() {
		enter(-3, 3, 0, 8, 15);
		new EngineUtil(context).calculate();
		List<String> out = outputs();
		// Today is stored for Home and the reminder text; nothing past today is kept.
		assertEquals(4, out.size());
		assertEquals("1 4 2 1402 1170 0 0 0", day(out, 0));
	}

	@Test
	public void runWithNoDaysStartsToday() {
		new EngineUtil(context).calculate();
		assertEquals("0:", outputs().get(0).substring(0, 2));
	}

	@Test
	public void resumedRunEqualsFreshRun() {
		enterTwoCycles();
		new EngineUtil(context).calculate();
		// A recent day is edited: the next run resumes from the status saved at today - 15.
		enter(-2, 0, 4, 14, 15);
		new EngineUtil(context).calculate();
		// Resumed runs save their next status 10 days before the edited day.
		assertEquals(today - 12, db().getDayLastSavedStatus());
		List<String> resumed = outputs();
		db().removeEngineStatus();
		new EngineUtil(context).calculate();
		assertEquals(today - 15, db().getDayLastSavedStatus());
		assertEquals(outputs(), resumed);
	}

	/** Cycles 0 to n as a sync stores them, starting on the given offsets from today. */
	private SyvanorCycle[] storeCycles(int... starts) {
		SyvanorCycle[] cycles = new SyvanorCycle[starts.length];
		for (int i = 0; i < starts.length; i++) {
			cycles[i] = db().getCycle(i, true);
			cycles[i].firstdayPos = (short) (today + starts[i]);
		}
		return cycles;
	}

	@Test
	public void storedCyclesKeepTheirNumbers() {
		enterTwoCycles();
		storeCycles(-50, -50, -14)[2].goal = SyvanorDay.GOAL_BABY;
		db().saveAllCycles();
		new EngineUtil(context).calculate();
		// A recent day is edited: the run resumes from the saved status.
		enter(-2, 0, 4, 14, 15);
		new EngineUtil(context).calculate();
		assertEquals(today - 50, db().getCycle(0, false, false).firstdayPos);
		assertEquals(SyvanorDay.GOAL_BABY, db().getCycle(2, false, false).goal);
	}

	@Test
	public void newCycleBaselineUsesOnlyItsOwnTemperatures() {
		enterTwoCycles();
		new EngineUtil(context).calculate();
		List<String> out = outputs();
		// Cycle 2's first days have no baseline from cycle 1's 36.45; its fifth day has four
		// temperatures of its own (36.15).
		assertEquals("-13: 2 2 1 1205 5004 0 0 0 / 0 0 0 0", out.get(37));
		assertEquals("-10: 2 5 2 1150 1203 0 0 0 / 0 0 -8 0", out.get(40));
	}

	@Test
	public void billingsCloseWithNoTemperatureKeepsTheAcceptedDoering() {
		SyvanorCycle cycle = storeCycles(-20, -20)[1];
		cycle.billings = true;
		cycle.doeringDesired = 8;
		cycle.doeringAccepted = 7;
		db().saveAllCycles();
		// Bleeding, then mucus up to its peak (ELM) and dry days (NOX); no temperature.
		for (int c = 0; c < 18; c++) {
			enter(c - 20, c < 2 ? 3 : 0, c > 7 ? 4 : c > 5 ? 2 : c > 3 ? 1 : 0, 0, 15);
		}
		new EngineUtil(context).calculate();
		// Peak on cycle day 8, infertile from cycle day 12 (JS + 4 days).
		assertEquals("1 12 3 1441 1446 1447 0 39", day(outputs(), -9));
		assertEquals(7, db().getCycle(1, false, false).doeringAccepted);
	}
}
