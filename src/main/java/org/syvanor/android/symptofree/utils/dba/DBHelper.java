/*
 * Holds the SQLite schema for the app as the database file name, a version number and one CREATE
 * TABLE statement per table, all as public constants for other code to run. The single method
 * fills the moon table by reading a raw resource line by line and running each line through the
 * given database. Nothing here opens the database or applies the statements itself, so the caller
 * must create sy_moon before calling fillMoonData. The caller also owns the database connection.
 */
package org.syvanor.android.symptofree.utils.dba;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.syvanor.android.symptofree.R;

/**
 * 
 * CREATE TABLES
 *
 */
public class DBHelper {
	
	public static final String DATABASE_NAME = "syvanor.sqlite";
	/**
	 * Only exposed as a constant; nothing in this class reads it.
	 */
	public static final int DATABASE_VERSION = 5;

	/**
	 * The table has no primary key or unique constraint, so the schema allows several rows. su_id
	 * defaults to 1 and su_last_sync to -1, while the other integer columns default to 0.
	 */
	public static final String CREATE_ABO = "CREATE TABLE sy_abo ("+
	  "su_id INTEGER DEFAULT 1, "+
	  "su_use_baby_icon INTEGER DEFAULT 0, "+
	  "su_use_fahrenheit INTEGER DEFAULT 0, "+
	  "su_expert INTEGER DEFAULT 0, "+
	  "su_time_default INTEGER DEFAULT 0, "+
	  "su_modif_settings INTEGER DEFAULT 0, "+
	  "su_conn INTEGER DEFAULT 0, "+
	  "su_last_sync INTEGER DEFAULT -1, "+
	  "su_lst_con INTEGER DEFAULT 0, "+
	  "su_gmt INTEGER DEFAULT 0, "+
	  "su_must_warn_past_cycle INTEGER DEFAULT 0, "+
	  "email TEXT, "+
	  "password TEXT, "+
	  "uuid TEXT, "+
	  "last_engine_run INTEGER DEFAULT 0, "+
	  "text_version INTEGER DEFAULT 0, "+
	  "language_id INTEGER DEFAULT 0, "+
	  "language_version INTEGER DEFAULT 0, "+
	  "last_received_msg INTEGER DEFAULT 0, "+
	  "account_can_expire INTEGER DEFAULT 0, "+
	  "su_login TEXT, "+
	  "su_auto_sync INTEGER DEFAULT 1, "+
	  "su_anon_links INTEGER DEFAULT 0, "+
	  "server_lang_id INTEGER DEFAULT 0"+
	");";
	
	
	/**
	 * When editing these fragments, each column except the last needs a trailing comma. A missing
	 * space, as in "DEFAULT 0,cy_blood", still parses in SQLite. cy_id is the only key and is
	 * assigned by AUTOINCREMENT.
	 */
	public static final String CREATE_CYCLEDAY = "CREATE TABLE sy_cycleday ("+
	  "cy_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
	  "cy_day INTEGER DEFAULT 0,"+
	  "cy_blood INTEGER DEFAULT 0, "+
	  "cy_elixir INTEGER DEFAULT 0, "+
	  "cy_temp INTEGER DEFAULT 0, "+
	  "cy_time INTEGER DEFAULT 0,"+ 
	  "cy_feel INTEGER DEFAULT 0, "+
	  "cy_sex INTEGER DEFAULT 0, "+
	  "cy_bf INTEGER DEFAULT 0, "+
	  "cy_remarks TEXT,"+
	  "cy_input_source INTEGER DEFAULT 0, "+
	  "cy_input_time INTEGER DEFAULT 0, "+
	  "cy_abo_id INTEGER DEFAULT 0,"+
	  "cy_out_advice INTEGER DEFAULT 0, "+
	  "cy_out_motiv INTEGER DEFAULT 0, "+
	  "cy_out_motiv_b INTEGER DEFAULT 0,"+
	  "cy_cycle_nb INTEGER DEFAULT 0, "+
	  "cy_out_cycleday INTEGER DEFAULT 0, "+
	  "cy_out_phase INTEGER DEFAULT 0,"+
	  "cy_out_star INTEGER DEFAULT 0, "+
	  "cy_out_js INTEGER DEFAULT 0, "+
	  "cy_out_doering INTEGER DEFAULT 0, "+
	  "cy_out_special INTEGER DEFAULT 0,"+
	  "cy_out_baseline INTEGER DEFAULT 0, "+
	  "cy_out_bf_current INTEGER DEFAULT 0, "+
	  "cy_log TEXT"+
	  ");";
	
	/**
	 * Has no key, so nothing in the schema stops two rows sharing the same ci_abo_id and
	 * ci_cycle_nb. The backup table below must keep the same column list.
	 */
	public static final String CREATE_CYCLEINFO = "CREATE TABLE sy_cycleinfo ("+
	  "ci_abo_id INTEGER DEFAULT 0, "+
	  "ci_cycle_nb INTEGER DEFAULT 0,"+ 
	  "ci_doering_accepted INTEGER DEFAULT 0, "+
	  "ci_first_day_pos INTEGER DEFAULT 0, "+
	  "ci_temp_method INTEGER DEFAULT 0,"+ 
	  "ci_goal INTEGER DEFAULT 0, "+
	  "ci_billings INTEGER DEFAULT 0, "+
	  "ci_doering_desired INTEGER DEFAULT 0, "+
	  "ci_palp INTEGER DEFAULT 0,"+
	  "ci_input_time INTEGER DEFAULT 0, "+
	  "ci_description TEXT, "+
	  "ci_ref INTEGER DEFAULT 0"+
	  ");";
	
	// Same columns as sy_cycleinfo
	public static final String CREATE_CYCLEINFO_BACKUP = "CREATE TABLE sy_cycleinfo_backup ("+
	  "ci_abo_id INTEGER DEFAULT 0, "+
	  "ci_cycle_nb INTEGER DEFAULT 0,"+ 
	  "ci_doering_accepted INTEGER DEFAULT 0, "+
	  "ci_first_day_pos INTEGER DEFAULT 0, "+
	  "ci_temp_method INTEGER DEFAULT 0,"+ 
	  "ci_goal INTEGER DEFAULT 0, "+
	  "ci_billings INTEGER DEFAULT 0, "+
	  "ci_doering_desired INTEGER DEFAULT 0, "+
	  "ci_palp INTEGER DEFAULT 0,"+
	  "ci_input_time INTEGER DEFAULT 0, "+
	  "ci_description TEXT, "+
	  "ci_ref INTEGER DEFAULT 0"+
	  ");";
	
	/**
	 * Only the surrogate id is unique; repeated di_abo_id and di_day pairs are allowed.
	 */
	public static final String CREATE_INCIDENCES = "CREATE TABLE sy_day_incid ("+
	  "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
	  "di_abo_id INTEGER DEFAULT 0,"+
	  "di_day INTEGER DEFAULT 0, "+ 
	  "di_incid INTEGER DEFAULT 0"+
	");";
	
	
	/**
	 * Filled by fillMoonData from the raw resource, not by code in this class.
	 */
	public static final String CREATE_MOON = "CREATE TABLE sy_moon ("+
		  "phase INTEGER DEFAULT 0, "+
		  "date INTEGER DEFAULT 0,"+
		  "yearmonth INTEGER DEFAULT 0"+
		  ");";
	
	
	/**
	 * engine_info_id defaults to 1 and every other column defaults to -1 rather than 0.
	 */
	public static final String CREATE_ENGINE_INFO = "CREATE TABLE sy_engine_info ("+
		"engine_info_id INTEGER DEFAULT 1, "+
		"calc_range_start INTEGER DEFAULT -1, "+
		"calc_range_end INTEGER DEFAULT -1, "+
		"sync_start_day INTEGER DEFAULT -1, "+
		"sync_end_day INTEGER DEFAULT -1, "+
		"first_day_abs INTEGER DEFAULT -1, "+
		"last_day_abs INTEGER DEFAULT -1, "+
		"dateday INTEGER DEFAULT -1"+	
	");";
	/**
	 * engine_status_id defaults to 1 and all other columns default to 0, with no key declared.
	 */
	public static final String CREATE_ENGINE_STATUS = "CREATE TABLE sy_engine_status ("+
	  "engine_status_id INTEGER DEFAULT 1, "+
	  "dateday INTEGER DEFAULT 0, "+
	  "cycle_nb INTEGER DEFAULT 0, "+
	  "breast_feeding INTEGER DEFAULT 0, "+
	  "phase INTEGER DEFAULT 0, "+
	  "jsday INTEGER DEFAULT 0, "+
	  "yellow_days_consecutive INTEGER DEFAULT 0, "+
	  "blue_days_without_elx_consecutive INTEGER DEFAULT 0, "+
	  "goal INTEGER DEFAULT 0, "+
	  "enceinte INTEGER DEFAULT 0, "+
	  "go_jaune_on_next_day INTEGER DEFAULT 0, "+
	  "temporary_stars_mode INTEGER DEFAULT 0, "+
	  "stars_empty INTEGER DEFAULT 0, "+
	  "stars_full INTEGER DEFAULT 0, "+
	  "monteeday INTEGER DEFAULT 0, "+
	  "last_montee_day INTEGER DEFAULT 0, "+
	  "coverline INTEGER DEFAULT 0, "+
	  "cycleday INTEGER DEFAULT 0, "+
	  "montee_jour_pertubes INTEGER DEFAULT 0, "+
	  "nb_montees_du_cycle INTEGER DEFAULT 0"+
	");";
	
	/**
	 * A plain key/value table: monteeday_key is not unique, so the same key may appear more than
	 * once.
	 */
	public static final String CREATE_MONTE_DAYS = "CREATE TABLE sy_montee_days ("+
	  "monteeday_key INTEGER DEFAULT 0, "+ 
	  "monteeday_value INTEGER DEFAULT 0"+ 
	");";

	/**
	 * Executes every line of the raw moon resource as an SQL statement.
	 */
    public static void fillMoonData(Context context, SQLiteDatabase database) {
    	// The outer try also covers opening the resource. Any failure is logged and reported here,
    	// not rethrown, so the caller cannot tell whether the table was filled.
    	try {
    		// openRawResource throws Resources.NotFoundException if the resource id has no data.
    		InputStream inputStream = context.getResources().openRawResource(R.raw.moon);
    		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String s;
            try {
                // Each line must hold one complete statement, since a statement split across lines
                // reaches execSQL in pieces. No transaction is used here, so lines run before a
                // failure stay applied.
                while ((s = in.readLine()) != null) {
                    database.execSQL(s);
                }
            } finally {
                // Closing the reader also closes the wrapped resource stream. It runs even when
                // execSQL throws, before the outer catch sees the exception.
                in.close();
            }
		} catch (Exception e) {
			Log.e("DBHelper", "createMoonTable", e);
			// Passes the class name and exception to the crash-report helper in addition to the
			// logcat entry above.
			DefaultExceptionHandler.writeExtraStcktrace(DBHelper.class.getName(), e);
		} 		
    }

}
