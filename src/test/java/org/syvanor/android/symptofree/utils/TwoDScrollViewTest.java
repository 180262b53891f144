/*
 * Checks that TwoDScrollView scrolls on both axes as a finger drags over an oversized child and
 * keeps its scroll inside the child. A fixed-size child is laid out in a smaller exact-size
 * viewport. Touch events then go through dispatchTouchEvent, and the test asserts the scroll
 * offsets and the dragging flag after each step. The measure and layout calls must come before any
 * touch, since scrolling is bounded by the laid-out child's size.
 */
package org.syvanor.android.symptofree.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwoDScrollViewTest {

	private static MotionEvent touch(int action, float x, float y) {
		// Uses the current uptime as both the down time and the event time, with meta state 0; the
		// test relies only on the action and the coordinates.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** A 1000x500 child in a 200x100 view: drags move both ways, scrolling stays inside the child. */
	@Test
	public void dragsWithinTheChild() {
		TwoDScrollView view = new TwoDScrollView(RuntimeEnvironment.getApplication());
		// Reports 1000x500 whatever spec it gets, so the child is wider and taller than the
		// 200x100 viewport.
		View child = new View(RuntimeEnvironment.getApplication()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				setMeasuredDimension(1000, 500);
			}
		};
		view.addView(child);
		view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 100);
		// Shows the child kept its full measured width rather than being squeezed to the viewport.
		assertEquals(1000, child.getWidth());

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 90));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 90));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 60));
		assertTrue(view.mIsBeingDragged);
		// Net finger travel from the down point is 150→50 on x and 90→60 on y, so the content
		// moved 100 right and 30 down.
		assertEquals(100, view.getScrollX());
		assertEquals(30, view.getScrollY());
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 60));
		// Moving to x=250 would put scrollX at -100, so it is clamped to 0.
		assertEquals(0, view.getScrollX());
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 250, 60));
		assertFalse(view.mIsBeingDragged);

		view.scrollTo(5000, 5000);
		// The limits are child size minus viewport size: 1000-200 = 800 and 500-100 = 400.
		assertEquals(800, view.getScrollX());
		assertEquals(400, view.getScrollY());
	}
}
