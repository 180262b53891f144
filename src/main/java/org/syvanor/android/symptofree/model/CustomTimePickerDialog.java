package org.syvanor.android.symptofree.model;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * The time dialog of TimePickerFragment. A day's entry stores its time in half-hour slots
 * (HelperUtil.parseTime knows only ":00" and ":30"), so there the minute wheel offers just those
 * two; the reminder time takes any minute.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

	private final OnTimeSetListener listener;
	private final int minute;
	private final boolean reminderTimePicker;
	private TimePicker timePicker;
	private NumberPicker minutePicker;

	public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay,
			int minute, boolean is24HourView, boolean reminderTimePicker) {
		// The Holo theme gives the wheel (spinner) picker, whose minute wheel can be limited.
		super(context, AlertDialog.THEME_HOLO_LIGHT, listener, hourOfDay, minute, is24HourView);
		this.listener = listener;
		this.minute = minute;
		this.reminderTimePicker = reminderTimePicker;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!reminderTimePicker) {
			// The picker and its minute wheel carry the platform's ids "timePicker" and "minute".
			Resources system = Resources.getSystem();
			timePicker = (TimePicker) findViewById(system.getIdentifier("timePicker", "id", "android"));
			minutePicker = (NumberPicker) timePicker.findViewById(
					system.getIdentifier("minute", "id", "android"));
			// The picker's own listener would take the wheel position for the minute, and a step
			// from the first to the last position for a turn back over the hour.
			minutePicker.setOnValueChangedListener(null);
			minutePicker.setMinValue(0);
			minutePicker.setMaxValue(1);
			minutePicker.setDisplayedValues(new String[] { "00", "30" });
			minutePicker.setValue(minute >= 30 ? 1 : 0);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// For a day's entry the listener gets the minute of the chosen half hour, 0 or 30.
		if (!reminderTimePicker && which == BUTTON_POSITIVE) {
			listener.onTimeSet(timePicker, timePicker.getCurrentHour(), minutePicker.getValue() * 30);
		} else {
			super.onClick(dialog, which);
		}
	}
}
