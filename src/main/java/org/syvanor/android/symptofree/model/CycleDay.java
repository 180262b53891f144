/*
 * Holds the record of one day in a cycle: the temperature, the time it was measured and free-text
 * observations, linked to a cycle by its id. A day can be rebuilt from a Bundle, read by key, or
 * from a Parcel, read by position. Because of that, writeToParcel and the Parcel constructor must
 * keep the same field order, which is not the order the fields are declared in. The getters ending
 * in String or Display prepare values for showing: null text becomes "-", the temperature gets two
 * decimals and the time gets two-digit parts.
 */
package org.syvanor.android.symptofree.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.text.DecimalFormat;

// model class to describe a cycle day
public class CycleDay implements Parcelable {

	/**
	 * Always gives two decimals, for example 36.5 becomes "36.50".
	 */
	private static final String DECIMAL_FORMAT = "0.00";

	/**
	 * Android uses this to turn parcelled data back into objects; it hands the Parcel to the
	 * private constructor.
	 */
	public static final Parcelable.Creator<CycleDay> CREATOR = new Parcelable.Creator<CycleDay>() {
		public CycleDay createFromParcel(Parcel in) {
			return new CycleDay(in);
		}

		public CycleDay[] newArray(int size) {
			return new CycleDay[size];
		}
	};

	private int id;
	private int cycleId;
	private int cycleDayNr;
	private double temperature;
	private int measureHour;
	private int measureMinute;
	private String sex;
	private String menstruation;
	private String mucus;
	private String cervix;
	private String comment;
	private String interference;
	private String breastfeeding;
	
	/**
	 * Links the new day to the cycle held by the AppInfo singleton, or to id 0 if there is none.
	 * The first call to getInstance creates AppInfo, which reads the installation id and the user
	 * from the database. Text fields start as "" and not null, so the display getters show an
	 * empty string for them, not "-".
	 */
	public CycleDay() {
		this.id = 0;
		Cycle c = AppInfo.getInstance().getCurrentCycle();
		if (c == null) {
			this.cycleId = 0;
		} else {
			this.cycleId = c.getId();
		}
		this.cycleDayNr = 0;
		this.temperature = 0;
		this.measureHour = 0;
		this.measureMinute = 0;
		this.sex = "";
		this.menstruation = "";
		this.mucus = "";
		this.cervix = "";
		this.comment = "";
		this.interference = "";
		this.breastfeeding = "";
	}

	/**
	 * Does not call this(), so every value comes from the Bundle. A missing int or double key
	 * gives 0, and a missing string key gives null.
	 */
	public CycleDay(Bundle state) {
		setId(state.getInt("id"));
		setCycleId(state.getInt("cycleId"));
		setCycleDayNr(state.getInt("cycleDayNr"));
		setTemperature(state.getDouble("temperature"));
		setMeasureHour(state.getInt("measureHour"));
		setMeasureMinute(state.getInt("measureMinute"));
		setMucus(state.getString("mucus"));
		setCervix(state.getString("cervix"));
		setMenstruation(state.getString("menstruation"));
		setInterference(state.getString("interference"));
		setComment(state.getString("comment"));
		setSex(state.getString("sex"));
		setBreastfeeding(state.getString("breastfeeding"));
	}

	/**
	 * this() sets defaults first, and the reads below then overwrite all of them. The read order
	 * must match writeToParcel exactly; if only one side changes, values land in the wrong fields.
	 */
	private CycleDay(Parcel in) {
		this();
		setId(in.readInt());
		setCycleId(in.readInt());
		setCycleDayNr(in.readInt());
		setTemperature(in.readDouble());
		setMeasureHour(in.readInt());
		setMeasureMinute(in.readInt());
		setMucus(in.readString());
		setCervix(in.readString());
		setMenstruation(in.readString());
		setInterference(in.readString());
		setComment(in.readString());
		setSex(in.readString());
		setBreastfeeding(in.readString());
	}

	public String getBreastfeeding() {
		return breastfeeding;
	}

	public String getCervix() {
		return this.cervix;
	}

	public String getCervixString() {
		if (cervix == null)
			return "-";
		else
			return cervix;
	}

	public String getComment() {
		return this.comment;
	}

	/**
	 * Return the comment, or - if there is none, or its first
	 * maxDisplayLength characters followed by ... if it is longer
	 */
	public String getComment(int maxDisplayLength) {
		// For example, the comment "headache all day" with maxDisplayLength 8 gives "headache...".
		// A negative length makes substring throw StringIndexOutOfBoundsException.
		if (this.comment == null)
			return "-";
		else if (this.comment.length() <= maxDisplayLength)
			return this.comment;
		else
			return this.comment.substring(0, maxDisplayLength) + "...";
	}

	public int getCycleDayNr() {
		return this.cycleDayNr;
	}

	public int getCycleId() {
		return this.cycleId;
	}

	public int getId() {
		return this.id;
	}

	public String getInterference() {
		return this.interference;
	}

	public String getInterferenceString() {
		if (interference == null)
			return "-";
		else
			return interference;
	}

	public int getMeasureHour() {
		return this.measureHour;
	}

	public int getMeasureMinute() {
		return this.measureMinute;
	}

	/**
	 * Pads each part to two digits, so hour 7 and minute 5 give "07:05".
	 */
	public String getMeasureTimeString() {
		StringBuilder stringBuilder = new StringBuilder();
		if (measureHour < 10) {
			stringBuilder.append("0");
		}
		stringBuilder.append(String.valueOf(measureHour));
		stringBuilder.append(":");
		if (measureMinute < 10) {
			stringBuilder.append("0");
		}
		stringBuilder.append(String.valueOf(measureMinute));
		return stringBuilder.toString();
	}

	public String getMenstruation() {
		return this.menstruation;
	}

	public String getMenstruationString() {
		if (menstruation == null)
			return "-";
		else
			return menstruation;
	}

	public String getMucus() {
		return this.mucus;
	}

	public String getMucusString() {
		if (mucus == null)
			return "-";
		else
			return mucus;
	}

	public String getSex() {
		return this.sex;
	}

	public String getSexString() {
		if (sex == null)
			return "-";
		else
			return sex;
	}

	public double getTemperature() {
		return this.temperature;
	}

	/**
	 * For example, 36.5 gives "36.50 °C".
	 */
	public String getTemperatureDisplay() {
		return getTemperatureString() + " °C";
	}

	/**
	 * return a properly formatted temperature in °C as string
	 */
	public String getTemperatureString() {

		// DecimalFormat uses the default locale, so the separator can be a comma, as in "36,50".
		// It rounds half-even, so 36.125 becomes "36.12".
		DecimalFormat df = new DecimalFormat(DECIMAL_FORMAT);
		return df.format(temperature);
	}

	public void setBreastfeeding(String breastfeeding) {
		this.breastfeeding = breastfeeding;
	}

	public void setCervix(String cervix) {
		this.cervix = cervix;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCycleDayNr(int cycleDayNr) {
		this.cycleDayNr = cycleDayNr;
	}

	public void setCycleId(int cycleId) {
		this.cycleId = cycleId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setInterference(String interference) {
		this.interference = interference;
	}

	public void setMeasureHour(int measureHour) {
		this.measureHour = measureHour;
	}

	public void setMeasureMinute(int measureMinute) {
		this.measureMinute = measureMinute;
	}

	public void setMenstruation(String menstruation) {
		this.menstruation = menstruation;
	}

	public void setMucus(String mucus) {
		this.mucus = mucus;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	/**
	 * BigDecimal needs a dot as the separator; null input or text that is not a number throws.
	 * ROUND_UP rounds away from zero, so "36.451" is stored as 36.46, while "36.4" stays 36.4.
	 */
	public void setTemperature(String temperatureStr) {
		BigDecimal value = new BigDecimal(temperatureStr);
		value = value.setScale(2, BigDecimal.ROUND_UP);
		this.temperature = value.doubleValue();
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * This order, with mucus, cervix, menstruation, interference, comment, sex and breastfeeding,
	 * is what the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(cycleId);
		out.writeInt(cycleDayNr);
		out.writeDouble(temperature);
		out.writeInt(measureHour);
		out.writeInt(measureMinute);
		out.writeString(mucus);
		out.writeString(cervix);
		out.writeString(menstruation);
		out.writeString(interference);
		out.writeString(comment);
		out.writeString(sex);
		out.writeString(breastfeeding);
	}
}
