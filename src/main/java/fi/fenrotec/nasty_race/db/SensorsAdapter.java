/*
 * Stores accelerometer samples as rows of the sensor table, each linked to a race by r_id. Its
 * static methods build, drop and rebuild the table by its own schema string. Instance methods need
 * a prior open: create turns one sample into column values and inserts a row, and findAll reads
 * every row back. SensorsTable uses the same table name with its own schema, and DatabaseHelper
 * creates and upgrades the table through that class while wipeEverything drops it through this
 * one.
 */
package fi.fenrotec.nasty_race.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fi.fenrotec.nasty_race.model.Race;

public class SensorsAdapter extends BaseAdapter {
  
  /**
   * The same name as in SensorsTable, so both classes act on one table.
   */
  public static final String TABLE_NAME           = "NastyRace_Sensor";  
  
  public static final String  KEY_ID 			  = RaceAdapter.KEY_ID;
  public static final String  KEY_RACE_ID		  = "r_id";
  public static final String  KEY_ACCELEROMETER_X  = "ax";
  public static final String  KEY_ACCELEROMETER_Y  = "ay";
  public static final String  KEY_ACCELEROMETER_Z  = "az";
  public static final String  KEY_YAW			  = "yaw";
  public static final String  KEY_PITCH			  = "pitch";
  public static final String  KEY_ROLL			  = "roll";
  public static final String  KEY_MEASURED 		  = "measured";
  
  /**
   * The columns are r_id, x, y and z of the accelerometer, yaw, pitch and roll, and measured with
   * three decimals. r_id is an INTEGER here.
   */
  public static final String CREATE_TABLE_CLAUSE			  = "create table " + TABLE_NAME + " (" 
      					  									+ KEY_ID + " INTEGER PRIMARY KEY ASC, "  
      					  									+ KEY_RACE_ID + " INTEGER, " 
      					                                    + KEY_ACCELEROMETER_X + " DOUBLE, "
      					                                    + KEY_ACCELEROMETER_Y + " DOUBLE, "
      					                                    + KEY_ACCELEROMETER_Z + " DOUBLE, "
      					                                    + KEY_YAW + " DOUBLE, "
      					                                    + KEY_PITCH + " DOUBLE, "
      					                                    + KEY_ROLL + " DOUBLE, "
      					                                    + KEY_MEASURED + " DECIMAL(14,3), "
      					                                    + "FOREIGN KEY (" + KEY_RACE_ID + ") REFERENCES " + RaceAdapter.DB_TABLE + "(" + RaceAdapter.KEY_ID + "));";   
  

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_TABLE_CLAUSE);
  }

  /**
   * Drops the table and creates it empty again, so every stored sample is lost on any version
   * change.
   */
  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
	    Log.w(RacesTable.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    drop(db);
	    onCreate(db);      
  }
  
  public static void drop(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);	  
  }
  
  @Override
  public void onRecreate(SQLiteDatabase db) {
    drop(db);
    onCreate(db);	  
  }
  

    public SensorsAdapter(Context context) {
      super(context);
    } 
   
   /**
    * Like the location insert, the result is ignored, so a failed insert is silent.
    */
   public void create(Race race, double x, double y, double z, long measured) {
      ContentValues initialValues = createContentValues(race, x, y, z, measured);
      getDatabase().insert(TABLE_NAME, null, initialValues);
    }

    /**
     * Only r_id, the three axes and measured get values. Yaw, pitch and roll are left NULL.
     */
    private ContentValues createContentValues(Race race, double x, double y, double z, long measured) {
      ContentValues values = new ContentValues(5);
      // A null race leaves r_id out, so it is NULL in the row.
      if(race != null) values.put(KEY_RACE_ID, race.getId());
      values.put(KEY_ACCELEROMETER_X, x);
      values.put(KEY_ACCELEROMETER_Y, y);
      values.put(KEY_ACCELEROMETER_Z, z);
      // The raw value is divided by 100000, so measured 250000 is stored as 2.5.
      values.put(KEY_MEASURED, measured / 100000.0);
      return values;
    }
		
    /**
     * Reads every column of every row in no set order. The caller must close the cursor.
     */
    public Cursor findAll() {
		return getDatabase().query(TABLE_NAME, null, null, null, null, null, null);
    }
  
}
