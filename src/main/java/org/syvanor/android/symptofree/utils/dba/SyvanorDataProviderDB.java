/*
 * Stores the engine's data in a local SQLite database through DatabaseConnection and hands it back
 * to the SyvanorDataProvider base class. Day data is read in tiles of 100 consecutive day
 * positions. Each tile is packed into a flat array or a remarks container and kept in the
 * inherited dataCache under a letter prefix plus the tile number, so a tile is queried once and
 * then served from the cache. Writes go either row by row through ContentValues or in batches
 * through compiled statements inside a transaction, and batches split days or cycles into update
 * and insert lists by checking which keys already exist. Both factory methods build one shared
 * instance with user id 1, and most methods log and swallow their exceptions, returning a default
 * value instead.
 */
package org.syvanor.android.symptofree.utils.dba;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDataProvider;
import com.ixdalio.syengine.SyvanorDay;
import com.ixdalio.syengine.SyvanorRemarksContainer;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.syvanor.android.symptofree.model.User;
import org.syvanor.android.symptofree.utils.CalendarMoon;
import org.syvanor.android.symptofree.utils.DataBox;

public class SyvanorDataProviderDB extends SyvanorDataProvider {
	private static final String TAG = SyvanorDataProviderDB.class.getSimpleName();
	/**
	 * Created on the first call to either factory method and returned unchanged by every later
	 * call.
	 */
	private static SyvanorDataProviderDB _uniqueInstance = null;
	/**
	 * Static and assigned only by the constructor, so all queries use the Context passed to the
	 * first factory call, and the context argument of later calls is ignored.
	 */
	private static Context context;

	/**
	 * Returns the shared instance with cycles loaded. On first use it builds the instance and
	 * loads the cycles. After that it reloads them only while the inherited allCyclesLoaded flag
	 * is false, and getAllCycles sets that flag once a load completes without an exception.
	 */
	public static SyvanorDataProviderDB getUniqueInstance(Context context) {
		if (_uniqueInstance == null) {
			_uniqueInstance = new SyvanorDataProviderDB(1, context);
			_uniqueInstance.getAllCycles();
		} else if (!allCyclesLoaded) {
			_uniqueInstance.getAllCycles();
		}
		return _uniqueInstance;
	}

	/**
	 * Returns the same shared instance but never starts a cycle load, so m_allCycles may still be
	 * null or empty when callers get it.
	 */
	public static SyvanorDataProviderDB getSimpleUniqueInstance(Context context) {
		if (_uniqueInstance == null) {
			_uniqueInstance = new SyvanorDataProviderDB(1, context);
		}
		return _uniqueInstance;
	}

	private SyvanorDataProviderDB(int userid, Context context) {
		super(userid);
		// The context is written to the static field, so a new construction replaces it for every
		// caller.
		SyvanorDataProviderDB.context = context;
	}

	@Override
	public Vector<SyvanorCycle> getAllCycles() {
		try {
			// The cached vector is reused unless it is null or empty, so an account with no cycle
			// rows runs this query again on every call.
			if (m_allCycles == null || m_allCycles.isEmpty()) {
				m_allCycles = new Vector<SyvanorCycle>();
				String[] sqlColumns = { "ci_cycle_nb", "ci_temp_method", "ci_goal", "ci_billings", "ci_doering_desired", "ci_doering_accepted",
						"ci_palp", "ci_description", "ci_first_day_pos", "ci_input_time" };
				// Rows come back as strings, with ci_cycle_nb passed as the ordering column, and
				// are filtered to this user's cycles.
				Vector<String[]> result = DatabaseConnection.getInstance(context).executeSql("sy_cycleinfo", sqlColumns, "ci_abo_id = ?",
						new String[] { "" + userid }, "ci_cycle_nb", false);
				if (result.size() > 0) {
					for (int i = 0; i < result.size(); i++) {
						String[] row = result.elementAt(i);
						short cycle_nb = Short.parseShort(row[0]);
						SyvanorCycle c = new SyvanorCycle(userid, cycle_nb);
						c.tempMethod = Byte.parseByte(row[1]);
						c.goal = Byte.parseByte(row[2]);
						// Flags count as true only when stored as 1. Any other value, including
						// the 2 that the save methods write for false, reads as false.
						c.billings = (Short.parseShort(row[3]) == 1);
						c.doeringDesired = Short.parseShort(row[4]);
						c.doeringAccepted = Short.parseShort(row[5]);
						c.palpationMode = (Short.parseShort(row[6]) == 1);
						c.description = row[7];
						c.firstdayPos = Short.parseShort(row[8]);
						// A parse failure on any row jumps to the catch block. The cycles parsed
						// up to that point stay in m_allCycles and allCyclesLoaded keeps its old
						// value.
						c.lastModifTime = Integer.parseInt(row[9]);
						m_allCycles.addElement(c);
					}
				}
				allCyclesLoaded = true;
			}
		} catch (Exception ex) {
			Log.e(TAG, "getAllCycles", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return m_allCycles;
	}

	@Override
	public byte[] getDataTileInput(int tile_pos) {
		// Negative tile positions return the inherited placeholder array without querying or
		// caching anything.
		if (tile_pos < 0) {
			return fakeEmptyInput;
		}
		// Each tile kind uses its own key prefix (i, m, o, r), so all four share dataCache without
		// collisions. For example, the input tile 3 is stored under i3 and its output tile under
		// o3.
		String key = "i" + tile_pos;
		byte[] data = (byte[]) dataCache.get(key);
		if (data == null) {
			// Seven bytes per day for 100 days, so day slot s starts at offset 7 * s. Days with no
			// stored row stay all zero.
			data = new byte[7 * 100];
			// Tile n covers day positions 100n to 100n + 99. Tile 2, for example, queries days 200
			// to 299, because the upper bound is exclusive.
			int dayMin = tile_pos * 100;
			int dayMax = dayMin + 100;
			try {
				String[] columns = { "cy_day", "cy_blood", "cy_elixir", "cy_temp", "cy_time", "cy_feel", "cy_sex", "cy_bf" };
				Vector<int[]> result = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_cycleday", columns,
						"cy_abo_id = ? AND cy_day >= ? AND cy_day < ?", new String[] { "" + userid, "" + dayMin, "" + dayMax }, "cy_day", false);
				if (result.size() > 0) {
					for (int i = 0; i < result.size(); i++) {
						int[] row = result.elementAt(i);
						// Day 257 in tile 2 falls in slot 57, so its seven values go to offsets
						// 399 to 405.
						int day_dataTile_pos = row[0] % 100;
						int offset = 7 * day_dataTile_pos;
						// Each int is narrowed to a byte, so only its low eight bits survive.
						data[offset + 0] = (byte) row[1];
						data[offset + 1] = (byte) row[2];
						data[offset + 2] = (byte) row[3];
						data[offset + 3] = (byte) row[4];
						data[offset + 4] = (byte) row[5];
						data[offset + 5] = (byte) row[6];
						data[offset + 6] = (byte) row[7];
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "getDataTileInput", ex);
				DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
			}
			// The array is cached whether or not the query succeeded, and later calls return it
			// without querying.
			dataCache.put(key, data);
		}
		return data;
	}

	@Override
	public int[] getDataTileModif(int tile_pos) {
		if (tile_pos < 0) {
			return fakeEmptyTime;
		}
		String key = "m" + tile_pos;
		int[] data = (int[]) dataCache.get(key);
		if (data == null) {
			// One modification time per day slot, indexed by day % 100. Days without a row read as
			// 0.
			data = new int[100];
			// Same tile range as the input tile: tile 4 covers days 400 to 499.
			int start = 100 * tile_pos;
			int end = start + 100;
			try {
				String[] columns = { "cy_day", "cy_input_time" };
				Vector<int[]> result = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_cycleday", columns,
						"cy_abo_id = ? AND cy_day >= ? AND cy_day < ?", new String[] { "" + userid, "" + start, "" + end }, "cy_day", false);
				if (result.size() > 0) {
					for (int i = 0; i < result.size(); i++) {
						int[] row = result.elementAt(i);
						int day_dataTile_pos = row[0] % 100;
						// Day 431 writes its cy_input_time into slot 31.
						data[day_dataTile_pos] = row[1];
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "getDataTileModif", ex);
				DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
			}
			// Cached even after a failed query, like the input tile.
			dataCache.put(key, data);
		}
		return data;
	}

	@Override
	public short[] getDataTileOutput(int tile_pos) {
		if (tile_pos < 0) {
			return fakeEmptyOutput;
		}
		String key = "o" + tile_pos;
		short[] data = (short[]) dataCache.get(key);
		if (data == null) {
			// Twelve shorts per day. The slot order differs from the column order: cy_out_cycleday
			// goes to slot 0, the cycle number to slot 7, the advice and two motivation columns to
			// slots 8 to 10, and bf_current to slot 11.
			data = new short[12 * 100];
			int dayMin = tile_pos * 100;
			try {
				String[] columns = { "cy_day", "cy_out_advice", "cy_out_motiv", "cy_out_motiv_b", "cy_out_cycleday", "cy_out_phase", "cy_out_star",
						"cy_out_js", "cy_out_doering", "cy_out_special", "cy_out_baseline", "cy_out_bf_current", "cy_cycle_nb" };
				Vector<int[]> result = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_cycleday", columns,
						"cy_abo_id = ? AND cy_day >= ? AND cy_day < ?", new String[] { "" + userid, "" + dayMin, "" + (dayMin + 100) },
						"cy_day", false);
				if (result.size() > 0) {
					for (int i = 0; i < result.size(); i++) {
						int[] row = result.elementAt(i);
						// Day 1234 in tile 12 falls in slot 34, so its values start at offset 408
						// and end at 419.
						int day_dataTile_pos = (row[0] % 100);
						int offset = 12 * day_dataTile_pos;
						data[offset + 8] = (short) row[1];
						data[offset + 9] = (short) row[2];
						data[offset + 10] = (short) row[3];
						// Slots 0 to 6 take the seven columns from cy_out_cycleday through
						// cy_out_baseline, in that order.
						data[offset + 0] = (short) row[4];
						data[offset + 1] = (short) row[5];
						data[offset + 2] = (short) row[6];
						data[offset + 3] = (short) row[7];
						data[offset + 4] = (short) row[8];
						data[offset + 5] = (short) row[9];
						data[offset + 6] = (short) row[10];
						data[offset + 11] = (short) row[11];
						// The cycle number, the last selected column, sits between the baseline
						// slot and the advice slot.
						data[offset + 7] = (short) row[12];
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "getDataTileOutput", ex);
				DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
			}
			dataCache.put(key, data);
		}
		return data;
	}

	@Override
	public SyvanorRemarksContainer getDataTileRemarks(int tile_pos) {
		if (tile_pos < 0) {
			return fakeEmptyRemarks;
		}
		String key = "r" + tile_pos;
		SyvanorRemarksContainer data = (SyvanorRemarksContainer) dataCache.get(key);
		// Unlike the other tiles, the container is cached only after the stream has been built and
		// loaded. If that fails, the empty container is returned without being cached, and the
		// next call queries again.
		if (data == null) {
			data = new SyvanorRemarksContainer();
			int dayMin = tile_pos * 100;
			int dayMax = dayMin + 100;
			try {
				String[] columns = { "cy_day", "cy_remarks" };
				// A day counts as having a remark only when its cy_remarks is not the literal text
				// 'null'.
				Vector<String[]> remarksTableResult = DatabaseConnection.getInstance(context).executeSql("sy_cycleday", columns,
						"cy_abo_id = ? AND cy_day >= ? AND cy_day < ? AND cy_remarks != 'null'", new String[] { "" + userid, "" + dayMin, "" + dayMax },
						"cy_day", false);
				String[] columns2 = { "di_day" };
				// Each di_day in the tile range yields one incidence line, built from a second
				// query further down.
				Vector<int[]> incidenceTableResult = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_day_incid", columns2,
						"di_day >= ? AND di_day < ?", new String[] { "" + dayMin, "" + dayMax }, "di_day", true);
				// The header is the number of remark rows plus the number of incidence days, cast
				// to short.
				short lines = (short) (remarksTableResult.size() + incidenceTableResult.size());
				// DataOutputStream writes big-endian. The stream is a short line count followed by
				// one record per line, and each record starts with the day as a short and then a
				// type byte.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeShort(lines);
				if (remarksTableResult.size() > 0) {
					for (int i = 0; i < remarksTableResult.size(); i++) {
						String[] row = remarksTableResult.elementAt(i);
						// The day text is parsed as a short, so a value above 32767 throws and
						// abandons the whole tile.
						dos.writeShort(Short.parseShort(row[0]));
						// Line type 1 is a remark: day as short, type byte, length byte, then the
						// remark bytes. A remark over 255 bytes is line type 3, with a short length.
						// getBytes uses the platform default charset, and the length written is
						// the byte count, not the character count.
						byte[] bytes = row[1].getBytes();
						dos.writeByte(bytes.length > 255 ? 3 : 1);
						if (bytes.length > 255) dos.writeShort(bytes.length);
						else dos.writeByte(bytes.length);
						dos.write(bytes);
					}
				}
				if (incidenceTableResult.size() > 0) {
					for (int i = 0; i < incidenceTableResult.size(); i++) {
						int[] row = incidenceTableResult.elementAt(i);
						String[] incidColumns = { "di_incid" };
						Vector<int[]> incidencesResult = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_day_incid", incidColumns,
								"di_day = ?", new String[] { "" + row[0] }, "di_incid", false);
						if (incidencesResult.size() > 0) {
							int nb = incidencesResult.size();
							byte incidences[] = new byte[nb];
							for (int j = 0; j < incidencesResult.size(); j++) {
								incidences[j] = (byte) incidencesResult.elementAt(j)[0];
							}
							// Line type 2 is the day as a short, the type byte, a count byte, then
							// one byte per incidence code. writeByte keeps only the low eight
							// bits, so a count of 300 would be written as 44.
							dos.writeShort((short) row[0]);
							dos.writeByte(2);
							dos.writeByte(nb);
							dos.write(incidences);
						}
					}
				}
				// The container parses the bytes just built, so the record layout above has to
				// match what loadFromByteArray reads.
				data.loadFromByteArray(baos.toByteArray());
				dataCache.put(key, data);
			} catch (Exception ex) {
				Log.e(TAG, "getDataTileRemarks", ex);
				DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
			}
		}
		return data;
	}

	/**
	 * Returns the account's language id, or -1 when the account row is missing or the query fails.
	 */
	public int getLanguageId() {
		int result = -1;
		try {
			String[] sqlColumns = { "language_id" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_abo", sqlColumns, "su_id = ?",
					new String[] { "" + userid }, null, false);
			if (row.size() > 0) {
				int r[] = row.elementAt(0);
				result = r[0];
			}
		} catch (Exception ex) {
			Log.e(TAG, "getLanguageId", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * Returns the highest stored day for this user, or 0 when the query or the parse fails.
	 * Exceptions in this method are dropped without logging.
	 */
	public short getLastDay() {
		short result = 0;
		try {
			String sql = "select MAX(cy_day) from sy_cycleday where cy_abo_id = " + userid;
			Vector<String[]> lastDayCursor = DatabaseConnection.getInstance(context).executeSql(sql);
			if (lastDayCursor.size() > 0) {
				String[] row = lastDayCursor.get(0);
				result = Short.parseShort(row[0]);
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The value is read as text and parsed as a long. The result is 0 when the account row is
	 * absent or the value cannot be parsed.
	 */
	public long getLastEngineRunTime() {
		long result = 0;
		try {
			String[] sqlColumns = { "last_engine_run" };
			Vector<String[]> row = DatabaseConnection.getInstance(context).executeSql("sy_abo", sqlColumns, "su_id = ?", new String[] { "" + userid },
					null, false);
			if (row.size() > 0) {
				String[] cursor = row.elementAt(0);
				result = Long.parseLong(cursor[0]);
			}
		} catch (Exception ex) {
			Log.e(TAG, "getLastEngineRunTime", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * Returns the later of two values: the last day with recorded input or a remark, and the last
	 * day with an incidence. The result is -1 when neither query finds a positive day.
	 */
	public int getLastInputDay() {
		int result = -1;
		try {
			String sql = "select max(cy_day) from sy_cycleday where cy_blood > 0 or cy_elixir > 0 or cy_temp > 0 or cy_time > 0 or cy_feel > 0 or cy_sex > 0 or cy_bf > 0 or cy_remarks != 'null' and cy_input_source != 0";
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers(sql);
			if (row.size() > 0) {
				int r[] = row.elementAt(0);
				if (r.length > 0) {
					// Maxima that are not positive are ignored, including a null maximum read as
					// 0.
					if (r[0] > 0) {
						result = r[0];
					}
				}
			}
			sql = "select max(di_day) from sy_day_incid";
			row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers(sql);
			if (row.size() > 0) {
				int r[] = row.elementAt(0);
				if (r.length > 0) {
					if (r[0] > 0) {
						// The incidence maximum replaces the first result only when it is later,
						// so days 120 and 135 give 135.
						if (r[0] > result) {
							result = r[0];
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "getLastInputDay", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * Returns -1 unless a positive time is stored. updatePreferences stamps this column with the
	 * current time in seconds.
	 */
	public int getLastModifSettingsTime() {
		int result = -1;
		try {
			String[] sqlColumns = { "su_modif_settings" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_abo", sqlColumns, "su_id = ?",
					new String[] { "" + userid }, null, false);
			if (row.size() > 0) {
				int[] r = row.elementAt(0);
				if (r.length > 0) {
					if (r[0] > 0) {
						result = r[0];
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "getLastModifSettingsTime", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * Parsed from text as a long, or 0 when absent. updateSyncTime writes this column from an int.
	 */
	public long getLastSyncTime() {
		long result = 0;
		try {
			String[] sqlColumns = { "su_last_sync" };
			Vector<String[]> row = DatabaseConnection.getInstance(context).executeSql("sy_abo", sqlColumns, "su_id = ?", new String[] { "" + userid }, null,
					false);
			if (row.size() > 0) {
				String[] cursor = row.elementAt(0);
				result = Long.parseLong(cursor[0]);
			}
		} catch (Exception ex) {
			Log.e(TAG, "getLastSyncTime", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * Returns null when there is no account row or the query fails.
	 */
	public String getLoginMobile() {
		String result = null;
		try {
			String[] sqlColumns = { "su_login" };
			Vector<String[]> row = DatabaseConnection.getInstance(context).executeSql("sy_abo", sqlColumns, "su_id = ?", new String[] { "" + userid }, null,
					false);
			if (row.size() > 0) {
				String[] cursor = row.elementAt(0);
				result = cursor[0];
			}
		} catch (Exception ex) {
			Log.e(TAG, "getLoginMobile", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * The DataBox keys match the ones updatePreferences reads, so a box returned here can be
	 * edited and passed straight back. The result is null when there is no account row or the
	 * query fails.
	 */
	public DataBox getPreferences() {
		DataBox data = null;
		try {
			String[] columns = { "language_id", "su_auto_sync", "su_use_fahrenheit", "su_expert", "su_time_default", "su_anon_links", "su_use_baby_icon" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_abo", columns, "su_id = ?",
					new String[] { "" + userid }, null, false);
			if (row.size() > 0) {
				data = new DataBox();
				int[] r = row.elementAt(0);
				data.setInt("languageId", r[0]);
				data.setInt("autoSync", r[1]);
				data.setInt("useFahrenheit", r[2]);
				data.setInt("expert", r[3]);
				data.setInt("timeDefault", r[4]);
				data.setInt("anonLinks", r[5]);
				data.setInt("useBabyIcon", r[6]);
			}
		} catch (Exception ex) {
			Log.e(TAG, "getPreferences", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return data;
	}

	/**
	 * Engine settings live in the sy_engine_info row with id 1, which the setters below create
	 * when an update changes no row. The result is -1 when that row is absent.
	 */
	public int getSyncEndDay() {
		int result = -1;
		try {
			String[] sqlColumns = { "sync_end_day" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_engine_info", sqlColumns, "engine_info_id = ?",
					new String[] { "1" }, null, false);
			if (row.size() > 0) {
				int[] r = row.elementAt(0);
				if (r.length > 0) {
					result = r[0];
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getSyncEndDay", e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), e);
		}
		return result;
	}

	/**
	 * Reads the same engine info row as getSyncEndDay, and also falls back to -1.
	 */
	public int getSyncStartDay() {
		int result = -1;
		try {
			String[] sqlColumns = { "sync_start_day" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_engine_info", sqlColumns, "engine_info_id = ?",
					new String[] { "1" }, null, false);
			if (row.size() > 0) {
				int[] r = row.elementAt(0);
				if (r.length > 0) {
					result = r[0];
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getSyncStartDay", e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), e);
		}
		return result;
	}

	/**
	 * True only for a stored 1, which is what setAutoSync writes for true.
	 */
	public boolean isAutoSync() {
		boolean result = false;
		try {
			String[] sqlColumns = { "su_auto_sync" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_abo", sqlColumns, "su_id = ?",
					new String[] { "" + userid }, null, false);
			if (row.size() > 0) {
				int[] cursor = row.get(0);
				result = cursor[0] == 1;
			}
		} catch (Exception ex) {
			Log.e(TAG, "isAutoSync", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * Serializes the first engine status row and all montee day pairs into the byte form that
	 * saveEngineStatus parses. Returns null when no status row exists or a query fails.
	 */
	public byte[] loadEngineStatus() {
		try {
			Vector<int[]> result = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_engine_status", null, null, null, null, false);
			if (result.size() > 0) {
				int[] row = result.get(0);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// Column 0 is skipped. Column 8 (goal) is written as one byte, columns 9 to 11 as
				// booleans and all others as shorts. The byte layout therefore follows the table's
				// column order and has to line up with what saveEngineStatus reads.
				for (int i = 1; i < row.length; i++) {
					int value = row[i];
					// Tracing the layout: columns 1 to 7 fill bytes 0 to 13 as shorts, column 8 is
					// byte 14, columns 9 to 11 are bytes 15 to 17, and the shorts from column 12
					// onward start at byte 18.
					if (i == 8) {
						dos.writeByte(value);
					} else if (i == 9 || i == 10 || i == 11) {
						// Only a stored 1 maps to true. saveEngineStatus stores the three flags as
						// 1 or 0.
						dos.writeBoolean(value == 1 ? true : false);
					} else {
						dos.writeShort(value);
					}
				}
				Vector<int[]> monteeRows = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_montee_days", null, null, null,
						null, false);
				// The pair count comes before the pairs, so the reader knows how many key/value
				// short pairs follow.
				dos.writeShort(monteeRows.size());
				for (int i = 0; i < monteeRows.size(); i++) {
					int[] monteeRow = monteeRows.get(i);
					dos.writeShort(monteeRow[0]);
					dos.writeShort(monteeRow[1]);
				}
				return baos.toByteArray();
			}
		} catch (Exception ex) {
			Log.e(TAG, "loadEngineStatus", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return null;
	}

	/**
	 * Updates this user's account row and changes no row when that id is absent. The logged tag
	 * differs from the method name.
	 */
	public void saveAccountCanExpire(int canExpire) {
		try {
			ContentValues values = new ContentValues();
			values.put("account_can_expire", canExpire);
			String[] whereArgs = { "" + userid };
			DatabaseConnection.getInstance(context).executeUpdate("sy_abo", values, "su_id = ?", whereArgs);
		} catch (Exception ex) {
			Log.e(TAG, "saveAdditionalValues", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * Writes every cached cycle back to the database. Cycle numbers already present in
	 * sy_cycleinfo are updated and the rest are inserted. Nothing happens when m_allCycles is
	 * null.
	 */
	public void saveAllCycles() {
		try {
			if (m_allCycles != null) {
				String[] cycleColumns = { "ci_cycle_nb" };
				Vector<int[]> result = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_cycleinfo", cycleColumns, null, null, null,
						true);
				ArrayList<SyvanorCycle> updateCycles = new ArrayList<SyvanorCycle>();
				ArrayList<SyvanorCycle> createCycles = new ArrayList<SyvanorCycle>();
				short[] cycleNbs = null;
				if (result.size() > 0) {
					cycleNbs = new short[result.size()];
					for (int i = 0; i < result.size(); i++) {
						int[] row = result.elementAt(i);
						cycleNbs[i] = (short) row[0];
					}
					// The existing numbers are sorted so each cached cycle can be found by binary
					// search, which returns a negative value when the number is absent.
					Arrays.sort(cycleNbs);
					for (int index = 0; index < m_allCycles.size(); index++) {
						SyvanorCycle cycle = m_allCycles.elementAt(index);
						// With stored numbers {1, 2, 3} and cached cycles 2 and 4, cycle 2 goes to
						// the update list and cycle 4 to the insert list.
						if (Arrays.binarySearch(cycleNbs, cycle.getCycleNb()) > -1) {
							updateCycles.add(cycle);
						} else {
							createCycles.add(cycle);
						}
					}
				} else {
					// When the table is empty, every cached cycle is inserted.
					createCycles.addAll(m_allCycles);
				}
				// Updates run before inserts, and each group runs in its own transaction.
				if (!updateCycles.isEmpty()) {
					updateExistingCycles(updateCycles);
				}
				if (!createCycles.isEmpty()) {
					saveNewCycles(createCycles);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "saveAllCycles", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * Rewrites each listed cycle's row inside one transaction, reusing a single compiled statement
	 * that is rebound for every cycle. If an exception occurs, the loop stops and the transaction
	 * ends without being marked successful.
	 */
	private void updateExistingCycles(ArrayList<SyvanorCycle> cycles) {
		DatabaseConnection dbConnection = DatabaseConnection.getInstance(context);
		SQLiteDatabase db = dbConnection.getWritableDatabase();
		try {
			dbConnection.beginTransaction(db);
			SQLiteStatement statement = dbConnection.compileStatement(db,
					"UPDATE sy_cycleinfo set ci_temp_method = ?, ci_goal = ?, ci_billings = ?, ci_doering_desired = ?, ci_palp = ?, ci_input_time = ?, ci_doering_accepted = ?, ci_first_day_pos = ?, ci_description = ? WHERE ci_abo_id = ? AND ci_cycle_nb = ?");
			for (SyvanorCycle cycle : cycles) {
				statement.bindLong(1, cycle.tempMethod);
				statement.bindLong(2, cycle.goal);
				// Booleans are stored as 1 for true and 2 for false, and getAllCycles reads only 1
				// as true.
				long param = cycle.billings ? 1 : 2;
				statement.bindLong(3, param);
				statement.bindLong(4, cycle.doeringDesired);
				param = cycle.palpationMode ? 1 : 2;
				statement.bindLong(5, param);
				// Unlike saveNewCycles, this keeps the cycle's own lastModifTime rather than
				// stamping the current time.
				statement.bindLong(6, cycle.lastModifTime);
				statement.bindLong(7, cycle.doeringAccepted);
				statement.bindLong(8, cycle.firstdayPos);
				// A null description, or the text 'null' in any letter case, is stored as an empty
				// string.
				String s = "";
				if (cycle.description != null && !"null".equalsIgnoreCase(cycle.description)) {
					s = cycle.description;
				}
				statement.bindString(9, s);
				// The WHERE values come last because they fill the two trailing placeholders.
				statement.bindLong(10, userid);
				statement.bindLong(11, cycle.cycle_nb);
				statement.executeInsert();
			}
			dbConnection.setTransactionSuccessful(db);
		} catch (Exception ex) {
			Log.e(TAG, "updateExistingCycles", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		} finally {
			dbConnection.endTransaction(db);
		}
	}

	/**
	 * Inserts each listed cycle inside one transaction, with the same 1/2 flag encoding and
	 * description rule as updateExistingCycles.
	 */
	private void saveNewCycles(ArrayList<SyvanorCycle> cycles) {
		DatabaseConnection dbConnection = DatabaseConnection.getInstance(context);
		SQLiteDatabase db = dbConnection.getWritableDatabase();
		try {
			dbConnection.beginTransaction(db);
			SQLiteStatement statement = dbConnection.compileStatement(db,
					"INSERT INTO sy_cycleinfo (ci_temp_method, ci_goal, ci_abo_id, ci_cycle_nb, ci_billings, ci_doering_desired, ci_doering_accepted, ci_palp, ci_input_time, ci_first_day_pos, ci_description) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			for (SyvanorCycle cycle : cycles) {
				statement.bindLong(1, cycle.tempMethod);
				statement.bindLong(2, cycle.goal);
				statement.bindLong(3, userid);
				statement.bindLong(4, cycle.cycle_nb);
				long param = cycle.billings ? 1 : 2;
				statement.bindLong(5, param);
				statement.bindLong(6, cycle.doeringDesired);
				statement.bindLong(7, cycle.doeringAccepted);
				param = cycle.palpationMode ? 1 : 2;
				statement.bindLong(8, param);
				// The current time in whole seconds, cast to int, replaces the cycle's
				// lastModifTime for new rows.
				statement.bindLong(9, (int) (System.currentTimeMillis() / 1000));
				statement.bindLong(10, cycle.firstdayPos);
				String s = "";
				if (cycle.description != null && !"null".equalsIgnoreCase(cycle.description)) {
					s = cycle.description;
				}
				statement.bindString(11, s);
				statement.executeInsert();
			}
			dbConnection.setTransactionSuccessful(db);
		} catch (Exception ex) {
			Log.e(TAG, "saveNewCycles", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		} finally {
			dbConnection.endTransaction(db);
		}
	}

	/**
	 * Replaces the stored engine status with the one encoded in msg. Both tables are emptied
	 * first, then one status row and the montee pairs are inserted. The read order must mirror the
	 * write order in loadEngineStatus, or every field after the first mismatch is shifted.
	 */
	public void saveEngineStatus(byte[] msg) {
		try {
			DatabaseConnection.getInstance(context).executeDelete("sy_engine_status", null, null);
			DatabaseConnection.getInstance(context).executeDelete("sy_montee_days", null, null);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(msg));
			ContentValues values = new ContentValues();
			values.put("dateday", dis.readShort());
			values.put("cycle_nb", dis.readShort());
			values.put("breast_feeding", dis.readShort());
			values.put("phase", dis.readShort());
			values.put("jsday", dis.readShort());
			values.put("yellow_days_consecutive", dis.readShort());
			values.put("blue_days_without_elx_consecutive", dis.readShort());
			// goal is read as a single byte, and the three flags that follow are one-byte booleans
			// stored as 1 or 0.
			values.put("goal", dis.readByte());
			values.put("enceinte", (short) (dis.readBoolean() ? 1 : 0));
			values.put("go_jaune_on_next_day", (short) (dis.readBoolean() ? 1 : 0));
			values.put("temporary_stars_mode", (short) (dis.readBoolean() ? 1 : 0));
			values.put("stars_empty", dis.readShort());
			values.put("stars_full", dis.readShort());
			values.put("monteeday", dis.readShort());
			values.put("last_montee_day", dis.readShort());
			values.put("coverline", dis.readShort());
			values.put("cycleday", dis.readShort());
			values.put("montee_jour_pertubes", dis.readShort());
			values.put("nb_montees_du_cycle", dis.readShort());
			DatabaseConnection.getInstance(context).executeInsert("sy_engine_status", values);
			// A count of zero or less inserts no montee rows. Each pair is two shorts read in key,
			// value order.
			short monteeDayLines = dis.readShort();
			if (monteeDayLines > 0) {
				for (int i = 0; i < monteeDayLines; i++) {
					ContentValues monteeValues = new ContentValues();
					monteeValues.put("monteeday_key", dis.readShort());
					monteeValues.put("monteeday_value", dis.readShort());
					DatabaseConnection.getInstance(context).executeInsert("sy_montee_days", monteeValues);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "saveEngineStatus", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * Stores the given run time on this user's account row.
	 */
	public void saveLastEngineRunTime(long lastEngineRun) {
		try {
			ContentValues values = new ContentValues();
			values.put("last_engine_run", lastEngineRun);
			String[] whereArgs = { "" + userid };
			DatabaseConnection.getInstance(context).executeUpdate("sy_abo", values, "su_id = ?", whereArgs);
		} catch (Exception ex) {
			Log.e(TAG, "saveLastEngineRunTime", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * Stores the given login on this user's account row.
	 */
	public void saveLoginMobile(String login) {
		try {
			ContentValues values = new ContentValues();
			values.put("su_login", login);
			String[] whereArgs = { "" + userid };
			DatabaseConnection.getInstance(context).executeUpdate("sy_abo", values, "su_id = ?", whereArgs);
		} catch (Exception ex) {
			Log.e(TAG, "saveLoginMobile", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * Stores one day's input and incidences, and returns false only when an exception was caught.
	 * The day's old incidence rows are deleted and one row per code is inserted before the day row
	 * itself is inserted or updated.
	 */
	public boolean saveOrUpdateDay(SyvanorDay day) {
		boolean result = true;
		try {
			String[] columns = { "cy_input_source", "cy_blood", "cy_elixir", "cy_temp", "cy_time", "cy_feel", "cy_sex", "cy_bf", "cy_input_time" };
			Vector<String[]> inputCursor = DatabaseConnection.getInstance(context).executeSql(
					"sy_cycleday",
					columns,
					"cy_day = ? AND cy_abo_id = ?",
					new String[] { "" + day.getDayPos(), "" + userid }, null, false);
			// The existence check runs before the incidence changes, so the choice between insert
			// and update depends only on the cycleday row.
			boolean insert = inputCursor.size() > 0 ? false : true;
			DatabaseConnection.getInstance(context).executeDelete(
					"sy_day_incid",
					"di_day = ? and di_abo_id = ?",
					new String[] { "" + day.getDayPos(), "" + userid });
			byte[] incidences = day.getAllIncidences();
			if (incidences != null) {
				for (int i = 0; i != incidences.length; i++) {
					ContentValues values = new ContentValues();
					values.put("di_day", day.getDayPos());
					values.put("di_abo_id", userid);
					values.put("di_incid", incidences[i]);
					DatabaseConnection.getInstance(context).executeInsert("sy_day_incid", values);
				}
			}
			if (insert) {
				ContentValues values = new ContentValues();
				// The input source is written as 2 here, in the update branch, and in both batch
				// day savers.
				values.put("cy_input_source", 2);
				values.put("cy_day", day.getDayPos());
				values.put("cy_abo_id", userid);
				values.put("cy_blood", day.getInputVar(SyvanorDay.VAL_BLOOD));
				values.put("cy_elixir", day.getInputVar(SyvanorDay.VAL_ELIXIR));
				values.put("cy_temp", day.getInputVar(SyvanorDay.VAL_TEMP));
				values.put("cy_time", day.getInputVar(SyvanorDay.VAL_TIME));
				values.put("cy_feel", day.getInputVar(SyvanorDay.VAL_FEEL));
				values.put("cy_sex", day.getInputVar(SyvanorDay.VAL_SEX));
				values.put("cy_bf", day.getInputVar(SyvanorDay.VAL_BF));
				values.put("cy_input_time", (int) (System.currentTimeMillis() / 1000));
				// The remark is put as it is, so a null remark is stored as SQL NULL, whereas
				// saveNewDays and updateExistingDays bind an empty string instead.
				values.put("cy_remarks", day.getRemark());
				DatabaseConnection.getInstance(context).executeInsert("sy_cycleday", values);
			} else {
				ContentValues values = new ContentValues();
				values.put("cy_blood", day.getInputVar(SyvanorDay.VAL_BLOOD));
				values.put("cy_elixir", day.getInputVar(SyvanorDay.VAL_ELIXIR));
				values.put("cy_temp", day.getInputVar(SyvanorDay.VAL_TEMP));
				values.put("cy_time", day.getInputVar(SyvanorDay.VAL_TIME));
				values.put("cy_feel", day.getInputVar(SyvanorDay.VAL_FEEL));
				values.put("cy_sex", day.getInputVar(SyvanorDay.VAL_SEX));
				values.put("cy_bf", day.getInputVar(SyvanorDay.VAL_BF));
				values.put("cy_remarks", day.getRemark());
				values.put("cy_input_time", (int) (System.currentTimeMillis() / 1000));
				values.put("cy_input_source", 2);
				String[] whereArgs = { "" + day.getDayPos(), "" + userid };
				DatabaseConnection.getInstance(context).executeUpdate("sy_cycleday", values,
						"cy_day = ? and cy_abo_id = ?", whereArgs);
			}
		} catch (Exception ex) {
			result = false;
			Log.e(TAG, "saveOrUpdateDay", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * Splits the days into existing and new by day position and writes each group in its own
	 * transaction. The caller's list is modified: days found in the table are removed from it, so
	 * on return it holds only the days that were inserted.
	 */
	public void saveOrUpdateDays(ArrayList<SyvanorDay> days) {
		try {
			String[] cycleDayColumns = { "cy_day" };
			Vector<int[]> result = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_cycleday", cycleDayColumns, null,
					null, "cy_day asc", true);
			short[] dayposs = null;
			ArrayList<SyvanorDay> updateDays = new ArrayList<SyvanorDay>();
			if (result.size() > 0) {
				dayposs = new short[result.size()];
				for (int i = 0; i < result.size(); i++) {
					int[] row = result.elementAt(i);
					dayposs[i] = (short) row[0];
				}
				Arrays.sort(dayposs);
				for (int index = 0; index < days.size(); index++) {
					SyvanorDay day = days.get(index);
					// Removing the element and then decrementing index keeps the next element from
					// being skipped. For days 5, 6 and 7 with 5 and 6 stored, both are moved to
					// updateDays and 7 stays in the list.
					if (Arrays.binarySearch(dayposs, day.getDayPos()) > -1) {
						updateDays.add(day);
						days.remove(index);
						index--;
					}
				}
			}
			if (!updateDays.isEmpty()) {
				updateExistingDays(updateDays);
			}
			if (!days.isEmpty()) {
				saveNewDays(days);
			}
		} catch (Exception ex) {
			Log.e(TAG, "saveOrUpdateDays", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * Inserts each day row followed by its incidence rows, all inside one transaction.
	 */
	private void saveNewDays(ArrayList<SyvanorDay> days) {
		DatabaseConnection dbConnection = DatabaseConnection.getInstance(context);
		SQLiteDatabase db = dbConnection.getWritableDatabase();
		try {
			dbConnection.beginTransaction(db);
			SQLiteStatement statement = dbConnection.compileStatement(db,
					"INSERT INTO sy_cycleday (cy_day, cy_abo_id, cy_blood, cy_elixir, cy_temp, cy_time, cy_feel, cy_sex, cy_bf, cy_remarks, cy_input_time, cy_input_source) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			for (SyvanorDay day : days) {
				statement.bindLong(1, day.getDayPos());
				statement.bindLong(2, userid);
				statement.bindLong(3, day.getInputVar(SyvanorDay.VAL_BLOOD));
				statement.bindLong(4, day.getInputVar(SyvanorDay.VAL_ELIXIR));
				statement.bindLong(5, day.getInputVar(SyvanorDay.VAL_TEMP));
				statement.bindLong(6, day.getInputVar(SyvanorDay.VAL_TIME));
				statement.bindLong(7, day.getInputVar(SyvanorDay.VAL_FEEL));
				statement.bindLong(8, day.getInputVar(SyvanorDay.VAL_SEX));
				statement.bindLong(9, day.getInputVar(SyvanorDay.VAL_BF));
				statement.bindString(10, day.getRemark() != null ? day.getRemark() : "");
				statement.bindLong(11, (int) (System.currentTimeMillis() / 1000));
				statement.bindLong(12, 2);
				statement.executeInsert();
				// The incidence statement is compiled again for every day in the loop.
				SQLiteStatement incidStatement = dbConnection.compileStatement(db,
						"INSERT INTO sy_day_incid (di_day, di_abo_id, di_incid) VALUES (?, ?, ?)");
				byte[] incidences = day.getAllIncidences();
				if (incidences != null) {
					for (int i = 0; i != incidences.length; i++) {
						incidStatement.bindLong(1, day.getDayPos());
						incidStatement.bindLong(2, userid);
						incidStatement.bindLong(3, incidences[i]);
						incidStatement.executeInsert();
					}
				}
			}
			dbConnection.setTransactionSuccessful(db);
		} catch (Exception ex) {
			Log.e(TAG, "saveNewDays", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		} finally {
			dbConnection.endTransaction(db);
		}
	}

	/**
	 * Updates every listed day row in a first pass, then deletes and reinserts each day's
	 * incidence rows in a second pass, all inside one transaction.
	 */
	private void updateExistingDays(ArrayList<SyvanorDay> days) {
		DatabaseConnection dbConnection = DatabaseConnection.getInstance(context);
		SQLiteDatabase db = dbConnection.getWritableDatabase();
		try {
			dbConnection.beginTransaction(db);
			SQLiteStatement statement = dbConnection.compileStatement(db,
					"UPDATE sy_cycleday set cy_abo_id = ?, cy_blood = ?, cy_elixir = ?, cy_temp = ?, cy_time = ?, cy_feel = ?, cy_sex = ?, cy_bf = ?, cy_remarks = ?, cy_input_time = ?, cy_input_source = ? WHERE cy_day = ?");
			for (SyvanorDay day : days) {
				statement.bindLong(1, userid);
				statement.bindLong(2, day.getInputVar(SyvanorDay.VAL_BLOOD));
				statement.bindLong(3, day.getInputVar(SyvanorDay.VAL_ELIXIR));
				statement.bindLong(4, day.getInputVar(SyvanorDay.VAL_TEMP));
				statement.bindLong(5, day.getInputVar(SyvanorDay.VAL_TIME));
				statement.bindLong(6, day.getInputVar(SyvanorDay.VAL_FEEL));
				statement.bindLong(7, day.getInputVar(SyvanorDay.VAL_SEX));
				statement.bindLong(8, day.getInputVar(SyvanorDay.VAL_BF));
				statement.bindString(9, day.getRemark() != null ? day.getRemark() : "");
				statement.bindLong(10, (int) (System.currentTimeMillis() / 1000));
				statement.bindLong(11, 2);
				statement.bindLong(12, day.getDayPos());
				statement.executeInsert();
			}
			for (SyvanorDay day : days) {
				// Deleting before inserting leaves exactly the day's current codes, and a null
				// incidence array simply clears them.
				statement = dbConnection.compileStatement(db, "DELETE FROM sy_day_incid WHERE di_day = ?");
				statement.bindLong(1, day.getDayPos());
				statement.execute();
				statement = dbConnection.compileStatement(db, "INSERT INTO sy_day_incid (di_day, di_abo_id, di_incid) VALUES (?, ?, ?)");
				byte[] incidences = day.getAllIncidences();
				if (incidences != null) {
					for (int i = 0; i != incidences.length; i++) {
						statement.bindLong(1, day.getDayPos());
						statement.bindLong(2, userid);
						statement.bindLong(3, incidences[i]);
						statement.executeInsert();
					}
				}
			}
			dbConnection.setTransactionSuccessful(db);
		} catch (Exception ex) {
			Log.e(TAG, "updateExistingDays", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		} finally {
			dbConnection.endTransaction(db);
		}
	}

	/**
	 * Stores 1 or 0, and isAutoSync reads only 1 as true.
	 */
	public void setAutoSync(boolean autoSync) {
		try {
			ContentValues values = new ContentValues();
			values.put("su_auto_sync", autoSync ? 1 : 0);
			String[] whereArgs = { "" + userid };
			DatabaseConnection.getInstance(context).executeUpdate("sy_abo", values, "su_id = ?", whereArgs);
		} catch (Exception ex) {
			Log.e(TAG, "setAutoSync", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * Updates a single cycle row and stamps it with the current time. Unlike updateExistingCycles,
	 * it leaves ci_doering_accepted and ci_first_day_pos as they are.
	 */
	public void updateCycle(SyvanorCycle cycle) {
		try {
			ContentValues values = new ContentValues();
			values.put("ci_temp_method", cycle.tempMethod);
			values.put("ci_goal", cycle.goal);
			values.put("ci_billings", cycle.billings ? 1 : 2);
			values.put("ci_doering_desired", cycle.doeringDesired);
			values.put("ci_palp", cycle.palpationMode ? 1 : 2);
			String des = "";
			if (cycle.description != null && !"null".equalsIgnoreCase(cycle.description)) {
				des = cycle.description;
			}
			values.put("ci_description", des);
			values.put("ci_input_time", (int) (System.currentTimeMillis() / 1000));
			String[] whereArgs = { "" + userid, "" + cycle.cycle_nb };
			DatabaseConnection.getInstance(context).executeUpdate("sy_cycleinfo", values,
					"ci_abo_id = ? AND ci_cycle_nb = ?", whereArgs);
		} catch (Exception ex) {
			Log.e(TAG, "updateCycle", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * Writes only the keys present in data, each mapped to its column, and always stamps
	 * su_modif_settings with the current time in seconds. Even an empty DataBox therefore updates
	 * that timestamp.
	 */
	public void updatePreferences(DataBox data) {
		try {
			ContentValues values = new ContentValues();
			if (data.containsKey("languageId")) {
				values.put("language_id", data.getInt("languageId"));
			}
			if (data.containsKey("autoSync")) {
				values.put("su_auto_sync", data.getInt("autoSync"));
			}
			if (data.containsKey("useFahrenheit")) {
				values.put("su_use_fahrenheit", data.getInt("useFahrenheit"));
			}
			if (data.containsKey("expert")) {
				values.put("su_expert", data.getInt("expert"));
			}
			if (data.containsKey("timeDefault")) {
				values.put("su_time_default", data.getInt("timeDefault"));
			}
			if (data.containsKey("anonLinks")) {
				values.put("su_anon_links", data.getInt("anonLinks"));
			}
			if (data.containsKey("useBabyIcon")) {
				values.put("su_use_baby_icon", data.getInt("useBabyIcon"));
			}
			values.put("su_modif_settings", (int) (System.currentTimeMillis() / 1000));
			String[] whereArgs = { "" + userid };
			DatabaseConnection.getInstance(context).executeUpdate("sy_abo", values, "su_id = ?", whereArgs);
		} catch (Exception ex) {
			Log.e(TAG, "updatePreferences", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * Stores the given sync time on this user's account row.
	 */
	public void updateSyncTime(int lastSync) {
		try {
			ContentValues values = new ContentValues();
			values.put("su_last_sync", lastSync);
			String[] whereArgs = { "" + userid };
			DatabaseConnection.getInstance(context).executeUpdate("sy_abo", values, "su_id = ?", whereArgs);
		} catch (Exception ex) {
			Log.e(TAG, "updateSyncTime", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * True only for a stored 1.
	 */
	public boolean useBabyIcon() {
		boolean result = false;
		try {
			String[] sqlColumns = { "su_use_baby_icon" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_abo", sqlColumns, "su_id = ?",
					new String[] { userid + "" }, null, false);
			if (row.size() > 0) {
				int[] cursor = row.get(0);
				result = cursor[0] == 1;
			}
		} catch (Exception ex) {
			Log.e(TAG, "useBabyIcon", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * Empties both engine status tables, the same first step saveEngineStatus takes. Afterwards
	 * loadEngineStatus returns null.
	 */
	public void removeEngineStatus() {
		try {
			DatabaseConnection.getInstance(context).executeDelete("sy_engine_status", null, null);
			DatabaseConnection.getInstance(context).executeDelete("sy_montee_days", null, null);
		} catch (Exception ex) {
			Log.e(TAG, "removeEngineStatus", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * Builds one CalendarMoon per sy_moon row of the given month from phase, date and yearmonth,
	 * in that order. The result is an empty array when no rows match and null only when the query
	 * fails.
	 */
	public CalendarMoon[] getMonthMoons(int yearMonth) {
		CalendarMoon[] result = null;
		try {
			String[] sqlColumns = { "phase", "date", "yearmonth" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_moon", sqlColumns,
					"yearmonth = ?", new String[] { "" + yearMonth }, null, false);
			result = new CalendarMoon[row.size()];
			for (int i = 0; i < row.size(); i++) {
				int[] cursor = row.elementAt(i);
				result[i] = new CalendarMoon(cursor[0], cursor[1], cursor[2]);
			}
		} catch (Exception ex) {
			Log.e(TAG, "getMoon", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * Same as getMonthMoons, but over every stored row.
	 */
	public CalendarMoon[] getAllMoons() {
		CalendarMoon[] result = null;
		try {
			String[] sqlColumns = { "phase", "date", "yearmonth" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_moon", sqlColumns, null, null, null,
					false);
			result = new CalendarMoon[row.size()];
			for (int i = 0; i < row.size(); i++) {
				int[] cursor = row.elementAt(i);
				result[i] = new CalendarMoon(cursor[0], cursor[1], cursor[2]);
			}
		} catch (Exception ex) {
			Log.e(TAG, "getMoon", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * Returns a map with the keys min and max for this user's stored days, or an empty map when
	 * there are none or the query fails.
	 */
	public Map<String, Short> getMinMaxDay() {
		Map<String, Short> result = new HashMap<String, Short>();
		try {
			String sql = "select MIN(cy_day), MAX(cy_day) from sy_cycleday where cy_abo_id = " + userid;
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers(sql);
			// MIN and MAX over no days give one row of NULLs, read as 0: the map then stays empty.
			if (row.size() > 0 && row.elementAt(0)[1] > 0) {
				int[] r = row.elementAt(0);
				// Both values are cast to short.
				result.put("min", (short) r[0]);
				result.put("max", (short) r[1]);
			}
		} catch (Exception ex) {
			Log.e(TAG, "getMinMaxDay", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * Writes engine output for day positions rangeStart to rangeEnd. Stored days in that range are
	 * updated. Gaps are created while stored rows remain, and once the rows run out, only days up
	 * to rangeLast are created.
	 */
	public void writeDaysOut(short rangeStart, short rangeLast, short rangeEnd) {
		try {
			String[] sqlColumns = { "cy_day" };
			Vector<int[]> existingDaysCursor = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_cycleday", sqlColumns,
					"cy_day >= ? and cy_day <= ?",
					new String[] { "" + rangeStart, "" + rangeEnd }, "cy_day asc", true);
			int existingIndex = 0;
			// compare with days to calculate
			ArrayList<SyvanorDay> daysToUpdate = new ArrayList<SyvanorDay>();
			ArrayList<SyvanorDay> daysToCreate = new ArrayList<SyvanorDay>();
			// For range 10 to 20 with rangeLast 15 and stored days {12, 18}: days 10, 11 and 13 to
			// 17 are created, days 12 and 18 are updated, and 19 and 20 are skipped.
			for (int index = rangeStart; index <= rangeEnd; index++) {
				if (existingIndex < existingDaysCursor.size()) {
					int[] row = existingDaysCursor.elementAt(existingIndex);
					// The merge walks both sequences together, so it relies on the rows arriving
					// in ascending cy_day order, as requested above.
					if (row[0] == index) {
						// The inherited getDayAt supplies the day object whose output values are
						// written.
						daysToUpdate.add(getDayAt((short) index));
						existingIndex++;
					} else {
						daysToCreate.add(getDayAt((short) index));
					}
				} else if (index <= rangeLast) {
					// Past the last stored row, days are created up to rangeLast only.
					daysToCreate.add(getDayAt((short) index));
				}
			}
			if (!daysToUpdate.isEmpty()) {
				updateExistingDaysOutput(daysToUpdate);
			}
			if (!daysToCreate.isEmpty()) {
				saveNewDaysOutput(daysToCreate);
			}
		} catch (Exception ex) {
			Log.e(TAG, "writeDaysOut", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * Updates the output columns, cycle number and log of each day inside one transaction, leaving
	 * the input columns as they are.
	 */
	private void updateExistingDaysOutput(ArrayList<SyvanorDay> days) {
		DatabaseConnection dbConnection = DatabaseConnection.getInstance(context);
		SQLiteDatabase db = dbConnection.getWritableDatabase();
		try {
			dbConnection.beginTransaction(db);
			SQLiteStatement statement = dbConnection.compileStatement(db,
					"UPDATE sy_cycleday SET cy_out_advice = ?, cy_out_motiv = ?, cy_out_motiv_b = ?, cy_cycle_nb = ?, cy_out_cycleday = ?, cy_out_phase = ?, cy_out_star = ?, cy_out_js = ?, cy_out_doering = ?, cy_out_special = ?, cy_out_baseline = ?, cy_out_bf_current = ?, cy_log = ? WHERE cy_day = ?");
			for (SyvanorDay day : days) {
				statement.bindLong(1, day.getOutputVar(SyvanorDay.OUT_ADVICE));
				statement.bindLong(2, day.getOutputVar(SyvanorDay.OUT_MOTIV));
				statement.bindLong(3, day.getOutputVar(SyvanorDay.OUT_MOTIV_B));
				statement.bindLong(4, day.getCycleNumber());
				statement.bindLong(5, day.getOutputVar(SyvanorDay.OUT_CYCLEDAY));
				statement.bindLong(6, day.getOutputVar(SyvanorDay.OUT_PHASE));
				statement.bindLong(7, day.getOutputVar(SyvanorDay.OUT_STAR));
				statement.bindLong(8, day.getOutputVar(SyvanorDay.OUT_JS));
				statement.bindLong(9, day.getOutputVar(SyvanorDay.OUT_DOERING));
				statement.bindLong(10, day.getOutputVar(SyvanorDay.OUT_SPECIAL));
				statement.bindLong(11, day.getOutputVar(SyvanorDay.OUT_BASELINE));
				statement.bindLong(12, day.getOutputVar(SyvanorDay.OUT_BF_CURRENT));
				// Each double quote in the log becomes two single quotes, so a"b is stored as
				// a''b.
				statement.bindString(13, day.getLog().replaceAll("\"", "''"));
				statement.bindLong(14, day.getDayPos());
				statement.execute();
			}
			dbConnection.setTransactionSuccessful(db);
		} catch (Exception ex) {
			Log.e(TAG, "updateExistingDaysOutput", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		} finally {
			dbConnection.endTransaction(db);
		}
	}

	/**
	 * Inserts rows that set only the output columns, cycle number, user and day. The input
	 * columns, remark and log are not set by this insert.
	 */
	private void saveNewDaysOutput(ArrayList<SyvanorDay> days) {
		DatabaseConnection dbConnection = DatabaseConnection.getInstance(context);
		SQLiteDatabase db = dbConnection.getWritableDatabase();
		try {
			dbConnection.beginTransaction(db);
			SQLiteStatement statement = dbConnection.compileStatement(db,
					"INSERT INTO sy_cycleday (cy_out_advice, cy_out_motiv, cy_out_motiv_b, cy_abo_id, cy_day, cy_cycle_nb, cy_out_cycleday, cy_out_phase, cy_out_star, cy_out_js, cy_out_doering, cy_out_special, cy_out_baseline, cy_out_bf_current) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			for (SyvanorDay day : days) {
				statement.bindLong(1, day.getOutputVar(SyvanorDay.OUT_ADVICE));
				statement.bindLong(2, day.getOutputVar(SyvanorDay.OUT_MOTIV));
				statement.bindLong(3, day.getOutputVar(SyvanorDay.OUT_MOTIV_B));
				statement.bindLong(4, userid);
				statement.bindLong(5, day.getDayPos());
				statement.bindLong(6, day.getCycleNumber());
				statement.bindLong(7, day.getOutputVar(SyvanorDay.OUT_CYCLEDAY));
				statement.bindLong(8, day.getOutputVar(SyvanorDay.OUT_PHASE));
				statement.bindLong(9, day.getOutputVar(SyvanorDay.OUT_STAR));
				statement.bindLong(10, day.getOutputVar(SyvanorDay.OUT_JS));
				statement.bindLong(11, day.getOutputVar(SyvanorDay.OUT_DOERING));
				statement.bindLong(12, day.getOutputVar(SyvanorDay.OUT_SPECIAL));
				statement.bindLong(13, day.getOutputVar(SyvanorDay.OUT_BASELINE));
				statement.bindLong(14, day.getOutputVar(SyvanorDay.OUT_BF_CURRENT));
				statement.executeInsert();
			}
			dbConnection.setTransactionSuccessful(db);
		} catch (Exception ex) {
			Log.e(TAG, "saveNewDaysOutput", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		} finally {
			dbConnection.endTransaction(db);
		}
	}

	/**
	 * Stores the given value on this user's account row.
	 */
	public void setMustWarnCyclesMoved(int moved) {
		try {
			ContentValues values = new ContentValues();
			values.put("su_must_warn_past_cycle", moved);
			String[] whereArgs = { "" + userid };
			DatabaseConnection.getInstance(context).executeUpdate("sy_abo", values, "su_id = ?", whereArgs);
		} catch (Exception ex) {
			Log.e(TAG, "setMustWarnCyclesMoved", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
	}

	/**
	 * Returns the resulting User, or null when anything fails.
	 */
	public User createNewUser(String email, String passwordHash, String uuid) {
		User user = null;
		try {
			String[] sqlColumns = { "su_id" };
			Vector<String[]> result = DatabaseConnection.getInstance(context).executeSql("sy_abo", sqlColumns, null, null, null, false);
			// An existing first row takes the new e-mail, password and device id and is returned as
			// the user. Otherwise a new account row is inserted.
			if (!result.isEmpty()) {
				String[] cursor = result.get(0);
				ContentValues values = new ContentValues();
				values.put("email", email);
				values.put("password", passwordHash);
				values.put("uuid", uuid);
				// The selected row is passed as the where arguments, and because only su_id was
				// selected, it binds exactly that id.
				DatabaseConnection.getInstance(context).executeUpdate("sy_abo", values, "su_id = ?", cursor);
				// The user is read back from the first account row after the update.
				user = getUser();
			} else {
				user = doCreateUser(email, passwordHash, uuid);
			}
		} catch (Exception ex) {
			Log.e(TAG, "createNewUser", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
			user = null;
		}
		return user;
	}

	/**
	 * Inserts the account row and, when the insert reports a positive row id, reads back the first
	 * sy_abo row as the new User.
	 */
	private User doCreateUser(String email, String passwordHash, String uuid) {
		User user = null;
		try {
			ContentValues values = new ContentValues();
			values.put("email", email);
			values.put("password", passwordHash);
			values.put("uuid", uuid);
			long rowid = DatabaseConnection.getInstance(context).executeInsert("sy_abo", values);
			if (rowid > 0) {
				Vector<String[]> result = DatabaseConnection.getInstance(context).executeSql("sy_abo", null, null, null, null, false);
				if (!result.isEmpty()) {
					String[] cursor = result.get(0);
					user = new User(cursor);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "doCreateUser", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return user;
	}

	/**
	 * Builds a User from all columns of the first sy_abo row, or returns null when the table is
	 * empty or the query fails.
	 */
	public User getUser() {
		try {
			Vector<String[]> result = DatabaseConnection.getInstance(context).executeSql("sy_abo", null, null, null, null, false);
			if (!result.isEmpty()) {
				String[] cursor = result.get(0);
				return new User(cursor);
			}
		} catch (Exception ex) {
			Log.e(TAG, "getUser", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return null;
	}

	/**
	 * Widens the stored calculation range to include dateDay: the start moves down when dateDay is
	 * below it, and the end moves up when it is above. A stored -1 means unset and is replaced by
	 * any positive day, while a dateDay of 0 or below changes nothing. With a range of 50 to 80,
	 * day 40 sets only the start, day 90 only the end, and day 60 neither.
	 */
	public void updateCalcRangeWithDay(short dateDay) {
		try {
			int rangeStart = getCalcRangeStart();
			int rangeEnd = getCalcRangeEnd();
			if ((dateDay > 0) && ((dateDay < rangeStart) || (rangeStart == -1))) {
				boolean doInsert = false;
				try {
					ContentValues values = new ContentValues();
					values.put("calc_range_start", dateDay);
					// An update that touches no row means the engine info row does not exist yet,
					// so the value is inserted instead. An exception during the update also leads
					// to an insert.
					doInsert = DatabaseConnection.getInstance(context).executeUpdate("sy_engine_info", values, "engine_info_id = ?", new String[] { "1" }) == 0;
				} catch (Exception ex) {
					doInsert = true;
					Log.e(TAG, "updateCalcRangeWithDay", ex);
					DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
				}
				if (doInsert) {
					ContentValues values = new ContentValues();
					values.put("calc_range_start", dateDay);
					DatabaseConnection.getInstance(context).executeInsert("sy_engine_info", values);
				}
			}
			// The end is checked independently of the start, so an unset range gets both ends set
			// from the same day.
			if ((dateDay > 0) && ((dateDay > rangeEnd) || (rangeEnd == -1))) {
				boolean doInsert = false;
				try {
					ContentValues values = new ContentValues();
					values.put("calc_range_end", dateDay);
					doInsert = DatabaseConnection.getInstance(context).executeUpdate("sy_engine_info", values, "engine_info_id = ?", new String[] { "1" }) == 0;
				} catch (Exception ex) {
					doInsert = true;
					Log.e(TAG, "updateCalcRangeWithDay", ex);
					DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
				}
				if (doInsert) {
					ContentValues values = new ContentValues();
					values.put("calc_range_end", dateDay);
					DatabaseConnection.getInstance(context).executeInsert("sy_engine_info", values);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "updateCalcRangeWithDay", e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), e);
		}
	}

	/**
	 * Update first, and insert only when no row changed or the update threw. The other engine info
	 * setters below follow the same pattern.
	 */
	public void setFirstDayAbsolute(int dayAbs) {
		boolean doInsert = false;
		try {
			ContentValues values = new ContentValues();
			values.put("first_day_abs", dayAbs);
			doInsert = DatabaseConnection.getInstance(context).executeUpdate("sy_engine_info", values, "engine_info_id = ?", new String[] { "1" }) == 0;
		} catch (Exception ex) {
			doInsert = true;
			Log.e(TAG, "setFirstDayAbsolute", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		if (doInsert) {
			try {
				ContentValues values = new ContentValues();
				values.put("first_day_abs", dayAbs);
				DatabaseConnection.getInstance(context).executeInsert("sy_engine_info", values);
			} catch (Exception ex) {
				Log.e(TAG, "setFirstDayAbsolute", ex);
				DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
			}
		}
	}

	/**
	 * Returns -1 when the engine info row is absent or the query fails.
	 */
	public int getFirstDayAbsolute() {
		try {
			String[] sqlColumns = { "first_day_abs" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_engine_info", sqlColumns, "engine_info_id = ?",
					new String[] { "1" }, null, false);
			if (!row.isEmpty()) {
				int[] cursor = row.get(0);
				return cursor[0];
			}
		} catch (Exception ex) {
			Log.e(TAG, "getFirstDayAbsolute", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return -1;
	}

	/**
	 * Same update-then-insert pattern, for last_day_abs.
	 */
	public void setLastDayAbsolute(int dayAbs) {
		boolean doInsert = false;
		try {
			ContentValues values = new ContentValues();
			values.put("last_day_abs", dayAbs);
			doInsert = DatabaseConnection.getInstance(context).executeUpdate("sy_engine_info", values, "engine_info_id = ?", new String[] { "1" }) == 0;
		} catch (Exception ex) {
			doInsert = true;
			Log.e(TAG, "setLastDayAbsolute", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		if (doInsert) {
			try {
				ContentValues values = new ContentValues();
				values.put("last_day_abs", dayAbs);
				DatabaseConnection.getInstance(context).executeInsert("sy_engine_info", values);
			} catch (Exception ex) {
				Log.e(TAG, "setLastDayAbsolute", ex);
				DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
			}
		}
	}

	/**
	 * Returns -1 when the engine info row is absent or the query fails.
	 */
	public int getLastDayAbsolute() {
		try {
			String[] sqlColumns = { "last_day_abs" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_engine_info", sqlColumns, "engine_info_id = ?",
					new String[] { "1" }, null, false);
			if (!row.isEmpty()) {
				int[] cursor = row.get(0);
				return cursor[0];
			}
		} catch (Exception ex) {
			Log.e(TAG, "getLastDayAbsolute", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return -1;
	}

	/**
	 * Same update-then-insert pattern, for sync_start_day, which getSyncStartDay reads.
	 */
	public void setSyncStartDay(int startDay) {
		boolean doInsert = false;
		try {
			ContentValues values = new ContentValues();
			values.put("sync_start_day", startDay);
			doInsert = DatabaseConnection.getInstance(context).executeUpdate("sy_engine_info", values, "engine_info_id = ?", new String[] { "1" }) == 0;
		} catch (Exception ex) {
			doInsert = true;
			Log.e(TAG, "setSyncStartRange", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		if (doInsert) {
			try {
				ContentValues values = new ContentValues();
				values.put("sync_start_day", startDay);
				DatabaseConnection.getInstance(context).executeInsert("sy_engine_info", values);
			} catch (Exception ex) {
				Log.e(TAG, "setSyncStartRange", ex);
				DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
			}
		}
	}

	/**
	 * Same update-then-insert pattern, for sync_end_day, which getSyncEndDay reads.
	 */
	public void setSyncEndDay(int endDay) {
		boolean doInsert = false;
		try {
			ContentValues values = new ContentValues();
			values.put("sync_end_day", endDay);
			doInsert = DatabaseConnection.getInstance(context).executeUpdate("sy_engine_info", values, "engine_info_id = ?", new String[] { "1" }) == 0;
		} catch (Exception ex) {
			doInsert = true;
			Log.e(TAG, "setSyncEndRange", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		if (doInsert) {
			try {
				ContentValues values = new ContentValues();
				values.put("sync_end_day", endDay);
				DatabaseConnection.getInstance(context).executeInsert("sy_engine_info", values);
			} catch (Exception ex) {
				Log.e(TAG, "setSyncEndRange", ex);
				DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
			}
		}
	}

	/**
	 * Returns the highest cycle number across all stored days as the count, or 0 when there are no
	 * rows or the query fails.
	 */
	public int getCycleCount() {
		int result = 0;
		try {
			String[] sqlColumns = { "max(cy_cycle_nb)" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_cycleday", sqlColumns, null, null,
					null, false);
			if (row.size() > 0) {
				int[] cursor = row.elementAt(0);
				result = cursor[0];
			}
		} catch (Exception ex) {
			Log.e(TAG, "getCycleCount", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		return result;
	}

	/**
	 * Overwrites the start unconditionally, unlike updateCalcRangeWithDay, which only widens it.
	 */
	public void setCalcRangeStart(int calcRangeStart) {
		boolean doInsert = false;
		try {
			ContentValues values = new ContentValues();
			values.put("calc_range_start", calcRangeStart);
			doInsert = DatabaseConnection.getInstance(context).executeUpdate("sy_engine_info", values, "engine_info_id = ?", new String[] { "1" }) == 0;
		} catch (Exception ex) {
			doInsert = true;
			Log.e(TAG, "setCalcRangeStart", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		if (doInsert) {
			try {
				ContentValues values = new ContentValues();
				values.put("calc_range_start", calcRangeStart);
				DatabaseConnection.getInstance(context).executeInsert("sy_engine_info", values);
			} catch (Exception ex) {
				Log.e(TAG, "setCalcRangeStartEnd", ex);
				DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
			}
		}
	}

	/**
	 * Overwrites the end unconditionally, with the same fallback to an insert.
	 */
	public void setCalcRangeEnd(int calcRangeEnd) {
		boolean doInsert = false;
		try {
			ContentValues values = new ContentValues();
			values.put("calc_range_end", calcRangeEnd);
			doInsert = DatabaseConnection.getInstance(context).executeUpdate("sy_engine_info", values, "engine_info_id = ?", new String[] { "1" }) == 0;
		} catch (Exception ex) {
			doInsert = true;
			Log.e(TAG, "setCalcRangeEnd", ex);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
		}
		if (doInsert) {
			try {
				ContentValues values = new ContentValues();
				values.put("calc_range_end", calcRangeEnd);
				DatabaseConnection.getInstance(context).executeInsert("sy_engine_info", values);
			} catch (Exception ex) {
				Log.e(TAG, "setCalcRangeStartEnd", ex);
				DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), ex);
			}
		}
	}

	/**
	 * Returns -1 for an unset start, and updateCalcRangeWithDay treats that value as replaceable.
	 */
	public int getCalcRangeStart() {
		int result = -1;
		try {
			String[] sqlColumns = { "calc_range_start" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_engine_info", sqlColumns, "engine_info_id = ?",
					new String[] { "1" }, null, false);
			if (row.size() > 0) {
				int[] r = row.elementAt(0);
				if (r.length > 0) {
					result = r[0];
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getSyncEndDay", e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), e);
		}
		return result;
	}

	/**
	 * Returns -1 for an unset end, and updateCalcRangeWithDay treats that value as replaceable.
	 */
	public int getCalcRangeEnd() {
		int result = -1;
		try {
			String[] sqlColumns = { "calc_range_end" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_engine_info", sqlColumns, "engine_info_id = ?",
					new String[] { "1" }, null, false);
			if (row.size() > 0) {
				int[] r = row.elementAt(0);
				if (r.length > 0) {
					result = r[0];
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getSyncStartDay", e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), e);
		}
		return result;
	}

	/**
	 * Reads dateday, the first field saveEngineStatus stores, from the status row with id 1. The
	 * result is -1 when no status is saved.
	 */
	public int getDayLastSavedStatus() {
		int result = -1;
		try {
			String[] sqlColumns = { "dateday" };
			Vector<int[]> row = DatabaseConnection.getInstance(context).executeSqlReturnIntegers("sy_engine_status", sqlColumns,
					"engine_status_id = ?", new String[] { "1" }, null, false);
			if (row.size() > 0) {
				int[] r = row.elementAt(0);
				if (r.length > 0) {
					result = r[0];
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getSyncStartDay", e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), e);
		}
		return result;
	}

	/***
	 * Deletes the cycle infos numbered above the highest cycle found in the day data, then reloads the cycles.
	 */
	public void removeDummyCycles() {
		try {
			DatabaseConnection.getInstance(context).executeDelete(
					"sy_cycleinfo",
					"ci_cycle_nb > (select max(cy_cycle_nb) from sy_cycleday)", null);
			// Clearing the vector and the flag makes getAllCycles query the table again rather
			// than return the old list.
			m_allCycles.clear();
			allCyclesLoaded = false;
			getAllCycles();
		} catch (Exception e) {
			Log.e(TAG, "Error removeDummyCycles", e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), e);
		}
	}

	/**
	 * Returns the latest positive cy_bf before the given day, found by ordering days newest first
	 * and taking the first row. The result is 0 when none exists or the query fails.
	 */
	public byte getLastBreastfeedingValue(int day) {
		try {
			String sql = "select cy_bf from sy_cycleday where cy_abo_id = " + userid + " and cy_day < " + day
					+ " and cy_bf > 0 order by cy_day desc";
			Vector<String[]> cursor = DatabaseConnection.getInstance(context).executeSql(sql);
			if (cursor.size() > 0) {
				String[] row = cursor.get(0);
				return Byte.parseByte(row[0]);
			} else {
				return 0;
			}
		} catch (Exception e) {
			Log.e(TAG, "getLastBreastfeedingValue", e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), e);
			return 0;
		}
	}

	/**
	 * Counts the days of the given cycle that have a positive baseline output in the nine days
	 * before dateDay. For dateDay 100, that covers days 91 to 99.
	 */
	public int getBaselineCount(int cycleNb, int dateDay) {
		try {
			String sql = "select count(*) c from sy_cycleday where cy_abo_id = " + userid + " AND cy_cycle_nb = " + cycleNb
					+ " AND cy_day > " + (dateDay - 10) + " and cy_day< " + dateDay + " and cy_out_baseline > 0";
			Vector<String[]> cursor = DatabaseConnection.getInstance(context).executeSql(sql);
			if (cursor.size() > 0) {
				String[] row = cursor.get(0);
				return Integer.parseInt(row[0]);
			} else {
				return 0;
			}
		} catch (Exception e) {
			Log.e(TAG, "getBaselineCount", e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorDataProviderDB.class.getName(), e);
			return 0;
		}
	}
}
