// Stand-in for androidx.core.content.FileProvider (AndroidX Core library), which is not served
// here. Its one root is the public Download folder, named "download" in the content URIs.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files of the public Download folder to other apps by content URI:
 * content://<authority>/download/<path within Download>.
 */
public class FileProvider extends ContentProvider {
	private static final String ROOT = "download";

	/** The content URI of a file in the public Download folder. */
	public static Uri getUriForFile(Context context, String authority, File file) {
		String root = downloadDir().getAbsolutePath() + "/";
		String path = file.getAbsolutePath();
		if (!path.startsWith(root)) {
			throw new IllegalArgumentException(
					"Failed to find configured root that contains " + path);
		}
		String encoded = Uri.encode(path.substring(root.length()), "/");
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath("/" + ROOT + "/" + encoded).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** One row with the file's display name and size, for the columns asked for. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		File file = getFile(uri);
		if (projection == null) {
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		}
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		MatrixCursor.RowBuilder row = cursor.newRow();
		for (String column : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) {
				row.add(file.getName());
			} else if (OpenableColumns.SIZE.equals(column)) {
				row.add(file.length());
			} else {
				row.add(null);
			}
		}
		return cursor;
	}

	/** The MIME type of the file's extension, or application/octet-stream. */
	@Override
	public String getType(Uri uri) {
		String name = getFile(uri).getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return getFile(uri).delete() ? 1 : 0;
	}

	private static File downloadDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	private static File getFile(Uri uri) {
		String path = uri.getPath();
		if (!path.startsWith("/" + ROOT + "/")) {
			throw new IllegalArgumentException("Unable to find configured root for " + uri);
		}
		return new File(downloadDir(), path.substring(ROOT.length() + 2));
	}
}
