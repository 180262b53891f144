package dk.normero.android.crashreport;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs the stack traces of exceptions that the app caught and went on from.
 */
public class DefaultExceptionHandler {
	private static final String TAG = "DefaultExceptionHandler";

	public static void writeExtraStcktrace(String source, Throwable t) {
		StringWriter trace = new StringWriter();
		trace.append(System.currentTimeMillis() + " " + source + "\n");
		if (t != null) {
			t.printStackTrace(new PrintWriter(trace));
		}
		Log.w(TAG, trace.toString());
	}
}
