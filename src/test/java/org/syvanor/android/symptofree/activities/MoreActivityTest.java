/*
 * Opens the More tab, index 4, through Tabs and checks that the bonus and blog links put a
 * BonusWebFragment into frame_more with the expected URL. It then checks that back leaves the web
 * page first, then the screen holding the link, then the menu for the home tab.
 */
package org.syvanor.android.symptofree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.fragments.BonusWebFragment;
import org.syvanor.android.symptofree.fragments.MoreFragment;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	@Before
	@After
	public void reset() throws Exception {
		Tabs.reset();
	}

	/**
	 * Checks that the web fragment is in place, settles so its load can run, then reads the last
	 * URL loaded by the fragment's root view, cast to WebView.
	 */
	private static String openedPage(MoreActivity more) throws Exception {
		assertTrue(more.getSupportFragmentManager().findFragmentById(R.id.frame_more) instanceof BonusWebFragment);
		Tabs.settle();
		return shadowOf((WebView) more.getSupportFragmentManager().findFragmentById(R.id.frame_more).getView())
				.getLastLoadedUrl();
	}

	/** The bonus and blog links open their pages in the web view; back returns to the menu, then home. */
	@Test
	public void webPagesAndBack() throws Exception {
		TabLayoutActivity host = Tabs.host();
		MoreActivity more = Tabs.open(host, 4);
		ListView menu = (ListView) more.findViewById(R.id.more_list_view);

		// Position 3 is clicked with a null view and id 3; it leads to a screen holding the bonus
		// link.
		menu.performItemClick(null, 3, 3);
		more.findViewById(R.id.bonus_syvanor_org).performClick();
		assertEquals("https://cycleapp.example/index.php?p=bonus&lang=en", openedPage(more));

		// Two backs: off the web page, then off the screen holding the link, back to the menu.
		more.onBackPressed();
		more.onBackPressed();
		// Looked up again because the menu fragment's view is rebuilt when it comes back from the
		// back stack, so the old ListView would be stale.
		menu = (ListView) more.findViewById(R.id.more_list_view);
		menu.performItemClick(null, 0, 0);
		more.findViewById(R.id.sympot_blog).performClick();
		assertEquals("https://blog.cycleapp.example/", openedPage(more));

		more.onBackPressed();
		more.onBackPressed();
		assertTrue(more.getSupportFragmentManager().findFragmentById(R.id.frame_more) instanceof MoreFragment);
		final boolean[] home = new boolean[1];
		host.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				home[0] = true;
			}
		});
		// Back from the menu itself clicks the first tab indicator, which the listener records.
		more.onBackPressed();
		assertTrue(home[0]);
	}
}
