/*
 * Creates, reads and updates rows of the race table, which holds a car id and a keep_location flag
 * per race. The table's create and drop are done by RacesTable, which onRecreate calls. An open is
 * needed before the other instance methods, since each uses getDatabase. Other tables build their
 * foreign keys from DB_TABLE and KEY_ID, so renaming either changes their schemas.
 */
package fi.fenrotec.nasty_race.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.fenrotec.nasty_race.model.Race;

public class RaceAdapter extends BaseAdapter {
 
  static final String DB_TABLE                   = "NastyRace_Races";  
  public static final String  KEY_ID 			 = "id";
  public static final String  KEY_CAR_ID 		 = "car_id";
  public static final String  KEY_KEEP_LOCATION  = "keep_location";
  
  public RaceAdapter(Context context) {
	super(context);
  }
   
  /**
   * insert returns the new row id, or -1 on failure, in which case null is returned. The id is
   * narrowed to int for the Race.
   */
  public Race create(String carId, boolean isSerialMonitoring) {
    ContentValues initialValues = createContentValues(carId, isSerialMonitoring);
    long insertId = getDatabase().insert(DB_TABLE, null, initialValues);
    return (insertId != -1) ? new Race((int) insertId, carId, isSerialMonitoring) : null;
  }

  private ContentValues createContentValues(String carId, boolean isSerialMonitoring) {
    ContentValues values = new ContentValues(2);
    values.put(KEY_CAR_ID, carId);
    values.put(KEY_KEEP_LOCATION, isSerialMonitoring);
    return values;
  }

  @Override
  public void onRecreate(SQLiteDatabase db) {
	RacesTable.drop(db);
	RacesTable.onCreate(db);
  }
  
  /**
   * The filter puts the number straight into the SQL, so for raceId 7 it reads id=7. The cursor
   * holds only the three listed columns.
   */
  public Cursor findRace(int raceId) {
	String strFilter = KEY_ID + "=" + raceId;
	return getDatabase().query(DB_TABLE, new String[]{KEY_ID, KEY_CAR_ID, KEY_KEEP_LOCATION}, 
			  strFilter, null, null, null, null);
  }
    
  /**
   * Updates the row whose id matches the race, writing its car id and always setting keep_location
   * to false whatever the race holds. Returns this so calls can be chained.
   */
  public RaceAdapter saveRace(Race currentRace) {
	String strFilter = KEY_ID + "=" + currentRace.getId();
   	ContentValues args = new ContentValues();
   	args.put(KEY_CAR_ID, currentRace.getCarId());
   	args.put(KEY_KEEP_LOCATION, false);
   	getDatabase().update(DB_TABLE, args, strFilter, null);	
  	return this;
  }
}
