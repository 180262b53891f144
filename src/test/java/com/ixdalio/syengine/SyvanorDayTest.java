/*
 * Robolectric tests that day notes and incidences come back unchanged, once through the database
 * provider after a DbReset.reset and once through the byte form of a SyvanorRemarksContainer. In
 * both cases a long note must leave the data of the day after it intact.
 */
package com.ixdalio.syengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syvanor.android.symptofree.utils.AppHelper;
import org.syvanor.android.symptofree.utils.dba.DbReset;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

@RunWith(RobolectricTestRunner.class)
public class SyvanorDayTest {

	/**
	 * Taken once per test instance. The saved days are today, today + 1 and today + 2, each cast
	 * back to short.
	 */
	private final short today = SyvanorDay.getTodayNumber();

	@Before
	@After
	public void reset() throws Exception {
		DbReset.reset();
	}

	/**
	 * The text is all ASCII, so its length in chars is also its length in UTF-8 bytes: "#:)" +
	 * note(197) is 200 bytes.
	 */
	private static String note(int length) {
		char[] text = new char[length];
		Arrays.fill(text, 'n');
		return new String(text);
	}

	/** The problems list (app codes 0 to 16) in the web codes that days store. */
	@Test
	public void incidenceTypesAreTheProblemsList() {
		// Codes 0 to 16 in order, so ALL_INCIDENCES must hold their web codes in that same order.
		byte[] appCodes = new byte[17];
		for (byte i = 0; i < 17; i++) appCodes[i] = i;
		assertArrayEquals(AppHelper.convertIncidencesToWeb(appCodes), SyvanorDay.ALL_INCIDENCES);
	}

	/** Saved the way CycleEntryFragment.saveValues does; read again by a fresh provider. */
	@Test
	public void notesOf200And300BytesLoadAgainWithTheDaysAfterThem() throws Exception {
		SyvanorDataProviderDB db = SyvanorDataProviderDB.getSimpleUniqueInstance(RuntimeEnvironment.getApplication());
		String[] notes = { "#:)" + note(197), note(300), "later" };
		for (int d = 0; d < 3; d++) {
			SyvanorDay day = db.getDayAt((short) (today + d));
			day.setRemark(notes[d]);
			day.addIncidence((byte) 3);
			db.saveOrUpdateDay(day);
		}
		// The provider is fetched again after the reset, so the asserts read what was stored and
		// not the day objects written above.
		DbReset.reset();
		db = SyvanorDataProviderDB.getSimpleUniqueInstance(RuntimeEnvironment.getApplication());
		for (int d = 0; d < 3; d++) {
			assertEquals(notes[d], db.getDayAt((short) (today + d)).getRemark());
		}
		// Every day got incidence 3. Checking the last day shows that the two long notes before it
		// did not shift its data.
		assertArrayEquals(new byte[] { 3 }, db.getDayAt((short) (today + 2)).getAllIncidences());
	}

	@Test
	public void noteOver255BytesKeepsTheTileIntact() {
		SyvanorRemarksContainer tile = new SyvanorRemarksContainer();
		// Day 5's note is longer than 255 bytes, yet day 6's note and incidence in the same tile
		// must survive getAsByteArray and loadFromByteArray.
		tile.setRemarkForDay(note(300), (short) 5);
		tile.setRemarkForDay("later", (short) 6);
		tile.setIncidenceForDay((byte) 3, (short) 6);
		SyvanorRemarksContainer loaded = new SyvanorRemarksContainer();
		loaded.loadFromByteArray(tile.getAsByteArray());
		assertEquals(note(300), loaded.getRemarkForDay((short) 5));
		assertEquals("later", loaded.getRemarkForDay((short) 6));
		assertArrayEquals(new byte[] { 3 }, loaded.getIncidencesForDay((short) 6));
	}
}
