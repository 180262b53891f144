/*
 * Receives engine callbacks: completion, a percentage, event ids, display text, per-day status
 * bytes, and a save result byte.
 */
package com.ixdalio.syengine;

public interface IEngineProgress {
	public void engineProgressOver();
	public void engineProgressPercent(int percent);
	public void engineProgressEvent(int id);
	public void engineProgressSaveStatus(short day,byte[] status);
	public void engineSetProgressText(String text);
	public void engineSaveStatusResult(byte res);
}
