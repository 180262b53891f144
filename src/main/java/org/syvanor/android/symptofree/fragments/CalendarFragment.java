/*
 * Shows a flipping month calendar whose displayed month lives in one shared Calendar, cal.
 * onCreate restores month and year from saved state, onResume labels the weekday headers and adds
 * the first month view, and the next, previous and month-title listeners change cal and post a new
 * view onto the flipper. onSaveInstanceState writes cal's year and month back out, closing the
 * loop with onCreate.
 */
package org.syvanor.android.symptofree.fragments;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.utils.CalendarViewFlipper;

public class CalendarFragment extends Fragment {

	private FragmentActivity activity;
	/**
	 * Month currently on screen; it is null until onCreate restores it or onResume creates it, and
	 * the click listeners mutate it in place.
	 */
	private Calendar cal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Only month and year are restored, on the first day, so that a month shorter than
		// today's day of the month does not roll over into the next one.
		if (savedInstanceState != null) {
			cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, savedInstanceState.getInt("month"));
			cal.set(Calendar.YEAR, savedInstanceState.getInt("year"));
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		return inflater.inflate(R.layout.fragment_calendar, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		((TextView)getView().findViewById(R.id.tv_monday)).setText(R.string.monday_short);
		((TextView)getView().findViewById(R.id.tv_tuesday)).setText(R.string.tuesday_short);
		((TextView)getView().findViewById(R.id.tv_wednesday)).setText(R.string.wednesday_short);
		((TextView)getView().findViewById(R.id.tv_thursday)).setText(R.string.thursday_short);
		((TextView)getView().findViewById(R.id.tv_friday)).setText(R.string.friday_short);
		((TextView)getView().findViewById(R.id.tv_saturday)).setText(R.string.saturday_short);
		((TextView)getView().findViewById(R.id.tv_sunday)).setText(R.string.sunday_short);

		// Without restored state the calendar opens on the current month.
		if (cal == null) {
			cal = Calendar.getInstance();
		}
		
		CalendarViewFlipper viewFlipper = (CalendarViewFlipper) getView().findViewById(R.id.viewFlipper1);
		
		viewFlipper.addCalendarView(cal);
				
		getView().findViewById(R.id.but_next).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks during a running flip are dropped, so cal never moves ahead of the month
				// actually shown.
				if (viewFlipper.animating) {
					return;
				}
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Calendar.add carries into the year and clamps the day, e.g. 31 January plus one
				// month gives 28 or 29 February, and December plus one gives January of the next
				// year.
				cal.add(Calendar.MONTH, 1);
				// Adding the view and flipping are posted to the flipper's message queue, so they
				// run after the click handler returns, in that order.
				viewFlipper.post(new Runnable() {
				    @Override
				    public void run() {
				    	viewFlipper.addCalendarView(cal);				    
				    	viewFlipper.showNext();
				    }
				  }); 
			}
		});
		
		getView().findViewById(R.id.but_prev).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (viewFlipper.animating) {
					return;
				}
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				cal.add(Calendar.MONTH, -1);

				viewFlipper.post(new Runnable() {
				    @Override
				    public void run() {
				    	viewFlipper.addCalendarView(cal);				    				    	
						// Previous also calls showNext after adding the view, so the direction of
						// travel comes only from the month already written into cal.
						viewFlipper.showNext();
				    }
				  }); 
			}
		});
		
		getView().findViewById(R.id.monats_tv).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (viewFlipper.animating) {
					return;
				}
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				viewFlipper.post(new Runnable() {
				    @Override
				    public void run() {
						// Replaces cal with a fresh instance at the current date, jumping straight
						// back to today's month from wherever the user had navigated.
						cal = Calendar.getInstance();
				    	viewFlipper.addCalendarView(cal);				    				    	
						viewFlipper.showNext();
				    }
				  }); 
			}
		});
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

    	// State can be saved before onResume has ever run, so cal may still be null here; the
    	// current month is used then.
    	if (cal == null) {
    		cal = Calendar.getInstance();
    	}
    	// Only year and zero-based month are stored, matching the two keys onCreate reads back.
    	outState.putInt("year", cal.get(Calendar.YEAR));
    	outState.putInt("month", cal.get(Calendar.MONTH));

	    super.onSaveInstanceState(outState);
    }
	
}
