/*
 * Holds the sensor table schema that DatabaseHelper uses when it creates the database and on every
 * version upgrade. The table name matches SensorsAdapter, so rows inserted there land in the table
 * built here. Upgrading drops the table and recreates it empty.
 */
package fi.fenrotec.nasty_race.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SensorsTable {
  
  private static final String TABLE_NAME          = "NastyRace_Sensor";  
  
  /**
   * The column names are written out here, so they must stay equal to SensorsAdapter's keys or its
   * inserts will name missing columns. This schema types r_id as DOUBLE and takes the name of the
   * measured column from LocationsAdapter.
   */
  private static final String CREATE_TABLE_CLAUSE			= "create table " + TABLE_NAME + " (" 
      					  									+ RaceAdapter.KEY_ID + " INTEGER PRIMARY KEY ASC, "  
      					  									+ "r_id DOUBLE, " 
      					                                    + "ax DOUBLE, "
      					                                    + "ay DOUBLE, "
      					                                    + "az DOUBLE, " 
      					                                    + " yaw DOUBLE, "
      					                                    + "pitch DOUBLE, "
      					                                    + "roll DOUBLE, "
      					                                    + LocationsAdapter.KEY_MEASURED + " DECIMAL(14,3), "
      					                                    + "FOREIGN KEY (r_id) REFERENCES " + RaceAdapter.DB_TABLE + "(" + RaceAdapter.KEY_ID + "));";   
  

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_TABLE_CLAUSE);
  }

  /**
   * The drop is written inline because this class has no drop method.
   */
  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
	    Log.w(RacesTable.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	    onCreate(db);      
  }
  
}
