/*
 * Plain data for one cycle: a database id, a running cycle number and its first day. AppInfo
 * multiplies firstDay by 1000 before subtracting it from the current time in milliseconds, so it
 * is read as seconds since the epoch.
 */
package org.syvanor.android.symptofree.model;

// model class, describes one cycle
public class Cycle {

	private int id;
	private int cycleNr;
	private long firstDay;

	public Cycle() {
	};

	public Cycle(int cycleNr, long firstDay) {

		setCycleNr(cycleNr);
		setFirstDay(firstDay);

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCycleNr() {
		return cycleNr;
	}

	public void setCycleNr(int cycleNr) {
		this.cycleNr = cycleNr;
	}

	public long getFirstDay() {
		return firstDay;
	}

	public void setFirstDay(long firstDay) {
		this.firstDay = firstDay;
	}

}
