package dk.normero.android.crashreport;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stack traces of exceptions that the app caught and went on from, so that a crash
 * report can carry them later.
 */
public class DefaultExceptionHandler {
	private static final String TAG = "DefaultExceptionHandler";
	private static final int MAX_TRACES = 50;
	private static final List<String> extraTraces = new ArrayList<String>();

	public static void writeExtraStcktrace(String source, Throwable t) {
		StringWriter trace = new StringWriter();
		trace.append(System.currentTimeMillis() + " " + source + "\n");
		if (t != null) {
			t.printStackTrace(new PrintWriter(trace));
		}
		synchronized (extraTraces) {
			if (extraTraces.size() == MAX_TRACES) {
				extraTraces.remove(0);
			}
			extraTraces.add(trace.toString());
		}
		Log.w(TAG, trace.toString());
	}

	public static List<String> getExtraStacktraces() {
		synchronized (extraTraces) {
			return new ArrayList<String>(extraTraces);
		}
	}
}
