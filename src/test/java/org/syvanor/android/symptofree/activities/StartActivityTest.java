/*
 * Starts StartActivity under Robolectric and checks that it starts TabLayoutActivity and finishes
 * itself.
 */
package org.syvanor.android.symptofree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/** After a new account the user goes on into the tabs. */
	@Test
	public void leadsIntoTheTabs() {
		// setup takes the activity through create, start and resume; the started intent is then
		// read from its shadow.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(TabLayoutActivity.class.getName(),
				shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.isFinishing());
	}
}
