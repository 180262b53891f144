/*
 * Keeps free-text remarks and lists of incidence type bytes per day in one table, keyed by 'r' or
 * 'i' followed by the day number, and converts the whole table to and from a compact byte format.
 * SyvanorDay reaches it through the data provider for a tile. Adding an incidence ignores one
 * already present, and removing the last incidence drops the day's entry.
 */
package com.ixdalio.syengine;

import android.util.Log;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class SyvanorRemarksContainer {


	static final byte TYPE_REMARKS = 1;
	static final byte TYPE_INCIDENCES = 2;
	/**
	 * A remark of more than 255 bytes: its length takes two bytes.
	 */
	static final byte TYPE_LONG_REMARKS = 3;
	
	
	/**
	 * Values are a String for 'r' keys and a byte[] for 'i' keys; getAsByteArray picks the record
	 * type from that first letter and parses the rest of the key back as the day.
	 */
	private Hashtable<String, Object> m_data;
	
	public SyvanorRemarksContainer() {
		m_data = new Hashtable<String, Object>();
	}
	
	/**
	 * Reads a short count, then per entry: day short, type byte, length byte (a short for
	 * TYPE_LONG_REMARKS) and the bytes. Null keeps the current content. On a read error, entries
	 * read so far are kept.
	 */
	public void loadFromByteArray(byte[] data) {
		if (data == null) return;
		m_data.clear();
		
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
		try {
			int count = is.readShort(), i = 0;
			for (; i != count; i ++) {
				short codeDay = is.readShort();
				byte type = is.readByte();
				int size = type == TYPE_LONG_REMARKS ? is.readUnsignedShort() : is.readUnsignedByte();
				byte[] value = new byte[size];
				is.read(value);
				
				// Any type other than the two remark types is treated as incidences.
				if (type == TYPE_REMARKS || type == TYPE_LONG_REMARKS) {
					// Decoded with the platform default charset, matching getBytes in
					// getAsByteArray.
					m_data.put("r"+codeDay, new String(value));
				} else {
					m_data.put("i"+codeDay, value);
				}
			}
		} catch (Exception e) {
			Log.e(SyvanorRemarksContainer.class.getName(), "", e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorRemarksContainer.class.getName(), e);
		}
	}
	
	public byte[] getAsByteArray() {
		Enumeration<String> keys;
		
		// An empty table gives null rather than a zero-count array, and loadFromByteArray ignores
		// null, so loading that result leaves the target container unchanged.
		if (m_data.size() > 0) {
			keys = m_data.keys();
		} else return null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); // Flux cible memoire 
		DataOutputStream out = new DataOutputStream(baos); // Flux puit vers baos 
		
		try {
			out.writeShort(m_data.size());
	
			// Entries come out in Hashtable enumeration order, not day order. Example: the remark
			// 'abc' on day 12 is written as 00 0C, then 01, then 03, then the three bytes.
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				Object value = m_data.get(key);
				out.writeShort((short)Integer.parseInt(key.substring(1)));
				
				byte[] arr;
				boolean longRemark = false;
				if (key.startsWith("r")) {
					arr = (((String)value).getBytes());
					// A remark longer than 255 bytes switches to TYPE_LONG_REMARKS with a two-byte
					// length; incidence lists always use a single length byte.
					longRemark = arr.length > 255;
					out.writeByte(longRemark ? TYPE_LONG_REMARKS : TYPE_REMARKS);
				} else {
					out.writeByte(TYPE_INCIDENCES);
					arr = ((byte[])value);
				}

				if (longRemark) out.writeShort(arr.length);
				else out.writeByte(arr.length);
				out.write(arr);

		    }
		} catch (Exception e) {
			Log.e(SyvanorRemarksContainer.class.getName(), "", e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorRemarksContainer.class.getName(), e);
		}
	    // After an exception, the bytes written so far are still returned.
	    return baos.toByteArray();
	}

	
	public String getRemarkForDay(short day) {
		return (String)m_data.get("r"+day);
	}
	
	public byte[] getIncidencesForDay(short day) {
		// Returns the stored array itself, so changes made by the caller alter the container.
		return (byte[])m_data.get("i"+day);
	}
	
	public boolean hasIncidenceForDay(byte id, short day) {
		byte[] arr = getIncidencesForDay(day);
		if (arr == null) return false;
		
		for (int i = 0; i != arr.length; i++) {
			if (arr[i] == id) return true;
		}
		return false;
	}
	
	public void setRemarkForDay(String value, short day) {
		String key = "r"+day;
		if (value == null) m_data.remove(key);
		else m_data.put(key, value);
	}
	
	public void removeIncidenceForDay(byte id, short day) {
		String key = "i"+day;
		byte[] arr = (byte[])m_data.get(key);
		if (arr == null) return;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); // Flux cible memoire 
		for (int i = 0; i != arr.length; i++) {
			// Drops every copy of id, then removes the key if nothing is left, so hasIncidences
			// for that day reads false.
			if (arr[i] != id) baos.write(arr[i]);
		}

		if (baos.size() > 0) m_data.put(key, baos.toByteArray());
		else m_data.remove(key);
	}
	
	public void setAllIncidencesForDay(byte[] value, short day) {
		String key = "i"+day;
		if (value == null) m_data.remove(key);
		else m_data.put(key, value);
	}
	
	public void setIncidenceForDay(byte id, short day) {
		String key = "i"+day;
		byte[] current = (byte[])m_data.get(key);
		if (current != null) {
			int i = 0;
			for (; i != current.length; i++) {
				// Example: [3, 5] plus 7 becomes [3, 5, 7]; adding 5 instead returns with no
				// change.
				if (current[i] == id) return;
			}
			// Add
			byte[] val = new byte[current.length + 1];
			System.arraycopy(current, 0, val, 0, current.length);
			val[val.length - 1] = id;
			m_data.put(key, val);
		} else {
			// New
			byte[] val = new byte[1];
			val[0] = id;
			m_data.put(key, val);
		}
	}
	
}
