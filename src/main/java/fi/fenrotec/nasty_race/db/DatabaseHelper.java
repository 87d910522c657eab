/*
 * Opens the nasty_race.db SQLite file at schema version 2 through SQLiteOpenHelper and leaves all
 * schema work to static methods of the table classes. The first open builds the race, sensor and
 * location tables. Any version change drops and rebuilds the sensor and location tables,
 * discarding their rows. wipeEverything does the same drop-and-create on a handle the caller
 * supplies.
 */
package fi.fenrotec.nasty_race.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = DatabaseHelper.class.getSimpleName();
	
	private static final int DATABASE_VERSION = 2;
	static final String DATABASE_NAME  = "nasty_race.db";
	
	private Context context;

	/**
	 * Only this constructor stores the context, so getDatabaseFile needs a helper built with it.
	 * The two-argument form leaves context null.
	 */
	public DatabaseHelper(Context context) {
		this(context, null);
		this.context = context;
	}
	
	public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "db onCreate");
		RacesTable.onCreate(db);
		SensorsTable.onCreate(db);
		LocationsAdapter.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "db onUpgrade");
		RacesTable.onUpgrade(db, oldVersion, newVersion);
		SensorsTable.onUpgrade(db, oldVersion, newVersion);
		LocationsAdapter.onUpgrade(db, oldVersion, newVersion);
	}
	
	public File getDatabaseFile() {
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		Log.d(TAG, "dbPath: " + dbFile.getAbsolutePath());
		return dbFile;
	}

	/**
	 * Drops all three tables before creating any, so the race table the others reference is
	 * rebuilt first.
	 */
	public void wipeEverything(SQLiteDatabase db) {
		RacesTable.drop(db);
		SensorsAdapter.drop(db);
		LocationsAdapter.drop(db);
		RacesTable.onCreate(db);
		SensorsTable.onCreate(db);
		LocationsAdapter.onCreate(db);
	}

}
