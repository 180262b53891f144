package org.syvanor.android.symptofree.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.syengine.SyvanorDay;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.activities.CalendarActivity;
import org.syvanor.android.symptofree.utils.CalendarViewFlipper;
import org.syvanor.android.symptofree.utils.EngineUtil;
import org.syvanor.android.symptofree.utils.HelperUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/** The calendar tab (job J9): a month's phases and moons, turning months, back to today. */
@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

	private CalendarActivity calendar;

	@Before
	@After
	public void reset() throws Exception {
		Tabs.reset();
	}

	/** The shown month's cell of that day of the month. */
	private ViewGroup cell(int dayOfMonth) {
		ViewGroup month = (ViewGroup) ((CalendarViewFlipper) calendar.findViewById(R.id.viewFlipper1)).getCurrentView();
		for (int r = 0; r < month.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) month.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				View cell = row.getChildAt(c);
				if (cell instanceof ViewGroup
						&& ((TextView) ((ViewGroup) cell).getChildAt(0)).getText().equals("" + dayOfMonth)) {
					return (ViewGroup) cell;
				}
			}
		}
		return null;
	}

	private static String res(Drawable drawable) {
		return RuntimeEnvironment.getApplication().getResources()
				.getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
	}

	/** The cell's phase border, then its moon icon if it has one. */
	private String shown(int dayOfMonth) {
		ViewGroup cell = cell(dayOfMonth);
		String border = res(cell.getBackground()).replace("graphborder_", "");
		return cell.getChildCount() > 1 ? border + " " + res(((ImageView) cell.getChildAt(1)).getDrawable()) : border;
	}

	private String title() {
		return ((TextView) calendar.findViewById(R.id.monats_tv)).getText().toString();
	}

	private void click(int id) {
		calendar.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void monthWithPhasesAndMoonsThenBackToToday() throws Exception {
		// Two cycles from Monday 1 January 2024 (36 days, then 12), saved as the day entry saves
		// them: bleeding (GU3) starts each, mucus up to the peak on day 13, then high temperatures.
		SyvanorDataProviderDB db = SyvanorDataProviderDB.getSimpleUniqueInstance(RuntimeEnvironment.getApplication());
		db.createNewUser("user@example.org", "secret", "installation");
		Calendar jan1 = Calendar.getInstance();
		jan1.clear();
		jan1.set(2024, Calendar.JANUARY, 1, 12, 0);
		short first = HelperUtil.getDayForDate(jan1);
		for (int d = 0; d < 48; d++) {
			int c = d < 36 ? d : d - 36;
			SyvanorDay day = db.getDayAt((short) (first + d));
			day.setInputDataField((byte) 3, (byte) 15);
			day.setInputDataField((byte) 2, (byte) (c > 12 ? 14 : 8));
			day.setInputDataField((byte) 0, (byte) (c < 2 ? 3 : c == 2 ? 2 : c == 3 ? 1 : 0));
			day.setInputDataField((byte) 1, (byte) (c > 12 ? 4 : c > 10 ? 2 : c > 8 ? 1 : 0));
			db.updateCalcRangeWithDay(day.dayPos);
			day.markModified();
			db.saveOrUpdateDay(day);
		}
		new EngineUtil(RuntimeEnvironment.getApplication()).calculate();

		calendar = Tabs.open(Tabs.host(), 1);
		for (int i = 0; i < 500 && !title().equals("January 2024"); i++) {
			click(R.id.but_prev);
		}
		assertEquals("January 2024", title());
		// Monday first: 1 January opens the first row.
		assertEquals(0, ((ViewGroup) cell(1).getParent()).indexOfChild(cell(1)));
		// The first cycle's fertile time in light blue, the peak days blue, the infertile time
		// yellow; the moon phases of 2024 on their days (full moon 25 January).
		assertEquals("lightblue", shown(1));
		assertEquals("lightblue moon_last_quarter", shown(4));
		assertEquals("lightblue moon_new", shown(11));
		assertEquals("blue", shown(12));
		assertEquals("blue", shown(13));
		assertEquals("yellow", shown(16));
		assertEquals("yellow moon_first_quarter", shown(18));
		assertEquals("yellow", shown(24));
		assertEquals("yellow moon_full", shown(25));

		// The next month: cycle 2 starts rose on 6 February.
		click(R.id.but_next);
		assertEquals("February 2024", title());
		assertEquals("yellow", shown(5));
		assertEquals("rosa", shown(6));

		// The month title leads back to today's month.
		click(R.id.monats_tv);
		Calendar today = Calendar.getInstance();
		assertEquals(today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + today.get(Calendar.YEAR), title());
	}
}
