package org.syvanor.android.symptofree.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules the SchedulingService once shortly after receiving a broadcast
 * and then repeatedly every 30 minutes.
 */
public class StartupIntentReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // start SchedulingService in 5 sec instead of only waiting 30 minutes
        Intent schedulerIntent = new Intent(context, SchedulingService.class);
        // Request code 0 and flags 0 give the same PendingIntent on every broadcast, so alarms
        // from repeated broadcasts replace each other instead of piling up. The one-shot alarm
        // takes request code 1, as setting the repeating one with the same PendingIntent would
        // replace it.
        PendingIntent pi =
                PendingIntent.getService(context, 0, schedulerIntent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 5 * 1000 = 5,000 ms. The repeat below is INTERVAL_HALF_HOUR = 1,800,000 ms, and being
        // inexact, the system may shift it.
        am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance()
                .getTimeInMillis() + 5 * 1000,
                PendingIntent.getService(context, 1, schedulerIntent, 0));

        // Repeating each 30 Minutes
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, Calendar
                        .getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR,
                pi);
    }

}
