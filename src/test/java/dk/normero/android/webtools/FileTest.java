/*
 * Robolectric tests of the file downloads. RemoteFile caches a URL under a name derived from it,
 * and Image and Sound for the same URL find that cache entry. A broken download leaves nothing
 * behind, and DataLoader fetches its queue one file at a time. Each test gets a Served server and
 * the webtools directory from RemoteFile.makeDirectory.
 */
package dk.normero.android.webtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import dk.normero.android.webtools.file.DataLoader;
import dk.normero.android.webtools.file.Image;
import dk.normero.android.webtools.file.RemoteFile;
import dk.normero.android.webtools.file.Sound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileTest {

	private final Served served = new Served();
	private String base;
	private String dir;

	@Before
	public void start() throws Exception {
		base = served.start();
		dir = RemoteFile.makeDirectory(RuntimeEnvironment.getApplication(), "webtools", true);
	}

	@After
	public void stop() {
		served.stop();
	}

	/**
	 * A 3 by 2 red bitmap as PNG bytes, so decoded sizes can be checked against 3 and 2.
	 */
	private static byte[] png() {
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void downloadedFileIsFoundAgainAsImageAndSound() throws Exception {
		byte[] picture = png();
		served.answer("/media/star.png", 200, picture);
		String url = base + "/media/star.png";
		RemoteFile file = RemoteFile.getInstance(dir, url);
		assertFalse(file.exists());
		// The asserts expect load to return only when it is done: isLoading is false and the file
		// exists right after.
		file.load();
		assertFalse(file.isLoading());
		assertTrue(file.exists());
		assertEquals(RemoteFile.cacheName(url), file.getCasheFile(false));
		// The cache name comes from the URL alone, through the static cacheName, and is 32
		// characters long.
		assertEquals(32, file.getCasheName().length());

		Sound sound = Sound.getInstance(dir, url);
		assertTrue(sound.exists());
		// Sound downloads nothing here. It reads the file that RemoteFile saved, byte for byte.
		assertArrayEquals(picture, Files.readAllBytes(sound.getSound().toPath()));
		assertEquals(file.getURI(), sound.getURI());
		Image image = Image.getInstance(dir, url);
		assertTrue(image.exists());
		assertEquals(3, image.getImage().getWidth());
		assertEquals(2, image.getImage().getHeight());

		// Image.load downloads by itself and caches a JPEG.
		served.answer("/media/moon.png", 200, picture);
		Image moon = Image.getInstance(dir, base + "/media/moon.png");
		moon.load();
		assertTrue(moon.exists());
		byte[] cached = Files.readAllBytes(new File(moon.getCasheFile(true)).toPath());
		// FF D8 is the JPEG start-of-image marker, so the PNG was re-encoded before it was cached.
		assertEquals((byte) 0xFF, cached[0]);
		assertEquals((byte) 0xD8, cached[1]);
		assertEquals(3, moon.getImage().getWidth());
	}

	@Test
	public void imageLoadMakesItsFolder() throws Exception {
		served.answer("/media/sun.png", 200, png());
		Image sun = Image.getInstance(dir, base + "/media/sun.png");
		sun.load();
		assertTrue(sun.exists());
	}

	@Test
	public void droppedDownloadIsNotCached() throws Exception {
		// Status -1 makes Served send the start of the body and then drop the connection.
		served.answer("/media/cut.bin", -1, "the first half");
		RemoteFile file = RemoteFile.getInstance(dir, base + "/media/cut.bin");
		file.load();
		// The partial body must not count as a cached file.
		assertFalse(file.exists());
	}

	@Test
	public void dataLoaderRunsItsQueueOneFileAtATime() throws Exception {
		final List<RemoteFile> files = new ArrayList<RemoteFile>();
		for (String name : new String[] { "a", "b", "c" }) {
			served.answer("/queue/" + name, 200, name + name);
			files.add(RemoteFile.getInstance(dir, base + "/queue/" + name));
		}
		// Each time a file is done, the callback sees which files are there.
		final List<String> seen = new ArrayList<String>();
		// The wait below idles the main looper, so callbacks posted to it get to run.
		DataLoader loader = DataLoader.getInstance("webtools-test", new Runnable() {
			@Override
			public void run() {
				String there = "";
				for (RemoteFile file : files) {
					there += file.exists() ? "+" : "-";
				}
				seen.add(there);
			}
		});
		loader.load(files.get(0));
		loader.load(files.get(1));
		// File a is queued a second time, but only three requests reach the server, so it is not
		// fetched again.
		loader.load(files.get(0));
		loader.load(files.get(2));
		// Polls for up to 500 × 10 ms, about 5 s, until three callbacks have been seen.
		for (int i = 0; i < 500 && seen.size() < 3; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Each callback sees one more file than the last, in queue order: a, then b, then c.
		assertEquals("[+--, ++-, +++]", seen.toString());
		assertEquals(3, served.requests.size());
		assertEquals("/queue/c", served.requests.get(2).uri);
	}
}
