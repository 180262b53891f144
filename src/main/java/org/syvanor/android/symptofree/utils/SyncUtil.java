/*
 * Synchronises days, cycles and settings between the local SyvanorDataProviderDB and a sync
 * server. runSync, the entry point, gathers the records changed since the stored last sync time
 * into a DataBox and either uploads it with doSyncPost, which downloads afterwards, or only
 * downloads with doSyncGet. The downloaded reply is passed through GZIP.inflate when longer than
 * 10 bytes and applied by saveData. Each request's query is built by paramsSyncShared, and the
 * outcome is left in syncResult, which a run replaces and callers read through getSyncResult once
 * runSync returns.
 */
package org.syvanor.android.symptofree.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDay;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.syvanor.android.symptofree.model.AppInfo;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/**
 * Klasse zum Synchronisieren mit dem Server
 */

public class SyncUtil {

    private static String TAG = "SyncUtil";

    /**
     * Setting ids 1 to 4, numbered in the same order as the four preference bytes that runSync
     * writes and saveData reads back.
     */
    static final byte SETTINGS_GLOBAL_ICON = 1;

    static final byte SETTINGS_GLOBAL_FAHRENHEIT = 2;

    static final byte SETTINGS_GLOBAL_EXPERT = 3;

    static final byte SETTINGS_GLOBAL_AUTO_TEMP_TIME = 4;

    static final String KEY_DAY_FIRST_ABSOLUTE = "dayfirst";

    static final String KEY_DAY_LAST_ABSOLUTE = "daylst";

    static final String KEY_SYNC_RANGE_START = "sydayfirst";

    static final String KEY_SYNC_RANGE_END = "sydaylast";

    static final String KEY_SETTINGS_BASENAME = "sett_id_";

    /**
     * Base address; each request appends a query string that starts with ?c=.
     */
    private static String syncServer = "https://sync.example/m/";

    /**
     * Outcome of the latest run, replaced by runSync, doSyncGet and doSyncPost; the keys used are
     * "syncOK", "not_connected" and "needRunEngine", and it stays null until one of them runs.
     */
    private Map<String, String> syncResult;

    /**
     * Fetches server data and applies it through saveData. On success syncResult holds "syncOK".
     * It holds "not_connected" when no response stream arrives or the request ends on another
     * host. It has no "syncOK" after any other exception, nor when saveData could not apply the
     * reply.
     */
    private void doSyncGet(Context context) {
        this.syncResult = new HashMap<>();
        try {
            URL url = new URL(syncServer + this.paramsForGet(context));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.connect();
            InputStream inputStream = null;
            try {
                inputStream = connection.getInputStream();
                // HttpURLConnection follows redirects, so a final URL on a different host means
                // the reply did not come from the sync server and is treated like no connection.
                if (inputStream == null || !url.getHost().equals(connection.getURL().getHost())) {
                    this.syncResult = new HashMap<>();
                    this.syncResult.put("not_connected", "check_connection");
                    return;
                }
            } catch (Exception e) {
                DefaultExceptionHandler.writeExtraStcktrace(SyncUtil.class.getName(), e);
                this.syncResult = new HashMap<>();
                this.syncResult.put("not_connected", "check_connection");
                return;
            }
            byte[] bytes;
            // getContentLength gives -1 when the length is unknown; then the stream is read one
            // byte at a time until it ends.
            int length = connection.getContentLength();
            if (length <= 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while (true) {
                    int read = inputStream.read();
                    if (read == -1) {
                        break;
                    }
                    bos.write(read);
                }
                bytes = bos.toByteArray();
                bos.close();
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int offset = 0;
                int numRead = 0;
                // Reads exactly the announced length in chunks of at most 1024, stopping early if
                // the stream ends: for 2500 bytes the reads ask for 1024, 1024 and then 452.
                while (offset != length && numRead != -1) {
                    numRead = inputStream.read(buffer, 0, Math.min(buffer.length, length - offset));
                    if (numRead > 0) {
                        bos.write(buffer, 0, numRead);
                        offset += numRead;
                    }
                }
                bytes = bos.toByteArray();
                bos.close();
            }
            // Replies of 10 bytes or less skip GZIP.inflate and reach saveData as they are.
            if (bytes.length > 10) {
                bytes = GZIP.inflate(bytes);
            }

            // Put before saveData, whose clear on a reply it fails to apply takes it away again.
            this.syncResult.put("syncOK", "TRUE");

            this.saveData(bytes, context);

        } catch (Exception e) {
            Log.e(TAG, "doSyncGet", e);

            DefaultExceptionHandler.writeExtraStcktrace(SyncUtil.class.getName(), e);

            // Clearing drops "syncOK" and any "needRunEngine", so runSync leaves the stored sync
            // time unchanged.
            this.syncResult.clear();
        }
    }

    /**
     * Uploads local changes, then downloads so the server's answer is applied after the upload.
     * When the upload fails, syncResult holds "not_connected" and the download is skipped.
     */
    private void doSyncPost(byte[] bytes,Context context) {
        this.syncResult = new HashMap<>();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(syncServer + this.paramsForPost(context));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.connect();
            OutputStream os = null;
            try {
                os = connection.getOutputStream();
                // The same redirect and stream check as the download, applied before any byte is
                // written.
                if (os == null || !url.getHost().equals(connection.getURL().getHost())) {
                    this.syncResult = new HashMap<>();
                    this.syncResult.put("not_connected", "check_connection");
                    return;
                }
            } catch (Exception e) {
                DefaultExceptionHandler.writeExtraStcktrace(SyncUtil.class.getName(), e);
                this.syncResult = new HashMap<>();
                this.syncResult.put("not_connected", "check_connection");
                return;
            }
            os.write(bytes);
            os.flush();
            os.close();
            // The response body is not read; asking for the input stream completes the exchange
            // and turns an error status into an IOException caught below.
            connection.getInputStream();
        } catch (Exception e) {
            Log.e(TAG, "doSyncPost", e);
            DefaultExceptionHandler.writeExtraStcktrace(SyncUtil.class.getName(), e);
            // The changes did not reach the server (an I/O error or an error status): runSync then
            // keeps the last sync time, so the next run sends them again.
            this.syncResult.put("not_connected", "check_connection");
        }
        // Failures while disconnecting are only logged and leave syncResult as it is.
        try {
            connection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "doSyncPost", e);
            DefaultExceptionHandler.writeExtraStcktrace(SyncUtil.class.getName(), e);
        }

        // syncResult is still empty only when the upload ended without an exception or an early
        // return; the download then replaces it with its own outcome.
        if (this.syncResult.isEmpty()) {
            this.doSyncGet(context);
        }
    }

    public Map<String, String> getSyncResult() {
        return this.syncResult;
    }

    private String paramsForGet(Context context) {
        return "?c=" + ("sas") + this.paramsSyncShared(context);
    }

    private String paramsForPost(Context context) {
        return "?c=" + ("w") + this.paramsSyncShared(context);
    }

    /**
     * Static, so it is shared by all instances and overwritten each time a query is built.
     */
    private static int lastSyncTime;

    private String paramsSyncShared(Context context) {
        // A negative stored time is sent as 0, giving a query such as &uid=…&v=…&t=0&ct= followed
        // by the current Unix time in seconds, with uid taken from getUid.
        lastSyncTime = (int) SyvanorDataProviderDB.getSimpleUniqueInstance(context).getLastSyncTime();
        if (lastSyncTime < 0) {
            lastSyncTime = 0;
        }
        StringBuffer c = new StringBuffer();
        c.append("&uid=").append(getUid(context));
        c.append("&v=").append(AppInfo.getInstance().getAppVersion());
        c.append("&t=").append(lastSyncTime);
        c.append("&ct=").append(System.currentTimeMillis() / 1000);

        return c.toString();
    }

    /**
     * Collects the days, cycles and settings changed since the last sync into one DataBox. If the
     * box is non-empty it is posted; otherwise the method only downloads. The new sync time is
     * stored only when the download got the server's answer (syncResult holds "syncOK").
     */
    public void runSync(Context context) {
        // Without a connection nothing is read from the database and no request is made; callers
        // see "not_connected" in syncResult.
        if (!AppHelper.isConnected()) {
            this.syncResult = new HashMap<>();
            this.syncResult.put("not_connected", "not_connected");
            return;
        }
        int startDayAbsolute = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getSyncStartDay();
        int endDayAbsolute = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getSyncEndDay();
        // Stored in seconds; only records whose modification time is later than this are sent.
        int lastSync = (int) SyvanorDataProviderDB.getSimpleUniqueInstance(context).getLastSyncTime();

        DataBox data = new DataBox();

        try {
            // A start of -1 means no day range is pending, and saveData sets both ends to -1 after
            // applying received days. The range is inclusive: start 100 and end 102 visit days
            // 100, 101 and 102, because len is 103 and the loop stops when x reaches it.
            if (startDayAbsolute != -1 && endDayAbsolute >= startDayAbsolute) {
                short x, len;
                SyvanorDay d;

                SyvanorDataProviderDB db = SyvanorDataProviderDB.getSimpleUniqueInstance(context);
                x = (short) startDayAbsolute;
                len = (short) (endDayAbsolute + 1);
                int nbChangeSince = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                int isCached = 0;
                int cache = 20;
                while (x != len) {
                    d = db.getDayAt(x);
                    if (d.getInputModifTime() > lastSync) {
                        nbChangeSince++;
                        // Day record layout: short day position, the input bytes, one length byte
                        // plus the UTF-8 remark, then one length byte plus the incidence bytes.
                        // A remark over 255 bytes is cut after the last whole character that fits.
                        dos.writeShort(d.getDayPos());
                        dos.write(d.getInputAsArray());
                        String remarq = d.getRemark();
                        if (remarq == null) {
                            dos.writeByte(0);
                        } else {
                            byte[] utfData = remarq.getBytes("UTF-8");
                            int utfLen = Math.min(utfData.length, 255);
                            // UTF-8 continuation bytes have the form 10xxxxxx. For a 256-byte
                            // remark whose bytes 254 and 255 form one two-byte character, utfLen
                            // starts at 255, steps back to 254, and 254 bytes are sent.
                            while (utfLen < utfData.length && (utfData[utfLen] & 0xC0) == 0x80) {
                                utfLen--;
                            }
                            dos.writeByte(utfLen);
                            dos.write(utfData, 0, utfLen);
                        }

                        byte[] incidences = d.getAllIncidences();
                        if (incidences == null) {
                            dos.writeByte(0);
                        } else {
                            // writeByte keeps only the low 8 bits of the count.
                            dos.writeByte(incidences.length);
                            dos.write(incidences);
                        }
                    }
                    if (isCached <= 0) {
                        isCached = cache;
                    } else {
                        isCached--;
                    }
                    x++;
                }
                // The day count goes under its own key and the blob has no count header, unlike
                // the day blob saveData parses, which starts with a short count and carries a
                // short remark length.
                if (nbChangeSince > 0) {
                    data.setByteArray("ksyndt", baos.toByteArray());
                    data.setInt("knbdays", nbChangeSince);
                }
            }

            Vector<SyvanorCycle> allCycles = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getAllCycles();
            if (allCycles != null && !allCycles.isEmpty()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                int nbChangeSince = 0;
                int len = allCycles.size();

                for (int x = 0; x != len; x++) {
                    SyvanorCycle c = allCycles.elementAt(x);
                    if (c.getInputModifTime() > lastSync) {
                        nbChangeSince++;
                        // Each cycle is prefixed with its byte length as a short, so a 40-byte
                        // cycle is sent as 0x00 0x28 followed by its 40 bytes.
                        byte[] cData = c.getAsByteArray();
                        dos.writeShort(cData.length);
                        dos.write(cData);
                    }
                }
                if (nbChangeSince > 0) {
                    data.setByteArray("ksyndc", baos.toByteArray());
                    data.setInt("knbccc", nbChangeSince);
                }
            }

            int lastModif = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getLastModifSettingsTime();
            DataBox prefs = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getPreferences();

            // Settings are sent only when they changed after the last sync and exist; each value
            // becomes a single byte, since ByteArrayOutputStream.write keeps the low 8 bits.
            if (lastModif > lastSync) {
                if (prefs != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write(prefs.getInt("useBabyIcon"));
                    baos.write(prefs.getInt("useFahrenheit"));
                    baos.write(prefs.getInt("expert"));
                    baos.write(prefs.getInt("timeDefault"));
                    data.setByteArray("kgblsetngs", baos.toByteArray());
                }
            }

            // Posting also downloads afterwards, so both branches end with a download attempt
            // unless the upload failed.
            if (data.countElements() > 0) {
                this.doSyncPost(data.getFullDataAsByteArray(),context);

            } else {
                doSyncGet(context);
            }

            // now is read after the exchange has finished, not when collecting started.
            long now = System.currentTimeMillis();

            // Stored in Unix seconds, the same unit sent to the server as t; only when the server
            // answered, so that a run without it sends the same changes again.
            if (this.syncResult.containsKey("syncOK")) {
                SyvanorDataProviderDB.getSimpleUniqueInstance(context).updateSyncTime((int) (now / 1000));
            }

        } catch (Exception e) {
            // Errors while collecting, such as from the database, leave the sync time untouched,
            // and syncResult keeps its earlier contents.
            Log.e(TAG, "doSyncPost", e);

            DefaultExceptionHandler.writeExtraStcktrace(SyncUtil.class.getName(), e);
        }

    }

    /**
     * Applies a decoded reply. Days, cycles and settings are written only for type 2 once the time
     * check passes; account expiry is saved in every other case except the {2} reply and a type-3
     * reply that passes the time check, and unless an exception escapes the parse, which doSyncGet
     * then catches.
     */
    private void saveData(byte[] data,Context context) {
        // A one-byte reply {2} changes nothing, not even the account expiry, and leaves "syncOK"
        // set.
        if (data.length == 1 && data[0] == 2) {
            return;
        }

        boolean needToRunEngine = false;

        DataBox inputData = new DataBox();
        inputData.initWithFullData(data);

        int syType = inputData.getInt("ksyncs");

        int serverSyncTime = inputData.getInt("ksyct");
        // dx is the local last sync time minus the server's, both in seconds. The reply is applied
        // when local is at most one day (86400 s) ahead, and always when the server is ahead;
        // local 100000 against server 10000 gives 90000 and skips to the expiry step.
        long dx = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getLastSyncTime() - serverSyncTime;

        if (dx <= 86400) {
            byte[] body = inputData.getByteArray("ksyndt");
            byte[] bodyC = inputData.getByteArray("ksyndc");
            byte[] bodyP = inputData.getByteArray("kgblsetngs");

            int nItems;
            short x;
            int firstDay = -1, lastDay = -1;

            SyvanorDay d;

            // Type 3 ends here without saving expiry or flagging the engine; types other than 2
            // and 3 apply nothing but still reach the expiry step.
            if (syType == 3) {
                return;
            }
            if (syType == 2) {
                try {
                    if (body != null) {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(body));

                        // firstDay and lastDay start from the stored absolute range and can only
                        // widen with received days, while start and end cover just this batch;
                        // with zero days, start and end stay -1 and are passed on as such.
                        firstDay = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getFirstDayAbsolute();
                        lastDay = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getLastDayAbsolute();

                        nItems = dis.readShort();
                        // once the header is read, a later failure still triggers an engine run
                        needToRunEngine = true;
                        if (nItems < 0) {
                            throw new IOException("Invalid day count: " + nItems);
                        }
                        int start = -1;
                        int end = -1;
                        if (nItems > 0) {
                            ArrayList<SyvanorDay> receivedDays = new ArrayList<SyvanorDay>();
                            for (x = 0; x != nItems; x++) {
                                short day = dis.readShort();
                                if (day < 0) {
                                    throw new IOException("Invalid day: " + day);
                                }
                                if (firstDay == -1) {
                                    firstDay = day;
                                } else {
                                    firstDay = Math.min(day, firstDay);
                                }
                                if (lastDay == -1) {
                                    lastDay = day;
                                } else {
                                    lastDay = Math.max(day, lastDay);
                                }
                                if (start == -1) {
                                    start = day;
                                } else {
                                    start = Math.min(day, start);
                                }
                                if (end == -1) {
                                    end = day;
                                } else {
                                    end = Math.max(day, end);
                                }
                                // The existing day record is fetched and overwritten field by
                                // field; all received days are saved together after the loop.
                                d = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getDayAt(day);

                                d.setInputDataField((byte) 0, dis.readByte());
                                d.setInputDataField((byte) 1, dis.readByte());
                                d.setInputDataField((byte) 2, dis.readByte());
                                d.setInputDataField((byte) 3, dis.readByte());
                                d.setInputDataField((byte) 4, dis.readByte());
                                d.setInputDataField((byte) 5, dis.readByte());
                                d.setInputDataField((byte) 6, dis.readByte());

                                byte incidenceCount = dis.readByte();
                                // A count of zero or less reads no incidence bytes and keeps the
                                // day's existing incidences; likewise a remark length of zero
                                // keeps the old remark.
                                if (incidenceCount > 0) {
                                    byte[] incidenceData = new byte[incidenceCount];
                                    dis.read(incidenceData);
                                    d.setAllIncidences(incidenceData);
                                }

                                // Here the remark length is a short, not the single byte runSync
                                // writes.
                                int remarkLength = dis.readShort();
                                if (remarkLength > 0) {
                                    byte[] remarkData = new byte[remarkLength];
                                    dis.read(remarkData);

                                    String remarq = new String(remarkData, "UTF-8");
                                    remarq = remarq.replaceAll("\"", "\'");
                                    d.setRemark(remarq);
                                }
                                receivedDays.add(d);
                            }
                            SyvanorDataProviderDB.getSimpleUniqueInstance(context).saveOrUpdateDays(receivedDays);
                        }

                        if (firstDay >= 0) {
                            SyvanorDataProviderDB.getSimpleUniqueInstance(context).setFirstDayAbsolute(firstDay);
                        }

                        if (lastDay >= 0) {
                            SyvanorDataProviderDB.getSimpleUniqueInstance(context).setLastDayAbsolute(lastDay);
                        }

                        SyvanorDataProviderDB.getSimpleUniqueInstance(context).updateCalcRangeWithDay((short) start);
                        SyvanorDataProviderDB.getSimpleUniqueInstance(context).updateCalcRangeWithDay((short) end);

                        // Clearing the pending range makes runSync skip its day upload until the
                        // range is set again.
                        SyvanorDataProviderDB.getSimpleUniqueInstance(context).setSyncStartDay(-1);
                        SyvanorDataProviderDB.getSimpleUniqueInstance(context).setSyncEndDay(-1);
                        needToRunEngine = true;
                    }

                    if (bodyC != null) {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bodyC));
                        nItems = dis.readShort();
                        needToRunEngine = true;
                        if (nItems < 0) {
                            throw new IOException("Invalid cycle count: " + nItems);
                        }
                        byte[] cData;

                        short len;
                        // Each cycle arrives as a short length followed by that many bytes;
                        // records are replaced or added one by one and written together by
                        // saveAllCycles.
                        for (x = 0; x != nItems; x++) {
                            len = dis.readShort();
                            if (len < 0) {
                                throw new IOException("Invalid cycle length: " + len);
                            }
                            cData = new byte[len];
                            dis.read(cData);

                            SyvanorCycle c = new SyvanorCycle(-1, (short) 0);
                            c.initWithByteArray(cData);
                            c.lastModifTime = 0;
                            SyvanorDataProviderDB.getSimpleUniqueInstance(context).addOrReplaceCycleInfo(c);
                        }

                        SyvanorDataProviderDB.getSimpleUniqueInstance(context).saveAllCycles();
                        needToRunEngine = true;
                    }

                    if (bodyP != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(bodyP);
                        DataBox p = new DataBox();
                        // Four bytes in setting order; ByteArrayInputStream.read returns -1 for
                        // any missing byte, so a shorter blob stores -1 for the remaining
                        // settings.
                        p.setInt("useBabyIcon", bais.read());
                        p.setInt("useFahrenheit", bais.read());
                        p.setInt("expert", bais.read());
                        p.setInt("timeDefault", bais.read());

                        SyvanorDataProviderDB.getSimpleUniqueInstance(context).updatePreferences(p);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "saveData", e);

                    DefaultExceptionHandler.writeExtraStcktrace(SyncUtil.class.getName(), e);

                    // Clearing removes "syncOK", so runSync keeps the old sync time; days or
                    // cycles already saved stay, and if a header was read, "needRunEngine" is
                    // still added below.
                    this.syncResult.clear();
                }
            }
        }

        int expire = inputData.getInt("acexpi");
        SyvanorDataProviderDB.getSimpleUniqueInstance(context).saveAccountCanExpire(expire);

        // Flags in syncResult that day or cycle data was received.
        if (needToRunEngine) {
            this.syncResult.put("needRunEngine", "TRUE");
        }
    }

    /**
     * Builds a status text from string resources: a stored time of 15 or less selects resource
     * 2320 alone, otherwise 2321 gets a second line from 2324, 2323 or 2322 with $$ replaced by
     * whole minutes, hours or days since the last sync. For 5400 s elapsed that is 5400/3600 = 1
     * with resource 2323; for 150 s it is 2 with resource 2324.
     */
    public static String getLastSyncText(Resources r, Context context) {
        String ret = HelperUtil.getStringResource((short) 2321, r);

        int lastSync = (int) SyvanorDataProviderDB.getSimpleUniqueInstance(context).getLastSyncTime();

        int passedTime = (int) (System.currentTimeMillis() / 1000 - lastSync);

        int day = passedTime / 86400;

        if (lastSync <= 15) {
            ret = HelperUtil.getStringResource((short) 2320, r);
        } else if (passedTime < 3600) {
            ret += "\n" + HelperUtil.replaceString("$$", "" + (passedTime / 60), HelperUtil.getStringResource((short) 2324, r));
        } else if (passedTime < 86400) {
            ret += "\n" + HelperUtil.replaceString("$$", "" + (passedTime / 3600), HelperUtil.getStringResource((short) 2323, r));
        } else {
            ret += "\n" + HelperUtil.replaceString("$$", "" + day, HelperUtil.getStringResource((short) 2322, r));
        }

        return ret;
    }

    /**
     * Sent as the uid parameter of every request.
     */
    private static String getUid(Context context) {
        return SyvanorDataProviderDB.getSimpleUniqueInstance(context).getLoginMobile();
    }

}
