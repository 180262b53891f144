/*
 * Keeps one shared SQLite helper for the app. On first open it creates eight tables and loads moon
 * data. On upgrade it either repairs the cycle info rows behind a backup table (from version 3) or
 * rebuilds every table empty (from version 4). Callers get the instance through getInstance, whose
 * first Context serves both the helper and the moon data load in onCreate. The insert, update,
 * delete and query helpers log and report errors instead of throwing, and the query helpers return
 * each row as a String[] or int[] in column order.
 */
package org.syvanor.android.symptofree.utils.dba;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.util.Vector;

public class DatabaseConnection extends SQLiteOpenHelper
  {
    private static       String             TAG = "DatabaseConnection";
  
    /**
     * Created lazily by getInstance and never replaced, so every caller shares this one helper and
     * its underlying database.
     */
    private static       DatabaseConnection m_instance;
    /**
     * Set by the constructor and read by onCreate for the moon data load; onCreate runs only when
     * the database is first opened, which is after this assignment.
     */
    private static       Context            context;

    /**
     * Builds the instance on the first call; a ctx passed on later calls is ignored, so the first
     * caller's Context is the one kept.
     */
    public static DatabaseConnection getInstance(Context ctx)
      {
        if (null == m_instance)
          {
            m_instance = new DatabaseConnection(ctx);
          }

        return m_instance;
      }
  
    private DatabaseConnection(Context ctx)
    {
      // Name and version come from DBHelper; the file is not opened here but on the first
      // getWritableDatabase call, which then triggers onCreate or onUpgrade.
      super(ctx, DBHelper.DATABASE_NAME, null, DBHelper.DATABASE_VERSION);
      context = ctx;
    }
  
    /**
     * Runs when the database file does not exist yet, and again from dropAndCreateTables. Only
     * sy_cycleday and sy_day_incid have autoincrement keys; the other tables have no primary key.
     */
    public void onCreate(SQLiteDatabase db)
      {
        // Column order matters here: the upgrade copies use SELECT * by position, and
        // cleanUpTables reads these columns by index 0 to 11 in this order.
        db.execSQL("CREATE TABLE sy_cycleinfo ("
                      + "ci_abo_id INTEGER DEFAULT 0, "
                      + "ci_cycle_nb INTEGER DEFAULT 0,"
                      + "ci_doering_accepted INTEGER DEFAULT 0, "
                      + "ci_first_day_pos INTEGER DEFAULT 0, "
                      + "ci_temp_method INTEGER DEFAULT 0,"
                      + "ci_goal INTEGER DEFAULT 0, "
                      + "ci_billings INTEGER DEFAULT 0, "
                      + "ci_doering_desired INTEGER DEFAULT 0, "
                      + "ci_palp INTEGER DEFAULT 0,"
                      + "ci_input_time INTEGER DEFAULT 0, "
                      + "ci_description TEXT, "
                      + "ci_ref INTEGER DEFAULT 0);");

        db.execSQL("CREATE TABLE sy_cycleday ("
                      + "cy_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                      + "cy_day INTEGER DEFAULT 0,"
                      + "cy_blood INTEGER DEFAULT 0, "
                      + "cy_elixir INTEGER DEFAULT 0, "
                      + "cy_temp INTEGER DEFAULT 0, "
                      + "cy_time INTEGER DEFAULT 0,"
                      + "cy_feel INTEGER DEFAULT 0, "
                      + "cy_sex INTEGER DEFAULT 0, "
                      + "cy_bf INTEGER DEFAULT 0, "
                      + "cy_remarks TEXT,"
                      + "cy_input_source INTEGER DEFAULT 0, "
                      + "cy_input_time INTEGER DEFAULT 0, "
                      + "cy_abo_id INTEGER DEFAULT 0,"
                      + "cy_out_advice INTEGER DEFAULT 0, "
                      + "cy_out_motiv INTEGER DEFAULT 0, "
                      + "cy_out_motiv_b INTEGER DEFAULT 0,"
                      + "cy_cycle_nb INTEGER DEFAULT 0, "
                      + "cy_out_cycleday INTEGER DEFAULT 0, "
                      + "cy_out_phase INTEGER DEFAULT 0,"
                      + "cy_out_star INTEGER DEFAULT 0, "
                      + "cy_out_js INTEGER DEFAULT 0, "
                      + "cy_out_doering INTEGER DEFAULT 0, "
                      + "cy_out_special INTEGER DEFAULT 0,"
                      + "cy_out_baseline INTEGER DEFAULT 0, "
                      + "cy_out_bf_current INTEGER DEFAULT 0, "
                      + "cy_log TEXT);");

        db.execSQL("CREATE TABLE sy_day_incid ("
                      + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                      + "di_abo_id INTEGER DEFAULT 0,"
                      + "di_day INTEGER DEFAULT 0, "
                      + "di_incid INTEGER DEFAULT 0);");

        // su_id and su_auto_sync default to 1 and su_last_sync to -1, while the other numeric
        // columns default to 0.
        db.execSQL("CREATE TABLE sy_abo ("
                       +"su_id INTEGER DEFAULT 1, "
                       +"su_use_baby_icon INTEGER DEFAULT 0, "
                       +"su_use_fahrenheit INTEGER DEFAULT 0, "
                       +"su_expert INTEGER DEFAULT 0, "
                       +"su_time_default INTEGER DEFAULT 0, "
                       +"su_modif_settings INTEGER DEFAULT 0, "
                       +"su_conn INTEGER DEFAULT 0, "
                       +"su_last_sync INTEGER DEFAULT -1, "
                       +"su_lst_con INTEGER DEFAULT 0, "
                       +"su_gmt INTEGER DEFAULT 0, "
                       +"su_must_warn_past_cycle INTEGER DEFAULT 0, "
                       +"email TEXT, "
                       +"password TEXT, "
                       +"uuid TEXT, "
                       +"last_engine_run INTEGER DEFAULT 0, "
                       +"text_version INTEGER DEFAULT 0, "
                       +"language_id INTEGER DEFAULT 0, "
                       +"language_version INTEGER DEFAULT 0, "
                       +"last_received_msg INTEGER DEFAULT 0, "
                       +"account_can_expire INTEGER DEFAULT 0, "
                       +"su_login TEXT, "
                       +"su_auto_sync INTEGER DEFAULT 1, "
                       +"su_anon_links INTEGER DEFAULT 0, "
                       +"server_lang_id INTEGER DEFAULT 0);");

        db.execSQL("CREATE TABLE sy_engine_status ("
                       +"engine_status_id INTEGER DEFAULT 1, "
                       +"dateday INTEGER DEFAULT 0, "
                       +"cycle_nb INTEGER DEFAULT 0, "
                       +"breast_feeding INTEGER DEFAULT 0, "
                       +"phase INTEGER DEFAULT 0, "
                       +"jsday INTEGER DEFAULT 0, "
                       +"yellow_days_consecutive INTEGER DEFAULT 0, "
                       +"blue_days_without_elx_consecutive INTEGER DEFAULT 0, "
                       +"goal INTEGER DEFAULT 0, "
                       +"enceinte INTEGER DEFAULT 0, "
                       +"go_jaune_on_next_day INTEGER DEFAULT 0, "
                       +"temporary_stars_mode INTEGER DEFAULT 0, "
                       +"stars_empty INTEGER DEFAULT 0, "
                       +"stars_full INTEGER DEFAULT 0, "
                       +"monteeday INTEGER DEFAULT 0, "
                       +"last_montee_day INTEGER DEFAULT 0, "
                       +"coverline INTEGER DEFAULT 0, "
                       +"cycleday INTEGER DEFAULT 0, "
                       +"montee_jour_pertubes INTEGER DEFAULT 0, "
                       +"nb_montees_du_cycle INTEGER DEFAULT 0);");

        // Every range and day column defaults to -1, while engine_info_id defaults to 1.
        db.execSQL("CREATE TABLE sy_engine_info ("
                       +"engine_info_id INTEGER DEFAULT 1, "
                       +"calc_range_start INTEGER DEFAULT -1, "
                       +"calc_range_end INTEGER DEFAULT -1, "
                       +"sync_start_day INTEGER DEFAULT -1, "
                       +"sync_end_day INTEGER DEFAULT -1, "
                       +"first_day_abs INTEGER DEFAULT -1, "
                       +"last_day_abs INTEGER DEFAULT -1, "
                       +"dateday INTEGER DEFAULT -1);");

        db.execSQL("CREATE TABLE sy_montee_days ("
                       +"monteeday_key INTEGER DEFAULT 0, "
                       +"monteeday_value INTEGER DEFAULT 0);");

        db.execSQL("CREATE TABLE sy_moon ("
                       +"phase INTEGER DEFAULT 0, "
                       +"date INTEGER DEFAULT 0,"
                       +"yearmonth INTEGER DEFAULT 0);");

        // Must stay after the CREATE statements so the moon rows go into the table just made; it
        // relies on the static context set by the constructor.
        DBHelper.fillMoonData(context, db);
      }

    /**
     * Only old versions 3 and 4 are handled; any other oldVersion leaves the schema as it is.
     * SQLiteOpenHelper calls this inside a transaction it opens when the stored version is lower
     * than DATABASE_VERSION.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      if(oldVersion == 3)
      {
        // Keeps user data: only sy_cycleinfo is repaired, and the other tables are left unchanged.
        backupAndCleanUpCycleinfo(db, oldVersion, newVersion);
      }else if(oldVersion == 4)
      {
        //version 4: drop and recreate all tables
        dropAndCreateTables(db, oldVersion, newVersion);
      }
    }

    /**
     * Copies sy_cycleinfo into a backup table with identical columns and runs cleanUpTables. If
     * that throws, it rebuilds sy_cycleinfo from the backup so the rows are as they were before
     * the cleanup. The backup is dropped in both cases. The two tables need the same column count
     * and order because INSERT ... SELECT * matches columns by position.
     */
    private void backupAndCleanUpCycleinfo(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      //make backup of old table
      db.execSQL("CREATE TABLE sy_cycleinfo_backup ("
          + "ci_abo_id INTEGER DEFAULT 0, "
          + "ci_cycle_nb INTEGER DEFAULT 0,"
          + "ci_doering_accepted INTEGER DEFAULT 0, "
          + "ci_first_day_pos INTEGER DEFAULT 0, "
          + "ci_temp_method INTEGER DEFAULT 0,"
          + "ci_goal INTEGER DEFAULT 0, "
          + "ci_billings INTEGER DEFAULT 0, "
          + "ci_doering_desired INTEGER DEFAULT 0, "
          + "ci_palp INTEGER DEFAULT 0,"
          + "ci_input_time INTEGER DEFAULT 0, "
          + "ci_description TEXT, "
          + "ci_ref INTEGER DEFAULT 0);");


      //insert data into backup table
      db.execSQL("INSERT INTO sy_cycleinfo_backup SELECT * FROM sy_cycleinfo");

      // Becomes false only if cleanUpTables throws. Query errors inside executeSqlAtUpgrade are
      // caught there and never reach this flag.
      boolean cleanUpOK = true;

      try
      {
        cleanUpTables(db, oldVersion, newVersion);
      } catch(Exception e)
      {
        cleanUpOK = false;
        // The empty message leaves only the stack trace in the log.
        Log.e(TAG, "", e);
      }

      //if the clean up failed, restore the table from the backup
      if(!cleanUpOK)
      {
        //drop the partially cleaned table
        db.execSQL("DROP TABLE sy_cycleinfo");

        //restore table from create sql
        db.execSQL("CREATE TABLE sy_cycleinfo ("
            + "ci_abo_id INTEGER DEFAULT 0, "
            + "ci_cycle_nb INTEGER DEFAULT 0,"
            + "ci_doering_accepted INTEGER DEFAULT 0, "
            + "ci_first_day_pos INTEGER DEFAULT 0, "
            + "ci_temp_method INTEGER DEFAULT 0,"
            + "ci_goal INTEGER DEFAULT 0, "
            + "ci_billings INTEGER DEFAULT 0, "
            + "ci_doering_desired INTEGER DEFAULT 0, "
            + "ci_palp INTEGER DEFAULT 0,"
            + "ci_input_time INTEGER DEFAULT 0, "
            + "ci_description TEXT, "
            + "ci_ref INTEGER DEFAULT 0);");

        //copy data from backup table
        db.execSQL("INSERT INTO sy_cycleinfo SELECT * FROM sy_cycleinfo_backup");
      }

      //drop backup table
      db.execSQL("DROP TABLE sy_cycleinfo_backup");
    }

    /**
     * Removes rows with a cycle number of 0 or less, then collapses each cycle with several
     * positive first days into one row, then removes rows whose first day is 0. Example: cycle 5
     * rows with ci_first_day_pos 0, 12, 0 keep only the 12 row. Rows 12 and 40 become one row
     * built from whichever the query returns first. Rows that are all 0 are removed by the final
     * delete.
     */
    private void cleanUpTables(SQLiteDatabase db, int oldVersion, int newVersion)throws Exception
    {
      //remove unnecessary data that can cause database mess
      db.execSQL("DELETE FROM sy_cycleinfo WHERE ci_cycle_nb <= 0");

      //look for inconsistencies if there are multiple entries with same cycle number
      Vector<String[]> distinctCycles = executeSqlAtUpgrade(
          "SELECT DISTINCT(ci_cycle_nb) FROM sy_cycleinfo ORDER BY ci_cycle_nb ASC", db);

      if(distinctCycles.size()>0)
      {
        //moving cycles that cause anomalies
        for(int i = 0; i<distinctCycles.size(); i++)
        {
          String[] strValues = distinctCycles.elementAt(i);

          // parseShort throws if the distinct value is NULL (a NULL cycle number is not matched by
          // the <= 0 delete) or outside short range. The exception aborts the cleanup and sends
          // the caller to its restore path.
          short cycleNb = Short.parseShort(strValues[0]);
          // cycleNb is a parsed number, so concatenating it gives a plain integer literal in the
          // SQL.
          Vector<String[]> rowsWithFirstDay = executeSqlAtUpgrade("SELECT * FROM sy_cycleinfo"
                                                      + " WHERE ci_cycle_nb = " + cycleNb
                                                      + " AND ci_first_day_pos > 0", db);

          // Example: rows with first day 0, 12 and 0 give one match here, so the two zero rows of
          // this cycle are deleted and the 12 row stays.
          if(rowsWithFirstDay.size()==1)
          {
            //only one entry of this cycle has a first day, remove the empty ones
            db.execSQL("DELETE FROM sy_cycleinfo WHERE ci_first_day_pos = 0 AND ci_cycle_nb = "
                           +cycleNb);
          }

          // Several rows of this cycle have a first day; they are merged into one new row with
          // the values of the first stored one, ci_abo_id fixed at 1 and ci_ref left at its default.
          if(rowsWithFirstDay.size()>1)
          {
            // SELECT * gives the table's column order; the reads below use getAllCycles' order.
            String[] row = rowsWithFirstDay.elementAt(0);
            // insValues reorders the row as 0 cycle number, 1 temp method, 2 goal, 3 billings, 4
            // doering desired, 5 doering accepted, 6 palp, 7 description, 8 first day, 9 input
            // time. Index 0 is not read below because cycleNb is used instead.
            String[] insValues = {row[1], row[4], row[5], row[6], row[7], row[2], row[8], row[10], row[3], row[9]};
            // Each parse throws on NULL or out-of-range text; for example a temp method of 200
            // does not fit a byte. The NumberFormatException propagates out and triggers the
            // restore in backupAndCleanUpCycleinfo.
            byte tempMethod = Byte.parseByte(insValues[1]);
            byte goal = Byte.parseByte(insValues[2]);
            short billings = Short.parseShort(insValues[3]);
            short doeringDesired = Short.parseShort(insValues[4]);
            short doeringAccepted = Short.parseShort(insValues[5]);
            short palp = Short.parseShort(insValues[6]);
            int inputTime = Integer.parseInt(insValues[9]);
            short firstDayPos = Short.parseShort(insValues[8]);
            String description = insValues[7];

            // The numbers are concatenated after parsing, and only the description is bound as a
            // parameter, so quotes in its text are stored unchanged.
            String insString = "INSERT INTO sy_cycleinfo ("
                + "ci_temp_method, "
                + "ci_goal, "
                + "ci_abo_id, "
                + "ci_cycle_nb, "
                + "ci_billings, "
                + "ci_doering_desired, "
                + "ci_doering_accepted, "
                + "ci_palp, "
                + "ci_input_time, "
                + "ci_first_day_pos, "
                + "ci_description) "
                + "VALUES ("
                + tempMethod+", "
                + goal+", 1, "
                +cycleNb+", "
                +billings+", "
                +doeringDesired+", "
                +doeringAccepted+", "
                +palp+", "
                +inputTime+", "
                +firstDayPos+", "
                +"?)";

            // Must come before the insert: this delete matches on cycle number alone and would
            // also remove the new row.
            db.execSQL("DELETE FROM sy_cycleinfo WHERE ci_cycle_nb = "+cycleNb);

            db.execSQL(insString, new Object[]{description});
          }
        }
      }

      // Final sweep: removes every row of cycles where no row had a first day, plus any
      // zero-first-day rows still left.
      db.execSQL("DELETE FROM sy_cycleinfo WHERE ci_first_day_pos = 0");
    }

    /**
     * Uses the db handed to onUpgrade rather than getWritableDatabase, which cannot be called
     * while the helper is still opening the database. Errors are logged and reported, and the rows
     * read so far are returned, so callers see a short or empty result instead of an exception.
     */
    private Vector<String[]> executeSqlAtUpgrade(String query, SQLiteDatabase db)throws Exception
    {
      Vector<String[]> vReturn = new Vector<>();
      Cursor cursor = null;

      try
      {
        cursor = db.rawQuery(query, null);

        if(cursor != null)
        {
          int columnCount = cursor.getColumnCount();
          if(cursor.moveToFirst())
          {
            do
            {
              String[] row2DB = new String[columnCount];

              for(int i = 0; i<columnCount; i++){
                // getString yields null for NULL columns and the text form of numeric values.
                row2DB[i] = cursor.getString(i);
              }

              vReturn.addElement(row2DB);
            } while(cursor.moveToNext());
          }
        }

      }catch (Exception e)
      {
        Log.e(TAG, "Error while trying to get values from database", e);
        DefaultExceptionHandler.writeExtraStcktrace(DatabaseConnection.class.getName(), e);
      }finally
      {
        // Closes the cursor in every outcome, whether reading finished or threw.
        if(cursor != null && !cursor.isClosed())
        {
          cursor.close();
        }
      }
      return(vReturn);
    }

    /**
     * Drops all eight tables, losing their data, then recreates them through onCreate, which also
     * reloads the moon data. IF EXISTS lets each drop succeed even when that table is missing.
     */
    private void dropAndCreateTables(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      if(oldVersion != newVersion)
      {
        //drop tables
        db.execSQL("DROP TABLE IF EXISTS sy_cycleinfo");
        db.execSQL("DROP TABLE IF EXISTS sy_cycleday");
        db.execSQL("DROP TABLE IF EXISTS sy_day_incid");
        db.execSQL("DROP TABLE IF EXISTS sy_abo");
        db.execSQL("DROP TABLE IF EXISTS sy_engine_status");
        db.execSQL("DROP TABLE IF EXISTS sy_engine_info");
        db.execSQL("DROP TABLE IF EXISTS sy_montee_days");
        db.execSQL("DROP TABLE IF EXISTS sy_moon");

        //create tables
        onCreate(db);
      }
    }

    /**
     * Returns the new row id, or -1 when the insert fails. insertOrThrow makes constraint errors
     * throw, so they are caught here, and the transaction is ended without being marked
     * successful, which rolls it back.
     */
    public long executeInsert(String table, ContentValues cv)
      {
        long id = -1;
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try
        {
          id = db.insertOrThrow(table, null, cv);
          // Without this call, endTransaction would roll the insert back.
          db.setTransactionSuccessful();
        } catch (Exception e)
        {
          Log.e(TAG, "Error while trying to insert values into " + table, e);
          DefaultExceptionHandler.writeExtraStcktrace(DatabaseConnection.class.getName(), e);
        } finally
        {
          db.endTransaction();
        }
        return(id);
      }

    /**
     * Runs a raw query with no bound arguments, so any values must already be in the SQL text.
     * Returns one String[] per row in result column order. An empty Vector means either no rows or
     * a failure, and a failure partway through returns the rows read before it.
     */
    public Vector<String[]> executeSql(String query) throws Exception
    {
        Vector<String[]> vReturn = new Vector<>();
        // The writable database is requested even for reads; SQLiteOpenHelper caches the open
        // database, so repeated calls reuse it.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try
        {
          cursor = db.rawQuery(query, null);
          if(cursor != null)
          {
            int columnCount = cursor.getColumnCount();
            if(cursor.moveToFirst())
            {
              do
              {
                String[] row2DB = new String[columnCount];

                for(int i = 0; i<columnCount; i++){
                  row2DB[i] = cursor.getString(i);
                }

                vReturn.addElement(row2DB);
              } while(cursor.moveToNext());
              }
            }

        }catch (Exception e)
        {
          Log.e(TAG, "Error while trying to get values from database", e);
          DefaultExceptionHandler.writeExtraStcktrace(DatabaseConnection.class.getName(), e);
        }finally
        {
          if(cursor != null && !cursor.isClosed())
          {
            cursor.close();
          }
        }
        return(vReturn);
      }

    /**
     * Builds the query through SQLiteDatabase.query with no grouping or limit. Null columns
     * selects all columns, and each ? in selection is bound in turn from args, e.g. selection
     * "cy_day = ?" with args {"42"}. distinct turns it into SELECT DISTINCT.
     */
    public Vector<String[]> executeSql(String table, String[] columns, String selection, String[] args, String order, boolean distinct) throws Exception
    {
      Vector<String[]> vReturn = new Vector<>();
      SQLiteDatabase db = this.getWritableDatabase();
      Cursor cursor = null;

      try
      {
        cursor = db.query(distinct, table, columns, selection, args, null, null, order, null);
        if(cursor != null)
        {
          int columnCount = cursor.getColumnCount();
          if(cursor.moveToFirst())
          {
            do
            {
              String[] row2DB = new String[columnCount];

              for(int i = 0; i<columnCount; i++){
                row2DB[i] = cursor.getString(i);
              }

              vReturn.addElement(row2DB);
            } while(cursor.moveToNext());
            }
          }

      }catch (Exception e)
      {
        Log.e(TAG, "Error while trying to get values from database", e);
        DefaultExceptionHandler.writeExtraStcktrace(DatabaseConnection.class.getName(), e);
      }finally
      {
        if(cursor != null && !cursor.isClosed())
        {
          cursor.close();
        }
      }
      return(vReturn);
    }

    /**
     * Same as the raw executeSql, but each column is read with getInt, so a NULL column comes back
     * as 0.
     */
    public Vector<int[]> executeSqlReturnIntegers(String query)throws Exception
      {
        Vector<int[]> vReturn = new Vector<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

          try
          {
            cursor = db.rawQuery(query, null);
            if(cursor != null)
            {
              int columnCount = cursor.getColumnCount();
              if(cursor.moveToFirst())
              {
                do
                {
                  int[] row2DB = new int[columnCount];

                  for(int i = 0; i<columnCount; i++){
                    row2DB[i] = cursor.getInt(i);
                  }

                  vReturn.addElement(row2DB);
                } while(cursor.moveToNext());
                }
              }

          }catch (Exception e)
          {
            Log.e(TAG, "Error while trying to get values from database", e);
            DefaultExceptionHandler.writeExtraStcktrace(DatabaseConnection.class.getName(), e);
          }finally
          {
            if(cursor != null && !cursor.isClosed())
            {
              cursor.close();
            }
          }
        return(vReturn);
      }

    /**
     * Integer form of the query-builder variant, with the same argument rules as the String
     * version.
     */
    public Vector<int[]> executeSqlReturnIntegers(String table, String[] columns, String selection, String[]
        args, String order, boolean distinct)throws Exception
    {
      Vector<int[]> vReturn = new Vector<>();
      SQLiteDatabase db = this.getWritableDatabase();
      Cursor cursor = null;

      try
      {
        cursor = db.query(distinct, table, columns, selection, args, null, null, order, null);
        if(cursor != null)
        {
          int columnCount = cursor.getColumnCount();
          if(cursor.moveToFirst())
          {
            do
            {
              int[] row2DB = new int[columnCount];

              for(int i = 0; i<columnCount; i++){
                row2DB[i] = cursor.getInt(i);
              }

              vReturn.addElement(row2DB);
            } while(cursor.moveToNext());
          }
        }

      }catch (Exception e)
      {
        Log.e(TAG, "Error while trying to get values from database", e);
        DefaultExceptionHandler.writeExtraStcktrace(DatabaseConnection.class.getName(), e);
      }finally
      {
        if(cursor != null && !cursor.isClosed())
        {
          cursor.close();
        }
      }
      return(vReturn);
    }

    /**
     * Returns the number of rows changed, 0 when whereClause matches nothing, or -1 on failure. A
     * null whereClause updates every row of the table.
     */
    public int executeUpdate(String table, ContentValues cv, String whereClause, String[]
        whereArgs)
      {
        int output = -1;
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try
        {
          output = db.update(table, cv, whereClause, whereArgs);
          db.setTransactionSuccessful();
        } catch (Exception e)
        {
          Log.e(TAG, "Error while trying to update row in "+table, e);
          DefaultExceptionHandler.writeExtraStcktrace(DatabaseConnection.class.getName(), e);
        }finally
        {
          db.endTransaction();
        }
        return(output);
      }

    /**
     * Returns the rows deleted, or -1 on failure; a null whereClause deletes every row of the
     * table.
     */
    public int executeDelete(String table, String whereClause, String[] args)
      {
        int output = -1;
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try
        {
          output = db.delete(table, whereClause, args);
          db.setTransactionSuccessful();
        } catch (Exception e)
        {
          Log.e(TAG, "Error while trying to delete row from "+table, e);
          DefaultExceptionHandler.writeExtraStcktrace(DatabaseConnection.class.getName(), e);
        }finally
        {
          db.endTransaction();
        }
        return(output);
      }

    /**
     * These four wrappers act on a db supplied by the caller. The order is beginTransaction, then
     * the work (such as compiled statements), then setTransactionSuccessful, then endTransaction;
     * ending without the success call rolls back everything since begin. The helpers above open
     * their own transactions, which nest inside one the caller already has open.
     */
    public void beginTransaction(SQLiteDatabase db)
      {
        db.beginTransaction();
      }

    /**
     * The caller owns the returned statement, which can be rebound and executed repeatedly and is
     * released by close.
     */
    public SQLiteStatement compileStatement(SQLiteDatabase db, String statement)
      {
          return(db.compileStatement(statement));
      }

    /**
     * Marks the current transaction for commit; no further database work should happen before
     * endTransaction.
     */
    public void setTransactionSuccessful(SQLiteDatabase db)
      {
          db.setTransactionSuccessful();
      }

    /**
     * Commits if setTransactionSuccessful was called since the matching begin, otherwise rolls
     * back.
     */
    public void endTransaction(SQLiteDatabase db)
      {
          db.endTransaction();
      }
  }
