package org.syvanor.android.symptofree.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.syvanor.android.stubs.LocalServers;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.activities.GraphActivity;
import org.syvanor.android.symptofree.activities.TabLayoutActivity;
import org.syvanor.android.symptofree.utils.DataBox;
import org.syvanor.android.symptofree.utils.EngineUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/** The graph tab (jobs J10, J13): today's cycle, its popups, the cycle list and the PDF export. */
@RunWith(RobolectricTestRunner.class)
public class GraphFragmentTest {

	private final short today = SyvanorDay.getTodayNumber();
	private TabLayoutActivity host;
	private GraphActivity graph;

	@Before
	@After
	public void reset() throws Exception {
		Tabs.reset();
	}

	/**
	 * Two cycles up to today, saved as the day entry saves them: bleeding (GU3) starts cycle 1 50
	 * days ago and cycle 2 14 days ago; mucus rises to the peak, then three high temperatures; a
	 * smiley note 2 days ago, a note of only "#:" 12 days ago. Both cycles use temperature method
	 * 1, as set in the cycle settings.
	 * Then the graph tab is opened.
	 */
	private void openGraphOfTwoCycles() throws Exception {
		SyvanorDataProviderDB db = SyvanorDataProviderDB.getSimpleUniqueInstance(RuntimeEnvironment.getApplication());
		db.createNewUser("user@example.org", "secret", "installation");
		for (int d = -50; d <= 0; d++) {
			int c = d < -14 ? d + 50 : d + 14;
			int peak = d < -14 ? 12 : 6;
			SyvanorDay day = db.getDayAt((short) (today + d));
			day.setInputDataField((byte) 3, (byte) 15);
			day.setInputDataField((byte) 2, (byte) (c > peak ? 14 : 8));
			day.setInputDataField((byte) 0, (byte) (c < 2 ? 3 : c == 2 ? 2 : c == 3 ? 1 : 0));
			day.setInputDataField((byte) 1, (byte) (c > peak ? 4 : c > peak - 2 ? 2 : c > peak - 4 ? 1 : 0));
			if (d == -2) {
				day.setRemark("#:)");
			}
			if (d == -12) {
				day.setRemark("#:");
			}
			db.updateCalcRangeWithDay(day.dayPos);
			day.markModified();
			db.saveOrUpdateDay(day);
		}
		new EngineUtil(RuntimeEnvironment.getApplication()).calculate();
		for (int nb = 1; nb <= 2; nb++) {
			SyvanorCycle cycle = db.getCycle(nb, false);
			cycle.tempMethod = 1;
			db.updateCycle(cycle);
		}
		host = Tabs.host();
		graph = Tabs.open(host, 2);
	}

	private ViewGroup scrollView() {
		return (ViewGroup) ((ViewGroup) graph.getFragment().getView()).getChildAt(2);
	}

	/** The cell of a row (0 day numbers, 1-10 temperatures, 11 grey bar, 12-18 icons) and column. */
	private View cell(int row, int column) {
		return ((ViewGroup) ((TableLayout) scrollView().getChildAt(0)).getChildAt(row)).getChildAt(column);
	}

	private String icon(int row, int column) {
		return res(((ImageView) cell(row, column)).getDrawable());
	}

	private static String res(Drawable drawable) {
		return drawable == null ? null : RuntimeEnvironment.getApplication().getResources()
				.getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
	}

	private TextView cycleNr() {
		return (TextView) ((ViewGroup) graph.getFragment().getView()).getChildAt(0);
	}

	private int cellWidth() {
		return graph.getResources().getDimensionPixelSize(R.dimen.graph_cell_width);
	}

	/** The first temperature label of the left column. */
	private String topTemperature() {
		ViewGroup labels = (ViewGroup) ((ViewGroup) ((ViewGroup) graph.getFragment().getView()).getChildAt(1)).getChildAt(0);
		return ((TextView) labels.getChildAt(0)).getText().toString();
	}

	/** The graph tab is paused and resumed, as when a dialog or another tab came in between. */
	private void pauseAndResume() throws InterruptedException {
		Screens.show(graph);
		Tabs.settle();
	}

	/**
	 * Drags the graph by dx per move, a little over a second between moves, until another cycle
	 * loads (at most 10 moves).
	 */
	private void drag(float dx) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		float x = 128;
		scrollView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		GraphFragment shown = graph.getFragment();
		int moves = 0;
		while (graph.getFragment() == shown && moves < 10) {
			x += dx;
			moves++;
			scrollView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 200, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		}
		Tabs.settle();
	}

	@Test
	public void todaysCycleDrawnAndScrolledToToday() throws Exception {
		openGraphOfTwoCycles();
		Tabs.settle();
		assertEquals("2", cycleNr().getText().toString());

		// Day numbers over at least 30 columns, weekends coloured; 10 temperature rows on this
		// small screen, the grey bar and the 7 icon rows.
		assertEquals(19, ((TableLayout) scrollView().getChildAt(0)).getChildCount());
		assertEquals(30, ((ViewGroup) cell(0, 0).getParent()).getChildCount());
		for (int i = 0; i < 15; i++) {
			assertEquals("" + (i + 1), ((TextView) cell(0, i)).getText().toString());
			DayOfWeek weekday = LocalDate.of(2000, 1, 1).plusDays(today - 14 + i).getDayOfWeek();
			assertEquals(weekday == DayOfWeek.SATURDAY ? "graphborder_saturday" : weekday == DayOfWeek.SUNDAY
					? "graphborder_sunday" : "graphborder_white", res(cell(0, i).getBackground()));
		}
		// Phase borders: rose bleeding, light blue, blue peak time, the light blue/yellow step into
		// the infertile time, white after today.
		String[] borders = { "rosa", "rosa", "rosa", "lightblue", "lightblue", "blue", "blue", "lightblue",
				"lightblue", "lightblue_yellow", "yellow", "yellow", "yellow", "yellow", "yellow", "white" };
		for (int i = 0; i < borders.length; i++) {
			assertEquals("graphborder_" + borders[i], res(cell(1, i).getBackground()));
			assertEquals("graphborder_" + borders[i], res(cell(14, i).getBackground()));
		}
		assertEquals("regle_max", icon(12, 0));
		assertEquals("regle_moyen", icon(12, 2));
		assertEquals("regle_min", icon(12, 3));
		assertNull(icon(12, 4));
		assertEquals("doring_rotzer", icon(13, 5));
		assertEquals("jour_sommet", icon(13, 6));
		assertEquals("elixir_max", icon(14, 6));
		assertEquals("rien", icon(14, 7));
		assertEquals("happy", icon(18, 12));
		assertEquals("note", icon(18, 2));

		// Today (cycle day 15, column 14) is within the shown part.
		int scrollX = scrollView().getScrollX();
		assertTrue(scrollX + " " + scrollView().getWidth(),
				scrollX <= 14 * cellWidth() && 15 * cellWidth() <= scrollX + scrollView().getWidth());

		// The curve joins the 15 days; the three high temperatures get stars, the others dots.
		Canvas canvas = new Canvas(Bitmap.createBitmap(960, 480, Bitmap.Config.ARGB_8888));
		scrollView().draw(canvas);
		assertEquals(3, shadowOf(canvas).getDescription().split("drawable/etoile_pleine", -1).length - 1);
		assertEquals(12, shadowOf(canvas).getCirclePaintHistoryCount());
		assertTrue(shadowOf(canvas).getLinePaintHistoryCount() >= 14);

		// A unit changed in the preferences reloads the graph with the other labels.
		assertTrue(topTemperature().endsWith(" °C"));
		DataBox fahrenheit = new DataBox();
		fahrenheit.setInt("useFahrenheit", 1);
		SyvanorDataProviderDB.getSimpleUniqueInstance(graph).updatePreferences(fahrenheit);
		pauseAndResume();
		assertTrue(topTemperature().endsWith(" °F"));
	}

	@Test
	public void dayPopupLeadsToEntryAndFutureDayIsRefused() throws Exception {
		openGraphOfTwoCycles();
		Tabs.settle();
		cell(5, 2).performClick();
		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		LocalDate day3 = LocalDate.of(2000, 1, 1).plusDays(today - 12);
		String title = shadowOf(popup).getTitle().toString();
		assertTrue(title, title.startsWith(day3.getDayOfMonth() + ". ") && title.endsWith(day3.getYear() + "  07:00, cycle day 3"));
		assertEquals("3 days until the first possibly fertile day (Doering day).",
				((TextView) popup.findViewById(R.id.tv_daymessage)).getText().toString());
		popup.findViewById(R.id.button1).performClick();
		assertFalse(popup.isShowing());
		CycleEntryFragment entry = (CycleEntryFragment) graph.getSupportFragmentManager().findFragmentById(R.id.graph_frame);
		assertEquals(today - 12, entry.getArguments().getShort("dayPos"));
		assertEquals("#:", ((TextView) graph.findViewById(R.id.tv_notes)).getText().toString());

		graph.onBackPressed();
		cell(5, 20).performClick();
		popup = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(graph.getString(R.string.s2222), ((TextView) popup.findViewById(R.id.tv_daymessage)).getText().toString());
		assertEquals(View.GONE, popup.findViewById(R.id.button1).getVisibility());
	}

	@Test
	public void otherCyclesFromListEdgesAndSavedDay() throws Exception {
		openGraphOfTwoCycles();
		Tabs.settle();
		cycleNr().performClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Cycle 1  (36 days)", list.getAdapter().getItem(0));
		assertEquals("Cycle 2  (15 days)", list.getAdapter().getItem(1));
		((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).performClick();
		TextView loading = graph.findViewById(R.id.loadingTV);
		Tabs.settle();
		assertEquals("Loading Cycle 1  (36 days)...", loading.getText().toString());
		assertEquals("1", cycleNr().getText().toString());
		assertEquals(36, ((ViewGroup) cell(0, 0).getParent()).getChildCount());

		// Dragging on past the right edge for over a second loads the next cycle, past the left
		// edge the previous one.
		scrollView().scrollTo(36 * cellWidth(), 0);
		drag(-40);
		assertEquals("2", cycleNr().getText().toString());
		drag(40);
		assertEquals("1", cycleNr().getText().toString());

		// After a day is saved, the graph shows that day's cycle scrolled to it (cycle 2, day 6).
		host.showGraphAtDaypos((short) (today - 9));
		Tabs.settle();
		assertEquals("2", cycleNr().getText().toString());
		assertEquals(cellWidth(), scrollView().getScrollX());
	}

	/** Chooses PDF for cycle 2 in the cycle list. */
	private void choosePdf() {
		cycleNr().performClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(1).performClick();
	}

	@Test
	public void pdfAfterPermissionDownloadedAndHandedToViewer() throws Exception {
		LocalServers.start();
		try {
			ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("application/pdf");
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
			openGraphOfTwoCycles();
			Tabs.settle();
			choosePdf();
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
					shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);

			// The user grants it; the dialog had paused the tabs, the graph resumes.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			host.onRequestPermissionsResult(GraphFragment.GRAPH_PDF_PERMISSION_CODE,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
			pauseAndResume();

			File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cycle_2_syvanor.pdf");
			String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
			assertTrue(content.startsWith("%PDF-"));
			assertTrue(content.contains("(Cycle 2)"));
			Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("application/pdf", view.getType());
			assertEquals(Uri.parse("content://org.syvanor.android.symptofree.fileprovider/download/cycle_2_syvanor.pdf"), view.getData());
			assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		} finally {
			LocalServers.stop();
		}
	}

	@Test
	public void pdfWithoutViewerOpensWebViewer() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openGraphOfTwoCycles();
		Tabs.settle();
		choosePdf();
		BonusWebFragment web = (BonusWebFragment) graph.getSupportFragmentManager().findFragmentById(R.id.graph_frame);
		assertTrue(web.getArguments().getString("url").startsWith(
				"https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fcycleapp.example%2Fcode%2Fgen-pdf.php%3Fc%3D2%26s%3D"
						+ (today - 14) + "%26e%3D" + today + "%26r%3D"));
	}

	@Test
	public void noPremiumAccountGetsNoPdf() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("no_premium_account", true).commit();
		openGraphOfTwoCycles();
		Tabs.settle();
		choosePdf();
		assertEquals(graph.getString(R.string.no_premium_account), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host).getLastRequestedPermission());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(graph.getFragment());
	}
}
