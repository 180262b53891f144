/*
 * Gives the app a per-installation random UUID string, kept in the file "INSTALLATION" under the
 * app's private files directory. The first call writes the file if it is absent, then reads it
 * back. The value is cached in sID, so later calls skip the disk. id is synchronized, so
 * concurrent first calls cannot both generate and write an id. A failure is logged, reported and
 * rethrown as RuntimeException, and sID stays null, so the next call tries again.
 */
package org.syvanor.android.symptofree.utils;

import android.content.Context;
import android.util.Log;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	private static String sID = null;

	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				Log.e(Installation.class.getName(), "", e);
				DefaultExceptionHandler.writeExtraStcktrace(Installation.class.getName(), e);
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation)
			throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Reads the whole file, so the result is exactly what writeInstallationFile stored.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		// The platform default charset is used. The stored UUID text is plain ASCII, which that
		// charset reads back unchanged.
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation)
			throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			String id = UUID.randomUUID().toString();
			out.write(id.getBytes());
		} catch (IOException e) {
			// On a write error the partial file is deleted, so a later call regenerates the id
			// instead of reading a truncated one.
			installation.delete();
			throw e;
		} finally {
			out.close();
		}
	}
}
