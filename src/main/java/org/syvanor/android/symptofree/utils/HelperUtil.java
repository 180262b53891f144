/*
 * Static helpers shared by the app: conversion between engine day numbers (whole days after
 * SyvanorDay.SYVANOR_BASE_TIME, counted in seconds) and GMT calendars or labels, a half-hour
 * time-slot encoding, temperature formatting, bounds and byte codes, string-resource lookup with
 * placeholder filling, inline icon spans, and cycle ranges read from SyvanorDataProviderDB. The
 * only shared state is the locales array, which is loaded once when the class is first used, so
 * the SASApp context must exist by then. getCycleDays and getCyclePdfLink both call isLastCycle to
 * choose where a cycle ends. For the current cycle that is the last input day. For any other cycle
 * it is the day before the next cycle's first day.
 */
package org.syvanor.android.symptofree.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDay;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.SASApp;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class HelperUtil {
    /**
     * Loaded from R.array.locales at class initialisation. A language's position in this array is
     * the numeric id used by getIdForLanguage and getLanguageForId.
     */
    static String[] locales = SASApp.getAppContext().getResources().getStringArray(R.array.locales);

    /**
     * Order-insensitive equality that counts duplicates: {3,1} and {1,3} are equal, but {1,1,2}
     * and {1,2,2} are not. Both arrays are sorted in place, so the caller's arrays are reordered.
     * Two nulls are equal.
     */
    public static boolean compareIncidences(byte[] one, byte[] other) {
        if (one == null && other == null) {
            return true;
        }
        // XOR is true exactly when one side is null, so the length checks below never dereference
        // null.
        if ((one == null) ^ (other == null)) {
            return false;
        }

        if (one.length == 0 && other.length == 0) {
            return true;
        }
        if (one.length != other.length) {
            return false;
        }

        Arrays.sort(one);
        Arrays.sort(other);
        for (int i = 0; i < one.length; i++) {
            if (one[i] != other[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the positions of true entries, for example {false,true,true} becomes {1,2}, and an
     * all-false or empty input gives an empty array. byteValue wraps positions above 127, so 200
     * becomes -56.
     */
    public static byte[] getAllIncidences(boolean[] dayIncidenceBooleanList) {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < dayIncidenceBooleanList.length; i++) {
            if (dayIncidenceBooleanList[i] == true) {
                indices.add(i);
            }
        }
        byte[] res = new byte[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            res[i] = indices.get(i).byteValue();
        }

        return res;
    }

    /**
     * Fahrenheit is rounded to one decimal before formatting. For example, 36.6 °C gives 97.88,
     * then round(978.8)=979, then 97.9, which prints as "97.90 °F". Celsius is formatted
     * unrounded. The pattern pads to at least two integer digits and two decimals.
     */
    public static String formatTemprature(double temperatureRaw, boolean inFahrenheit) {
        String temperature = "";
        if (inFahrenheit) {
            // Multiplying by 10 before Math.round and dividing by 10 afterwards keeps one decimal
            // place.
            Double temperatureInDouble = Double.valueOf(Math.round((temperatureRaw *9 /5 +32) * 10));
            temperatureInDouble = temperatureInDouble / 10;
            temperature = new DecimalFormat("00.00").format(temperatureInDouble) + " °F";
        } else {
            temperature = new DecimalFormat("00.00").format(temperatureRaw) + " °C";
        }
        // DecimalFormat follows the default locale, which may use a comma separator, so commas are
        // forced back to dots.
        return temperature.replace(",", ".");
    }

    /**
     * The 86400L literal makes the product long: a short day times 86400 can exceed the int range,
     * for example 32767*86400 ≈ 2.8e9. The sum is then turned into milliseconds. The GMT calendar
     * makes the fields independent of the device time zone.
     */
    public static Calendar getCalForDay(short day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date firstDate = new Date((SyvanorDay.SYVANOR_BASE_TIME
                + (day * 86400L)) * 1000);
        cal.setTime(firstDate);
        return cal;
    }

    /**
     * Builds "<day>. <month name>", plus " <year>" when withYear is set, from the same GMT instant
     * as getCalForDay. The month name comes from the default locale.
     */
    public static String getDateForDay(short day, boolean withYear) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date datum = new Date((SyvanorDay.SYVANOR_BASE_TIME
                + (day * 86400L)) * 1000);
        cal.setTime(datum);

        return cal.get(Calendar.DAY_OF_MONTH)
                + ". "
                + cal.getDisplayName(Calendar.MONTH, Calendar.LONG,
                Locale.getDefault())
                + (withYear ? " " + cal.get(Calendar.YEAR) : "");
    }

    /**
     * Reverse of getCalForDay. The zone's raw offset (ZONE_OFFSET, which excludes daylight saving)
     * is added so that the local wall-clock day is counted. Integer division then maps every
     * second of a day to the same day number. The seconds count is held in an int.
     */
    public static short getDayForDate(Calendar calendar) {
        int timeOffset = calendar.get(Calendar.ZONE_OFFSET);
        int currentDateEpoch = (int) ((calendar.getTimeInMillis() + timeOffset) / 1000);
        int startEpoch = SyvanorDay.SYVANOR_BASE_TIME;
        int secondsPerDay = 86400;
        return (short) ((currentDateEpoch - startEpoch) / secondsPerDay);
    }

    /**
     * Time slots encode half hours. Slot p (p≥1) is hour (p-1)/2, and getMinute gives :00 for odd
     * p and :30 for even p. For example, 1 is 0:00, 2 is 0:30, 15 is 7:00 and 16 is 7:30. Slot 0
     * or a negative slot reads as 0:00.
     */
    public static int getHour(int timePos) {
        int hours = 0;
        if(timePos<=0) {
            hours = 0;
        }
        else {
            hours=((timePos-1)/2) ;
        }
        return hours;
    }

    /**
     * Linear, case-sensitive exact match against locales. Returns -1 when the language is absent.
     */
    public static int getIdForLanguage(String language) {
        for (int i = 0; i < locales.length; i++) {
            String iterLang = locales[i];
            if (iterLang.equals(language)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * languageId must be a valid index into locales. A -1 from getIdForLanguage throws
     * ArrayIndexOutOfBoundsException here.
     */
    public static String getLanguageForId(int languageId) {
        return locales[languageId];
    }

    /**
     * Only values above 35.8 are considered, and the result is capped at 37.6. For example, [36.2,
     * 36.9] gives 36.9 and [38.1] gives 37.6. An empty list, or one with nothing above 35.8, also
     * gives 37.6.
     */
    public static double getMaxTemperature(List<Double> temperatures) {
        double maxTemp = 35.8;
        boolean valueChanged = false;
        Iterator<Double> iterator = temperatures.iterator();
        while (iterator.hasNext()) {
            Double temp = iterator.next();
            if (temp > maxTemp) {
                maxTemp = temp;
                valueChanged = true;
            }
        }
        if (!valueChanged) {
            return 37.6;
        } else if (maxTemp > 37.6) {
            return 37.6;
        } else {
            return maxTemp;
        }
    }

    /**
     * Starts from 37.6 and keeps the smallest value between 0 and 37.6 (both exclusive). There is
     * no lower clamp, so [36.4, 0.0, 34.0] gives 34.0. When no value qualifies, 35.8 is returned.
     */
    public static double getMinTemperature(List<Double> temperatures) {
        double minTemp = 37.6;
        boolean valueChanged = false;
        Iterator<Double> iterator = temperatures.iterator();
        while (iterator.hasNext()) {
            Double temp = iterator.next();
            // 0.0 values are ignored as minimum
            if (temp < minTemp && temp > 0.0) {
                minTemp = temp;
                valueChanged = true;
            }
        }
        if (!valueChanged) {
            return 35.8;
        }
        return minTemp;
    }

    /**
     * Minute half of the slot encoding described at getHour. An even slot (p-1 odd) gives 30, so
     * 16 gives 30 and 15 gives 0.
     */
    public static int getMinute(int timePos) {
        int minutes = 0;
        if(timePos<=0) {
            minutes=0;
        }
        else if ((((timePos-1)%2)==1)) {
            minutes=30;
        }
        else {
            minutes=0;
        }
        return minutes;
    }

    /**
     * A cycle counts as last when its number equals the cycle number of the day at
     * db.getLastDay(). Each call does two database reads.
     */
    public static boolean isLastCycle(SyvanorCycle cycle, Context ctx) {
        SyvanorDataProviderDB db = SyvanorDataProviderDB.getSimpleUniqueInstance(ctx);
        int currentCycleNumberForCurrentDay = db.getDayAt(db.getLastDay()).getCycleNumber();
        return cycle.cycle_nb == currentCycleNumberForCurrentDay;
    }

    /**
     * number is zero-based, so cycle number+1 is fetched. The result is the cycle-day value of the
     * cycle's final day. For example, if the next cycle starts at position 120, the cycle day
     * stored for position 119 is returned.
     */
    public static short getCycleDays(int number, Context ctx) {
        SyvanorDataProviderDB db = SyvanorDataProviderDB.getSimpleUniqueInstance(ctx);
        SyvanorCycle cycle = db.getCycle(number + 1, false);
        if(isLastCycle(cycle,ctx)) {
            // current cycle, therefore last input day
            int lastInputDay = db.getLastInputDay();
            // The current cycle has no successor yet, so its extent ends at the last day with
            // input.
            return db.getDayAt((short) lastInputDay).getCycleDay();
        } else {
            // get the last known day of the cycle
            SyvanorCycle nextCycle = db.getCycle(cycle.cycle_nb + 1, false);
            short nextCycleDayPos = nextCycle.firstdayPos;
            short lastDayOfCycle = (short) (nextCycleDayPos-1);
            return db.getDayAt(lastDayOfCycle).getCycleDay();
        }
    }

    /**
     * Builds the report URL: c is the cycle number, s is the first day position, e is the last day
     * position (inclusive, found as in getCycleDays), and v is the stored mobile login. r is a
     * fresh random int, possibly negative, so each call produces a different URL.
     */
    public static String getCyclePdfLink(int number, Context ctx) {
        SyvanorDataProviderDB db = SyvanorDataProviderDB.getSimpleUniqueInstance(ctx);
        SyvanorCycle cycle = db.getCycle(number + 1, false);
        short firstDayPos = cycle.firstdayPos;
        short cycleNb = cycle.getCycleNb();
        int lastDayPos = -1;
        if(isLastCycle(cycle,ctx)) {
            // current cycle, therefore last input day
            lastDayPos = db.getLastInputDay();
        } else {
            // get the next cycle
            SyvanorCycle nextCycle = db.getCycle(cycle.cycle_nb + 1, false);
            short nextCycleDayPos = nextCycle.firstdayPos;
            lastDayPos = nextCycleDayPos-1;
        }
        int r = (new Random()).nextInt();
        String loginMobile = db.getLoginMobile();
        return "https://" + Command.SITE_HOST + "/code/gen-pdf.php?c=" + cycleNb + "&s="
                + firstDayPos + "&e="
                + lastDayPos + "&r=" + r + "&v=" + loginMobile;
    }

    /**
     * number is a zero-based month index (0 is January). Only "fr", "de" and "it" have names; any
     * other lang, including null, gives "".
     */
    public static String getMonthName(int number, String lang) {
        String monthName = "";
        try{
            String[] gregorianArrayFr = new String[]{
                    "Janvier","F"+'\u00E9'+"vrier","Mars","Avril","Mai","Juin","Juillet","Ao"+'\u00FB'+"t","Septembre",
                    "Octobre","Novembre","D"+'\u00E9'+"cembre"};
            String[] gregorianArrayDe = new String[]{
                    "Januar", "Februar", "M"+'\u00E4'+"rz", "April", "Mai","Juni",
                    "Juli","August","September","Oktober","November","Dezember"
            };
            String[] gregorianArrayIt = new String[]{
                    "Gennaio","Febbraio",
                    "Marzo","Aprile",
                    "Maggio","Giugno",
                    "Luglio","Agosto",
                    "Settembre","Ottobre",
                    "Novembre","Dicembre"
            };
            // an out-of-range index yields an empty name
            if("fr".equals(lang)) {
                monthName = gregorianArrayFr[number];
            } else if("de".equals(lang)) {
                monthName = gregorianArrayDe[number];
            } else if("it".equals(lang)) {
                monthName = gregorianArrayIt[number];
            } else {
                monthName = "";
            }
        } catch (Exception e) {
            monthName = "";
        }
        return monthName;
    }

    /**
     * Plain lookup with no day context, so no placeholder is filled.
     */
    public static String getStringResource(short resourceID, Resources resources) {
        return getStringResource(resourceID, null, resources);
    }

    /**
     * Message codes map to string resources named "s<id>" and are resolved by name at runtime.
     * Codes of 0 or below give "". With a day, codes of 5000 and above carry a number in their
     * offset, so the checks run from the highest band down: 5200+ uses s1178 with a date,
     * 5100–5199 uses s1435 and 5000–5099 uses s1204.
     */
    public static String getStringResource(short resourceID, SyvanorDay dayWithResource, Resources resources) {
        String retString;
        if (resourceID <= 0) {
            retString = "";
        } else {
            try {
                if (dayWithResource != null) {
                    if (resourceID == 1426) {
                        String newString = resources.getString(resources.getIdentifier(
                                "s" + resourceID,
                                "string",
                                "org.syvanor.android.symptofree"));
                        // The placeholder gets 84 minus the day's cycle day, so cycle day 30
                        // yields "54".
                        retString = replaceString("***", "" + (84 - dayWithResource.getCycleDay()), newString);
                    } else if (resourceID >= 5200) {
                        String newString = resources.getString(resources.getIdentifier(
                                "s1178",
                                "string",
                                "org.syvanor.android.symptofree"));
                        // The offset is a day number. For example, code 5210 fills ### with the
                        // getDateForDay label, including the year, for day 10.
                        retString = replaceString("###", getDateForDay((short) (resourceID-5200), true), newString);
                    } else if (resourceID >= 5100) {
                        String newString = resources.getString(resources.getIdentifier(
                                "s1435",
                                "string",
                                "org.syvanor.android.symptofree"));
                        // For example, code 5107 puts "7" into the s1435 text.
                        retString = replaceString("***", "" + (resourceID-5100), newString);
                    } else if (resourceID >= 5000) {
                        String newString = resources.getString(resources.getIdentifier(
                                "s1204",
                                "string",
                                "org.syvanor.android.symptofree"));
                        retString = replaceString("***", "" + (resourceID-5000), newString);
                    } else if (dayWithResource.getSpecial() > 0) {
                        String newString = resources.getString(resources.getIdentifier(
                                "s" + resourceID,
                                "string",
                                "org.syvanor.android.symptofree"));
                        retString = replaceString("***", SyvanorDay.getTimeHuman(dayWithResource.getSpecial(), true), newString);
                    } else {
                        retString = resources.getString(resources.getIdentifier(
                                "s" + resourceID,
                                "string",
                                "org.syvanor.android.symptofree"));
                    }
                } else {
                    retString = resources.getString(resources.getIdentifier(
                            "s" + resourceID,
                            "string",
                            "org.syvanor.android.symptofree"));
                }
            } catch (Resources.NotFoundException e) {
                // getIdentifier returns 0 for an unknown name, and getString then throws
                // NotFoundException. The failure is logged and reported, and an empty string is
                // shown.
                retString = "";
                Log.e("HelperUtil", "getStringResource", e);
                DefaultExceptionHandler.writeExtraStcktrace(HelperUtil.class.getName(), e);
            }
        }
        return retString;
    }

    /**
     * Each occurrence of the five markers is covered with an ImageSpan of that marker's drawable.
     * The marker text stays underneath the image. A single Drawable instance is shared by every
     * span of one marker.
     */
    public static SpannableString insertImagesIntoText(String name, Resources resources) {
        SpannableString spannableString = new SpannableString(name);
        String regex = "#trait#";
        boolean done = false;
        if(name.contains(regex)) {
            Drawable d = resources.getDrawable(R.drawable.rien_info);
            // Without bounds the drawable is 0×0 and the span draws nothing.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            String temp = name;
            while(temp.contains(regex)) {
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                int start = temp.indexOf(regex);
                spannableString.setSpan(span, start, start + regex.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // The found marker is swapped for a placeholder of the same length ("#trait#" and
                // "#_____#" are both 7 characters). The next indexOf then finds the following
                // occurrence, while the offsets still match the original name. Each later marker
                // uses a placeholder of matching length, such as 11 for "#batonbleu#".
                temp = temp.replaceFirst(regex,"#_____#");
            }
            done = true;
        }
        regex = "#batonbleu#";
        if(name.contains(regex)) {
            Drawable d = resources.getDrawable(R.drawable.elixir_min_info);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            String temp = name;
            while(temp.contains(regex)) {
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                int start = temp.indexOf(regex);
                spannableString.setSpan(span, start, start + regex.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                temp = temp.replaceFirst(regex,"#_________#");
            }
            done = true;
        }
        regex = "#batonlong#";
        if(name.contains(regex)) {
            Drawable d = resources.getDrawable(R.drawable.elixir_max_info);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            String temp = name;
            while(temp.contains(regex)) {
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                int start = temp.indexOf(regex);
                spannableString.setSpan(span, start, start + regex.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                temp = temp.replaceFirst(regex,"#_________#");
            }
            done = true;
        }
        regex = "#tachejaune#";
        if(name.contains(regex)) {
            Drawable d = resources.getDrawable(R.drawable.elixir_jaune_info);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            String temp = name;
            while(temp.contains(regex)) {
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                int start = temp.indexOf(regex);
                spannableString.setSpan(span, start, start + regex.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                temp = temp.replaceFirst(regex,"#__________#");
            }
            done = true;
        }
        regex = "#goutte3#";
        if(name.contains(regex)) {
            Drawable d = resources.getDrawable(R.drawable.regle_max_info);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            String temp = name;
            while (temp.contains(regex)) {
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                int start = temp.indexOf(regex);
                spannableString.setSpan(span, start, start + regex.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                temp = temp.replaceFirst(regex,"#_______#");
            }
            done = true;
        }
        // Null, rather than an unspanned copy, tells callers that no marker was found, so they can
        // set the plain text instead.
        if(done) {
            return spannableString;
        }
        return null;
    }

    /**
     * Parses the text returned by SyvanorDay.getTemperatureHuman. A null or empty text gives 0.0.
     * Text that Double.parseDouble rejects, such as one using a comma separator, is logged and
     * also gives 0.0.
     */
    public static double getTemperature(int temperaturecelciusx1000) {
        try{
            String tempHuman = SyvanorDay.getTemperatureHuman(temperaturecelciusx1000);
            double temp = 0.0;
            if(null!=tempHuman && !"".equals(tempHuman)) {
                temp = Double.parseDouble(tempHuman);
            }
            return temp;
        }catch (Exception e) {
            Log.e(HelperUtil.class.getName(), "", e);
            DefaultExceptionHandler.writeExtraStcktrace(HelperUtil.class.getName(), e);
        }
        return 0.0;
    }

    /**
     * Encodes a temperature as 0.05-degree steps above 35.75, with integer division truncating.
     * For example, 36.60 gives 3660, then (3660-3575)/5 = 17, and 36.62 also gives 17.
     */
    public static byte parseTempearture(double temperature) {
        int temp = (int)Math.round(temperature*100);
        temp=(temp-3575)/5;
        return (byte)Math.abs(temp);
    }

    /**
     * Turns "H:MM" or "HH:MM" into the slot code read by getHour and getMinute. Minutes must be
     * exactly "00" or "30". An empty string, a missing or extra colon, a non-numeric hour or any
     * other minute value gives 0.
     */
    public static byte parseTime(String time) {
        if(time.matches("")) {
            return 0;
        }
        String[]times = time.split(":");
        if(times.length != 2) {
            return 0;
        }

        String hourString = times[0];
        int hour = 0;
        int value = 0;
        try {
            hour = Integer.parseInt(hourString);
        }catch (Exception e) {
            return 0;
        }

        // (hour+1)*2 is the slot of hour:30, and :00 is one slot less. For example, "07:30" gives
        // 16 and "07:00" gives 15.
        hour++;
        value = hour * 2;

        String minuteString = times[1];

        if("30".equals(minuteString)) {
            value = value;
        } else if("00".equals(minuteString)) {
            value--;
        } else {
            value = 0;
        }
        return (byte)value;
    }

    /**
     * Parameter order differs from String.replace: oldString is the text to find and target is the
     * text searched. Every literal occurrence is replaced.
     */
    public static String replaceString(String oldString, String newString, String target) {
        return target.replace(oldString, newString);
    }

    /**
     * Null-safe equality: two nulls are equal, and a single null is unequal to anything.
     */
    public static boolean compareString(String comp1, String comp2) {
        if (comp1 == null && comp2 == null) {
            return true;
        }
        if ((comp1 == null) ^ (comp2 == null)) {
            return false;
        }

        if (comp1.isEmpty() && comp2.isEmpty()) {
            return true;
        }
        if (comp1.equals(comp2)) {
            return true;
        }
        return false;
    }
}
