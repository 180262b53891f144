// Stands in for the sync server https://sync.example/m/ that the app's utils.SyncUtil calls:
// c=w stores an account's uploaded days, cycles and settings; c=sas returns those stored since the
// client's last sync (gzip'd DataBox in the download layout) or the single byte 2 when there are
// none. The account is the query's uid (the app's su_login).
package org.syvanor.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class SyncServer implements HttpHandler {

	/** One synced day: the 7 input bytes, incidences, UTF-8 remark and the time it arrived. */
	static class Day {
		byte[] input;
		byte[] incidences;
		byte[] remark;
		long stamp;
	}

	private static class Account {
		TreeMap<Short, Day> days = new TreeMap<Short, Day>();
		TreeMap<Short, byte[]> cycles = new TreeMap<Short, byte[]>();
		Map<Short, Long> cycleStamps = new HashMap<Short, Long>();
		byte[] settings;
		long settingsStamp;
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();

	/** For tests: uploads get status 500 and are not stored; replies count one day more than they hold. */
	public static volatile boolean refuseUploads, cutDays;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = LocalServers.params(exchange.getRequestURI().getRawQuery());
		String uid = query.get("uid");
		if ("w".equals(query.get("c")) && refuseUploads) {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		} else if ("w".equals(query.get("c"))) {
			store(uid, readBox(LocalServers.body(exchange)));
			LocalServers.reply(exchange, "application/octet-stream", new byte[0]);
		} else {
			LocalServers.reply(exchange, "application/octet-stream", download(uid, Long.parseLong(query.get("t"))));
		}
	}

	/** DataBox: int count, then per entry short key length, key, type 1 int / 2 string / 3 bytes. */
	private static Map<String, Object> readBox(byte[] data) throws IOException {
		Map<String, Object> box = new HashMap<String, Object>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			byte[] key = new byte[in.readShort()];
			in.readFully(key);
			int type = in.readUnsignedByte();
			if (type == 1) {
				box.put(new String(key, StandardCharsets.UTF_8), in.readInt());
			} else {
				byte[] value = new byte[in.readInt()];
				in.readFully(value);
				box.put(new String(key, StandardCharsets.UTF_8), value);
			}
		}
		return box;
	}

	private synchronized void store(String uid, Map<String, Object> box) throws IOException {
		Account account = accounts.computeIfAbsent(uid, k -> new Account());
		long now = System.currentTimeMillis() / 1000;
		if (box.containsKey("ksyndt")) {
			// Upload layout: short day, 7 input bytes, byte remark length, remark, byte count,
			// incidences.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) box.get("ksyndt")));
			for (int i = 0; i < (Integer) box.get("knbdays"); i++) {
				short pos = in.readShort();
				Day day = new Day();
				day.input = new byte[7];
				in.readFully(day.input);
				day.remark = new byte[in.readUnsignedByte()];
				in.readFully(day.remark);
				day.incidences = new byte[in.readUnsignedByte()];
				in.readFully(day.incidences);
				day.stamp = now;
				account.days.put(pos, day);
			}
		}
		if (box.containsKey("ksyndc")) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) box.get("ksyndc")));
			for (int i = 0; i < (Integer) box.get("knbccc"); i++) {
				byte[] record = new byte[in.readShort()];
				in.readFully(record);
				// The record starts with the cycle number.
				short nb = (short) (((record[0] & 0xff) << 8) | (record[1] & 0xff));
				account.cycles.put(nb, record);
				account.cycleStamps.put(nb, now);
			}
		}
		if (box.containsKey("kgblsetngs")) {
			account.settings = (byte[]) box.get("kgblsetngs");
			account.settingsStamp = now;
		}
	}

	/**
	 * Everything stored at or after second t (the client's last sync; the same second counts, as
	 * another device may have uploaded in it).
	 */
	private synchronized byte[] download(String uid, long t) throws IOException {
		Account account = accounts.get(uid);
		if (account == null) {
			return new byte[] { 2 };
		}
		ByteArrayOutputStream days = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(days);
		int nbDays = 0;
		for (Map.Entry<Short, Day> entry : account.days.entrySet()) {
			Day day = entry.getValue();
			if (day.stamp >= t) {
				// Download layout: short day, 7 input bytes, byte count, incidences, short remark
				// length, remark.
				out.writeShort(entry.getKey());
				out.write(day.input);
				out.writeByte(day.incidences.length);
				out.write(day.incidences);
				out.writeShort(day.remark.length);
				out.write(day.remark);
				nbDays++;
			}
		}
		ByteArrayOutputStream cycles = new ByteArrayOutputStream();
		out = new DataOutputStream(cycles);
		int nbCycles = 0;
		for (Map.Entry<Short, byte[]> entry : account.cycles.entrySet()) {
			if (account.cycleStamps.get(entry.getKey()) >= t) {
				out.writeShort(entry.getValue().length);
				out.write(entry.getValue());
				nbCycles++;
			}
		}
		boolean settings = account.settings != null && account.settingsStamp >= t;
		if (nbDays == 0 && nbCycles == 0 && !settings) {
			return new byte[] { 2 };
		}

		ByteArrayOutputStream box = new ByteArrayOutputStream();
		out = new DataOutputStream(box);
		out.writeInt(3 + (nbDays > 0 ? 1 : 0) + (nbCycles > 0 ? 1 : 0) + (settings ? 1 : 0));
		writeInt(out, "ksyncs", 2);
		writeInt(out, "ksyct", (int) (System.currentTimeMillis() / 1000));
		writeInt(out, "acexpi", 0);
		if (nbDays > 0) {
			writeBytes(out, "ksyndt", nbDays + (cutDays ? 1 : 0), days.toByteArray());
		}
		if (nbCycles > 0) {
			writeBytes(out, "ksyndc", nbCycles, cycles.toByteArray());
		}
		if (settings) {
			out.writeShort(10);
			out.write("kgblsetngs".getBytes(StandardCharsets.UTF_8));
			out.writeByte(3);
			out.writeInt(account.settings.length);
			out.write(account.settings);
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(zipped);
		gzip.write(box.toByteArray());
		gzip.close();
		return zipped.toByteArray();
	}

	private static void writeInt(DataOutputStream out, String key, int value) throws IOException {
		out.writeShort(key.length());
		out.write(key.getBytes(StandardCharsets.UTF_8));
		out.writeByte(1);
		out.writeInt(value);
	}

	/** A type 3 entry whose bytes are a short item count followed by the items. */
	private static void writeBytes(DataOutputStream out, String key, int count, byte[] items) throws IOException {
		out.writeShort(key.length());
		out.write(key.getBytes(StandardCharsets.UTF_8));
		out.writeByte(3);
		out.writeInt(2 + items.length);
		out.writeShort(count);
		out.write(items);
	}

	/**
	 * The account's synced days from first to last (day positions), for the PDF.
	 */
	synchronized TreeMap<Short, Day> days(String uid, short first, short last) {
		Account account = accounts.get(uid);
		TreeMap<Short, Day> days = new TreeMap<Short, Day>();
		if (account != null && first <= last) {
			days.putAll(account.days.subMap(first, true, last, true));
		}
		return days;
	}
}
