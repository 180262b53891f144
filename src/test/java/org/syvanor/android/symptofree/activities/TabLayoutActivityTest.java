/*
 * Opens each of the five tabs through Tabs.host and Tabs.open and checks the first fragment in the
 * tab's frame, with or without days stored by Tabs.userWithDays. It also checks the jump to a
 * given day's graph and how the host handles the PDF permission result. Tabs.reset runs around
 * every test, so stored days and singletons do not reach the next test.
 */
package org.syvanor.android.symptofree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixdalio.syengine.SyvanorDay;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.fragments.CalendarFragment;
import org.syvanor.android.symptofree.fragments.GraphFragment;
import org.syvanor.android.symptofree.fragments.HomeFragment;
import org.syvanor.android.symptofree.fragments.LoadingFragment;
import org.syvanor.android.symptofree.fragments.MoreFragment;
import org.syvanor.android.symptofree.fragments.NewUserHomeFragment;

/** Each tab's screen opens with its first fragment. */
@RunWith(RobolectricTestRunner.class)
public class TabLayoutActivityTest {

	@Before
	@After
	public void reset() throws Exception {
		Tabs.reset();
	}

	@Test
	public void homeOfNewUser() throws Exception {
		// With no user and no days the home tab shows NewUserHomeFragment.
		HomeActivity home = Tabs.open(Tabs.host(), 0);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_frame) instanceof NewUserHomeFragment);
	}

	@Test
	public void homeWithDays() throws Exception {
		Tabs.userWithDays();
		HomeActivity home = Tabs.open(Tabs.host(), 0);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_frame) instanceof HomeFragment);
		// The daily sync (on by default) runs first; its failure without a server leaves the days.
		TextView cycleDay = (TextView) home.findViewById(R.id.cycle_day_text);
		// Waits, up to 20 s, until the text is filled, because it is set only after background
		// work.
		Tabs.settle(() -> cycleDay.getText().length() > 0);
		// Bleeding is stored from 10 days ago, so that day is cycle day 1 and today, ten days
		// later, is cycle day 11.
		assertEquals("Cycle 1, cycle day 11", cycleDay.getText().toString());
	}

	@Test
	public void calendarOfToday() throws Exception {
		CalendarActivity calendar = Tabs.open(Tabs.host(), 1);
		assertTrue(calendar.getSupportFragmentManager().findFragmentById(R.id.calendar_frame) instanceof CalendarFragment);
		Calendar today = Calendar.getInstance();
		// The title is today's long month name and year in the default locale.
		assertEquals(today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + today.get(Calendar.YEAR),
				((TextView) calendar.findViewById(R.id.monats_tv)).getText().toString());
	}

	@Test
	public void graphOfTodaysCycle() throws Exception {
		Tabs.userWithDays();
		GraphActivity graph = Tabs.open(Tabs.host(), 2);
		Tabs.settle();
		GraphFragment fragment = graph.getFragment();
		// The graph opens on cycle index 0, the cycle holding today.
		assertEquals(0, fragment.getArguments().getInt("cycle"));
	}

	@Test
	public void moreMenu() throws Exception {
		MoreActivity more = Tabs.open(Tabs.host(), 4);
		assertTrue(more.getSupportFragmentManager().findFragmentById(R.id.frame_more) instanceof MoreFragment);
		// The More menu's adapter holds seven entries.
		assertEquals(7, ((ListView) more.findViewById(R.id.more_list_view)).getAdapter().getCount());
	}

	/** A saved day in another tab shows that day's cycle in the graph, scrolled to the day. */
	@Test
	public void showGraphAtDaypos() throws Exception {
		Tabs.userWithDays();
		TabLayoutActivity host = Tabs.host();
		GraphActivity graph = Tabs.open(host, 2);
		Tabs.settle();
		// Three days ago is cycle day 8: day -10 is day 1, so day -3 is day 8, as the argument
		// check below shows.
		host.showGraphAtDaypos((short) (SyvanorDay.getTodayNumber() - 3));

		// Showing a day's graph also switches the host to the graph tab.
		assertEquals(2, host.getTabHost().getCurrentTab());
		Fragment loading = graph.getSupportFragmentManager().findFragmentById(R.id.graph_frame);
		assertTrue(loading instanceof LoadingFragment);
		assertEquals(0, loading.getArguments().getInt("cycle"));
		assertEquals(8, loading.getArguments().getInt("day"));
		// Its count of the cycle's days ends within this test, not in the next one.
		Tabs.settle();
	}

	/** Only a granted storage permission lets the graph show its PDF on resume. */
	@Test
	public void pdfPermissionResult() {
		TabLayoutActivity host = Tabs.host();
		// The flag is static, so it is set false first, letting the result alone decide, and it is
		// reset at the end so it does not reach other tests.
		GraphFragment.showPdfAfterPermissionDialog = false;
		host.onRequestPermissionsResult(GraphFragment.GRAPH_PDF_PERMISSION_CODE,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(GraphFragment.showPdfAfterPermissionDialog);
		host.onRequestPermissionsResult(GraphFragment.GRAPH_PDF_PERMISSION_CODE,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(GraphFragment.showPdfAfterPermissionDialog);
		GraphFragment.showPdfAfterPermissionDialog = false;
	}
}
