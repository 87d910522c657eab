/*
 * Base for the table adapters. Each instance lazily opens one writable database through its own
 * DatabaseHelper and hands it to subclasses through getDatabase. Call open or openG before
 * anything that uses getDatabase, which returns null before opening and after close. Subclasses
 * implement onRecreate to drop and rebuild their own table.
 */
package fi.fenrotec.nasty_race.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fi.fenrotec.nasty_race.common.Constants;

public abstract class BaseAdapter {
	private Context context = null;
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase db = null;
	
	public abstract void onRecreate(SQLiteDatabase db);

	public BaseAdapter(Context context) {
		this.context = context;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends BaseAdapter> T openG() {
		return (T) open();
	}	
	
	public BaseAdapter open() throws SQLException {
		synchronized (this) {
				if(db == null) {
					dbHelper = new DatabaseHelper(context);
					db = dbHelper.getWritableDatabase();
				}
		}
		return this;
	}
	
	public void close() {
		Log.d(Constants.TAG, this + " closing");
		synchronized (this) {
		    if (dbHelper != null) {
		        dbHelper.close();
		        db = null;
		    }		    
		}
	}
	
	/**
	 * Locks on the adapter like open and close, and passes whatever handle is current, including
	 * null when not open.
	 */
	public final void recreate() {
		synchronized (this) {
			onRecreate(db);
		}
	}
	
	public SQLiteDatabase getDatabase() {
		return db;
	}
	
}
