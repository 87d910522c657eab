/*
 * Holds the SQL for the races table, whose table and column names are taken from RaceAdapter,
 * together with static create, drop and upgrade steps. An upgrade drops the table and creates it
 * again, so every stored race is lost whatever the two version numbers are.
 */
package fi.fenrotec.nasty_race.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Creates, upgrades and drops the races table for DatabaseHelper and RaceAdapter.
 */
public class RacesTable {

  /**
   * The keep-location column is declared BOOLEAN. SQLite stores it as a number, which is why
   * RaceTest reads it back with getInt and expects 0.
   */
  private static final String CREATE_TABLE_CLAUSE			= "create table " + RaceAdapter.DB_TABLE + " ("
      					  									+ RaceAdapter.KEY_ID + " INTEGER PRIMARY KEY ASC, "
      					  									+ RaceAdapter.KEY_CAR_ID + " INTEGER, "
      					                                    + RaceAdapter.KEY_KEEP_LOCATION + " BOOLEAN);";

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_TABLE_CLAUSE);
  }

  /**
   * Both version numbers only go into the warning and never pick a migration path.
   */
  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(RacesTable.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    drop(db);
	    onCreate(db);
  }

  public static void drop(SQLiteDatabase db) {
    // IF EXISTS keeps the drop from failing when the table was never created.
    db.execSQL("DROP TABLE IF EXISTS " + RaceAdapter.DB_TABLE);
  }
}
