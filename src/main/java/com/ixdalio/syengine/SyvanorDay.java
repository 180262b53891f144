/*
 * Gives a view of one day inside shared tile arrays held by a SyvanorDataProvider. The day
 * position picks a tile and offsets into that tile's input bytes, output shorts and modification
 * times, and it is also the key into the tile's remarks container. Engine code reads the seven
 * input values through the fertility-sign predicates and writes the twelve computed output values
 * through the setters, with clearOutput resetting them before a recomputation. Nothing is cached:
 * each accessor asks the provider for the tile array again, so every read and write goes to
 * whatever array the provider hands back at that moment. Static helpers turn clock time into day
 * numbers and stored codes into temperature and time text.
 */
package com.ixdalio.syengine;

import java.util.Calendar;

public class SyvanorDay {
	
	/**
	 * Base in seconds that getTodayNumber and getTodayNumberWithGMT subtract from the epoch-second
	 * clock, so day 0 is the day that starts at this instant.
	 */
	public static final int SYVANOR_BASE_TIME = 946684800;
	
	/**
	 * Range of stored temperature codes, with TEMP_TOTAL equal to TEMP_MAX minus TEMP_MIN;
	 * getTemperatureHuman turns code 1 into 35.80 and code 37 into 37.60.
	 */
	public static final short TEMP_MIN = (short)1;
	public static final short TEMP_MAX = (short)37;
	public static final short TEMP_TOTAL = (short)36;
	
	// Base length of data...
	public static final short NB_INPUT_VALUES = (short)7;
	/**
	 * These two counts fix the per-day stride in the tile arrays. Each day owns 7 input bytes,
	 * indexed by the VAL_ constants 0 to 6, and 12 output shorts, indexed by the OUT_ constants 0
	 * to 11. Changing either count shifts the offset of every later day.
	 */
	public static final short NB_OUTPUT_VALUES = (short)12;
		
	// Input values records
	public static final byte VAL_BLOOD = 0;
	public static final byte VAL_ELIXIR = 1;
	public static final byte VAL_TEMP = 2;
	public static final byte VAL_TIME = 3;
	public static final byte VAL_FEEL = 4;
	public static final byte VAL_SEX = 5;
	public static final byte VAL_BF = 6;
	
	// Feed
	public static final byte BREASTFEEDING_TOTAL = (byte)1;
	public static final byte BREASTFEEDING_PARTIAL = (byte)2;
	public static final byte BREASTFEEDING_OVER = (byte)3;

	/**
	 * Codes stored in the input slots; the predicates below compare VAL_ELIXIR with NOTHING, NOY
	 * and NOX and compare VAL_BLOOD with NOTHING, so this group is read against more than one
	 * field.
	 */
	public static final byte NOTHING = 0;
	public static final byte SEX = 1;
	public static final byte SEP = 2;
	public static final byte NOY = 3;
	public static final byte NOX = 4;
	
	public static final byte ELX = 1;
	public static final byte ELM = 2;
	//
	public static final byte TEMP_VAGINAL = 3;
	public static final byte TEMP_ANAL = 2;
	public static final byte TEMP_BUCCAL = 1;
	
	public static final byte FDRY = 1;
	public static final byte FWET = 2;
	public static final byte FWAV = 3;
	
	public static final byte GU1 = 1;
	public static final byte GU2 = 2;
	public static final byte GU3 = 3;
	
	public static final byte PMID = 12;
	public static final byte PLOW = 11;
	
	public static final byte PHI = 13;
	
	/**
	 * Codes for the OUT_JS slot. getJS treats any positive code as set, so JS_YES_OLD, JS_REPLACED
	 * and JS_CANCELLED all count, while getJSTooOld and getJSReplaced each test a single code.
	 */
	public final static byte JS_REPLACED = (byte)3; // jour special remplace
	public final static byte JS_YES_OLD = (byte)2; // jour special mais trop vieux
	public final static byte JS_YES = (byte)1; // jour special, normal
	public final static byte JS_CANCELLED = (byte)4;
	
	public static final byte STAR_EMPTY = (byte)2;
	public static final byte STAR_FULL = (byte)1;
	public static final byte STAR_EMPTY_DELETED = (byte)4;
	public static final byte STAR_FULL_DELETED = (byte)3;
	
	/**
	 * setDoering merges DOERING_YES and DOERING_ABS_YES into DOERING_BOTH when the two arrive one
	 * after the other.
	 */
	public static final byte DOERING_YES = (byte)1;
	public static final byte DOERING_ABS_YES = (byte)2;
	public static final byte DOERING_BOTH = (byte)3;
	
	// Colors
	static final short COLOR_DETAIL = 0;
	static final short COLOR_BOLD = 1;
	static final short COLOR_IMPORTANT = 5;
	static final short COLOR_GREEN = 6;
	static final short COLOR_STAR = 8;
	static final short COLOR_MODECHANGE = 9;
	
	// Base Output array
	public static final byte OUT_CYCLEDAY = 0; // cycle day
	public static final byte OUT_PHASE = 1;
	public static final byte OUT_STAR = 2;
	public static final byte OUT_JS = 3;
	public static final byte OUT_DOERING = 4;
	public static final byte OUT_SPECIAL = 5;
	public static final byte OUT_BASELINE = 6;
	
	public static final byte OUT_CYCLE_NB = 7;
	// advice
	public static final byte OUT_ADVICE = 8;
	// motiv
	public static final byte OUT_MOTIV = 9;
	public static final byte OUT_MOTIV_B = 10;
	// BF
	public static final byte OUT_BF_CURRENT = 11;
	
	// Phases
	public static final short PHASE_ROSE = 1;
	public static final short PHASE_ROSE_MAX = 5;
	public static final short PHASE_BLEUE = 2;
	public static final short PHASE_BLEUE_MAX = 4;
	public static final short PHASE_JAUNE = 3;
	
	// Motiv
	public static final short GOAL_BABY = 1;
	public static final short GOAL_OBSERVATION = 2;
	public static final short GOAL_CONTRACEPTION = 3;
	public static final short GOAL_ANYTHING = 4;
	
	// Type d'entree pour les log...
	public static final short INPUT_SOURCE_NONE = 0;
	public static final short INPUT_SOURCE_WEB = 1;
	public static final short INPUT_SOURCE_MOBILE = 2;
	
	// Special
	public static final byte PREMENO = (byte)4;
		
	
	public static final short MAX_EDIT_DAYS_IN_PAST = 10;
	
	// Incidence types and their translation ids, index by index
	public static final byte[] ALL_INCIDENCES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 19, 20, 21, 22, 23};
	/**
	 * Parallel to ALL_INCIDENCES: both arrays hold 17 entries, and the translation id at index i
	 * belongs to the incidence type at index i, so an entry added to one needs a matching entry at
	 * the same index in the other.
	 */
	public static final int[] ALL_INCIDENCES_TRANSLATION_IDS = {1182, 1183, 1184, 1185, 1186, 1187, 1188, 1189, 1190,
			1191, 1192, 1541, 1193, 1194, 1195, 1196, 1197};
	
	
	private SyvanorDataProvider m_dataProvider;
		
	/**
	 * Absolute day position. It is also the key for remarks and incidences, which are stored per
	 * day rather than per tile slot.
	 */
	public short dayPos;
	private short m_tileID;		// Tile ID out of *all* tiles

	
	/**
	 * Offsets of this day inside its tile: inputStart steps by 7 bytes per day, outputStart by 12
	 * shorts and modifStart by one int. All three stay 0 when dayPos is negative.
	 */
	private int inputStart = 0;
	private int outputStart = 0;
	private int modifStart = 0;


	public int engineAccessPos;
	/**
	 * Created on the first addLog call; until then getLog returns an empty string.
	 */
	StringBuffer log;
	
	public SyvanorDay(SyvanorDataProvider dataProvider, short dayPos) {
		m_dataProvider = dataProvider;
		this.dayPos = dayPos;
		
		if (dayPos >= 0) {
			// With N = DATA_TILE_DAYS, day d lives in tile d / N at slot d % N. For example, with
			// N = 30, day 65 is tile 2, slot 5, so inputStart is 35 and outputStart is 60.
			m_tileID = (short)(dayPos / SyvanorDataProvider.DATA_TILE_DAYS);

			// number of day inside the tile
			int dayInTile = dayPos % SyvanorDataProvider.DATA_TILE_DAYS;
			inputStart = dayInTile * SyvanorDay.NB_INPUT_VALUES;
			outputStart = dayInTile * SyvanorDay.NB_OUTPUT_VALUES;
			modifStart = dayInTile;
		} else {
			// Invalid position
			m_tileID = -1;
			// Tile -1 is passed on to the provider by every data accessor; the offsets are left at
			// 0.
			outputStart = 0;
			inputStart = 0;
		}
	}
	
	
	public short getTileID() {
		return m_tileID;
	}
	
	private byte[] getInputData() {
		return m_dataProvider.getDataTileInput(m_tileID);
	}
	
	private int[] getModifData() {
		return m_dataProvider.getDataTileModif(m_tileID);
	}
	
	private SyvanorRemarksContainer getRemarksData() {
		return m_dataProvider.getDataTileRemarks(m_tileID);
	}
	
	/**
	 * All zeros, since Java fills new short arrays with zeros; clearOutput copies it over this
	 * day's 12 output slots.
	 */
	static final short[] clearOutputArray = new short[NB_OUTPUT_VALUES];
	private short[] getOutputData() {
		return m_dataProvider.getDataTileOutput(m_tileID);
	}
	
	/** 
	 * For recomputations, reset the state of the day
	 */
	public void clearOutput() {
		// Zeroes only this day's 12 slots and leaves neighbouring days in the same tile untouched;
		// afterwards phase, star, JS, motiv and every other output read back as 0.
		System.arraycopy(clearOutputArray, 0, getOutputData(), outputStart, NB_OUTPUT_VALUES);
	}
	
	
	
	// Get/Set
	
	public byte[] getInputAsArray() {
		// Returns a copy, so changing the result does not touch the tile; use setInputDataField to
		// write.
		byte[] result = new byte[NB_INPUT_VALUES];
		System.arraycopy(getInputData(), inputStart, result, 0, NB_INPUT_VALUES);
		return result;
	}
	
	/**
	 * code must be an OUT_ index from 0 to 11; nothing checks it, and a larger code reads into the
	 * next day's slots.
	 */
	public short getOutputVar(int code) {
		return getOutputData()[outputStart + code];
	}
	
	/**
	 * code must be a VAL_ index from 0 to 6; like getOutputVar, it is not range-checked.
	 */
	public byte getInputVar(int code) {
		return getInputData()[inputStart + code];
	}

	/**
	 * Passing null removes the remark for this day.
	 */
	public void setRemark(String remark) {
		getRemarksData().setRemarkForDay(remark, dayPos);
	}

	public String getRemark() {
		return getRemarksData().getRemarkForDay(dayPos);
	}

	public byte[] getAllIncidences() {
		return getRemarksData().getIncidencesForDay(dayPos);
	}

	public void setAllIncidences(byte[] ids) {
		getRemarksData().setAllIncidencesForDay(ids, dayPos);
	}

	public void addIncidence(byte type) {
		getRemarksData().setIncidenceForDay(type, dayPos);
	}

	public void removeIncidence(byte type) {
		getRemarksData().removeIncidenceForDay(type, dayPos);
	}

	public boolean hasRemark() {
		return (getRemarksData().getRemarkForDay(dayPos) != null);
	}

	/**
	 * Removing a day's last incidence drops its entry from the container, so this then returns
	 * false.
	 */
	public boolean hasIncidences() {
		return (getRemarksData().getIncidencesForDay(dayPos) != null);
	}

	public boolean hasIncidence(byte type) {
		return getRemarksData().hasIncidenceForDay(type, dayPos);
	}
	
	public void setBaseLine(short value) {
		getOutputData()[outputStart + OUT_BASELINE] = value;
	}
	
	// Stars
	public void setStar(short value) {
		getOutputData()[outputStart + OUT_STAR] = value;
	}

	public short getStar() {
		return getOutputData()[outputStart + OUT_STAR];
	}
	
	
	// JS
	
	public void setJS(short value) {
		getOutputData()[outputStart + OUT_JS] = value;
	}

	public boolean getJS() {
		return getOutputData()[outputStart + OUT_JS] > 0;
	}
	
	public boolean getJSTooOld() {
		return getOutputData()[outputStart + OUT_JS] == JS_YES_OLD;
	}
	
	public boolean getJSReplaced() {
		return getOutputData()[outputStart + OUT_JS] == JS_REPLACED;
	}
	
	public void markModified() {
		// Stores seconds since the Unix epoch, truncated to int, as this day's modification time.
		setInputModifTime((int)(System.currentTimeMillis() / 1000L));
	}
	
	public void setInputModifTime(int time) {
		// One int per day: modifStart is the slot inside the tile and is not scaled the way the
		// input and output offsets are.
		getModifData()[modifStart] = time;
	}
	
	public int getInputModifTime() {
		return getModifData()[modifStart];
	}
	
	/**
	 * position is a VAL_ index; this write does not call markModified, so the time stamp changes
	 * only if the caller calls it separately.
	 */
	public void setInputDataField(byte position, byte value) {
		getInputData()[inputStart + position] = value;
	}
	
	// DOERING
	public void setDoering(short value) {
		// Stored DOERING_YES followed by value DOERING_ABS_YES gives DOERING_BOTH, and the reverse
		// order does too. Any other pair simply overwrites, so a stored DOERING_BOTH followed by
		// DOERING_YES becomes DOERING_YES.
		if (getOutputData()[outputStart + OUT_DOERING] == DOERING_YES && value == DOERING_ABS_YES) {
			getOutputData()[outputStart + OUT_DOERING] = DOERING_BOTH;
		} else  if (getOutputData()[outputStart + OUT_DOERING] == DOERING_ABS_YES && value == DOERING_YES) {
			getOutputData()[outputStart + OUT_DOERING] = DOERING_BOTH;
		} else {
			getOutputData()[outputStart + OUT_DOERING] = value;
		}
	}

	// Phase
	public short getPhase() {
		return getOutputData()[outputStart + OUT_PHASE];
	}

	public void setPhase(short value) {
		getOutputData()[outputStart + OUT_PHASE] = value;
	}
	
	public short getCycleDay() {
		return getOutputData()[outputStart + OUT_CYCLEDAY];
	}
	
	public void setCycleDay(short value) {
		getOutputData()[outputStart + OUT_CYCLEDAY] = value;
	}
	
	void setCycleNumber(short value) {
		getOutputData()[outputStart + OUT_CYCLE_NB] = value;
	}
	
	public short getCycleNumber() {
		return getOutputData()[outputStart + OUT_CYCLE_NB];
	}
	
	public short getSpecial() {
		return getOutputData()[outputStart + OUT_SPECIAL];
	}
	
	public void setSpecial(short value) {
		getOutputData()[outputStart + OUT_SPECIAL] = value;
	}
	
	
	
	// Advice
	public short getAdviceID() {
		return getOutputData()[outputStart + OUT_ADVICE];
	}
	
	public void setAdviceID(short value) {
		getOutputData()[outputStart + OUT_ADVICE] = value;
	}
	
	// Feeding
	public short getFeedingCurrent() {
		return getOutputData()[outputStart + OUT_BF_CURRENT];
	}
	
	public void setFeedingCurrent(short value) {
		getOutputData()[outputStart + OUT_BF_CURRENT] = value;
	}
	
	// Motivation(s)
	boolean hasMotiv() {
		// True when either motiv slot is positive; getMotivID and getMotivBID read the two slots
		// separately.
		short motivA = getOutputData()[outputStart + OUT_MOTIV];
		short motivB = getOutputData()[outputStart + OUT_MOTIV_B];
		return (motivA > 0 || motivB > 0);
		
	}
	
	public short getMotivID() {
		return getOutputData()[outputStart + OUT_MOTIV];
	}
	public short getMotivBID() {
		return getOutputData()[outputStart + OUT_MOTIV_B];
	}
	
	public void addMotivID(short motiv) {
		// Without onlyIfFree, a third motiv overwrites slot A when both slots are taken.
		addMotivID(motiv, false);
	}
	
	// If onlyIfFree is true, the motiv is only considered if any is free
	public void addMotivID(short motiv, boolean onlyIfFree) {
		// Find free place first...
		final int posA = outputStart + OUT_MOTIV;
		final int posB = outputStart + OUT_MOTIV_B;
		
		if (onlyIfFree) {
			// Check if any of the positions are free
			if (getOutputData()[posA] == 0
			|| getOutputData()[posB] == 0) {
			
				// Fallthrough to adding
			} else {
				// Not any slot free, skip
				return;
			}
		}
		
		// Add in first slot, if free
		if (getOutputData()[posA] == 0) {
			// Example with A=5 and B=0: adding 7 fills B; adding 9 then overwrites A with 9 and
			// keeps B at 7, while the same call with onlyIfFree returns early and changes nothing.
			getOutputData()[posA] = motiv;
		} else
		// Second slot if free
		if (getOutputData()[posB] == 0) {
			getOutputData()[posB] = motiv;
		} else {
			// No free slot -> override first
			getOutputData()[posA] = motiv;
		}
	}
	
	
	// Logging
	
	public String getLog() {
		if (log != null) return log.toString();
		else return "";
	}
	
	void addLog(String msg) {
		addLog(msg, 0);
	}
	
	void addLog(String msg, int sub) {
		if (log == null) log = new StringBuffer();

		// The counter lives on the shared provider, so ids keep rising across all days that use
		// the same provider.
		m_dataProvider.uniqueLogID++;
		
		// Each entry after the first starts with a newline and '#0', then '#' and the depth if it
		// is above 0, then the id, '-' and the message. Example: id 4 at depth 0 gives '4-msg'; a
		// following id 5 at depth 2 appends a newline and '#0#25-msg'.
		if (log.length() > 0) log.append("\n#0");
		
		// Depth
		if (sub > 0) {
			log.append('#');
			log.append(sub);
		}
		
		// Unique number
		log.append(m_dataProvider.uniqueLogID);
		log.append('-');
		log.append(msg);
	}
	
	
	public short getDayPos() {
		return dayPos;
	}
	
	boolean hasGouttesMax() {
		// Drops at maximum
		return (getInputData()[inputStart + VAL_BLOOD] == GU3);
	}
	
	
	
	boolean hasFertilitySignMax() {
		// Counts VAL_ELIXIR equal to ELM, or VAL_FEEL equal to FWAV or PHI. ELX alone is not
		// enough here, unlike in hasFertilitySignValidToCloseFertility.
		final short elixir = getInputData()[inputStart + VAL_ELIXIR];
		final short feel = getInputData()[inputStart + VAL_FEEL];
		return (
				(elixir == ELM)
				||
				(feel == FWAV || feel == PHI)
				);
	}
	
	boolean hasFertilitySignForJSAndBreastFeeding() {
		final short elixir = getInputData()[inputStart + VAL_ELIXIR];
		final short blood = getInputData()[inputStart + VAL_BLOOD];
		
		
		// Any VAL_BLOOD value above NOTHING counts here, so GU1 is enough, whereas
		// hasFertilitySignValidToCancelMontee needs GU3.
		return (
				(elixir == ELX || elixir == ELM)
				||
				(blood > NOTHING)
				);
	}
	
	boolean hasSlightestFertiltyForBreastFeeding() {
		final byte elixir = getInputData()[inputStart + VAL_ELIXIR];
		final byte blood = getInputData()[inputStart + VAL_BLOOD];
		final byte feel = getInputData()[inputStart + VAL_FEEL];
		
		// The broadest breast-feeding check: elixir ELX, ELM or NOY, any blood, or feel FWET,
		// FWAV, PMID or PHI. Feel FDRY or PLOW on its own gives false.
		return (
					(elixir == ELX 
					|| elixir == ELM
					|| elixir == NOY
					||
					(blood > NOTHING)
					) 
					|| (feel == FWET || feel == FWAV || feel == PMID || feel == PHI)
				);
	}
	
	public boolean hasFertilitySignValidToCloseFertility() {
		final short elixir = getInputData()[inputStart + VAL_ELIXIR];
		final short feel = getInputData()[inputStart + VAL_FEEL];
		
		return ((elixir == ELX || elixir == ELM)
				|| (feel == FWAV || feel == PHI)
				);
	}
	
	public boolean hasFertilitySignValidToCloseFertilityForBreastFeeding() {
		final short elixir = getInputData()[inputStart + VAL_ELIXIR];
		final short feel = getInputData()[inputStart + VAL_FEEL];
		final short blood = getInputData()[inputStart + VAL_BLOOD];
		
		// Same as hasFertilitySignValidToCloseFertility, plus any VAL_BLOOD value above NOTHING.
		return ((elixir == ELX || elixir == ELM)
				|| (feel == FWAV || feel == PHI)
				|| (blood > NOTHING)
				);
	}
	
	/** Cycle fertile, cancels montee */
	boolean hasFertilitySignValidToCancelMontee() {
		final short elixir = getInputData()[inputStart + VAL_ELIXIR];
		final short feel = getInputData()[inputStart + VAL_FEEL];
		final short blood = getInputData()[inputStart + VAL_BLOOD];

		return ((elixir == ELX || elixir == ELM)
				|| (feel == FWAV || feel == PHI)
				|| (blood == GU3)
				);
	}

	boolean hasInfertilitySignValidToCloseFertility()
	{
		final short elixir = getInputData()[inputStart + VAL_ELIXIR];
		// Only NOX or NOY in VAL_ELIXIR count; VAL_FEEL is not consulted.
		return
				(elixir == NOX)
				|| (elixir == NOY)
				;
	}

	// At least one sign of fertility
	boolean hasFertilitySign()
	{
		final short elixir = getInputData()[inputStart + VAL_ELIXIR];
		final short feel = getInputData()[inputStart + VAL_FEEL];
		return (elixir == ELX || elixir == ELM
				|| feel == FWET || feel == FWAV
				|| feel == PMID || feel == PHI);
	}	
	boolean hasSlightestFertilitySign()
	{
		final short elixir = getInputData()[inputStart + VAL_ELIXIR];
		final short feel = getInputData()[inputStart + VAL_FEEL];
		// Same as hasFertilitySign, except that elixir NOY also counts.
		return (elixir == ELX || elixir == ELM
				|| feel == FWET || feel == FWAV
				|| feel == PMID || feel == PHI || elixir == NOY);
	}
	
	boolean hasInfertilitySign()
	{
		final short elixir = getInputData()[inputStart + VAL_ELIXIR];
		final short feel = getInputData()[inputStart + VAL_FEEL];
		// A day can satisfy both this and hasFertilitySign, for example elixir NOX with feel FWET.
		return (elixir == NOX || elixir == NOY ||
		feel == FDRY || feel == PLOW);
	}
	
	boolean hasNoFertilityInfo() {
		// Only VAL_ELIXIR is checked, so a day with feel or blood data but elixir 0 still counts
		// as having no info.
		return (getInputData()[inputStart + VAL_ELIXIR] == NOTHING);
	}
	
	
	// Static utils
	
	public static short getTodayNumber() {
		// Adds the zone's raw offset so the day changes at the zone's standard-time midnight,
		// since getRawOffset leaves out daylight saving. It then subtracts the base and divides by
		// 86400 seconds with truncating integer division, and casts the result to short.
		long rawOffset = Calendar.getInstance().getTimeZone().getRawOffset();
		return (short)((((int)((System.currentTimeMillis() + rawOffset) / 1000L) - SyvanorDay.SYVANOR_BASE_TIME) / 86400));
	}
	
	public static short getTodayNumberWithGMT(int gmt) {
		// gmt is a whole-hour offset from UTC: 2 adds 7,200,000 ms before the same day arithmetic.
		return (short)((((int)((System.currentTimeMillis() + gmt * 3600 * 1000) / 1000L) - SyvanorDay.SYVANOR_BASE_TIME) / 86400));
	}
	
	
	public static String getTemperatureHuman(int temp) {
		String tempHuman;
		if (temp > 0) {
			// Each code step adds 0.05 degrees to 35.75. Code 5 gives 3600, hence '36.' followed
			// by the zero-padded hundredths '00', so '36.00'; code 37 gives '37.60'. Zero or
			// negative codes give an empty string.
			final int temp100 = 3575 + 5 * temp; // Base temperature is 35,75
			final int degrees = temp100 / 100;
			final int hundredths = temp100 - degrees * 100;
			
			tempHuman = degrees + ".";
			if (hundredths < 10) tempHuman = tempHuman + "0";
			tempHuman = tempHuman + hundredths;
			
		} else {
			tempHuman = "";
		}
		return tempHuman;
	}
	
	
	public static String getTimeHuman(int value, boolean withDots) {
		String num;
		if (value <= 0) {
			num = "";
		} else {
			// Codes count half hours, starting at 1 for midnight. Code 20 becomes 19, which is 9
			// hours plus a half, so '9:30', padded to '09:30', or '09h30' without dots. Without
			// dots a whole hour gets no minutes, so code 19 gives '9h', which is not padded
			// because only a length of 4 is.
			value = value - 1;
			num = "";
			num += (value / 2) + (withDots ? ":" : "h");
			if (value % 2 == 1) num += "30";
			else if (withDots) num += "00";
			if (num.length() == 4) num = '0' + num;
		}
		return num;
	}
	
}
