/*
 * Holds one cycle's settings and converts them to and from a binary layout with DataOutputStream
 * and DataInputStream: cycle number, method, goal, two doering values, first day position, two
 * flags, modification time, then a length-prefixed UTF-8 description. getAsByteArray and
 * initWithByteArray must list fields in the same order, because reading relies on position alone.
 * doeringDay and aboID are not in the layout, so a round trip leaves the receiving object's values
 * for them unchanged. Exceptions in either direction are logged and passed to the crash reporter
 * rather than thrown.
 */
package com.ixdalio.syengine;

import android.util.Log;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SyvanorCycle {
	
	final static String TEXT_ENCODING = "UTF-8";

	public String description;
	public short cycle_nb=0;//Number of the cycle
	public byte tempMethod=0;//Number of automatic temperature method
	public byte goal = 2; //Goal of the cycle
	public short doeringDesired = 0;
	public short doeringAccepted = 0;
	public short doeringDay = 0;	
	//Application display relative information:
	public short firstdayPos;//Capture the first relative day position for the user
	public boolean palpationMode = false; //True if this cycle is in palpation mode
	public boolean billings = false;
	public int aboID=0; //-1 for a cycle created locally without abo info
	//Time of the last modification (seconds):
	public int lastModifTime;
	public SyvanorCycle(int aboId,short cycleNb)
	{
		aboID = aboId;
		cycle_nb=cycleNb;
	}
	public short getCycleNb() {
		return cycle_nb;
	}
	/**
	 * If an exception occurs, the bytes written before it are still returned, so the result can be
	 * shorter than the full layout but is never null.
	 */
	public byte[] getAsByteArray()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeShort(cycle_nb);
			dos.writeByte(tempMethod);
			dos.writeByte(goal);
			dos.writeShort(doeringDesired);
			dos.writeShort(doeringAccepted);
			dos.writeShort(firstdayPos);
			dos.writeBoolean(palpationMode);
			dos.writeBoolean(billings);
			dos.writeInt(lastModifTime);
			// The field itself is replaced, so serialising a null or "null" description changes
			// the object to hold an empty string. A description "abc" is written as the short 3
			// followed by its 3 bytes.
			if(description == null || description.equalsIgnoreCase("null"))
				description="";
			byte[] descBytes = description.getBytes(TEXT_ENCODING);
			dos.writeShort(descBytes.length);
			dos.write(descBytes);
		}
		catch (Exception e)
		{
			Log.e(SyvanorCycle.class.getName(),"",e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorCycle.class.getName(), e);
		}
		return bos.toByteArray();
	}
	public void markAsModified() {
		// Seconds since the epoch, truncated to int.
		lastModifTime = (int)(System.currentTimeMillis() / 1000);
	}
	public int getInputModifTime() { return lastModifTime;	}
	/**
	 * A null array changes nothing. A short array throws partway, so fields read before the
	 * failure take new values while later ones keep their old ones.
	 */
	public void initWithByteArray(byte[] data) {
		if(data==null)return;
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			cycle_nb = dis.readShort();
			tempMethod = dis.readByte();
			goal = dis.readByte();
			doeringDesired = dis.readShort();
			doeringAccepted = dis.readShort();
			firstdayPos = dis.readShort();
			palpationMode = dis.readBoolean();
			billings = dis.readBoolean();
			lastModifTime = dis.readInt();
			int descSize = dis.readShort();
			// A zero or negative length gives an empty description.
			if(descSize > 0)
			{
				byte[] descBytes = new byte[descSize];
				dis.read(descBytes);
				description=new String(descBytes,TEXT_ENCODING);
				if(description.equalsIgnoreCase("null")) description="";
			} else {
				description="";
			}
		} catch (Exception e) {
			Log.e(SyvanorCycle.class.getName(),"Error init cycle with ByteArray:",e);
			DefaultExceptionHandler.writeExtraStcktrace(SyvanorCycle.class.getName(), e);
		}
	}
	/**
	 * Copies only aboID, goal and the two flags; cycle number, tempMethod, doering values and
	 * description keep their constructed values.
	 */
	public void initWithPrevious(SyvanorCycle prev) {
		aboID = prev.aboID;
		goal = prev.goal;
		palpationMode = prev.palpationMode;
		billings = prev.billings;
	}
}
