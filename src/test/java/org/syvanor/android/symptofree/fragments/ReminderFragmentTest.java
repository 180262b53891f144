/*
 * Checks the reminder screen of the More tab together with the services it drives, under
 * Robolectric. Leaving the screen stores the reminder settings in the default shared preferences
 * and starts SchedulingService. runStartedService then runs the service the app started, as the
 * system would, and alarmsFor picks from the shadow alarm manager the alarms whose pending intent
 * targets a given service. The reminder alarm is the one that starts NotificationService, which
 * posts a notification or starts PopUpActivity depending on the stored choice. Tabs.reset runs
 * before and after every test, so each one starts from a new install.
 */
package org.syvanor.android.symptofree.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixdalio.syengine.SyvanorDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.activities.MoreActivity;
import org.syvanor.android.symptofree.activities.PopUpActivity;
import org.syvanor.android.symptofree.activities.TabLayoutActivity;
import org.syvanor.android.symptofree.services.NotificationService;
import org.syvanor.android.symptofree.services.SchedulingService;
import org.syvanor.android.symptofree.utils.HelperUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

@RunWith(RobolectricTestRunner.class)
public class ReminderFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the application's alarm manager, which records the alarms that are set so the
	 * tests can inspect and fire them.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before
	@After
	public void reset() throws Exception {
		Tabs.reset();
	}

	/** Runs the service the app started last, as the system would, until it stops itself. */
	private static void runStartedService(Class<? extends Service> type) throws Exception {
		// Each call consumes one recorded start request; the assertion fails if that request was
		// for some other service.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// startCommand runs onStartCommand with flags 0 and start id 1; any work the service
		// finishes later is waited for below.
		Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		// Polls up to 100 times with 50 ms between tries, about five seconds, idling the main
		// looper each time so that posted work reaches the service before it stops itself.
		for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** The alarms that start the given service. */
	private List<ScheduledAlarm> alarmsFor(Class<?> type) {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Matches on the component class name of the intent saved in the alarm's pending
			// intent; alarms for other components are skipped.
			if (type.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				found.add(alarm);
			}
		}
		return found;
	}

	/** A reminder time one to two minutes ahead, still today. */
	private static Calendar aheadToday() throws InterruptedException {
		Calendar at = Calendar.getInstance();
		// The picker keeps only hour and minute, so adding two minutes makes the reminder fall one
		// to two minutes from now once the seconds are dropped.
		at.add(Calendar.MINUTE, 2);
		// Past midnight the time would belong to the next day, while the test compares the alarm
		// against this calendar's date, so it waits three minutes into the new day and tries
		// again.
		if (at.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
			Thread.sleep(3 * 60 * 1000);
			return aheadToday();
		}
		return at;
	}

	/**
	 * A new install has no reminder, and the screen shows it off. Turned on with a time from the
	 * time dialog, leaving the screen stores it and starts the scheduling, which sets the alarm of
	 * the notification; turned off, the next scheduling cancels it.
	 */
	@Test
	public void scheduledAndCancelled() throws Exception {
		// The app answers the boot broadcast by setting its SchedulingService alarms.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The 30-minute repeat from now and the start 5 seconds later, which is fired here.
		assertEquals(2, alarmsFor(SchedulingService.class).size());
		// Index 1 is the start alarm; the service it starts finds no reminder turned on and so
		// sets no notification alarm.
		alarms.fireAlarm(alarmsFor(SchedulingService.class).get(1));
		runStartedService(SchedulingService.class);
		assertTrue(alarmsFor(NotificationService.class).isEmpty());

		MoreActivity more = PreferencesFragmentTest.openEntry(2);
		CheckBox on = (CheckBox) more.findViewById(R.id.cb_reminder_on);
		assertFalse(on.isChecked());
		on.performClick();
		Calendar at = aheadToday();
		((View) more.findViewById(R.id.tv_Time).getParent().getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker inside the platform TimePickerDialog is looked up by its framework id
		// "timePicker".
		TimePicker picker = (TimePicker) dialog.findViewById(app.getResources().getIdentifier("timePicker", "id", "android"));
		picker.setHour(at.get(Calendar.HOUR_OF_DAY));
		picker.setMinute(at.get(Calendar.MINUTE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The screen shows and stores the time as zero-padded 24-hour HH:mm, so 9:05 becomes
		// "09:05".
		String time = String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		assertEquals(time, ((TextView) more.findViewById(R.id.tv_Time)).getText().toString());

		// Back stores reminderon and remindertime and starts the scheduling, whose repeat alarm
		// stays at 30 minutes.
		more.onBackPressed();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("reminderon", false));
		assertEquals(time, prefs.getString("remindertime", null));
		ScheduledAlarm repeat = alarmsFor(SchedulingService.class).get(0);
		assertEquals(30 * 60 * 1000, repeat.interval);
		runStartedService(SchedulingService.class);
		ScheduledAlarm reminder = alarmsFor(NotificationService.class).get(0);
		// The stored time has only minute precision, so seconds are zeroed and both sides are
		// compared in whole seconds.
		at.set(Calendar.SECOND, 0);
		assertEquals(at.getTimeInMillis() / 1000, reminder.triggerAtTime / 1000);

		((ListView) more.findViewById(R.id.more_list_view)).performItemClick(null, 2, 2);
		more.findViewById(R.id.cb_reminder_on).performClick();
		more.onBackPressed();
		runStartedService(SchedulingService.class);
		// With the reminder off, the scheduling run removes the notification alarm, leaving none.
		assertTrue(alarmsFor(NotificationService.class).isEmpty());
	}

	/**
	 * The test button shows the reminder at once with the screen's settings: the notification
	 * with today's texts that opens the tabs, or the pop-up with the same texts.
	 */
	@Test
	public void notificationAndPopUp() throws Exception {
		// Gives a user with stored days, so that today has motive texts.
		Tabs.userWithDays();
		SyvanorDay today = SyvanorDataProviderDB.getSimpleUniqueInstance(app).getDayAt(SyvanorDay.getTodayNumber());
		// The expected text is today's first motive string, followed by the second only when its
		// id differs; equal ids give the first text once.
		String text = HelperUtil.getStringResource(today.getMotivID(), today, app.getResources())
				+ (today.getMotivBID() != today.getMotivID() ? HelperUtil.getStringResource(today.getMotivBID(), today, app.getResources()) : "");
		assertFalse(text.isEmpty());

		MoreActivity more = PreferencesFragmentTest.openEntry(2);
		// Vibration is toggled here; the notification below is expected to carry a vibration
		// pattern.
		more.findViewById(R.id.cb_vibrate).performClick();
		((View) more.findViewById(R.id.tv_ringtone).getParent().getParent()).performClick();
		// The ringtone row starts the platform ringtone picker for a result instead of showing a
		// dialog.
		Intent picker = shadowOf(more).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// The shadow media player accepts only data sources registered beforehand, here with a 500
		// ms duration and no preparation delay, so the screen can play the picked tone.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(500, 0));
		// The picked URI comes back as the picker's result and becomes the tone of the reminder.
		shadowOf(more).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// The test button starts NotificationService at once with the screen's current settings.
		more.findViewById(R.id.tv_test_reminder).performClick();
		runStartedService(NotificationService.class);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The reminder notification is posted under id 0.
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("159387", notification.getChannelId());
		// Below targetSdk 26 the notification's own sound and vibration apply.
		assertArrayEquals(new long[] { 0, 200, 200, 100, 100, 200 }, notification.vibrate);
		assertEquals(tone, notification.sound);
		assertEquals(TabLayoutActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		more.findViewById(R.id.rb_popup).performClick();
		more.findViewById(R.id.tv_test_reminder).performClick();
		// Choosing the pop-up is stored as usepopup when the test button is pressed, not only when
		// the screen is left.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("usepopup", false));
		runStartedService(NotificationService.class);
		Intent popUp = shadowOf(app).getNextStartedActivity();
		assertEquals(PopUpActivity.class.getName(), popUp.getComponent().getClassName());
		// The pop-up is built from the intent the service started, so its text comes from that
		// intent's data.
		PopUpActivity shown = Robolectric.buildActivity(PopUpActivity.class, popUp).setup().get();
		assertEquals(text, ((TextView) shown.findViewById(R.id.popup_text)).getText().toString());
	}
}
