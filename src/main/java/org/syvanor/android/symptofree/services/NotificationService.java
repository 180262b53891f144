/*
 * Posts the daily reminder when started, or opens PopUpActivity instead when the "usepopup"
 * preference is set. onCreate builds a framework Notification.Builder on API 16 to 20 and a
 * NotificationCompat.Builder on any other version. It fills in the title, sound, vibration, icon
 * and tap target from the shared preferences, then hands the builder to BgTask. BgTask reads
 * today's entry from the database off the main thread, sets the text, creates the channel on Oreo
 * and later, posts under id 0 and stops the service.
 */
package org.syvanor.android.symptofree.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixdalio.syengine.SyvanorDay;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.activities.PopUpActivity;
import org.syvanor.android.symptofree.activities.TabLayoutActivity;
import org.syvanor.android.symptofree.utils.HelperUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class NotificationService extends Service {
    private static final String NOTIFICATION_CHANNEL_ID = "159387";
    /**
     * Durations in milliseconds: the first is the delay before vibrating, then on and off
     * alternate, so 200 on, 200 off, 100 on, 100 off, 200 on; used by the builder before Oreo and
     * by the channel from Oreo on.
     */
    private static final long[] vibratePattern = {0, 200, 200, 100, 100, 200};

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With the popup on, no notification is built: the activity is launched and the service
        // stops at once, so BgTask never runs.
        if (prefs.getBoolean("usepopup", false)) {
            Intent popIntent = new Intent(this, PopUpActivity.class);
            // A service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK; the other flags clear any earlier task and keep the popup
            // out of recents and the back stack.
            popIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            popIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            popIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(popIntent);
            stopSelf();
        } else {
            // This version range must stay identical to the one in BgTask.doInBackground, which
            // casts params[0] to the builder type chosen here; a mismatch throws
            // ClassCastException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Framework notifications for Jelly Bean and KitKat

                Notification.Builder n = new Notification.Builder(this);
                n.setContentTitle(getResources().getString(R.string.app_name));
                n.setAutoCancel(true);

                // Vibration defaults to on and silent to off; the sound is the stored "ringtone"
                // URI or, when none is stored, the system default notification sound.
                if (prefs.getBoolean("vibrate", true)) {
                    n.setVibrate(vibratePattern);
                }

                if (!prefs.getBoolean("silent", false)) {
                    n.setSound(Uri.parse(prefs.getString("ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
                }

                n.setSmallIcon(R.drawable.notification_small_icon);

                Intent intent = new Intent(this, TabLayoutActivity.class);
                // Tapping opens TabLayoutActivity, and setAutoCancel(true) removes the
                // notification on that tap.
                PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                n.setContentIntent(pIntent);

                n.setPriority(Notification.PRIORITY_HIGH);
                new BgTask().execute(n);
            } else {
                // Compat notifications for all other versions
                NotificationCompat.Builder n = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                n.setContentTitle(getResources().getString(R.string.app_name));
                n.setAutoCancel(true);

                if (prefs.getBoolean("vibrate", true)) {
                    n.setVibrate(vibratePattern);
                }

                if (!prefs.getBoolean("silent", false)) {
                    n.setSound(Uri.parse(prefs.getString("ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
                }

                n.setSmallIcon(R.drawable.notification_small_icon);
                Intent intent = new Intent(this, TabLayoutActivity.class);
                PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
                n.setContentIntent(pIntent);

                // Priority matters only before Oreo; from Oreo on, the channel importance set in
                // BgTask decides how the reminder shows.
                n.setPriority(Notification.PRIORITY_HIGH);
                n.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.syvanor_plus));

                // Keeps the notification on this device instead of bridging it to paired devices
                // such as wearables.
                n.setLocalOnly(true);
                // Only this branch passes prefs as params[1], since BgTask needs it to configure
                // the channel.
                new BgTask().execute(n, prefs);
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Takes the builder as params[0] and, in the compat case, the SharedPreferences as params[1];
     * it publishes no progress and returns null.
     */
    private class BgTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object... params) {
            short daynum = SyvanorDay.getTodayNumber();

            StringBuffer buf = new StringBuffer();
            try {

                // If this read fails, the error is logged and reported and the notification still
                // posts with whatever text buf holds, possibly none.
                SyvanorDay today = SyvanorDataProviderDB.getSimpleUniqueInstance(getApplicationContext()).getDayAt(daynum);
                short val = today.getMotivID();
                buf.append(HelperUtil.getStringResource(val,today,getResources()));
                // The second text is appended only when its id differs from the first, so one
                // message is not shown twice; the two are joined with no separator.
                if(val != today.getMotivBID()) {
                    buf.append(HelperUtil.getStringResource(today.getMotivBID(),today,getResources()));
                }
            } catch (Exception e) {
                Log.e(NotificationService.class.getName(), "", e);
                DefaultExceptionHandler.writeExtraStcktrace(NotificationService.class.getName(), e);
            }

            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Notification.Builder n = (Notification.Builder) params[0];
                n.setContentText(buf.toString());
                n.setTicker(buf.toString());

                Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

                bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name));
                bigTextStyle.bigText(buf.toString());
                n.setStyle(bigTextStyle);
                // Id 0 is fixed, so each posting replaces the previous reminder rather than adding
                // another.
                mNM.notify(0, n.getNotification());
            } else {
                NotificationCompat.Builder n = (NotificationCompat.Builder) params[0];
                n.setContentText(buf.toString());
                n.setTicker(buf.toString());

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

                bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name));
                bigTextStyle.bigText(buf.toString());
                n.setStyle(bigTextStyle);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // The channel takes the id given to NotificationCompat.Builder in onCreate, or
                    // the notification has no channel on Oreo and later.
                    String channelName = "SyvanorNotificationChannel";
                    // IMPORTANCE_DEFAULT makes a sound but no heads-up popup.
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);

                    // Safe to read: every Oreo device takes the compat branch in onCreate, which
                    // is the one that passes prefs.
                    SharedPreferences prefs = (SharedPreferences) params[1];
                    if (prefs.getBoolean("vibrate", true)) {
                        notificationChannel.enableVibration(true);
                        notificationChannel.setVibrationPattern(vibratePattern);
                    }

                    if (!prefs.getBoolean("silent", false)) {
                        notificationChannel.setSound(Uri.parse(prefs.getString("ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString())), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                    }
                    // Creating a channel whose id already exists leaves its sound and vibration as
                    // they were, so these preference values apply when the channel is first made.
                    mNM.createNotificationChannel(notificationChannel);
                }
                mNM.notify(0, n.build());
            }

            // Ends the service started by the alarm; the next reminder starts a new instance.
            stopSelf();

            return null;
        }

    }
}
