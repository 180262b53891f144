package org.syvanor.android.symptofree.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.ixdalio.syengine.SyvanorDay;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.utils.HelperUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/**
 * The daily reminder as a pop-up, started by NotificationService instead of the notification when
 * "usepopup" is set. It shows the same text and follows the same sound and vibration settings.
 */
public class PopUpActivity extends Activity {
	/** The notification's pattern: no delay, buzz 200, pause 200, buzz 100, pause 100, buzz 200. */
	private static final long[] vibratePattern = {0, 200, 200, 100, 100, 200};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup);
		setTitle(R.string.app_name);

		// Today's reason, and the second one only when it differs, as in the notification.
		SyvanorDay today = SyvanorDataProviderDB.getSimpleUniqueInstance(this).getDayAt(
				SyvanorDay.getTodayNumber());
		short val = today.getMotivID();
		String text = HelperUtil.getStringResource(val, today, getResources());
		if (val != today.getMotivBID()) {
			text += HelperUtil.getStringResource(today.getMotivBID(), today, getResources());
		}
		// Image markers in the text become icons; without markers the plain text is shown.
		SpannableString withImages = HelperUtil.insertImagesIntoText(text, getResources());
		((TextView) findViewById(R.id.popup_text)).setText(withImages != null ? withImages : text);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs.getBoolean("vibrate", true)) {
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibratePattern, -1);
		}
		if (!prefs.getBoolean("silent", false)) {
			Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(prefs.getString("ringtone",
					Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
			// No ringtone is found for a sound that no longer exists.
			if (ringtone != null) {
				ringtone.play();
			}
		}

		findViewById(R.id.popup_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
