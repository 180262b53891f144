/*
 * Sets or clears the single alarm that starts NotificationService at the reminder time. Each start
 * spawns a thread: with reminders off it cancels the alarm, otherwise it sets today's calendar to
 * the hour and minute of the system's next alarm or of "remindertime" and sets an alarm if that
 * moment is not past. StartupIntentReciever starts this service every half hour.
 */
package org.syvanor.android.symptofree.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SchedulingService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        scheduleInBackground();

        // If the process is killed, the system does not restart the service; the next half-hour
        // alarm starts it again.
        return START_NOT_STICKY;
    }

    void scheduleInBackground() {
        Thread thread = new Thread() {

            public void run() {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SchedulingService.this);
                Intent intent = new Intent(SchedulingService.this, NotificationService.class);
                // Request code 0 and flags 0 give the same PendingIntent on each run, so am.set
                // replaces the earlier alarm and am.cancel finds it.
                PendingIntent pi = PendingIntent.getService(SchedulingService.this, 0, intent, 0);

                if (!prefs.getBoolean("reminderon", false)) {
                    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    am.cancel(pi);
                    stopSelf();
                } else {

                    Calendar cal = Calendar.getInstance();
                    String time = null; // e.g. Sun 07:00
                    boolean useSystemAlarm = prefs.getBoolean("usesystemalarm", false);

                    if (useSystemAlarm) {
                        time = Settings.System.getString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
                        // Drops the day name and space, so "Sun 07:00" becomes "07:00".
                        if (time != null && !time.equals(""))
                            time = time.substring(4);
                    }

                    if (time == null)
                        time = "";

                    if (time.contentEquals(""))
                        time = PreferenceManager.getDefaultSharedPreferences(SchedulingService.this).getString("remindertime", "10:00");

                    SimpleDateFormat format = new SimpleDateFormat("kk:mm", Locale.US);

                    Date d;

                    try {
                        d = format.parse(time);

                        cal.set(Calendar.HOUR_OF_DAY, d.getHours());
                        cal.set(Calendar.MINUTE, d.getMinutes());

                        cal.set(Calendar.SECOND, 0);

                    } catch (ParseException e) {
                    }

                    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // With "10:00" read at 11:30 no alarm is set; a run on the next day schedules
                    // it.
                    if (cal.getTimeInMillis() >= Calendar.getInstance().getTimeInMillis()) {
                        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                    }

                    stopSelf();
                }

            }

        };
        thread.start();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
