/*
 * Stores location fixes as rows of the location table, each linked to a race by r_id. Its static
 * methods build, drop and rebuild the table, and DatabaseHelper calls them when the database is
 * created or upgraded. Instance methods need a prior open: create turns a Location into column
 * values and inserts one row, and findAll reads every row back.
 */
package fi.fenrotec.nasty_race.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import fi.fenrotec.nasty_race.common.Constants;
import fi.fenrotec.nasty_race.model.Race;
import fi.fenrotec.nasty_race.sensing.MathHelper;

public class LocationsAdapter extends BaseAdapter {
 
  private static final String TABLE_NAME                = "NastyRace_Location";  
  
  public static final String  KEY_ID 					= RaceAdapter.KEY_ID;
  public static final String  KEY_RACE_ID				= "r_id";
  public static final String  KEY_LATITUDE 				= "lat";
  public static final String  KEY_LONGITUDE 			= "lon";
  public static final String  KEY_SPEED 				= "speed";
  public static final String  KEY_MEASURED 				= "measured";
  
  /**
   * Speed is an INTEGER column and measured is a decimal with three fraction digits, matching the
   * conversions in createContentValues. r_id points at the race table's id column.
   */
  private static final String CREATE_DATABASE_CLAUSE = "create table " + TABLE_NAME + " ("
      			+ KEY_ID + " INTEGER PRIMARY KEY ASC, "  
      			+ KEY_RACE_ID + " INTEGER, " 
    			+ KEY_LATITUDE + " DOUBLE, "
    			+ KEY_LONGITUDE  + " DOUBLE, "
      			+ KEY_SPEED + " INTEGER, "
				+ KEY_MEASURED + " DECIMAL(14,3), "
    			+ "FOREIGN KEY (" + KEY_RACE_ID + ") REFERENCES " + RaceAdapter.DB_TABLE + "(" + RaceAdapter.KEY_ID + "));";   
  

  public static void onCreate(SQLiteDatabase db) {
	db.execSQL(CREATE_DATABASE_CLAUSE);
  }
  
  /**
   * Upgrading keeps no data: the table is dropped and created empty, whatever the two version
   * numbers are.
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
  

    public LocationsAdapter(Context context) {
      super(context);
    } 
   
   /**
    * The insert result is discarded, so a failed insert leaves no row and gives no sign to the
    * caller.
    */
   public void create(Race race, Location l) {
      Log.d(Constants.TAG, "create " + race + ", " + l);
      ContentValues initialValues = createContentValues(race, l);
      getDatabase().insert(TABLE_NAME, null, initialValues);
    }

    /**
     * The location must not be null. A null race leaves r_id out of the values, so that column is
     * NULL in the row.
     */
    private ContentValues createContentValues(Race race, Location l) {
      ContentValues values = new ContentValues(5);
      if(race != null) values.put(KEY_RACE_ID, race.getId());
      values.put(KEY_LATITUDE, l.getLatitude());
      values.put(KEY_LONGITUDE, l.getLongitude());
      // The speed from the Location goes through MathHelper.mpsTo_kmph before storage, for the
      // INTEGER speed column.
      values.put(KEY_SPEED, MathHelper.mpsTo_kmph(l.getSpeed()));
      // fix time in seconds, millisecond precision
      values.put(KEY_MEASURED, l.getTime() / 1000.0);
      return values;
    }
    
    /**
     * Returns all columns of every row with no filter or ordering. The caller must close the
     * cursor.
     */
    public Cursor findAll() {
		return getDatabase().query(TABLE_NAME, null, null, null, null, null, null);
    }
  
}
