/*
 * Checks that the bundled moon table loads completely and that CalendarMoon.checkMoons gives the
 * expected phase code for known dates. It also checks that the built-in clip and the two star
 * bitmaps can be read from the app's resources.
 */
package org.syvanor.android.symptofree.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

@RunWith(RobolectricTestRunner.class)
public class CalendarMoonTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private int moonOn(int year, int month, int day) {
		// Clearing the fields and using UTC noon keeps the date the same in any machine zone, so
		// the lookup cannot slip to a neighbouring day.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month, day, 12, 0);
		return CalendarMoon.checkMoons(cal, context);
	}

	@Test
	public void moonTableHoldsEveryPhaseFrom2000To2037() {
		// Every line of res/raw/moon ran: a bad line would stop the rest.
		assertEquals(1880, SyvanorDataProviderDB.getSimpleUniqueInstance(context).getAllMoons().length);
		// Codes as the calendar icons use them: 1 new, 2 first quarter, 3 full, 4 last quarter. A
		// 0 is returned on a day without an event, such as the day after the full moon of 25
		// January 2024.
		assertEquals(1, moonOn(2000, Calendar.JANUARY, 6));
		assertEquals(3, moonOn(2024, Calendar.JANUARY, 25));
		assertEquals(0, moonOn(2024, Calendar.JANUARY, 26));
		assertEquals(1, moonOn(2024, Calendar.APRIL, 8));
		assertEquals(2, moonOn(2024, Calendar.APRIL, 15));
		assertEquals(4, moonOn(2037, Calendar.DECEMBER, 29));
	}

	@Test
	public void easyClipAndStarBitmapsLoad() throws Exception {
		// VideoFragment and ManualFragment hand this fixed URI to VideoActivity.
		InputStream in = context.getContentResolver().openInputStream(
				Uri.parse("android.resource://org.syvanor.android.symptofree/2131361793"));
		// The read must return exactly 8 bytes. Bytes 4 to 7 must spell the tag checked next,
		// which shows the URI leads to the clip's data and not to an empty stream.
		byte[] head = new byte[8];
		assertEquals(8, in.read(head));
		assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
		// GraphFragment's MyScrollView needs both stars as bitmaps.
		assertNotNull(BitmapFactory.decodeResource(context.getResources(), R.drawable.etoile_cruse));
		assertNotNull(BitmapFactory.decodeResource(context.getResources(), R.drawable.etoile_pleine));
	}
}
