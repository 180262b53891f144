package org.syvanor.android.symptofree.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A scroll view for one child that may be wider and higher than the view itself, as the graph
 * is. Dragging and flinging move it in both directions, always through scrollTo, which keeps the
 * child inside the view.
 */
public class TwoDScrollView extends FrameLayout {

	/** True while a finger drags the content. */
	protected boolean mIsBeingDragged = false;

	private OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private float mLastX;
	private float mLastY;
	private int mTouchSlop;
	private int mMinimumVelocity;
	private int mMaximumVelocity;

	public TwoDScrollView(Context context) {
		super(context);
		init(context);
	}

	public TwoDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TwoDScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * The child takes the size it wants in both directions, not the size of this view.
	 */
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	/**
	 * Takes the gesture from the child once the finger has moved further than a tap, or at once
	 * when it stops a fling.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = ev.getX();
				mLastY = ev.getY();
				mIsBeingDragged = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - mLastX) > mTouchSlop
						|| Math.abs(ev.getY() - mLastY) > mTouchSlop) {
					mIsBeingDragged = true;
					mLastX = ev.getX();
					mLastY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mScroller.abortAnimation();
				mLastX = ev.getX();
				mLastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				int deltaX = (int) (mLastX - ev.getX());
				int deltaY = (int) (mLastY - ev.getY());
				if (!mIsBeingDragged
						&& (Math.abs(deltaX) > mTouchSlop || Math.abs(deltaY) > mTouchSlop)) {
					mIsBeingDragged = true;
				}
				if (mIsBeingDragged) {
					// Each move is handed to scrollTo, also at an edge, where it cannot move on.
					mLastX = ev.getX();
					mLastY = ev.getY();
					scrollBy(deltaX, deltaY);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mIsBeingDragged) {
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int velocityX = (int) mVelocityTracker.getXVelocity();
					int velocityY = (int) mVelocityTracker.getYVelocity();
					if (Math.abs(velocityX) > mMinimumVelocity || Math.abs(velocityY) > mMinimumVelocity) {
						View child = getChildAt(0);
						mScroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY,
								0, Math.max(0, child.getWidth() - getWidth()),
								0, Math.max(0, child.getHeight() - getHeight()));
						postInvalidateOnAnimation();
					}
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				break;
		}
		return true;
	}

	/**
	 * Moves on a running fling, one step per frame.
	 */
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	/**
	 * Keeps the child inside the view: x from 0 to child width minus view width, the same for y.
	 */
	@Override
	public void scrollTo(int x, int y) {
		View child = getChildAt(0);
		x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
		y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
		super.scrollTo(x, y);
	}
}
