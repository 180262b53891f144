// Stand-in for androidx.core.app.NotificationCompat (AndroidX Core library), which is not served
// here. It hands everything on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

	/** Builds an android.app.Notification for the given channel. */
	public static class Builder {
		private final Notification.Builder mBuilder;

		public Builder(Context context, String channelId) {
			// The stub relies on the platform Notification.Builder constructor that takes a
			// channel id, which exists only from API 26; the AndroidX builder also runs on older
			// releases.
			mBuilder = new Notification.Builder(context, channelId);
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			mBuilder.setTicker(tickerText);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setVibrate(long[] pattern) {
			mBuilder.setVibrate(pattern);
			return this;
		}

		public Builder setSound(Uri sound) {
			mBuilder.setSound(sound);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			mBuilder.setLargeIcon(icon);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setPriority(int pri) {
			mBuilder.setPriority(pri);
			return this;
		}

		public Builder setLocalOnly(boolean localOnly) {
			mBuilder.setLocalOnly(localOnly);
			return this;
		}

		public Builder setStyle(Style style) {
			// A null style throws NullPointerException in this stub, unlike AndroidX, whose
			// builder accepts null and sets no style.
			mBuilder.setStyle(style.mStyle);
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}

	/** A rich notification style, applied by the builder. */
	public abstract static class Style {
		final Notification.Style mStyle;

		Style(Notification.Style style) {
			mStyle = style;
		}
	}

	/** A notification that expands to a long text. */
	public static class BigTextStyle extends Style {

		public BigTextStyle() {
			super(new Notification.BigTextStyle());
		}

		public BigTextStyle setBigContentTitle(CharSequence title) {
			((Notification.BigTextStyle) mStyle).setBigContentTitle(title);
			return this;
		}

		public BigTextStyle bigText(CharSequence cs) {
			((Notification.BigTextStyle) mStyle).bigText(cs);
			return this;
		}
	}
}
