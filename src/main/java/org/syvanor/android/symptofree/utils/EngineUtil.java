package org.syvanor.android.symptofree.utils;

import android.content.Context;

import com.ixdalio.syengine.IEngineProgress;
import com.ixdalio.syengine.SyvanorDay;
import com.ixdalio.syengine.SyvanorEngine;

import java.util.Map;

import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class EngineUtil implements IEngineProgress
{
	SyvanorEngine m_engine;
	private String result;

	private short startday = 0;
	private short lastday = 0;
	private short endpos = 0;
	SyvanorDataProviderDB data = null;

	public EngineUtil(Context context)
	{
		data = SyvanorDataProviderDB.getSimpleUniqueInstance(context);
	}


	public void calculate()
	{
		short last_day_saved;
		byte[] last_engine_status;
		short cycles_updated;

		Map<String, Short> infos = data.getMinMaxDay();
		short day_min;
		if(infos.containsKey("min"))
			day_min = infos.get("min");
		else
			day_min = -1;

		short day_max;

		if(infos.containsKey("max"))
			day_max = infos.get("max");
		else
			day_max = -1;

		short limday = SyvanorDay.getTodayNumber();

		if(limday > day_max)
			day_max = limday;

		// if there is no days and no cycles, we start the
		// engine at the current day
		if(day_min <= -1)
			day_min = limday;

		startday = day_min;
		lastday = day_max;

		last_day_saved = (short)data.getDayLastSavedStatus();
		last_engine_status = data.loadEngineStatus();
		cycles_updated = (short)data.getCalcRangeStart();

		// check if the status just loaded is for the current calculation
		if(last_day_saved <= 0 || last_engine_status == null || last_day_saved <= startday
				|| cycles_updated <= last_day_saved) {
			// no previous status => we cannot restart the engine
			last_engine_status = null;
			cycles_updated = -1;
		}
		else {
			// we have to restart at the same point as the last status
			// (else we have wrongly copied days inputs)
			startday = last_day_saved;
		}

		m_engine = new SyvanorEngine(-1, data);
		m_engine.setLogEnabled(false);
		m_engine.setTaskWatcher(this);
		engineProgressPercent(0);
		engineSetProgressText("...");
		endpos = (short)(lastday + 2);
		m_engine.run(startday, lastday, (short)2, last_engine_status, cycles_updated);
	}


	@Override
	public void engineProgressPercent(int percent)
	{
	}


	@Override
	public void engineProgressOver()
	{
		data.writeDaysOut(startday, lastday, endpos);
		data.saveAllCycles();
		data.removeDummyCycles();
		data.setCalcRangeStart(-1);
		data.setCalcRangeEnd(-1);
		data.saveLastEngineRunTime(System.currentTimeMillis() / 1000);
		m_engine = null;
	}


	@Override
	public void engineProgressEvent(int evt)
	{
		if(evt == SyvanorEngine.ENGINE_EVENT_CYCLES_MOVED) {
			// mark we must warn the user about cycles having been edited from days
			data.setMustWarnCyclesMoved(1);
		}
	}


	@Override
	public void engineProgressSaveStatus(short last_day, byte[] status)
	{
		if(status != null) {
			// save status 
      data.saveEngineStatus(status);
		}
	}


	@Override
	public void engineSetProgressText(String text)
	{
	}


	@Override
	public void engineSaveStatusResult(byte result)
	{
		// remove the saved status for these results
		if(result == SyvanorEngine.STATUS_LOAD_FAILED || result == SyvanorEngine.STATUS_SAVE_FAILED)
			data.removeEngineStatus();
	}

	public String getResult()
	{
		return result;
	}

  
	
	
}
