/*
 * Robolectric tests that drive the home, calendar, graph and more tabs through the static helpers
 * of Screens and check two things after each job: the rows stored in the database, read back with
 * SQL through rows, and what the tabs then show. Tabs are opened by index: 0 home, 1 calendar, 4
 * more. Screens.currentTab() reporting 2 means the graph tab is in front. Some tests set up data
 * with Screens.userWithDays or Screens.twoCycles and then click through dialogs in the order the
 * app raises them.
 */
package org.syvanor.android.symptofree.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.syvanor.android.symptofree.fragments.Screens.TODAY;
import static org.syvanor.android.symptofree.fragments.Screens.click;
import static org.syvanor.android.symptofree.fragments.Screens.db;
import static org.syvanor.android.symptofree.fragments.Screens.dialog;
import static org.syvanor.android.symptofree.fragments.Screens.open;
import static org.syvanor.android.symptofree.fragments.Screens.rows;
import static org.syvanor.android.symptofree.fragments.Screens.shown;
import static org.syvanor.android.symptofree.fragments.Screens.string;
import static org.syvanor.android.symptofree.fragments.Screens.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.Calendar;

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
import org.syvanor.android.symptofree.activities.MoreActivity;
import org.syvanor.android.symptofree.utils.CalendarViewFlipper;

/** The jobs of the home tab, from its screens to the stored rows and the shown result. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * Carrying both annotations, this one method serves as setup and teardown, so the Screens
	 * state is reset on both sides of every test, even one that failed midway.
	 */
	@Before
	@After
	public void reset() throws Exception {
		Screens.reset();
	}

	@Test
	public void firstCycleOfNewUser() throws Exception {
		db().createNewUser("new@example.org", "secret", "installation");
		db().setAutoSync(false);
		HomeActivity home = open(0);
		assertTrue(shown(home, R.id.home_frame) instanceof NewUserHomeFragment);
		assertTrue(text(home, R.id.tV_new_user_small).length() > 0);

		// The calendar's today: the first cycle settings, then that day's entry.
		CalendarActivity calendar = open(1);
		tapToday(calendar);
		click(calendar, R.id.cycle_goal3);
		click(calendar, R.id.tempmeasure2);
		click(calendar, R.id.cycle_set_ok);
		assertTrue(shown(calendar, R.id.calendar_frame) instanceof CycleEntryFragment);
		// The first day is a bleeding day.
		assertEquals("selected", calendar.findViewById(R.id.blood_GU3).getTag());
		click(calendar, R.id.saveBtn);

		assertNull(dialog());
		// rows joins the columns of a row with spaces. Goal 3 and temperature method 2 come from
		// the cycle_goal3 and tempmeasure2 clicks above.
		assertEquals("1 3 2", rows("SELECT ci_cycle_nb, ci_goal, ci_temp_method FROM sy_cycleinfo WHERE ci_cycle_nb > 0"));
		// Subtracting TODAY from cy_day gives 0 for today's row: blood 3 (GU3), cycle 1, cycle day
		// 1.
		assertEquals("0 3 1 1", rows("SELECT cy_day - ?, cy_blood, cy_cycle_nb, cy_out_cycleday FROM sy_cycleday", TODAY));
		// Saving the first day leaves the graph tab, index 2, in front.
		assertEquals(2, Screens.currentTab());
		// The calendar tab is back at its month view; Home, shown again, has today's status.
		assertTrue(shown(calendar, R.id.calendar_frame) instanceof CalendarFragment);
		assertEquals(0, calendar.getSupportFragmentManager().getBackStackEntryCount());
		Screens.show(home);
		assertEquals("Cycle 1, cycle day 1", text(home, R.id.cycle_day_text));

		// A later entry from the calendar: Home refreshes its own views.
		Screens.show(calendar);
		tapToday(calendar);
		click(calendar, R.id.sex_SEX);
		// Its bleeding warning shows once.
		click(calendar, R.id.saveBtn);
		// The first save only raises the bleeding warning, consumed by dialog(). The second click
		// stores the day, so cy_sex is checked only after it.
		dialog();
		click(calendar, R.id.saveBtn);
		assertEquals("1", rows("SELECT cy_sex FROM sy_cycleday WHERE cy_day = ?", TODAY));
		assertTrue(shown(calendar, R.id.calendar_frame) instanceof CalendarFragment);
		Screens.show(home);
		assertEquals("Cycle 1, cycle day 1", text(home, R.id.cycle_day_text));
		assertEquals(View.GONE, home.findViewById(R.id.lastObservation).getVisibility());
	}

	/**
	 * Scans every row of the flipper's current month, seven cells each, and clicks each cell whose
	 * first child shows today's day of the month. Cells that are not ViewGroups are skipped.
	 * Screens.idle then runs before the caller inspects the screen.
	 */
	private static void tapToday(CalendarActivity calendar) {
		ViewGroup month = (ViewGroup) ((CalendarViewFlipper) calendar.findViewById(R.id.viewFlipper1)).getCurrentView();
		String today = "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		for (int r = 0; r < month.getChildCount(); r++) {
			for (int c = 0; c < 7; c++) {
				View cell = ((ViewGroup) month.getChildAt(r)).getChildAt(c);
				if (cell instanceof ViewGroup && ((TextView) ((ViewGroup) cell).getChildAt(0)).getText().equals(today)) {
					cell.performClick();
				}
			}
		}
		Screens.idle();
	}

	@Test
	public void enterDayFromHome() throws Exception {
		// Without a temperature method the cycle settings come first; OK takes the first method.
		Screens.userWithDays(0);
		HomeActivity home = open(0);
		click(home, R.id.enterDayData);
		click(home, R.id.cycle_set_ok);
		assertEquals("1", rows("SELECT ci_temp_method FROM sy_cycleinfo WHERE ci_cycle_nb = 1"));
		click(home, R.id.enterDayData);
		// With no time or temperature entered yet, the entry opens at these defaults.
		assertEquals("07:00", text(home, R.id.tv_Time));
		assertEquals("36.15 °C", text(home, R.id.tv_temp));

		// The time dialog offers the half hours only.
		click(home, R.id.tv_Time);
		AlertDialog time = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = (TimePicker) time.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
		NumberPicker minutes = (NumberPicker) picker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
		// Only two minute values exist, so setValue(1) means 30; with hour 7 the time becomes
		// 07:30.
		assertEquals("[00, 30]", Arrays.toString(minutes.getDisplayedValues()));
		picker.setHour(7);
		minutes.setValue(1);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.temperature(home, "36.55");
		click(home, R.id.blood_GU2);
		click(home, R.id.elix_feel_ELM_NONE);
		click(home, R.id.sex_SEP);
		click(home, R.id.smiley_happy);
		((EditText) home.findViewById(R.id.tv_notes)).setText("tired");
		click(home, R.id.tV_problems);
		AlertDialog problems = (AlertDialog) ShadowDialog.getLatestDialog();
		problems.getListView().performItemClick(null, 1, 1);
		problems.getListView().performItemClick(null, 3, 3);
		problems.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("07:30", text(home, R.id.tv_Time));
		assertEquals("36.55 °C", text(home, R.id.tv_temp));

		// Mucus with bleeding and the changed temperature are asked about once each.
		click(home, R.id.saveBtn);
		// Each save click raises the next question in turn: mucus with bleeding first, then the
		// changed temperature. Only the third click stores the day without a dialog.
		assertEquals(string(R.string.s2192), dialog());
		click(home, R.id.saveBtn);
		assertEquals(string(R.string.s2257), dialog());
		click(home, R.id.saveBtn);
		assertNull(dialog());

		// time 07:30, 36.55 °C, GU2, ELM, no feeling, protected sex, no breastfeeding, smiley and
		// note; the problems in the web numbering; the engine's cycle day and phase.
		assertEquals("16 16 2 2 0 2 0 #:)tired 1 11 4", rows("SELECT cy_time, cy_temp, cy_blood, cy_elixir, cy_feel, cy_sex, cy_bf,"
				+ " cy_remarks, cy_cycle_nb, cy_out_cycleday, cy_out_phase FROM sy_cycleday WHERE cy_day = ?", TODAY));
		// The problem list positions 1 and 3 come back as incident numbers 2 and 4, one row each.
		// The newlines are replaced to compare them as one line.
		assertEquals("2 4", rows("SELECT di_incid FROM sy_day_incid WHERE di_day = ?", TODAY).replace('\n', ' '));
		assertTrue(shown(home, R.id.home_frame) instanceof HomeFragment);
		assertEquals(2, Screens.currentTab());

		// The cycle settings' OK then returns to Home.
		Screens.show(home);
		click(home, R.id.home_cycle_set);
		click(home, R.id.cycle_goal1);
		click(home, R.id.cycle_set_ok);
		assertTrue(shown(home, R.id.home_frame) instanceof HomeFragment);
	}

	@Test
	public void enterDayFromGraph() throws Exception {
		// Cycle 2 is the current cycle, and today is its day 15, as todaysStatus asserts.
		Screens.twoCycles();
		GraphActivity graph = Screens.graphEntry(-5);
		click(graph, R.id.sex_SEX);
		click(graph, R.id.saveBtn);
		assertNull(dialog());
		// Five days back is therefore cycle 2, day 10.
		assertEquals("1 2 10 3", rows("SELECT cy_sex, cy_cycle_nb, cy_out_cycleday, cy_out_phase FROM sy_cycleday WHERE cy_day = ?", TODAY - 5));
		assertTrue(shown(graph, R.id.graph_frame) instanceof GraphFragment);
	}

	@Test
	public void todaysStatus() throws Exception {
		Screens.twoCycles();
		// The last engine run is more than a day old: the engine runs again.
		db().saveLastEngineRunTime(System.currentTimeMillis() / 1000 - 90000);
		HomeActivity home = open(0);
		// A fresh run time means the stamp is within 100 seconds of now.
		assertTrue(System.currentTimeMillis() / 1000 - db().getLastEngineRunTime() < 100);

		assertEquals("Cycle 2, cycle day 15", text(home, R.id.cycle_day_text));
		assertEquals(string(R.string.s1175), text(home, R.id.day_message));
		assertEquals(string(R.string.s1491) + " 3 " + string(R.string.s1542), text(home, R.id.lastObservation));
		assertEquals(R.drawable.yellow_sun, icon(home, R.id.fertile_img));
		assertEquals(R.drawable.nb_rectale, icon(home, R.id.tempMethod));
		assertEquals(R.drawable.objectif_contraception, icon(home, R.id.goal));
	}

	/**
	 * Returns the resource id the drawable was created from, so it can be compared with R.drawable
	 * constants.
	 */
	private static int icon(HomeActivity home, int id) {
		return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void cycleSettingsSavedAndEngineRerun() throws Exception {
		Screens.twoCycles();
		HomeActivity home = open(0);
		click(home, R.id.home_cycle_set);
		click(home, R.id.cycle_goal1);
		click(home, R.id.tempmeasure3);
		((EditText) home.findViewById(R.id.cycle_comments)).setText("baby wish");
		click(home, R.id.cycle_set_ok);

		// Goal 1 and method 3 come from the cycle_goal1 and tempmeasure3 clicks, and the
		// description from the comments field.
		assertEquals("1 3 baby wish", rows("SELECT ci_goal, ci_temp_method, ci_description FROM sy_cycleinfo WHERE ci_cycle_nb = 2"));
		// The engine's texts for a wished child, shown on the home screen.
		assertTrue(shown(home, R.id.home_frame) instanceof HomeFragment);
		// The stored motivation code 1228 matches the string s1228 that the home screen shows
		// below.
		assertEquals("1228 1166", rows("SELECT cy_out_motiv, cy_out_advice FROM sy_cycleday WHERE cy_day = ?", TODAY));
		assertEquals(string(R.string.s1228), text(home, R.id.day_message));
	}

	@Test
	public void persSettingsFromDayEntry() throws Exception {
		Screens.userWithDays(1);
		HomeActivity home = open(0);
		click(home, R.id.enterDayData);
		click(home, R.id.tv_pers_settings);
		click(home, R.id.cb_billings);
		click(home, R.id.cb_mumu);
		((EditText) home.findViewById(R.id.editText1)).setText("8");
		click(home, R.id.imageView2);
		// Zeroing the run time first lets the check after OK prove that this OK ran the engine and
		// stored a new time.
		db().saveLastEngineRunTime(0);
		click(home, R.id.cycle_ok);

		// billings and palp are set by the two checkboxes. The typed 8 is stored as both the
		// desired and the accepted Döring day.
		assertEquals("1 1 8 8", rows("SELECT ci_billings, ci_palp, ci_doering_desired, ci_doering_accepted FROM sy_cycleinfo WHERE ci_cycle_nb = 1"));
		assertEquals("2", rows("SELECT su_use_baby_icon FROM sy_abo"));
		assertTrue(db().getLastEngineRunTime() > 0);
		// Back at the entry, now with separate mucus and feeling rows.
		assertTrue(shown(home, R.id.home_frame) instanceof CycleEntryFragment);
		assertTrue(home.findViewById(R.id.feel_PLOW) != null);
	}

	/**
	 * Settings screens open in two tabs at once each go back in their own tab once saved; a
	 * Döring day out of range keeps the stored one.
	 */
	@Test
	public void settingsOpenInTwoTabs() throws Exception {
		// The entry is opened in home, and tapping today in the calendar opens the same settings
		// screen there, because no temperature method is set yet.
		Screens.userWithDays(0);
		HomeActivity home = open(0);
		click(home, R.id.enterDayData);
		CalendarActivity calendar = open(1);
		tapToday(calendar);
		Screens.show(home);
		// Confirming in home returns only home to its main screen; the calendar tab still shows
		// its own settings screen.
		click(home, R.id.cycle_set_ok);
		assertTrue(shown(home, R.id.home_frame) instanceof HomeFragment);
		assertTrue(shown(calendar, R.id.calendar_frame) instanceof CycleSettingsFragment);

		click(home, R.id.enterDayData);
		click(home, R.id.tv_pers_settings);
		MoreActivity more = open(4);
		((ListView) more.findViewById(R.id.more_list_view)).performItemClick(null, 1, 1);
		click(more, R.id.persSettings);
		Screens.show(home);
		// The Döring values before the edit, so the out-of-range 40000 can be shown to leave them
		// unchanged.
		String doering = rows("SELECT ci_doering_desired, ci_doering_accepted FROM sy_cycleinfo WHERE ci_cycle_nb = 1");
		click(home, R.id.cb_mumu);
		((EditText) home.findViewById(R.id.editText1)).setText("40000");
		click(home, R.id.cycle_ok);
		// palp is saved as 1, while both Döring columns keep the values read before the edit.
		assertEquals("1 " + doering, rows("SELECT ci_palp, ci_doering_desired, ci_doering_accepted FROM sy_cycleinfo WHERE ci_cycle_nb = 1"));
		assertTrue(shown(home, R.id.home_frame) instanceof CycleEntryFragment);
		// The more tab still shows its own personal settings screen after home's OK.
		assertTrue(shown(more, R.id.frame_more) instanceof PersSettingsFragment);
	}

	/** From the preferences no cycle number is given: the cycle of the last day is set. */
	@Test
	public void persSettingsFromPreferences() throws Exception {
		Screens.twoCycles();
		MoreActivity more = open(4);
		ListView menu = (ListView) more.findViewById(R.id.more_list_view);
		menu.performItemClick(null, 1, 1);
		// Lets the menu click finish before the personal settings entry is clicked.
		Screens.idle();
		click(more, R.id.persSettings);
		// The Döring field starts at 0 here.
		assertEquals("0", text(more, R.id.editText1));
		click(more, R.id.cb_mumu);
		click(more, R.id.cycle_ok);
		// Cycle 1 reads palp 2, and cycle 2, the cycle of the last day, reads 1 after cb_mumu and
		// OK.
		assertEquals("1 2 2 1", rows("SELECT ci_cycle_nb, ci_palp FROM sy_cycleinfo WHERE ci_cycle_nb > 0").replace('\n', ' '));
	}
}
