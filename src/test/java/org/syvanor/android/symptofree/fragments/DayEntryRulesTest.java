/*
 * Exercises the rules of the day entry form through the Screens helpers, which open a tab, click
 * views, type a temperature, read the latest dialog's message and query stored rows. The save
 * helper presses Save again and again, collecting each warning until no dialog appears, so a test
 * can assert the exact order of warnings and then the columns stored in sy_cycleday or
 * sy_day_incid. The tests cover temperature limits in Celsius and Fahrenheit, warnings shown once
 * each, expert mode, the combined and the separate mucus and feeling controls, two entries open at
 * once, and the back key during first start.
 */
package org.syvanor.android.symptofree.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.syvanor.android.symptofree.fragments.Screens.TODAY;
import static org.syvanor.android.symptofree.fragments.Screens.click;
import static org.syvanor.android.symptofree.fragments.Screens.db;
import static org.syvanor.android.symptofree.fragments.Screens.dialog;
import static org.syvanor.android.symptofree.fragments.Screens.open;
import static org.syvanor.android.symptofree.fragments.Screens.rows;
import static org.syvanor.android.symptofree.fragments.Screens.shown;
import static org.syvanor.android.symptofree.fragments.Screens.string;
import static org.syvanor.android.symptofree.fragments.Screens.temperature;
import static org.syvanor.android.symptofree.fragments.Screens.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.activities.CalendarActivity;
import org.syvanor.android.symptofree.activities.GraphActivity;
import org.syvanor.android.symptofree.activities.HomeActivity;
import org.syvanor.android.symptofree.utils.DataBox;

/** The rules the day entry rests on, and first-start back handling. */
@RunWith(RobolectricTestRunner.class)
public class DayEntryRulesTest {

	@Before
	@After
	public void reset() throws Exception {
		// Runs before and after every test, so days, users and preferences from one test never
		// reach the next.
		Screens.reset();
	}

	/** Today's entry from the home screen (today is cycle day 11, 36.15 °C at 07:00). */
	private static HomeActivity entry() throws Exception {
		// Tab 0 is the home tab; the enterDayData button opens today's entry inside it.
		HomeActivity home = open(0);
		click(home, R.id.enterDayData);
		return home;
	}

	/**
	 * Writes a single integer preference through a DataBox into the database; the tests use it for
	 * useFahrenheit and expert.
	 */
	private static void preference(String key, int value) {
		DataBox box = new DataBox();
		box.setInt(key, value);
		db().updatePreferences(box);
	}

	@Test
	public void temperatureRangeInCelsius() throws Exception {
		Screens.userWithDays(1);
		HomeActivity home = entry();
		// 35.75 and 37.65 are refused with s2218 and s2217, while 35.80 and 37.60 are accepted, so
		// the accepted range lies between those pairs.
		temperature(home, "35.75");
		assertEquals(string(R.string.s2218), dialog());
		temperature(home, "37.65");
		assertEquals(string(R.string.s2217), dialog());
		// A refused value leaves the stored 36.15 on screen.
		assertEquals("36.15 °C", text(home, R.id.tv_temp));
		temperature(home, "35.80");
		assertEquals("35.80 °C", text(home, R.id.tv_temp));
		temperature(home, "37.60");
		// No dialog is shown at the upper accepted value.
		assertNull(dialog());
		assertEquals("37.60 °C", text(home, R.id.tv_temp));
	}

	@Test
	public void temperatureInFahrenheit() throws Exception {
		Screens.userWithDays(1);
		preference("useFahrenheit", 1);
		HomeActivity home = entry();
		assertEquals("97.10 °F", text(home, R.id.tv_temp));
		click(home, R.id.tv_temp);
		// The temperature dialog's unit label also follows the Fahrenheit preference.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(" °F", ((TextView) d.findViewById(R.id.tv_degree)).getText().toString());
		d.cancel();
		// 100 °F is 37.8 °C.
		temperature(home, "100.00");
		assertEquals(string(R.string.s2217), dialog());
		temperature(home, "98.60");
		assertEquals("98.60 °F", text(home, R.id.tv_temp));
		// Exactly one warning, s2257, is shown before the save goes through.
		assertEquals(string(R.string.s2257) + "|", save(home, R.id.elix_feel_ELX_NONE));
		// Stored in Celsius: 37.00 °C.
		assertEquals("25", rows("SELECT cy_temp FROM sy_cycleday WHERE cy_day = ?", TODAY));
	}

	/** A typed temperature that is cancelled or refused leaves the one shown, which is saved. */
	@Test
	public void cancelledOrRefusedTemperature() throws Exception {
		Screens.userWithDays(1);
		HomeActivity home = entry();
		click(home, R.id.tv_temp);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.tv_temprature)).setText("36.50");
		// The negative button drops the typed 36.50; idling lets the dismissal run before the next
		// dialog is opened.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		temperature(home, "37.65");
		assertEquals(string(R.string.s2217), dialog());
		assertEquals("36.15 °C", text(home, R.id.tv_temp));
		save(home, R.id.elix_feel_ELX_NONE);
		// The stored temperature is still the one behind the shown 36.15, not the cancelled or the
		// refused value.
		assertEquals("8", rows("SELECT cy_temp FROM sy_cycleday WHERE cy_day = ?", TODAY));
	}

	/** Makes the clicks, then presses Save until the day is saved; the warnings shown on the way. */
	private static String save(FragmentActivity entry, int... clicks) {
		// The clicks are made in the order given, before any press of Save.
		for (int id : clicks) {
			click(entry, id);
		}
		String warnings = "";
		// At most eight presses, so a warning that kept coming back would still end the loop; each
		// press either adds a warning followed by "|" or saves with no dialog and stops the loop.
		// An empty result means the first press saved at once.
		for (int i = 0; i < 8; i++) {
			click(entry, R.id.saveBtn);
			String warning = dialog();
			if (warning == null) {
				break;
			}
			warnings += warning + "|";
		}
		return warnings;
	}

	@Test
	public void warningsComeOnceEach() throws Exception {
		Screens.userWithDays(1);
		// In the fertile time from cycle day 5 on, a day without mucus.
		assertEquals(string(R.string.s2176) + "|", save(entry()));
		// Bleeding in the fertile time.
		assertEquals(string(R.string.s1157) + "|", save(entry(), R.id.blood_GU1, R.id.elix_feel_none));
		// A temperature without time, which changes the stored one, mucus with the stored bleeding.
		HomeActivity home = entry();
		click(home, R.id.time_temp_NONE);
		temperature(home, "36.50");
		assertEquals(string(R.string.s2200) + "|" + string(R.string.s2192) + "|" + string(R.string.s2257) + "|",
				save(home, R.id.elix_feel_ELX_NONE));
		// cy_time 0 is the stored form of no time, and the bleeding of 1 stored earlier in this
		// test is kept.
		assertEquals("0 15 1 1", rows("SELECT cy_time, cy_temp, cy_blood, cy_elixir FROM sy_cycleday WHERE cy_day = ?", TODAY));
	}

	@Test
	public void peakCancelledWarningAndExpertMode() throws Exception {
		// Two stored cycles give days after a peak; graphEntry(-6) opens the graph tab's entry for
		// six days before today.
		Screens.twoCycles();
		// Two days after the peak, slippery feeling.
		GraphActivity graph = Screens.graphEntry(-6);
		assertEquals(string(R.string.s2262) + "|", save(graph, R.id.elix_feel_ELX_FWAV));
		// Experts are not asked.
		preference("expert", 1);
		graph = Screens.graphEntry(-4);
		assertEquals("", save(graph, R.id.blood_GU1, R.id.elix_feel_ELX_FWAV));
		assertEquals("1 1 3", rows("SELECT cy_blood, cy_elixir, cy_feel FROM sy_cycleday WHERE cy_day = ?", TODAY - 4));
	}

	private static boolean selected(FragmentActivity a, int id) {
		// Selection is kept in the view's tag as "selected", so the tests read the tag rather than
		// any drawable.
		return "selected".equals(a.findViewById(id).getTag());
	}

	@Test
	public void combinedMucusAndFeelingCells() throws Exception {
		Screens.userWithDays(1);
		SyvanorDay day = db().getDayAt(TODAY);
		// The raw field values stored here are what the entry must show as the selected NOX_FWET
		// cell and feel_FWET.
		day.setInputDataField((byte) 1, (byte) 4);
		day.setInputDataField((byte) 4, (byte) 2);
		day.markModified();
		db().saveOrUpdateDay(day);
		HomeActivity home = entry();
		// The stored "none seen, moist" cell is selected, both its halves.
		View cell = home.findViewById(R.id.elix_feel_NOX_FWET);
		assertEquals("selected", ((ViewGroup) cell).getChildAt(0).getTag());
		assertTrue(selected(home, R.id.feel_FWET));
		// Another cell takes the selection, in both rows, and shows its hint.
		click(home, R.id.elix_feel_ELX_FWAV);
		// The old cell's first child loses its tag once another cell is clicked.
		assertEquals("", ((ViewGroup) cell).getChildAt(0).getTag());
		assertEquals("A little mucus. Feels wet and slippery.", text(home, R.id.cycle_hints));
		save(home);
		assertEquals("1 3", rows("SELECT cy_elixir, cy_feel FROM sy_cycleday WHERE cy_day = ?", TODAY));
		// The sticky cell has no id of its own.
		home = entry();
		((View) home.findViewById(R.id.elixir_NOY).getParent()).performClick();
		save(home);
		assertEquals("3 0", rows("SELECT cy_elixir, cy_feel FROM sy_cycleday WHERE cy_day = ?", TODAY));
		// Reopening the entry shows the saved value selected again.
		assertTrue(selected(entry(), R.id.elixir_NOY));
	}

	@Test
	public void separateMucusAndFeelingRows() throws Exception {
		Screens.userWithDays(1);
		SyvanorCycle cycle = db().getCycle(1, false);
		// With palpationMode on, the entry shows separate mucus and feeling rows; updateCycle
		// stores the flag before the entry opens.
		cycle.palpationMode = true;
		db().updateCycle(cycle);
		SyvanorDay day = db().getDayAt(TODAY);
		day.setInputDataField((byte) 1, (byte) 2);
		day.setInputDataField((byte) 4, (byte) 12);
		day.markModified();
		db().saveOrUpdateDay(day);
		HomeActivity home = entry();
		assertTrue(selected(home, R.id.elixir_ELM) && selected(home, R.id.feel_PMID));
		click(home, R.id.elixir_NOY);
		click(home, R.id.feel_PHI);
		// Choosing in each row clears the earlier choice of that row only.
		assertTrue(!selected(home, R.id.elixir_ELM) && !selected(home, R.id.feel_PMID));
		save(home);
		assertEquals("3 13", rows("SELECT cy_elixir, cy_feel FROM sy_cycleday WHERE cy_day = ?", TODAY));
	}

	/** The home tab's and the graph tab's entries are open at once; each saves its own problems. */
	@Test
	public void entriesInTwoTabsKeepTheirProblems() throws Exception {
		Screens.twoCycles();
		HomeActivity home = entry();
		click(home, R.id.tV_problems);
		AlertDialog problems = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item position 1 is ticked and confirmed; it is stored as incident 2 in sy_day_incid.
		problems.getListView().performItemClick(null, 1, 1);
		problems.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Opening the graph tab's entry in between must not take over the home entry's chosen
		// problem.
		Screens.graphEntry(-5);
		save(home, R.id.elix_feel_ELX_NONE);
		assertEquals("2", rows("SELECT di_incid FROM sy_day_incid WHERE di_day = ?", TODAY));
		// The home tab goes on to its home screen.
		assertTrue(shown(home, R.id.home_frame) instanceof HomeFragment);
	}

	@Test
	public void backDuringFirstStart() throws Exception {
		// A user with no days; the arguments below mark the entry as the first entry of a new
		// user's first start.
		db().createNewUser("new@example.org", "secret", "installation");
		Bundle args = new Bundle();
		args.putShort("cyclenr", (short) 1);
		args.putShort("dayPos", TODAY);
		args.putBoolean("firstEntry", true);
		args.putBoolean("firstStartNewUser", true);
		// In the calendar tab back is refused.
		CalendarActivity calendar = open(1);
		CycleSettingsFragment settings = new CycleSettingsFragment();
		settings.setArguments(args);
		calendar.getSupportFragmentManager().beginTransaction().replace(R.id.calendar_frame, settings).addToBackStack(null).commit();
		Screens.idle();
		// In the calendar tab back is refused, so the settings fragment stays in the frame.
		calendar.onBackPressed();
		Screens.idle();
		assertTrue(shown(calendar, R.id.calendar_frame) instanceof CycleSettingsFragment);
		// In the home tab it leads to the calendar, where back stays.
		HomeActivity home = open(0);
		settings = new CycleSettingsFragment();
		// A copy of the Bundle, so the home tab's fragment does not share the arguments object of
		// the calendar tab's fragment.
		settings.setArguments((Bundle) args.clone());
		home.getSupportFragmentManager().beginTransaction().replace(R.id.home_frame, settings).addToBackStack(null).commit();
		Screens.idle();
		home.onBackPressed();
		Screens.idle();
		// The first back replaces the settings with CalendarFragment; the second back leaves it in
		// place.
		assertTrue(shown(home, R.id.home_frame) instanceof CalendarFragment);
		home.onBackPressed();
		Screens.idle();
		assertTrue(shown(home, R.id.home_frame) instanceof CalendarFragment);
	}
}
