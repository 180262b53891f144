package org.syvanor.android.symptofree.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDay;

import java.util.Calendar;
import java.util.Locale;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.fragments.CalendarFragment;
import org.syvanor.android.symptofree.fragments.CycleEntryFragment;
import org.syvanor.android.symptofree.fragments.CycleSettingsFragment;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/**
 * The month view of CalendarFragment: a Monday-first grid of the month's days, each coloured by
 * its phase as in the graph, today in bold and underlined, and the moon phases. A tap on a day
 * opens its entry. CalendarFragment adds each month it turns to and then calls showNext.
 */
public class CalendarViewFlipper extends ViewFlipper {

	/** Moon icons by the phase code of CalendarMoon.checkMoons. */
	private static final int[] MOONS = { R.drawable.moon_new, R.drawable.moon_first_quarter,
			R.drawable.moon_full, R.drawable.moon_last_quarter };

	/** True while a month slides in; CalendarFragment ignores the buttons meanwhile. */
	public boolean animating = false;

	public CalendarViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds the month of cal behind the shown one, so showNext slides it in: from the right for a
	 * later month, from the left for an earlier one. The shown month itself is built anew in its
	 * place, as on a resume.
	 */
	public void addCalendarView(Calendar cal) {
		int month = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);

		// Only the shown month is kept. Without animations, no removal slides anything.
		setInAnimation(null);
		setOutAnimation(null);
		View shown = getCurrentView();
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i) != shown) {
				removeViewAt(i);
			}
		}
		if (shown != null) {
			int shownMonth = (Integer) shown.getTag();
			if (shownMonth == month) {
				removeView(shown);
			} else {
				int from = month > shownMonth ? 1 : -1;
				Animation in = slide(from, 0);
				in.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						animating = true;
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						animating = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				setInAnimation(in);
				setOutAnimation(slide(0, -from));
			}
		}
		addView(monthView(cal, month));

		// The month title of the fragment: HelperUtil knows the French, German and Italian names,
		// other languages take the platform's.
		Locale locale = AppHelper.getLocale(getContext());
		String name = HelperUtil.getMonthName(cal.get(Calendar.MONTH), locale.getLanguage());
		if (name.equals("")) {
			name = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
		}
		View root = (View) getParent();
		while (root.findViewById(R.id.monats_tv) == null) {
			root = (View) root.getParent();
		}
		((TextView) root.findViewById(R.id.monats_tv)).setText(name + " " + cal.get(Calendar.YEAR));
	}

	/**
	 * A horizontal slide by whole widths, e.g. from 1 to 0 comes in from the right.
	 */
	private Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0);
		animation.setDuration(300);
		return animation;
	}

	private View monthView(Calendar cal, int month) {
		Context context = getContext();
		LinearLayout grid = new LinearLayout(context);
		grid.setOrientation(LinearLayout.VERTICAL);
		grid.setTag(month);

		// Midday, so the day number (counted in standard time) is the same in daylight saving time.
		Calendar day = (Calendar) cal.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		day.set(Calendar.HOUR_OF_DAY, 12);
		// Columns run Monday 0 to Sunday 6; DAY_OF_WEEK counts Sunday 1 to Saturday 7.
		int firstColumn = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
		int weeks = (firstColumn + days + 6) / 7;

		LinearLayout row = null;
		for (int cell = 0; cell < weeks * 7; cell++) {
			if (cell % 7 == 0) {
				row = new LinearLayout(context);
				grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			}
			View cellView;
			if (cell < firstColumn || cell >= firstColumn + days) {
				cellView = new View(context);
			} else {
				day.set(Calendar.DAY_OF_MONTH, cell - firstColumn + 1);
				cellView = dayView(day);
			}
			row.addView(cellView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		return grid;
	}

	private View dayView(Calendar dayCal) {
		Context context = getContext();
		final short pos = HelperUtil.getDayForDate(dayCal);
		SyvanorDay day = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getDayAt(pos);

		LinearLayout cellView = new LinearLayout(context);
		cellView.setOrientation(LinearLayout.VERTICAL);
		cellView.setGravity(Gravity.CENTER_HORIZONTAL);
		// The phase colours of the graph; days the engine has not reached stay white.
		switch (day.getOutputVar(SyvanorDay.OUT_PHASE)) {
			case SyvanorDay.PHASE_ROSE:
			case SyvanorDay.PHASE_ROSE_MAX:
				cellView.setBackgroundResource(R.drawable.graphborder_rosa);
				break;
			case SyvanorDay.PHASE_BLEUE:
				cellView.setBackgroundResource(R.drawable.graphborder_lightblue);
				break;
			case SyvanorDay.PHASE_JAUNE:
				cellView.setBackgroundResource(R.drawable.graphborder_yellow);
				break;
			case SyvanorDay.PHASE_BLEUE_MAX:
				cellView.setBackgroundResource(R.drawable.graphborder_blue);
				break;
			default:
				cellView.setBackgroundResource(R.drawable.graphborder_white);
		}

		TextView number = new TextView(context);
		number.setText(String.valueOf(dayCal.get(Calendar.DAY_OF_MONTH)));
		if (pos == SyvanorDay.getTodayNumber()) {
			number.setTypeface(number.getTypeface(), Typeface.BOLD);
			number.setPaintFlags(number.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		cellView.addView(number);

		// Phase codes: 1 new moon, 2 first quarter, 3 full moon, 4 last quarter; 0 no moon event.
		int moon = CalendarMoon.checkMoons(dayCal, context);
		if (moon > 0) {
			ImageView moonView = new ImageView(context);
			moonView.setImageResource(MOONS[moon - 1]);
			int size = (int) (16 * getResources().getDisplayMetrics().density);
			cellView.addView(moonView, new LinearLayout.LayoutParams(size, size));
		}

		cellView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDay(pos);
			}
		});
		return cellView;
	}

	private void openDay(short pos) {
		FragmentActivity activity = (FragmentActivity) getContext();

		// Days to come cannot be entered: the graph's notice, shown through the tab activity.
		if (pos > SyvanorDay.getTodayNumber()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity.getParent());
			View popup = activity.getLayoutInflater().inflate(R.layout.graph_popup, null);
			builder.setTitle("");
			((TextView) popup.findViewById(R.id.tv_daymessage)).setText(R.string.s2222);
			popup.findViewById(R.id.button1).setVisibility(View.GONE);
			builder.setView(popup);
			AlertDialog alert = builder.create();
			alert.getWindow().setGravity(Gravity.BOTTOM);
			alert.show();
			return;
		}

		SyvanorDataProviderDB db = SyvanorDataProviderDB.getSimpleUniqueInstance(activity);
		Fragment fragment;
		Bundle bundle = new Bundle();
		if (db.getCycleCount() < 1) {
			// A new user first sets up her first cycle, starting on the tapped day; from there the
			// settings lead on to that day's entry.
			fragment = new CycleSettingsFragment();
			bundle.putShort("cyclenr", (short) 1);
			bundle.putShort("dayPos", pos);
			bundle.putBoolean("firstEntry", true);
			bundle.putBoolean("firstStartNewUser", true);
		} else {
			// As on the home screen and the graph: in a cycle without a temperature method the
			// cycle settings come first. A day outside every cycle is entered directly.
			SyvanorDay day = db.getDayAt(pos);
			SyvanorCycle cycle = db.getCycle(day.getCycleNumber(), false, false);
			if (cycle != null && cycle.tempMethod == 0) {
				fragment = new CycleSettingsFragment();
				bundle.putShort("cyclenr", day.getCycleNumber());
			} else {
				fragment = new CycleEntryFragment();
				bundle.putShort("dayPos", pos);
			}
		}
		fragment.setArguments(bundle);

		// The calendar fills the calendar tab's frame, or the home tab's during the first start.
		FragmentManager fm = activity.getSupportFragmentManager();
		View container = (View) getParent();
		while (!(fm.findFragmentById(container.getId()) instanceof CalendarFragment)) {
			container = (View) container.getParent();
		}
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(container.getId(), fragment);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}
}
