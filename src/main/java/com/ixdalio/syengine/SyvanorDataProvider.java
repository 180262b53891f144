/*
 * Keeps one user's data in memory: four kinds of fixed-size tile arrays created lazily in one
 * string-keyed cache, a list of cycles found by cycle number, and a map of SyvanorDay objects
 * keyed by day position. Tile getters return static shared arrays for negative ids instead of
 * caching, so every such caller gets the same object. Each getDayAt call stamps the day with a
 * rising counter, and once the map exceeds its limit, days not accessed recently are dropped. The
 * static limit and empty tiles are shared by every instance.
 */
package com.ixdalio.syengine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Caches tile arrays under a letter prefix plus the tile offset, and keeps a bounded set of
 * SyvanorDay objects.
 */
public class SyvanorDataProvider {

	/**
	 * Days per tile; also the length of each modification-time array.
	 */
	public static final short DATA_TILE_DAYS = 100;
	
	/**
	 * Not final: setUnlimitedCacheDays raises it for every instance, which stops day eviction
	 * entirely.
	 */
	private static int MAX_CACHED_DAYS = 200;
	/**
	 * Eviction keeps only days accessed within the last MAX_CACHED_DAYS minus this many calls, 170
	 * with the defaults.
	 */
	static final int MIN_CACHED_DAYS = 30;
	
	//Shared empty tiles returned for negative offsets
	public static byte[] fakeEmptyInput = new byte[700];
	public static short[] fakeEmptyOutput = new short[1200];
	public static int[] fakeEmptyTime = new int[DATA_TILE_DAYS];
	public static SyvanorRemarksContainer fakeEmptyRemarks = new SyvanorRemarksContainer();
	public static int[] lapin = new int[33];
	public static boolean allCyclesLoaded = false;
	
	//Fields:
	public int userid;
	public int uniqueLogID;
	public Hashtable<Short,SyvanorDay> m_tempDays = new Hashtable<Short,SyvanorDay>();

	public int m_statsLoadInput;
	public int m_statsSavedTilesIn;
	public int m_statsLoadOutput;
	public int m_statsSavedTilesOut;
	public int m_statsCacheFlush;
	public int m_statsLoadTime;
	
	/**
	 * Keys are a letter plus the tile id, e.g. "i3" for input tile 3, "o3" for its output; the
	 * letters keep the four value types apart for the casts in the getters.
	 */
	public Hashtable<String,Object> dataCache = new Hashtable<String,Object>();
	public Vector<SyvanorCycle> m_allCycles;
	/**
	 * Incremented on every getDayAt; its difference from a day's stamp measures how long ago that
	 * day was used.
	 */
	private int m_accessposCounter=0;
	public SyvanorDataProvider(int userId) {
		userid = userId;
	}
	public void setUnlimitedCacheDays() {
		MAX_CACHED_DAYS = Integer.MAX_VALUE;
	}
	public String getStats() {
		return "CachedTiles:" + dataCache.size() + " LoadedTiles:" + m_statsLoadInput + " Flushes:" + m_statsCacheFlush + " WriteInput:" + m_statsSavedTilesIn + " WriteOutput:" + m_statsSavedTilesOut;
	}
	public int getUserID() {
		return userid;
	}
	/**
	 * Creates and caches an empty container on first request, so later calls return the same
	 * object and changes made through it persist.
	 */
	public SyvanorRemarksContainer getDataTileRemarks(int tileId)
	{
		if(tileId<0) return fakeEmptyRemarks;
		String key="r"+tileId;
		SyvanorRemarksContainer ret = (SyvanorRemarksContainer)dataCache.get(key);
		if(ret == null)
		{
			ret = new SyvanorRemarksContainer();
			dataCache.put(key, ret);
		}
		return ret;
	}
	public int[] getDataTileModif(int tileId)
	{
		if(tileId<0) return fakeEmptyTime;
		String key="m"+tileId;
		int[] ret = (int[])dataCache.get(key);
		if(ret == null)
		{
			ret = new int[DATA_TILE_DAYS];
			dataCache.put(key, ret);
		}
		return ret;
	}
	public byte[] getDataTileInput(int tileId)
	{
		if(tileId<0) return fakeEmptyInput;
		String key="i"+tileId;
		byte[] ret = (byte[])dataCache.get(key);
		if(ret == null)
		{
			ret = new byte[700];
			dataCache.put(key, ret);
		}
		return ret;
	}
	public short[] getDataTileOutput(int tileId)
	{
		if(tileId<0) return fakeEmptyOutput;
		String key="o"+tileId;
		short[] ret = (short[])dataCache.get(key);
		if(ret == null)
		{
			ret = new short[1200];
			dataCache.put(key, ret);
		}
		return ret;
	}
	public Vector<SyvanorCycle> getAllCycles() {
		// Created lazily so callers never see null.
		if(m_allCycles == null) m_allCycles = new Vector<SyvanorCycle>();
		return m_allCycles;
	}
	/**
	 * On a match, the existing object is updated in place through a byte round trip, so references
	 * to it elsewhere see the new values while its aboID and doeringDay stay as they were;
	 * otherwise syc itself is appended.
	 */
	public void addOrReplaceCycleInfo(SyvanorCycle syc) {
		int cPos;
		Vector<SyvanorCycle> allCycles = getAllCycles();
		int nbCycles = allCycles.size();
		for(cPos=0;cPos!=nbCycles;cPos++)
		{
			SyvanorCycle csy = allCycles.elementAt(cPos);
			if(csy.getCycleNb() == syc.getCycleNb()) {
				csy.initWithByteArray(syc.getAsByteArray());
				return;
			}
		}
		allCycles.addElement(syc);
	}
	public SyvanorCycle getCycle(int kcycle, boolean copyPrevious) {
		return getCycle(kcycle,copyPrevious,true);
	}
	/**
	 * Linear scan: returns the first cycle with number kcycle, remembering the last cycle numbered
	 * kcycle-1. With cycles 3 and 4 stored, asking for 5 creates cycle 5 with aboID -1, then
	 * overwritten by cycle 4's aboID if copyPrevious is set.
	 */
	public SyvanorCycle getCycle(int kcycle, boolean copyPrevious,boolean allowCreate) {
		int cPos;
		SyvanorCycle predCycle=null;
		Vector<SyvanorCycle> allCycles = getAllCycles();
		int nbCycles = allCycles.size();
		for(cPos=0;cPos!=nbCycles;cPos++)
		{
			SyvanorCycle csy = allCycles.elementAt(cPos);
			if(csy.getCycleNb() == kcycle) return csy;
			if(csy.getCycleNb() == kcycle-1) predCycle=csy;
		}
		if(allowCreate)
		{//Create the missing cycle
			SyvanorCycle newCycle = new SyvanorCycle(-1,(short)kcycle);
			if(predCycle != null && copyPrevious)
			{
				newCycle.initWithPrevious(predCycle);
				// Compares the list size with the cycle number: with 8 cycles stored and cycle 5
				// requested, billings is reset and tempMethod copied too.
				if(nbCycles>kcycle)
				{//Copy for ulterior ones (if cycles not inserted)
					newCycle.billings = false;
					newCycle.tempMethod = predCycle.tempMethod;
				}	
			}
			// getAllCycles above has already ensured m_allCycles is non-null.
			m_allCycles.addElement(newCycle);
			return newCycle;
		}
		return null;
	}
	public SyvanorDay getDayAt(short daypos) {
		return getDayAt(daypos, false);
	}
	/**
	 * sd is looked up before eviction, so a hit survives even if the pass removes it. With
	 * defaults and the counter at 500, once more than 200 days are held, those stamped below 330
	 * are removed.
	 */
	public SyvanorDay getDayAt(short daypos, boolean setOutputToZero) {
		Short skey=new Short(daypos);
		SyvanorDay sd = m_tempDays.get(skey);
		//Reduce the days to the elements of correct size:
		if(m_tempDays.size() > MAX_CACHED_DAYS)
		{
			Enumeration<Short> elem = m_tempDays.keys();
			int decreaseTo =MAX_CACHED_DAYS-MIN_CACHED_DAYS;
			while(elem.hasMoreElements())
			{
				Short curKey = elem.nextElement();
				SyvanorDay cSd = m_tempDays.get(curKey);
				if(m_accessposCounter-cSd.engineAccessPos>decreaseTo) m_tempDays.remove(curKey);
			}
		}
		// Puts a found day back in case the eviction pass just removed it.
		if(sd != null) m_tempDays.put(skey, sd);
		if(sd == null)
		{
			sd = new SyvanorDay(this,daypos);
			if(setOutputToZero) sd.clearOutput();
			m_tempDays.put(skey, sd);
		}
		sd.engineAccessPos=m_accessposCounter++;
		return sd;
	}
	/**
	 * Inclusive range; nothing happens when firstOff exceeds lastOff. Days not yet held are
	 * created already cleared and then cleared again.
	 */
	public void clearOutput(short firstOff,short lastOff)
	{
		for(short day=firstOff;day<=lastOff;day++)
			getDayAt(day,true).clearOutput();
	}
}
