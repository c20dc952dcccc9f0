/*
 * Keeps saved logins as spacename, username and password rows in a SQLite table named CONNECTION,
 * through the nested SQLiteOpenHelper. The constructor only builds the helper, so open must run
 * before any insert, query or delete, because each of those goes through db, which is unset until
 * then. The insert helpers first ask isValue whether the spacename and username pair already
 * exists.
 */
package org.evletro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evletro.activity.ConnectActivity;

/**
 * The Class SaveConnection.
 */
public class SaveConnection extends ConnectActivity {
	
	/** The Constant ID. */
	public static final String ID = "id";
	
	/** The Constant SPACENAME. */
	public static final String SPACENAME = "spacename";
	
	/** The Constant USERNAME. */
	public static final String USERNAME = "username";
	
	/** The Constant PASSWORD. */
	public static final String PASSWORD = "password";
	
	/** The Constant TABLE. */
	public static final String TABLE = "CONNECTION";

	/**
	 * Column indexes into the cursor from getValues, whose projection is id, spacename, username,
	 * password, so id sits at 0.
	 */
	public static final int COL_SPACENAME = 1;
	public static final int COL_USERNAME = 2;
	public static final int COL_PASSWORD = 3;

	private static final String TAG = "DBAdapter";

	private static final int DATABASE_VERSION = 1;
	/**
	 * Run by DatabaseHelper.onCreate when the database does not exist yet; SQLite fills id itself.
	 */
	private static final String DATABASE_CREATE = "create table CONNECTION(id integer primary key autoincrement, "
			+ "spacename text not null, " + "username text not null, " + "password text not null);";

	protected SQLiteDatabase db;

	private Context context;
	protected DatabaseHelper DBHelper;

	public SaveConnection(Context context) {
		this.context = context;
		DBHelper = new DatabaseHelper(this.context);
	}

	public void open() throws SQLException {
		db = DBHelper.getWritableDatabase();
	}

	public void close() {
		DBHelper.close();
	}

	public long insertValue(String spacename, String username, String password) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(SPACENAME, spacename);
		initialValues.put(USERNAME, username);
		initialValues.put(PASSWORD, password);
		// Returns the new row id, or -1 if SQLite reports that the insert failed.
		return this.db.insert(TABLE, null, initialValues);
	}

	/**
	 * Returns true only when the pair was absent and an insert was attempted; an existing pair
	 * keeps its stored password.
	 */
	public boolean insertIfNotExist(String spacename, String username, String password) {
		if (!isValue(spacename, username)) {
			insertValue(spacename, username, password);
			return true;
		}

		return false;
	}

	/**
	 * Returns true after an insert and false after an update, so a caller can tell a new login
	 * from a changed password.
	 */
	public boolean insertOrUpdate(String spacename, String username, String password) {
		if (!isValue(spacename, username)) {
			insertValue(spacename, username, password);
			return true;
		} else {
			updatePassword(spacename, username, password);
			return false;

		}
	}

	private void updatePassword(String spacename, String username, String password) {
		ContentValues values = new ContentValues();
		values.put(PASSWORD, password);
		this.db.update(TABLE, values, SPACENAME + "=? AND " + USERNAME + "=?",
				new String[] { String.valueOf(spacename), String.valueOf(username) });
	}

	public boolean isValue(String spacename, String username) throws SQLException {
		// Distinct query; only whether a first row exists matters, so the cursor is closed right
		// after the check.
		Cursor mCursor = db.query(true, TABLE, new String[] { ID, SPACENAME, USERNAME, PASSWORD},
		SPACENAME + "=? AND " + USERNAME + "=?",
		new String[] { String.valueOf(spacename), String.valueOf(username) }, null, null, null, null);
		Boolean b = mCursor.moveToFirst();
		mCursor.close();
		return b;
	}

	public boolean deleteValue(long id) {
		return this.db.delete(TABLE, ID + "=" + id, null) > 0;
	}

	public boolean deleteValue(String spacename, String username) {
		return this.db.delete(TABLE, SPACENAME + "=? AND " + USERNAME + "=?",
				new String[] { String.valueOf(spacename), String.valueOf(username) }) > 0;
	}

	public boolean emptyTable() {
		// A null where clause removes all rows; returns false if the table was already empty.
		return db.delete(TABLE, null, null) > 0;
	}

	public List<String[]> returnValues() {
		Cursor mCursor = getValues();
		List<String[]> li = new ArrayList<String[]>();
		while (mCursor.moveToNext()) {
			// Indexes 1 to 3 depend on the getValues projection order; the id column is left out.
			li.add(new String[] { mCursor.getString(1), mCursor.getString(2), mCursor.getString(3) });
		}
		mCursor.close();
		return li;
	}
	
	public List<Map<String, Object>> returnValuesMap() {
		Cursor mCursor = getValues();
		List<Map<String, Object>> li = new ArrayList<Map<String, Object>>();
		while (mCursor.moveToNext()) {
			Map<String, Object> credentials = new HashMap<String, Object>();
			credentials.put("spacename", mCursor.getString(1));
			credentials.put("username", mCursor.getString(2));
			credentials.put("password", mCursor.getString(3));
			li.add(credentials);
		}
		mCursor.close();
		return li;
	}

	public Cursor getValues() {
		// The caller owns this cursor and has to close it, as returnValues and returnValuesMap do.
		return this.db.query(TABLE, new String[] { ID, SPACENAME, USERNAME, PASSWORD }, null, null, null, null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// The table name doubles as the database file name, with version 1.
			super(context, SaveConnection.TABLE, null, 1);
		}

		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SaveConnection.DATABASE_CREATE);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
