/*
 * Keeps a persistent upload queue in one SQLite table, one row per file, whose integer status
 * moves each row between waiting, in progress, error, cancelled and finished. Callers add rows
 * with addFileToUpload, then repeatedly call getFileToUpload, which returns the row already in
 * progress or else promotes the oldest waiting row to in progress; the outcome is reported through
 * updateStatus, where a finished status normally deletes the row. The remaining methods count
 * rows, sum their sizes, list them, or bulk-change and bulk-delete them by status, most with an
 * overload narrowed to one groupid. All instances share one static helper and one static database
 * handle, opened in the constructor, so they all read and write the same table.
 */
package org.evletro.library.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UploadFileDB {
	
	private static final String TAG = "UploadFileDB";
	
	/**
	 * Serves both as the table name and, through DatabaseHelper, as the database file name passed
	 * to SQLiteOpenHelper.
	 */
	public static final String TABLE = "UPLOAD_FILE_TEMP";
	
	/**
	 * ID is the autoincrement key; ordering by it gives insertion order, so the lowest ID is the
	 * oldest queued row.
	 */
	public static final String ID = "id";
	public static final String MEDIASTOREID = "mediastore_id";
	/**
	 * STATUS holds one of the UPLOAD_STATUS_* values below; STATUS_DETAILS holds an
	 * UPLOAD_STATUS_ERROR_DETAILS_* code and is written only by the updateStatus overloads that
	 * take a status_detail.
	 */
	public static final String STATUS = "uploadStatus";
	public static final String STATUS_DETAILS = "status_details";
	public static final String SESSIONID = "sessionid";
	public static final String SESSIONTYPE = "session_type";
	public static final String ALBUMID = "albumid";
	public static final String ALBUMNAME = "album_name";
	public static final String FILE = "file";
	public static final String FILE_PATH = "file_path";
	public static final String LEGEND = "legend";
	public static final String FILENAME = "file_name";
	/**
	 * SIZE is stored as the decimal text of a long and read back with Long.valueOf, so it must
	 * hold a numeric string; the SUM queries rely on SQLite converting that text to a number.
	 */
	public static final String SIZE = "size";
	public static final String ORIENTATION = "orientation";
	public static final String TYPE = "type";
	/**
	 * GROUPID partitions the queue; each int groupid overload adds GROUPID = groupid to its
	 * where-clause.
	 */
	public static final String GROUPID = "groupid";
	public static final String THUMBNAIL_PATH = "thumbnail_path";
	
	
	/**
	 * Row lifecycle: addFileToUpload writes WAIT, getFileToUpload moves the oldest WAIT row to
	 * PROGRESS, updateStatus sets the outcome, and the cancel and retry methods move rows between
	 * the waiting and stopped states in bulk. PROGRESS is 10, so the codes are not contiguous and
	 * nothing may rely on a numeric range of them.
	 */
	public static final int UPLOAD_STATUS_WAIT = 0;
	public static final int UPLOAD_STATUS_FINISH = 1;
	public static final int UPLOAD_STATUS_ERROR = 2;
	public static final int UPLOAD_STATUS_CANCEL = 3;
	public static final int UPLOAD_STATUS_PROGRESS = 10;

	/**
	 * Detail codes kept in STATUS_DETAILS; the table stores them as plain integers and this class
	 * never interprets them.
	 */
	public static final int UPLOAD_STATUS_ERROR_DETAILS_SESSIONID = 1;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_SPACELIMIT = 2;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_SAVE_FAULT = 3;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_NO_NETWORK = 4;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_FILE_NOT_FOUND = 5;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_FILE_ACCESS = 6;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_NO_RESPONSE = 7;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_SEND_DATA = 8;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_NO_FILE = 9;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_RESPONSE = 10;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_FAULT = 11;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_URL = 12;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_UNKNOW = 13;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_SAVE_UNKNOW = 14;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_SAVE_FAULT_FORMAT = 15;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_FAULT_FORMAT = 16;
	public static final int UPLOAD_STATUS_ERROR_DETAILS_SAVE_FAULT_ALBUMID = 17;

	/**
	 * Static, so the Context of the first constructed instance builds the helper and every later
	 * instance reuses it.
	 */
	protected static DatabaseHelper DBHelper;
	/**
	 * Single handle shared by every query, insert, update and delete; open() replaces it only when
	 * it is null or has been closed.
	 */
	protected static SQLiteDatabase db;
	
	/**
	 * A change of this number makes onUpgrade drop and recreate the table, discarding every queued
	 * row.
	 */
	private static final int DATABASE_VERSION = 3;
	
	/**
	 * Current schema. Most columns are not null, so an insert without one of them, such as a null
	 * legend or file path, is rejected; FILENAME, STATUS_DETAILS and THUMBNAIL_PATH are the
	 * nullable ones.
	 */
	private static final String DATABASE_CREATE =
		"create table " + TABLE + "(" +
		ID + " integer primary key autoincrement, " +
		MEDIASTOREID + " integer not null, " +
		STATUS+ " integer not null, " +
		SESSIONID + " text not null, " +
		SESSIONTYPE + " integer not null, " +
		ALBUMID + " text not null, " +
		ALBUMNAME + " text not null, " +
		FILE + " text not null, " +
		LEGEND + " text not null, " +
		FILENAME + " string null, " +
		SIZE + " string not null, " +
		ORIENTATION + " integer not null, " +
		TYPE + " string not null, " +
		GROUPID + " integer not null, " +
		STATUS_DETAILS + " integer null, " +
		FILE_PATH + " text not null, "+
		THUMBNAIL_PATH + " text null);";
	
	/**
	 * Run by onUpgrade just before DATABASE_CREATE rebuilds the table.
	 */
	private static final String DATABASE_DROP =
		"DROP TABLE IF EXISTS " + TABLE;
	
	private static final String DATABASE_UPDATE_V1 =
		"ALTER TABLE " + TABLE + " ADD COLUMN " + STATUS_DETAILS + " integer null;";
	
	private static final String DATABASE_UPDATE_V2 =
		"ALTER TABLE " + TABLE + " ADD COLUMN " + FILE_PATH + " text null " +
		"ADD COLUMN " +  THUMBNAIL_PATH + " text null;";
	
	/**
	 * Used only by the constructor to build DBHelper on first construction.
	 */
	private Context context;
	
	/**
	 * Opens the database file named after TABLE at DATABASE_VERSION and builds the schema when the
	 * file is new.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context){
			super(context, TABLE,null, DATABASE_VERSION);
		}
		
		/**
		 * Runs once, when the database file does not exist yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase db){
			db.execSQL(DATABASE_CREATE);
		}
		/**
		 * Whenever the stored version differs, the table is dropped and recreated from
		 * DATABASE_CREATE, so queued rows do not survive a version change.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			if(oldVersion != newVersion){
				db.execSQL(DATABASE_DROP);
				db.execSQL(DATABASE_CREATE);
			}
		}
		/**
		 * Left empty, so opening an existing database does no extra setup.
		 */
		@Override
		public void onOpen (SQLiteDatabase db){
			
		}
	}
	
	/**
	 * Creates the shared helper only if none exists, then calls open() so db is ready; every other
	 * method uses db directly and depends on this having run.
	 */
	public UploadFileDB(Context context){
		
		this.context = context;
		
		if(DBHelper == null)
			DBHelper = new DatabaseHelper(this.context);
		
		this.open();
	}
	
	/**
	 * A writable database is needed because the same handle serves inserts, updates and deletes;
	 * getWritableDatabase can throw if the file cannot be opened.
	 */
	public void open() throws SQLException {
		if(db == null || !db.isOpen()){
			db = DBHelper.getWritableDatabase();
		}
	}
	
	/**
	 * Does nothing; the static handle stays open for every instance.
	 */
	public void close() {
	}

	/**
	 * Inserts a WAIT row from loose values and returns the new row id, or -1 if SQLite rejects the
	 * row, for example a null legend, file or filePath in a not-null column. size is stored as
	 * text, so 2048 becomes "2048".
	 */
	public long addFileToUpload(String sessionid, int sessionType, String albumid, String albumName, String file, String filePath, String legend, String fileName, long size, int orientation, String type, long mediastoreId, int groupid)
	{
		ContentValues valuesDB = new ContentValues();
		// New rows start in WAIT so getFileToUpload picks them up in id order.
		valuesDB.put(STATUS, UPLOAD_STATUS_WAIT);
		valuesDB.put(SESSIONID, sessionid);
		valuesDB.put(SESSIONTYPE, sessionType);
		valuesDB.put(ALBUMID, albumid);
		valuesDB.put(ALBUMNAME, albumName);
		valuesDB.put(FILE, file);
		valuesDB.put(FILE_PATH, filePath);
		valuesDB.put(LEGEND, legend);
		valuesDB.put(FILENAME, fileName);
		valuesDB.put(SIZE, String.valueOf(size));
		valuesDB.put(ORIENTATION, orientation);
		valuesDB.put(TYPE, type);
		valuesDB.put(MEDIASTOREID, mediastoreId);
		valuesDB.put(GROUPID, groupid);
		
		return db.insert(TABLE, null, valuesDB);
		
	}
	
	/**
	 * Same insert built from an UploadFileObject; get_file() must not return null because its
	 * toString() is called.
	 */
	public long addFileToUpload(UploadFileObject uploadFile) {
		
		ContentValues valuesDB = new ContentValues();
		valuesDB.put(STATUS, UPLOAD_STATUS_WAIT);
		valuesDB.put(SESSIONID, uploadFile.get_sessionid());
		valuesDB.put(SESSIONTYPE, uploadFile.get_sessionType());
		valuesDB.put(ALBUMID, uploadFile.get_albumid());
		valuesDB.put(ALBUMNAME, uploadFile.get_albumName());
		valuesDB.put(FILE, uploadFile.get_file().toString());
		valuesDB.put(FILE_PATH, uploadFile.get_filePath());
		// A null legend becomes an empty string because LEGEND is not null and the insert would
		// otherwise be rejected.
		valuesDB.put(LEGEND, uploadFile.get_legend()!=null? uploadFile.get_legend() : "" );
		valuesDB.put(FILENAME, uploadFile.get_fileName());
		valuesDB.put(SIZE, String.valueOf(uploadFile.get_size()));
		valuesDB.put(ORIENTATION, uploadFile.get_orientation());
		valuesDB.put(TYPE, uploadFile.get_type());
		valuesDB.put(MEDIASTOREID, uploadFile.get_mediastoreid());
		valuesDB.put(GROUPID, uploadFile.get_groupid());
		
		// The thumbnail path is set only when present; otherwise the nullable column stays NULL.
		if ( uploadFile.get_thumbnailPath() != null ) {
		
			valuesDB.put(THUMBNAIL_PATH, uploadFile.get_thumbnailPath());
			
		}
		
		return db.insert(TABLE, null, valuesDB);
		
	}

	/**
	 * Returns the next file for the uploader as a map with camel-case keys, or null when nothing
	 * is in progress or waiting. A row already in PROGRESS comes first, so a row handed out
	 * earlier is returned again rather than starting another; otherwise the lowest-id WAIT row is
	 * marked PROGRESS and returned.
	 */
	public Map<String,Object> getFileToUpload() throws SQLException
	{
		// ID as orderBy with limit "1" selects the oldest matching row; the leading true makes the
		// query DISTINCT, which changes nothing here since ID is unique.
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{ID, SESSIONID, SESSIONTYPE, ALBUMID, ALBUMNAME, FILE, LEGEND, FILENAME, SIZE, ORIENTATION, TYPE, MEDIASTOREID, GROUPID, FILE_PATH, THUMBNAIL_PATH}, 
				STATUS + " = "+ UPLOAD_STATUS_PROGRESS,
				null,
				null,
				null,
				ID,"1");
		
		if(cursor.moveToFirst()){
			Map<String,Object> rowBox = new HashMap<String,Object>();
			rowBox.put("id", cursor.getInt(0));
			rowBox.put("sessionid", cursor.getString(1));
			rowBox.put("sessionType", cursor.getInt(2));
			rowBox.put("albumid", cursor.getString(3));
			rowBox.put("albumName", cursor.getString(4));
			rowBox.put("file", cursor.getString(5));
			rowBox.put("legend", cursor.getString(6));
			rowBox.put("fileName", cursor.getString(7));
			// size comes back as text and is parsed here, which throws NumberFormatException if
			// the stored text is not a number.
			rowBox.put("size", Long.valueOf(cursor.getString(8)));
			rowBox.put("orientation", cursor.getInt(9));			
			rowBox.put("type", cursor.getString(10));
			rowBox.put("mediastoreid", cursor.getLong(11));			
			rowBox.put("groupid", cursor.getInt(12));
			
			rowBox.put("filePath", cursor.getString(13));
			rowBox.put("thumbnailPath", cursor.getString(14));
			
			// The cursor is closed on both branches before the variable is reused for the second
			// query.
			cursor.close();
			return rowBox;
		}
		else
			cursor.close();
		
		// Second pass, reached only when no row is in progress: the oldest waiting row.
		cursor = db.query(true, 
				TABLE, 
				new String[]{ID, SESSIONID, SESSIONTYPE, ALBUMID, ALBUMNAME, FILE, LEGEND, FILENAME, SIZE, ORIENTATION, TYPE, MEDIASTOREID, GROUPID, FILE_PATH, THUMBNAIL_PATH}, 
				STATUS + " = "+ UPLOAD_STATUS_WAIT,
				null,
				null,
				null,
				ID,"1");
		
		if(cursor.moveToFirst()){
			Map<String,Object> rowBox = new HashMap<String,Object>();
			rowBox.put("id", cursor.getInt(0));
			rowBox.put("sessionid", cursor.getString(1));
			rowBox.put("sessionType", cursor.getInt(2));
			rowBox.put("albumid", cursor.getString(3));
			rowBox.put("albumName", cursor.getString(4));
			rowBox.put("file", cursor.getString(5));
			rowBox.put("legend", cursor.getString(6));
			rowBox.put("fileName", cursor.getString(7));
			rowBox.put("size", Long.valueOf(cursor.getString(8)));
			rowBox.put("orientation", cursor.getInt(9));			
			rowBox.put("type", cursor.getString(10));
			rowBox.put("mediastoreid", cursor.getLong(11));
			rowBox.put("groupid", cursor.getInt(12));
			rowBox.put("filePath", cursor.getString(13));
			rowBox.put("thumbnailPath", cursor.getString(14));
			// Marking the row PROGRESS makes the next call find it in the first query instead of
			// handing out another waiting row. With WAIT rows 4 and 7, the first call returns 4
			// and promotes it, later calls keep returning 4 until its status changes, then 7 is
			// promoted. The map was built before this and has no status key.
			this.updateStatus(cursor.getInt(0), UploadFileDB.UPLOAD_STATUS_PROGRESS);
			
			cursor.close();
			return rowBox;
		}
		else
			cursor.close();
		// Reached only when neither query found a row.
		return null;
	}
	
	/**
	 * Same two-step choice limited to one groupid: that group's in-progress row first, else its
	 * oldest waiting row, which is then promoted. A PROGRESS row in another group does not block
	 * this one, so several groups can each hold a PROGRESS row.
	 */
	public Map<String,Object> getFileToUpload(int groupid) throws SQLException
	{
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{ID, SESSIONID, SESSIONTYPE, ALBUMID, ALBUMNAME, FILE, LEGEND, FILENAME, SIZE, ORIENTATION, TYPE, MEDIASTOREID, GROUPID, FILE_PATH, THUMBNAIL_PATH}, 
				STATUS + " = "+ UPLOAD_STATUS_PROGRESS + " AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				ID,"1");
		
		if(cursor.moveToFirst()){
			Map<String,Object> rowBox = new HashMap<String,Object>();
			rowBox.put("id", cursor.getInt(0));
			rowBox.put("sessionid", cursor.getString(1));
			rowBox.put("sessionType", cursor.getInt(2));
			rowBox.put("albumid", cursor.getString(3));
			rowBox.put("albumName", cursor.getString(4));
			rowBox.put("file", cursor.getString(5));
			rowBox.put("legend", cursor.getString(6));
			rowBox.put("fileName", cursor.getString(7));
			rowBox.put("size", Long.valueOf(cursor.getString(8)));
			rowBox.put("orientation", cursor.getInt(9));			
			rowBox.put("type", cursor.getString(10));
			rowBox.put("mediastoreid", cursor.getLong(11));
			rowBox.put("groupid", cursor.getInt(12));
			
			rowBox.put("filePath", cursor.getString(13));
			rowBox.put("thumbnailPath", cursor.getString(14));
			
			cursor.close();
			return rowBox;
		}
		else
			cursor.close();
		
		cursor = db.query(true, 
				TABLE, 
				new String[]{ID, SESSIONID, SESSIONTYPE, ALBUMID, ALBUMNAME, FILE, LEGEND, FILENAME, SIZE, ORIENTATION, TYPE, MEDIASTOREID, GROUPID, FILE_PATH, THUMBNAIL_PATH}, 
				STATUS + " = "+ UPLOAD_STATUS_WAIT + " AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				ID,"1");
		
		if(cursor.moveToFirst()){
			Map<String,Object> rowBox = new HashMap<String,Object>();
			rowBox.put("id", cursor.getInt(0));
			rowBox.put("sessionid", cursor.getString(1));
			rowBox.put("sessionType", cursor.getInt(2));
			rowBox.put("albumid", cursor.getString(3));
			rowBox.put("albumName", cursor.getString(4));
			rowBox.put("file", cursor.getString(5));
			rowBox.put("legend", cursor.getString(6));
			rowBox.put("fileName", cursor.getString(7));
			rowBox.put("size", Long.valueOf(cursor.getString(8)));
			rowBox.put("orientation", cursor.getInt(9));			
			rowBox.put("type", cursor.getString(10));
			rowBox.put("mediastoreid", cursor.getLong(11));
			rowBox.put("groupid", cursor.getInt(12));
			rowBox.put("filePath", cursor.getString(13));
			rowBox.put("thumbnailPath", cursor.getString(14));
			// Promotes the chosen row so repeated calls for this group return it until its status
			// changes.
			this.updateStatus(cursor.getInt(0), UploadFileDB.UPLOAD_STATUS_PROGRESS);
			
			cursor.close();
			return rowBox;
		}
		else
			cursor.close();
		return null;
	}
	
	/**
	 * Read-only form of the first step of getFileToUpload: returns the oldest PROGRESS row or null
	 * and never changes a status.
	 */
	public Map<String,Object> getFileInUpload() throws SQLException
	{
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{ID, SESSIONID, SESSIONTYPE, ALBUMID, ALBUMNAME, FILE, LEGEND, FILENAME, SIZE, ORIENTATION, TYPE, MEDIASTOREID, GROUPID, FILE_PATH, THUMBNAIL_PATH}, 
				STATUS + " = "+ UPLOAD_STATUS_PROGRESS,
				null,
				null,
				null,
				ID,"1");
		
		if(cursor.moveToFirst()){
			Map<String,Object> rowBox = new HashMap<String,Object>();
			rowBox.put("id", cursor.getInt(0));
			rowBox.put("sessionid", cursor.getString(1));
			rowBox.put("sessionType", cursor.getInt(2));
			rowBox.put("albumid", cursor.getString(3));
			rowBox.put("albumName", cursor.getString(4));
			rowBox.put("file", cursor.getString(5));
			rowBox.put("legend", cursor.getString(6));
			rowBox.put("fileName", cursor.getString(7));
			rowBox.put("size", Long.valueOf(cursor.getString(8)));
			rowBox.put("orientation", cursor.getInt(9));			
			rowBox.put("type", cursor.getString(10));
			rowBox.put("mediastoreid", cursor.getLong(11));
			rowBox.put("groupid", cursor.getInt(12));
			
			rowBox.put("filePath", cursor.getString(13));
			rowBox.put("thumbnailPath", cursor.getString(14));
			
			cursor.close();
			return rowBox;
		}
		else
			cursor.close();

		return null;
	}
	
	/**
	 * Lists every WAIT row, oldest first, leaving out the PROGRESS row and changing no status; an
	 * empty result is an empty list, not null. STATUS and STATUS_DETAILS are added to the
	 * projection, so each later column index is one or two higher than in getFileToUpload, and
	 * each map also carries status and status_detail.
	 */
	public ArrayList<Map<String,Object>> getFilesToUpload() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{ID, STATUS, SESSIONID, SESSIONTYPE, ALBUMID, ALBUMNAME, FILE, LEGEND, FILENAME, SIZE, ORIENTATION, TYPE, MEDIASTOREID, GROUPID, STATUS_DETAILS, FILE_PATH, THUMBNAIL_PATH}, 
				"uploadStatus = "+ UPLOAD_STATUS_WAIT,
				null,
				null,
				null,
				ID,null);
		
		ArrayList<Map<String,Object>> fileArray = new ArrayList<Map<String,Object>>();

		while(cursor.moveToNext())
		{
			Map<String,Object> fileObject = new HashMap<String,Object>();
			fileObject.put("id", cursor.getInt(0));
			fileObject.put("status", cursor.getInt(1));
			fileObject.put("sessionid", cursor.getString(2));
			fileObject.put("sessionType", cursor.getInt(3));
			fileObject.put("albumid", cursor.getString(4));
			fileObject.put("albumName", cursor.getString(5));
			fileObject.put("file", cursor.getString(6));
			fileObject.put("legend", cursor.getString(7));
			fileObject.put("fileName", cursor.getString(8));
			fileObject.put("size", Long.valueOf(cursor.getString(9)));
			fileObject.put("orientation", cursor.getInt(10));			
			fileObject.put("type", cursor.getString(11));
			fileObject.put("mediastoreid", cursor.getLong(12));
			fileObject.put("groupid", cursor.getInt(13));
			fileObject.put("status_detail", cursor.getInt(14));
			
			fileObject.put("filePath", cursor.getString(15));
			fileObject.put("thumbnailPath", cursor.getString(16));
			
			fileArray.add(fileObject);
		}
		
		cursor.close();
		
		return fileArray;		
	}
	
	/**
	 * Grouped version of the waiting list; groupid is an int written straight into the
	 * where-clause.
	 */
	public ArrayList<Map<String,Object>> getFilesToUpload(int groupid) throws SQLException {
		Cursor cursor = db.query(true,
				TABLE, 
				new String[]{ID, STATUS, SESSIONID, SESSIONTYPE, ALBUMID, ALBUMNAME, FILE, LEGEND, FILENAME, SIZE, ORIENTATION, TYPE, MEDIASTOREID, GROUPID, STATUS_DETAILS, FILE_PATH, THUMBNAIL_PATH}, 
				"uploadStatus = "+ UPLOAD_STATUS_WAIT + " AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				ID,null);
		
		ArrayList<Map<String,Object>> fileArray = new ArrayList<Map<String,Object>>();

		while(cursor.moveToNext())
		{
			Map<String,Object> fileObject = new HashMap<String,Object>();
			fileObject.put("id", cursor.getInt(0));
			fileObject.put("status", cursor.getInt(1));
			fileObject.put("sessionid", cursor.getString(2));
			fileObject.put("sessionType", cursor.getInt(3));
			fileObject.put("albumid", cursor.getString(4));
			fileObject.put("albumName", cursor.getString(5));
			fileObject.put("file", cursor.getString(6));
			fileObject.put("legend", cursor.getString(7));
			fileObject.put("fileName", cursor.getString(8));
			fileObject.put("size", Long.valueOf(cursor.getString(9)));
			fileObject.put("orientation", cursor.getInt(10));			
			fileObject.put("type", cursor.getString(11));
			fileObject.put("mediastoreid", cursor.getLong(12));
			fileObject.put("groupid", cursor.getInt(13));
			fileObject.put("status_detail", cursor.getInt(14));
			
			fileObject.put("filePath", cursor.getString(15));
			fileObject.put("thumbnailPath", cursor.getString(16));
			
			fileArray.add(fileObject);
		}
		
		cursor.close();
		
		return fileArray;		
	}
	
	/**
	 * Lists ERROR and CANCEL rows, oldest first, in the same map shape as getFilesToUpload.
	 */
	public ArrayList<Map<String,Object>> getFilesOnErrorAndCancelled() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{ID, STATUS, SESSIONID, SESSIONTYPE, ALBUMID, ALBUMNAME, FILE, LEGEND, FILENAME, SIZE, ORIENTATION, TYPE, MEDIASTOREID, GROUPID, STATUS_DETAILS, FILE_PATH, THUMBNAIL_PATH}, 
				"uploadStatus = "+ UPLOAD_STATUS_ERROR + " OR uploadStatus = "+ UPLOAD_STATUS_CANCEL,
				null,
				null,
				null,
				ID,null);
		
		ArrayList<Map<String,Object>> fileArray = new ArrayList<Map<String,Object>>();

		while(cursor.moveToNext())
		{
			Map<String,Object> fileObject = new HashMap<String,Object>();
			fileObject.put("id", cursor.getInt(0));
			fileObject.put("status", cursor.getInt(1));
			fileObject.put("sessionid", cursor.getString(2));
			fileObject.put("sessionType", cursor.getInt(3));
			fileObject.put("albumid", cursor.getString(4));
			fileObject.put("albumName", cursor.getString(5));
			fileObject.put("file", cursor.getString(6));
			fileObject.put("legend", cursor.getString(7));
			fileObject.put("fileName", cursor.getString(8));
			fileObject.put("size", Long.valueOf(cursor.getString(9)));
			fileObject.put("orientation", cursor.getInt(10));			
			fileObject.put("type", cursor.getString(11));
			fileObject.put("mediastoreid", cursor.getLong(12));
			fileObject.put("groupid", cursor.getInt(13));
			fileObject.put("status_detail", cursor.getInt(14));
			
			fileObject.put("filePath", cursor.getString(15));
			fileObject.put("thumbnailPath", cursor.getString(16));
			
			fileArray.add(fileObject);
		}
		
		cursor.close();
		
		return fileArray;		
	}
	
	/**
	 * The parentheses around the two status tests are needed because SQL AND binds tighter than
	 * OR: without them, status = 2 OR status = 3 AND groupid = 5 would also return the error rows
	 * of every other group.
	 */
	public ArrayList<Map<String,Object>> getFilesOnErrorAndCancelled(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{ID, STATUS, SESSIONID, SESSIONTYPE, ALBUMID, ALBUMNAME, FILE, LEGEND, FILENAME, SIZE, ORIENTATION, TYPE, MEDIASTOREID, GROUPID, STATUS_DETAILS, FILE_PATH, THUMBNAIL_PATH}, 
				"("+ STATUS + " = "+ UPLOAD_STATUS_ERROR + " OR " + STATUS + " = "+ UPLOAD_STATUS_CANCEL + ") "+" AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				ID,null);
		
		ArrayList<Map<String,Object>> fileArray = new ArrayList<Map<String,Object>>();
		
		while(cursor.moveToNext())
		{
			Map<String,Object> fileObject = new HashMap<String,Object>();
			fileObject.put("id", cursor.getInt(0));
			fileObject.put("status", cursor.getInt(1));
			fileObject.put("sessionid", cursor.getString(2));
			fileObject.put("sessionType", cursor.getInt(3));
			fileObject.put("albumid", cursor.getString(4));
			fileObject.put("albumName", cursor.getString(5));
			fileObject.put("file", cursor.getString(6));
			fileObject.put("legend", cursor.getString(7));
			fileObject.put("fileName", cursor.getString(8));
			fileObject.put("size", Long.valueOf(cursor.getString(9)));
			fileObject.put("orientation", cursor.getInt(10));			
			fileObject.put("type", cursor.getString(11));
			fileObject.put("mediastoreid", cursor.getLong(12));
			fileObject.put("groupid", cursor.getInt(13));
			fileObject.put("status_detail", cursor.getInt(14));
			
			fileObject.put("filePath", cursor.getString(15));
			fileObject.put("thumbnailPath", cursor.getString(16));
			
			fileArray.add(fileObject);
		}
		
		cursor.close();
		
		return fileArray;		
	}
	
	/**
	 * Returns one map per distinct TYPE across the whole table, whatever the status; the selection
	 * "1" is always true and grouping by TYPE collapses duplicates. No orderBy is given, so the
	 * order of the list is not specified.
	 */
	public ArrayList<Map<String,Object>> getFilesType() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{TYPE}, 
				"1",
				null,
				TYPE,
				null,
				null,
				null);
		
		ArrayList<Map<String,Object>> fileArray = new ArrayList<Map<String,Object>>();

		while(cursor.moveToNext())
		{
			Map<String,Object> fileObject = new HashMap<String,Object>();
			fileObject.put("type", cursor.getString(0));
			
			fileArray.add(fileObject);
		}
		
		cursor.close();
		
		return fileArray;		
	}
	
	/**
	 * Same distinct-type listing for one groupid; a group with no rows gives an empty list.
	 */
	public ArrayList<Map<String,Object>> getFilesType(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{TYPE}, 
				GROUPID + " = " + groupid,
				null,
				TYPE,
				null,
				null,
				null);
		
		ArrayList<Map<String,Object>> fileArray = new ArrayList<Map<String,Object>>();

		while(cursor.moveToNext())
		{
			Map<String,Object> fileObject = new HashMap<String,Object>();
			fileObject.put("type", cursor.getString(0));
			
			fileArray.add(fileObject);
		}
		
		cursor.close();
		
		return fileArray;		
	}
		
	
	/**
	 * Counts every row whatever its status. COUNT always yields one row, so an empty table returns
	 * 0 rather than the -1 default.
	 */
	public int getNbFile() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"COUNT(" + ID + ")"}, 
				"1",
				null,
				null,
				null,
				null,
				null);
		
		int result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Row count for one groupid, 0 when the group has no rows.
	 */
	public int getNbFile(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"COUNT(" + ID + ")"}, 
				GROUPID + " = " + groupid,
				null,
				null,
				null,
				null,
				null);
		
		int result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Returns the SIZE of a PROGRESS row, or -1 when none is in progress. There is no orderBy, so
	 * when several groups each have a PROGRESS row which one is read is not specified; getLong has
	 * SQLite convert the stored text.
	 */
	public long getFileInUploadSize() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{SIZE}, 
				STATUS + " = "+ UPLOAD_STATUS_PROGRESS,
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Total SIZE over all rows; SQLite converts each text value, so rows "1000" and "2500" give
	 * 3500. SUM over no rows yields one row holding NULL, so an empty table does not produce the
	 * -1 default.
	 */
	public long getSize() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"SUM(" + SIZE + ")"}, 
				"1",
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Same total restricted to one groupid.
	 */
	public long getSize(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"SUM(" + SIZE + ")"}, 
				GROUPID + " = " + groupid,
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Counts rows still to be sent, WAIT plus PROGRESS, so the file being sent now is included.
	 */
	public int getNbFileToUpload() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"COUNT(" + ID + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_WAIT + " OR "+ STATUS + " = "+ UPLOAD_STATUS_PROGRESS,
				null,
				null,
				null,
				null,
				null);
		
		int result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Parenthesised for the same AND-over-OR precedence reason as
	 * getFilesOnErrorAndCancelled(int).
	 */
	public int getNbFileToUpload(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"COUNT(" + ID + ")"}, 
				"("+STATUS + " = "+ UPLOAD_STATUS_WAIT + " OR "+ STATUS + " = "+ UPLOAD_STATUS_PROGRESS + ") AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				null,
				null);
		
		int result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Sums SIZE over WAIT rows only; a row in PROGRESS is not part of this total, so waiting sizes
	 * 100, 200 and 300 give 600 whatever is in progress.
	 */
	public long getSizeToUpload() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"SUM(" + SIZE + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_WAIT,
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Waiting-size total for one groupid.
	 */
	public long getSizeToUpload(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"SUM(" + SIZE + ")"}, 
				"("+STATUS + " = "+ UPLOAD_STATUS_WAIT + ") AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Counts FINISH rows; within this class only updateStatus with file set to true stores FINISH,
	 * since the other overloads delete a finished row.
	 */
	public int getNbFileUploaded() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"COUNT(" + ID + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_FINISH,
				null,
				null,
				null,
				null,
				null);
		
		int result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	public int getNbFileUploaded(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"COUNT(" + ID + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_FINISH + " AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				null,
				null);
		
		int result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	
	/**
	 * Total size of stored FINISH rows.
	 */
	public long getSizeUploaded() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"SUM(" + SIZE + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_FINISH,
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Finished-size total for one groupid.
	 */
	public long getSizeUploaded(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"SUM(" + SIZE + ")"}, 
				"("+STATUS + " = "+ UPLOAD_STATUS_FINISH + ") AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Per-status counters and sums from here on follow the same pattern, each with a groupid
	 * overload.
	 */
	public int getNbFileOnError() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"COUNT(" + ID + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_ERROR,
				null,
				null,
				null,
				null,
				null);
		
		int result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	public int getNbFileOnError(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"COUNT(" + ID + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_ERROR + " AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				null,
				null);
		
		int result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	
	public long getSizeOnError() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"SUM(" + SIZE + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_ERROR,
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	public long getSizeOnError(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"SUM(" + SIZE + ")"}, 
				"("+STATUS + " = "+ UPLOAD_STATUS_ERROR + ") AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	
	public int getNbFileCancelled() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"COUNT(" + ID + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_CANCEL,
				null,
				null,
				null,
				null,
				null);
		
		int result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	public int getNbFileCancelled(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"COUNT(" + ID + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_CANCEL + " AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				null,
				null);
		
		int result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	
	public long getSizeCancelled() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"SUM(" + SIZE + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_CANCEL,
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	public long getSizeCancelled(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"SUM(" + SIZE + ")"}, 
				"("+STATUS + " = "+ UPLOAD_STATUS_CANCEL + ") AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Counts ERROR and CANCEL rows together, the same rows retryFileOnErrorAndCancelled moves back
	 * to WAIT.
	 */
	public int getNbFileOnErrorAndCancelled() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"COUNT(" + ID + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_ERROR + " OR "+ STATUS + " = "+ UPLOAD_STATUS_CANCEL,
				null,
				null,
				null,
				null,
				null);
		
		int result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	public int getNbFileOnErrorAndCancelled(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"COUNT(" + ID + ")"}, 
				"("+STATUS + " = "+ UPLOAD_STATUS_ERROR + " OR "+ STATUS + " = "+ UPLOAD_STATUS_CANCEL + ") AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				null,
				null);
		
		int result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	
	/**
	 * Size of the rows that a retry would put back in the queue.
	 */
	public long getSizeOnErrorAndCancelled() throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"SUM(" + SIZE + ")"}, 
				STATUS + " = "+ UPLOAD_STATUS_ERROR + " OR "+ STATUS + " = "+ UPLOAD_STATUS_CANCEL,
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	public long getSizeOnErrorAndCancelled(int groupid) throws SQLException {
		Cursor cursor = db.query(true, 
				TABLE, 
				new String[]{"SUM(" + SIZE + ")"}, 
				"("+STATUS + " = "+ UPLOAD_STATUS_ERROR + " OR "+ STATUS + " = "+ UPLOAD_STATUS_CANCEL + ") AND " + GROUPID + " = " + groupid,
				null,
				null,
				null,
				null,
				null);
		
		long result = -1 ;
		
		if(cursor.moveToFirst())
		{
			result = cursor.getLong(0);
		}
		
		cursor.close();
		
		return result;
	}
	

	/**
	 * Changes one row's status and returns the number of rows affected. FINISH deletes the row
	 * instead, returning 1 if it existed and 0 otherwise; any other status is written unchanged,
	 * and an unknown id updates nothing and returns 0.
	 */
	public int updateStatus(int id, int status) 
	{
		if(status == UPLOAD_STATUS_FINISH){
			if(this.deleteFile(id))
				return 1;
			else
				return 0;
		}else{
			ContentValues valuesDB = new ContentValues();
			valuesDB.put(STATUS, status);
			return db.update(TABLE,valuesDB, ID+"="+id, null);
		}
		
	}
	
	/**
	 * Also records a detail code in STATUS_DETAILS; for FINISH the row is deleted and the detail
	 * goes with it.
	 */
	public int updateStatus(int id, int status, int status_detail) 
	{
		if(status == UPLOAD_STATUS_FINISH){
			if(this.deleteFile(id))
				return 1;
			else
				return 0;
		}else{
			ContentValues valuesDB = new ContentValues();
			valuesDB.put(STATUS, status);
			valuesDB.put(STATUS_DETAILS, status_detail);
			return db.update(TABLE,valuesDB, ID+"="+id, null);
		}
		
	}
	
	/**
	 * With file true a FINISH status is stored instead of deleting the row, so the row stays
	 * visible to getNbFileUploaded, getSizeUploaded and emptyFileFinished; with file false this
	 * behaves like updateStatus(id, status).
	 */
	public int updateStatus(int id, int status, boolean file) 
	{
		if(file == false && status == UPLOAD_STATUS_FINISH){
			if(this.deleteFile(id))
				return 1;
			else
				return 0;
		}else{
			ContentValues valuesDB = new ContentValues();
			valuesDB.put(STATUS, status);
			return db.update(TABLE,valuesDB, ID+"="+id, null);
		}
		
	}
	
	/**
	 * Combines the detail code of the three-int overload with the file flag of the boolean
	 * overload.
	 */
	public int updateStatus(int id, int status, int status_detail, boolean file) 
	{
		if(file == false && status == UPLOAD_STATUS_FINISH){
			if(this.deleteFile(id))
				return 1;
			else
				return 0;
		}else{
			ContentValues valuesDB = new ContentValues();
			valuesDB.put(STATUS, status);
			valuesDB.put(STATUS_DETAILS, status_detail);
			return db.update(TABLE,valuesDB, ID+"="+id, null);
		}
		
	}
	
	/**
	 * Moves every WAIT and PROGRESS row to CANCEL and returns how many rows changed; afterwards
	 * getFileToUpload returns null until rows are retried or added. STATUS_DETAILS is left as it
	 * was.
	 */
	public int cancelAllFileToUpload()
	{
		ContentValues valuesDB = new ContentValues();
		valuesDB.put(STATUS, UPLOAD_STATUS_CANCEL);
		return db.update(TABLE, valuesDB, STATUS + " = " + UPLOAD_STATUS_WAIT + " OR " + STATUS + " = " + UPLOAD_STATUS_PROGRESS, null);
	}
	
	/**
	 * Grouped version; the parentheses make the groupid test apply to both statuses.
	 */
	public int cancelAllFileToUpload(int groupid)
	{
		ContentValues valuesDB = new ContentValues();
		valuesDB.put(STATUS, UPLOAD_STATUS_CANCEL);
		return db.update(TABLE, valuesDB, "("+STATUS + " = " + UPLOAD_STATUS_WAIT + " OR " + STATUS + " = " + UPLOAD_STATUS_PROGRESS + ") AND " + GROUPID + " = " + groupid, null);
	}
	
	/**
	 * Puts every ERROR and CANCEL row back to WAIT so getFileToUpload hands them out again in id
	 * order; their STATUS_DETAILS values are not cleared. Returns the number of rows changed.
	 */
	public int retryFileOnErrorAndCancelled()
	{
		ContentValues valuesDB = new ContentValues();
		valuesDB.put(STATUS, UPLOAD_STATUS_WAIT);
		return db.update(TABLE, valuesDB, STATUS + " = " + UPLOAD_STATUS_CANCEL + " OR " + STATUS + " = " + UPLOAD_STATUS_ERROR, null);	
	}
	
	public int retryFileOnErrorAndCancelled(int groupid)
	{
		ContentValues valuesDB = new ContentValues();
		valuesDB.put(STATUS, UPLOAD_STATUS_WAIT);
		return db.update(TABLE, valuesDB, "("+STATUS + " = " + UPLOAD_STATUS_CANCEL + " OR " + STATUS + " = " + UPLOAD_STATUS_ERROR + ") AND " + GROUPID + " = " + groupid, null);	
	}
	
	/**
	 * Deletes one row by id and reports whether a row was removed; the updateStatus overloads use
	 * this for FINISH.
	 */
	public boolean deleteFile(int id)
	{
		return db.delete(TABLE, ID + "=" + id, null)> 0;
	}
	
	/**
	 * Deletes every row whose status is neither WAIT nor PROGRESS, which covers ERROR and CANCEL
	 * and also any stored FINISH rows; returns true only if at least one row was deleted.
	 */
	public boolean emptyFileOnErrorAndCancelled()
	{
		return db.delete(TABLE, STATUS + " != " + UPLOAD_STATUS_WAIT + " AND " + STATUS + " != " +UPLOAD_STATUS_PROGRESS, null)> 0;
	}
	
	/**
	 * Same deletion restricted to one groupid.
	 */
	public boolean emptyFileOnErrorAndCancelled(int groupid)
	{
		return db.delete(TABLE, 
				STATUS + " != " + UPLOAD_STATUS_WAIT + " AND " + STATUS + " != " +UPLOAD_STATUS_PROGRESS + " AND " + GROUPID + " = " + groupid, 
				null)> 0;
	}
	
	/**
	 * Deletes every row in every status, waiting and in-progress ones included; returns false for
	 * an already empty table.
	 */
	public boolean emptyFileToUpload()
	{
		return db.delete(TABLE, null, null)> 0;
	}
	
	/**
	 * Deletes every row of groupid through the lock-false branch below.
	 */
	public boolean emptyFileToUpload(int groupid)
	{
		return (this.emptyFileToUpload(groupid, false));
	}
	
	/**
	 * lock inverts the selection: true keeps groupid and deletes all other groups, false deletes
	 * only groupid. With rows in groups 1, 2 and 3 and groupid 2, true leaves only group 2 and
	 * false leaves groups 1 and 3.
	 */
	public boolean emptyFileToUpload(int groupid, boolean lock) {
		if(lock)
			return db.delete(TABLE, GROUPID + " != " + groupid, null)> 0;
		else
			return db.delete(TABLE, GROUPID + " = " + groupid, null)> 0;
	}
	
	/**
	 * Deletes stored FINISH rows, which exist only after updateStatus was called with file true.
	 */
	public boolean emptyFileFinished()
	{
		return db.delete(TABLE, STATUS + " = " + UPLOAD_STATUS_FINISH, null)> 0;
	}
	
	public boolean emptyFileFinished(int groupid)
	{
		return (this.emptyFileFinished(groupid, false));
	}
	
	/**
	 * Same lock meaning as emptyFileToUpload(int, boolean), but only FINISH rows are touched.
	 */
	public boolean emptyFileFinished(int groupid, boolean lock)
	{
		if(lock)
			return db.delete(TABLE, STATUS + " = " + UPLOAD_STATUS_FINISH + " AND " + GROUPID + " != " + groupid, null)> 0;
		else
			return db.delete(TABLE, STATUS + " = " + UPLOAD_STATUS_FINISH + " AND " + GROUPID + " = " + groupid, null)> 0;
	}
	
	/**
	 * Deletes every row like emptyFileToUpload but discards the deleted count.
	 */
	public void cleanDB(){
		db.delete(TABLE, null, null);
	}
	
	

}
