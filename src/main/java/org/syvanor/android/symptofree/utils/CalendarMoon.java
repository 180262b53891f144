/*
 * Returns the moon value stored for a Calendar's day, or 0 when the month's database entries hold
 * none for that day.
 */
package org.syvanor.android.symptofree.utils;

import android.content.Context;

import java.util.Calendar;

import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class CalendarMoon {
    public long date;
    public int moon;
    public int yearmonth;


    public CalendarMoon(int imoon, long idate, int iyearmonth) {
        date = idate;
        moon = imoon;
        yearmonth = iyearmonth;
    }

    public static int checkMoons(Calendar cal, Context context) {
        // Calendar.MONTH counts from 0, so March gives year * 100 + 2.
        int month_key = (cal.get(Calendar.YEAR) * 100) + cal.get(Calendar.MONTH);

        CalendarMoon[] moons = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getMonthMoons( month_key);

        Calendar mcal = (Calendar) cal.clone();

        for (int i = 0; i < moons.length; i++) {
            // date holds seconds, so it is multiplied by 1000; cloning cal keeps both calendars in
            // the same time zone.
            mcal.setTimeInMillis(moons[i].date * 1000);
            if (cal.get(Calendar.YEAR) == mcal.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == mcal.get(Calendar.DAY_OF_YEAR)) {
                return moons[i].moon;
            }
        }
        return 0;
    }
}
