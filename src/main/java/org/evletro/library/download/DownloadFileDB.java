package org.evletro.library.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores the download queue in one SQLite table. Each row is a file whose status moves from WAIT
 * to PROGRESS and then to FINISH, ERROR or CANCEL; ERROR and CANCEL can go back to WAIT.
 */
public class DownloadFileDB {

    private static final String TAG = "DownloadFileDB";

    public static final String ID = "id";
    public static final String STATUS = "downloadStatus";
    public static final String SESSIONID = "sessionid";
    public static final String SESSIONTYPE = "session_type";
    public static final String ALBUMID = "albumid";
    public static final String FILEID = "fileid";
    public static final String FILENAME = "file_name";
    public static final String SIZE = "size";
    public static final String ROTATION = "rotation";
    public static final String EVLETRO_TYPE = "evletro_type";
    public static final String DATE = "date";
    public static final String GROUPID = "groupid";

    public static final String TABLE = "DOWNLOAD_FILE";

    private static final int DATABASE_VERSION = 1;

    /**
     * The status codes are not contiguous (PROGRESS is 10), so status must be tested against these
     * constants, never with a range.
     */
    public static final int DOWNLOAD_STATUS_WAIT = 0;
    public static final int DOWNLOAD_STATUS_FINISH = 1;
    public static final int DOWNLOAD_STATUS_ERROR = 2;
    public static final int DOWNLOAD_STATUS_CANCEL = 3;
    public static final int DOWNLOAD_STATUS_PROGRESS = 10;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // The database file takes the table name, DOWNLOAD_FILE. Raising DATABASE_VERSION
            // calls onUpgrade, which leaves the table as it was created.
            super(context, TABLE, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * Only FILENAME may be null; an insert missing any other value is refused. SIZE and
     * EVLETRO_TYPE are declared "string" and DATE "long", and SQLite gives those type names numeric
     * affinity. The decimal text written for SIZE is therefore stored as a number, and SUM(SIZE)
     * adds real values. AUTOINCREMENT never reuses ids, so ordering by ID follows insertion order.
     */
    private static final String DATABASE_CREATE =
        "create table " + TABLE + "(" +
            ID +" integer primary key autoincrement, " +
            STATUS +" integer not null, " +
            SESSIONID + " text not null, " +
            SESSIONTYPE + " integer not null, " +
            ALBUMID + " text not null, " +
            FILEID + " text not null, " +
            FILENAME + " string null, " +
            SIZE + " string not null, " +
            ROTATION + " integer not null, " +
            EVLETRO_TYPE + " string not null, " +
            DATE + " long not null, " +
            GROUPID + " integer not null" +
        ");";
    private static final String DATABASE_DROP = "DROP TABLE IF EXISTS "+TABLE;

    /**
     * Static, so every DownloadFileDB shares the helper built from the first context passed in,
     * and the same open connection. Later contexts are kept only in the instance field.
     */
    protected static DatabaseHelper DBHelper = null;
    protected static SQLiteDatabase db = null;
    private Context context;

    public DownloadFileDB(Context ctx) {
        this.context = ctx;
        if (DBHelper == null) {
            DBHelper = new DatabaseHelper(this.context);
        }
        this.open();
    }

    public void open() throws SQLException {

        // Reopens only when no connection exists yet or the shared one was closed; otherwise it is
        // reused. On first use getWritableDatabase creates the table through onCreate.
        if ((db == null) || (!db.isOpen())) {
            db = DBHelper.getWritableDatabase();;
        }
    }

    /**
     * Does nothing; the static connection stays open for every other instance.
     */
    public void close() {}

    /**
     * Supression de toutes les entrees de la base.
     */
    public void cleanDB() {
        // Removes every row of every group and status.
        db.delete(TABLE, null, null);
    }

    /**************************************************************************************************/
    /*                                           AJOUT                                                */
    /**************************************************************************************************/

    /**
     * Ajouter un fichier a telecharger.
     * @param sessionId Id de la session du fichier
     * @param sessionType Type de la session du fichier
     * @param albumId Identifiant de l'album
     * @param fileId Identifiant du fichier
     * @return rowId ou -1 en cas d'erreur
     */
    public long addFileToDownload(String sessionId, int sessionType, String albumId, String fileId, String fileName, long size, int rotation, String type, long date, int elementBaseId) {

        // New rows always start in WAIT. The insert returns -1 when it is refused, for example
        // when sessionId, albumId, fileId or type is null and hits a NOT NULL column.
        ContentValues initialValues = new ContentValues();
        initialValues.put(STATUS, DOWNLOAD_STATUS_WAIT);
        initialValues.put(SESSIONID, sessionId);
        initialValues.put(SESSIONTYPE, sessionType);
        initialValues.put(ALBUMID, albumId);
        initialValues.put(FILEID, fileId);
        initialValues.put(FILENAME, fileName);
        // SIZE is written as decimal text, e.g. 2048 becomes "2048"; readers turn it back with
        // Long.valueOf.
        initialValues.put(SIZE, String.valueOf(size));
        initialValues.put(ROTATION, rotation);
        initialValues.put(EVLETRO_TYPE, type);
        initialValues.put(DATE, date);
        initialValues.put(GROUPID, elementBaseId);
        return db.insert(TABLE, null, initialValues);
    }

    /**************************************************************************************************/
    /*                                           RECUPERATION                                         */
    /**************************************************************************************************/

    /**
     * Recuperer le prochain fichier a telecharger.
     * @return Map contenant les informations a propos du fichier
     */
    public Map<String, Object> getFileToDownload() throws SQLException {

        //On verifie si il n'y a pas un fichier en cours de telechargement
        Cursor mCursor = db.query(
                true,
                TABLE,
                new String[] {ID, SESSIONID, SESSIONTYPE, ALBUMID, FILEID, FILENAME, SIZE, ROTATION, EVLETRO_TYPE, DATE, GROUPID },
                STATUS + " = " + DOWNLOAD_STATUS_PROGRESS,
                null,
                null,
                null,
                ID,
                "1"
        );
        // A row already in PROGRESS is returned again unchanged, so an interrupted download is
        // resumed before any new one starts. Both queries order by ID with limit 1, so the oldest
        // matching row wins.
        if(mCursor.moveToFirst()) {
            Map<String, Object> aFile = new HashMap<String, Object>();
            aFile.put("id", mCursor.getInt(0));
            aFile.put("sessionid", mCursor.getString(1));
            aFile.put("sessionType", mCursor.getInt(2));
            aFile.put("albumid", mCursor.getString(3));
            aFile.put("fileid", mCursor.getString(4));
            aFile.put("fileName", mCursor.getString(5));
            // Long.valueOf throws NumberFormatException unless SIZE and DATE hold whole-number
            // text; addFileToDownload only writes such values.
            aFile.put("size", Long.valueOf(mCursor.getString(6)));
            aFile.put("rotation", mCursor.getInt(7));
            aFile.put("type", mCursor.getString(8));
            aFile.put("date", Long.valueOf(mCursor.getString(9)));
            aFile.put("groupid", mCursor.getInt(10));
            mCursor.close();
            return aFile;
        }
        mCursor.close();

        //Si il n'y a pas un fichier en cours de telechargement on recherche le prochain
        mCursor = db.query(
                true,
                TABLE,
                new String[] {ID, SESSIONID, SESSIONTYPE, ALBUMID, FILEID, FILENAME, SIZE, ROTATION, EVLETRO_TYPE, DATE, GROUPID },
                STATUS + " = " + DOWNLOAD_STATUS_WAIT,
                null,
                null,
                null,
                ID,
                "1"
        );

        // Null only when no row is in WAIT or PROGRESS; ERROR, CANCEL and FINISH rows are never
        // picked.
        if(mCursor.moveToFirst()) {
            Map<String, Object> aFile = new HashMap<String, Object>();
            aFile.put("id", mCursor.getInt(0));
            aFile.put("sessionid", mCursor.getString(1));
            aFile.put("sessionType", mCursor.getInt(2));
            aFile.put("albumid", mCursor.getString(3));
            aFile.put("fileid", mCursor.getString(4));
            aFile.put("fileName", mCursor.getString(5));
            aFile.put("size", Long.valueOf(mCursor.getString(6)));
            aFile.put("rotation", mCursor.getInt(7));
            aFile.put("type", mCursor.getString(8));
            aFile.put("date", Long.valueOf(mCursor.getString(9)));
            aFile.put("groupid", mCursor.getInt(10));

            // Claims the row by moving it to PROGRESS after its values were copied into the map.
            // The next call then takes the first branch and returns the same file until its status
            // changes again. Passing true keeps the row, though the flag only matters for FINISH.
            updateStatus(mCursor.getInt(0), DOWNLOAD_STATUS_PROGRESS, true);
            mCursor.close();
            return aFile;

        } else {
            mCursor.close();
            return null;
        }
    }

    /**
     * Recuperer le prochain fichier a telecharger.
     * @param elementBaseId Id de groupe pour la recherche
     * @return Map contenant les informations a propos du fichier
     */
    public Map<String, Object> getFileToDownload(int elementBaseId) throws SQLException {

        //On verifie si il n'y a pas un fichier en cours de telechargement
        Cursor mCursor = db.query(
                true,
                TABLE,
                new String[] {ID, SESSIONID, SESSIONTYPE, ALBUMID, FILEID, FILENAME, SIZE, ROTATION, EVLETRO_TYPE, DATE, GROUPID },
                STATUS + " = " + DOWNLOAD_STATUS_PROGRESS + " AND " + GROUPID + " = " + elementBaseId,
                null,
                null,
                null,
                ID,
                "1"
        );
        // This in-progress check is limited to one group. A file in PROGRESS in another group does
        // not stop this group from starting one, so several groups can each hold a PROGRESS row.
        if(mCursor.moveToFirst()) {
            Map<String, Object> aFile = new HashMap<String, Object>();
            aFile.put("id", mCursor.getInt(0));
            aFile.put("sessionid", mCursor.getString(1));
            aFile.put("sessionType", mCursor.getInt(2));
            aFile.put("albumid", mCursor.getString(3));
            aFile.put("fileid", mCursor.getString(4));
            aFile.put("fileName", mCursor.getString(5));
            aFile.put("size", Long.valueOf(mCursor.getString(6)));
            aFile.put("rotation", mCursor.getInt(7));
            aFile.put("type", mCursor.getString(8));
            aFile.put("date", Long.valueOf(mCursor.getString(9)));
            aFile.put("groupid", mCursor.getInt(10));
            mCursor.close();
            return aFile;
        }
        mCursor.close();

        //Si il n'y a pas un fichier en cours de telechargement on recherche le prochain
        mCursor = db.query(
                true,
                TABLE,
                new String[] {ID, SESSIONID, SESSIONTYPE, ALBUMID, FILEID, FILENAME, SIZE, ROTATION, EVLETRO_TYPE, DATE, GROUPID },
                STATUS + " = " + DOWNLOAD_STATUS_WAIT + " AND " + GROUPID + " = " + elementBaseId,
                null,
                null,
                null,
                ID,
                "1"
        );

        if(mCursor.moveToFirst()) {
            Map<String, Object> aFile = new HashMap<String, Object>();
            aFile.put("id", mCursor.getInt(0));
            aFile.put("sessionid", mCursor.getString(1));
            aFile.put("sessionType", mCursor.getInt(2));
            aFile.put("albumid", mCursor.getString(3));
            aFile.put("fileid", mCursor.getString(4));
            aFile.put("fileName", mCursor.getString(5));
            aFile.put("size", Long.valueOf(mCursor.getString(6)));
            aFile.put("rotation", mCursor.getInt(7));
            aFile.put("type", mCursor.getString(8));
            aFile.put("date", Long.valueOf(mCursor.getString(9)));
            aFile.put("groupid", mCursor.getInt(10));

            updateStatus(mCursor.getInt(0), DOWNLOAD_STATUS_PROGRESS, true);
            mCursor.close();
            return aFile;

        } else {
            mCursor.close();
            return null;
        }
    }

    /**
     * Recuperer le fichier en cours de telechargement.
     * @return Map contenant les informations a propos du fichier
     */
    public Map<String, Object> getFileInDownload() throws SQLException {

        //On verifie si il n'y a pas un fichier en cours de telechargement
        Cursor mCursor = db.query(
                true,
                TABLE,
                new String[] {ID, SESSIONID, SESSIONTYPE, ALBUMID, FILEID, FILENAME, SIZE, ROTATION, EVLETRO_TYPE, DATE, GROUPID},
                STATUS + " = " + DOWNLOAD_STATUS_PROGRESS,
                null,
                null,
                null,
                ID,
                "1"
        );
        // Read only: unlike getFileToDownload it never promotes a WAIT row, so null just means
        // nothing is in PROGRESS.
        if(mCursor.moveToFirst()) {
            Map<String, Object> aFile = new HashMap<String, Object>();
            aFile.put("id", mCursor.getInt(0));
            aFile.put("sessionid", mCursor.getString(1));
            aFile.put("sessionType", mCursor.getInt(2));
            aFile.put("albumid", mCursor.getString(3));
            aFile.put("fileid", mCursor.getString(4));
            aFile.put("fileName", mCursor.getString(5));
            aFile.put("size", Long.valueOf(mCursor.getString(6)));
            aFile.put("rotation", mCursor.getInt(7));
            aFile.put("type", mCursor.getString(8));
            aFile.put("date", Long.valueOf(mCursor.getString(9)));
            aFile.put("groupid", mCursor.getInt(10));
            mCursor.close();
            return aFile;
        } else {
            mCursor.close();
            return null;
        }
    }

    /**
     * Recuperer la liste des fichiers en attente de telechargement.
     * @return Tableau de Map contenant les fichiers en attente de telechargement
     */
    public ArrayList<Map<String, Object>> getFilesToDownload() throws SQLException {
        Cursor mCursor = db.query(
                true,
                TABLE,
                new String[] {ID, STATUS, SESSIONID, SESSIONTYPE, ALBUMID, FILEID, FILENAME, SIZE, ROTATION, EVLETRO_TYPE, DATE, GROUPID },
                STATUS + " = " + DOWNLOAD_STATUS_WAIT,
                null,
                null,
                null,
                ID,
                null
        );

        // Only WAIT rows are listed; the PROGRESS row is left out. DISTINCT removes nothing here,
        // since ID makes every row unique.
        ArrayList<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
        int i = 0;
        while(mCursor.moveToNext()) {
            Map<String, Object> aFile = new HashMap<String, Object>();
            aFile.put("id", mCursor.getInt(0));
            aFile.put("status", mCursor.getInt(1));
            aFile.put("sessionid", mCursor.getString(2));
            aFile.put("sessionType", mCursor.getInt(3));
            aFile.put("albumid", mCursor.getString(4));
            aFile.put("fileid", mCursor.getString(5));
            aFile.put("fileName", mCursor.getString(6));
            aFile.put("size", Long.valueOf(mCursor.getString(7)));
            aFile.put("rotation", mCursor.getInt(8));
            aFile.put("type", mCursor.getString(9));
            aFile.put("date", Long.valueOf(mCursor.getString(10)));
            aFile.put("groupid", mCursor.getInt(11));
            // "position" is the zero-based index in ID order, e.g. the third waiting row gets 2.
            // It is not the row id, and it shifts when earlier rows leave WAIT.
            aFile.put("position", i);
            files.add(aFile);
            i++;
        }
        mCursor.close();

        return files;
    }

    /**
     * Recuperer la liste des fichiers en erreur et annulés.
     * @return Tableau de Map contenant les fichiers en erreur et annulés
     */
    public ArrayList<Map<String, Object>> getFilesOnErrorAndCancelled() throws SQLException {
        // Lists ERROR and CANCEL rows of every group, oldest first. The status is kept so callers
        // can tell the two apart.
        Cursor mCursor = db.query(
                true,
                TABLE,
                new String[] {ID, STATUS, SESSIONID, SESSIONTYPE, ALBUMID, FILEID, FILENAME, SIZE, ROTATION, EVLETRO_TYPE, DATE, GROUPID },
                "(" + STATUS + " = " + DOWNLOAD_STATUS_ERROR + " OR " + STATUS + " = " + DOWNLOAD_STATUS_CANCEL + " )",
                null,
                null,
                null,
                ID,
                null
        );

        ArrayList<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
        int i = 0;
        while(mCursor.moveToNext()) {
            Map<String, Object> aFile = new HashMap<String, Object>();
            aFile.put("id", mCursor.getInt(0));
            aFile.put("status", mCursor.getInt(1));
            aFile.put("sessionid", mCursor.getString(2));
            aFile.put("sessionType", mCursor.getInt(3));
            aFile.put("albumid", mCursor.getString(4));
            aFile.put("fileid", mCursor.getString(5));
            aFile.put("fileName", mCursor.getString(6));
            aFile.put("size", Long.valueOf(mCursor.getString(7)));
            aFile.put("rotation", mCursor.getInt(8));
            aFile.put("type", mCursor.getString(9));
            aFile.put("date", Long.valueOf(mCursor.getString(10)));
            aFile.put("groupid", mCursor.getInt(11));
            aFile.put("position", i);
            files.add(aFile);
            i++;
        }
        mCursor.close();

        return files;
    }


    /**
     * Recuperer la liste des fichiers en erreur et annulés.
     * @param elementBaseId Id de groupe pour la recherche
     * @return Tableau de Map contenant les fichiers en erreur et annulés
     */
    public ArrayList<Map<String, Object>> getFilesOnErrorAndCancelled(int elementBaseId) throws SQLException {
        // The parentheses matter. AND binds tighter than OR, so without them the group filter
        // would apply only to CANCEL rows, and ERROR rows of every group would come back.
        Cursor mCursor = db.query(
                true,
                TABLE,
                new String[] {ID, STATUS, SESSIONID, SESSIONTYPE, ALBUMID, FILEID, FILENAME, SIZE, ROTATION, EVLETRO_TYPE, DATE, GROUPID },
                "(" + STATUS + " = " + DOWNLOAD_STATUS_ERROR + " OR " + STATUS + " = " + DOWNLOAD_STATUS_CANCEL + " ) AND " + GROUPID + " = " + elementBaseId,
                null,
                null,
                null,
                ID,
                null
        );

        ArrayList<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
        int i = 0;
        while(mCursor.moveToNext()) {
            Map<String, Object> aFile = new HashMap<String, Object>();
            aFile.put("id", mCursor.getInt(0));
            aFile.put("status", mCursor.getInt(1));
            aFile.put("sessionid", mCursor.getString(2));
            aFile.put("sessionType", mCursor.getInt(3));
            aFile.put("albumid", mCursor.getString(4));
            aFile.put("fileid", mCursor.getString(5));
            aFile.put("fileName", mCursor.getString(6));
            aFile.put("size", Long.valueOf(mCursor.getString(7)));
            aFile.put("rotation", mCursor.getInt(8));
            aFile.put("type", mCursor.getString(9));
            aFile.put("date", Long.valueOf(mCursor.getString(10)));
            aFile.put("groupid", mCursor.getInt(11));
            aFile.put("position", i);
            files.add(aFile);
            i++;
        }
        mCursor.close();

        return files;
    }

    /**
     * Compter le nombre de fichier total (Telechargement complet ou non).
     * @return Le nombre de fichier total
     */
    public int getNbFile() throws SQLException {
        // -1 is left only if the cursor has no row. COUNT always returns one row, so an empty
        // table gives 0.
        int nb = -1;

        // The "1" condition matches every row, whatever its status or group.
        Cursor mCursor = db.query(
                true,
                TABLE,
                //Colonnes a recuperer
                new String[] {"COUNT(" + ID + ")"},
                //Condition
                "1",
                //Argument de la condition
                null,
                //Group by
                null,
                //Filtre sur recherche
                null,
                //Trie
                null,
                //Limit de resultat
                null
        );

        if(mCursor.moveToFirst()) {
            nb = mCursor.getInt(0);
        }
        mCursor.close();

        return nb;
    }


    /**
     * Compter le nombre de fichier total (Telechargement complet ou non).
     * @param elementBaseId Id de groupe pour la recherche
     * @return Le nombre de fichier total
     */
    public int getNbFile(int elementBaseId) throws SQLException {
        int nb = -1;

        Cursor mCursor = db.query(
                true,
                TABLE,
                //Colonnes a recuperer
                new String[] {"COUNT(" + ID + ")"},
                //Condition
                GROUPID + " = " + elementBaseId,
                //Argument de la condition
                null,
                //Group by
                null,
                //Filtre sur recherche
                null,
                //Trie
                null,
                //Limit de resultat
                null
        );

        if(mCursor.moveToFirst()) {
            nb = mCursor.getInt(0);
        }
        mCursor.close();

        return nb;
    }


    /**
     * Compter la taille de fichier total (Telechargement complet ou non).
     * @return La taille totale des fichiers
     */
    public long getSize() throws SQLException {
        // SUM over no rows is NULL, which getLong reads as 0. An empty table therefore returns 0,
        // and -1 remains only when the cursor has no row.
        long nb = -1;

        // The total covers every status, so it mixes downloaded, waiting, failed and cancelled
        // files.
        Cursor mCursor = db.query(
                true,
                TABLE,
                //Colonnes a recuperer
                new String[] {"SUM(" + SIZE + ")"},
                //Condition
                "1",
                //Argument de la condition
                null,
                //Group by
                null,
                //Filtre sur recherche
                null,
                //Trie
                null,
                //Limit de resultat
                null
        );

        if(mCursor.moveToFirst()) {
            nb = mCursor.getLong(0);
        }
        mCursor.close();

        return nb;
    }

    /**
     * Compter la taille de fichier total (Telechargement complet ou non).
     * @param elementBaseId Id de groupe pour la recherche
     * @return La taille totale des fichiers
     */
    public long getSize(int elementBaseId) throws SQLException {
        long nb = -1;

        Cursor mCursor = db.query(
                true,
                TABLE,
                //Colonnes a recuperer
                new String[] {"SUM(" + SIZE + ")"},
                //Condition
                GROUPID + " = " + elementBaseId,
                //Argument de la condition
                null,
                //Group by
                null,
                //Filtre sur recherche
                null,
                //Trie
                null,
                //Limit de resultat
                null
        );

        if(mCursor.moveToFirst()) {
            nb = mCursor.getLong(0);
        }
        mCursor.close();

        return nb;
    }

    /**
     * Compter le nombre de fichier en attentes de recuperation.
     * @return Le nombre de fichier en attente
     */
    public int getNbFileToDownload() throws SQLException {
        int nb = -1;

        // Counts WAIT and PROGRESS together, e.g. 4 waiting plus 1 running gives 5.
        Cursor mCursor = db.query(
                true,
                TABLE,
                //Colonnes a recuperer
                new String[] {"COUNT(" + ID + ")"},
                //Condition
                STATUS + " = " + DOWNLOAD_STATUS_WAIT + " OR " + STATUS + " = " + DOWNLOAD_STATUS_PROGRESS,
                //Argument de la condition
                null,
                //Group by
                null,
                //Filtre sur recherche
                null,
                //Trie
                null,
                //Limit de resultat
                null
        );

        if(mCursor.moveToFirst()) {
            nb = mCursor.getInt(0);
        }
        mCursor.close();

        return nb;
    }

    /**
     * Compter le nombre de fichier en attentes de recuperation.
     * @param elementBaseId Id de groupe pour la recherche
     * @return Le nombre de fichier en attente
     */
    public int getNbFileToDownload(int elementBaseId) throws SQLException {
        int nb = -1;

        // Without the parentheses the group filter would bind only to the PROGRESS test, and WAIT
        // rows of all groups would be counted.
        Cursor mCursor = db.query(
                true,
                TABLE,
                //Colonnes a recuperer
                new String[] {"COUNT(" + ID + ")"},
                //Condition
                "(" + STATUS + " = " + DOWNLOAD_STATUS_WAIT + " OR " + STATUS + " = " + DOWNLOAD_STATUS_PROGRESS + ") AND " + GROUPID + " = " + elementBaseId,
                //Argument de la condition
                null,
                //Group by
                null,
                //Filtre sur recherche
                null,
                //Trie
                null,
                //Limit de resultat
                null
        );

        if(mCursor.moveToFirst()) {
            nb = mCursor.getInt(0);
        }
        mCursor.close();

        return nb;
    }

    /**
     * Compter la taille des fichiers deja telecharges.
     * @return La taille telechargee
     */
    public long getSizeDownloaded() throws SQLException {
        long size = -1;

        // Rows stay in FINISH only when set through updateStatus with permitEmpty true. The
        // two-argument updateStatus deletes them instead, so their sizes never reach this sum.
        Cursor mCursor = db.query(
                true,
                TABLE,
                //Colonnes a recuperer
                new String[] {"SUM(" + SIZE + ")"},
                //Condition
                STATUS + " = " + DOWNLOAD_STATUS_FINISH ,
                //Argument de la condition
                null,
                //Group by
                null,
                //Filtre sur recherche
                null,
                //Trie
                null,
                //Limit de resultat
                null
        );

        if(mCursor.moveToFirst()) {
            size = mCursor.getLong(0);
        }
        mCursor.close();

        return size;
    }

    /**
     * Compter la taille des fichiers deja telecharges.
     * @param elementBaseId Id de groupe pour la recherche
     * @return La taille telechargee
     */
    public long getSizeDownloaded(int elementBaseId) throws SQLException {
        long size = -1;

        Cursor mCursor = db.query(
                true,
                TABLE,
                //Colonnes a recuperer
                new String[] {"SUM(" + SIZE + ")"},
                //Condition
                "(" + STATUS + " = " + DOWNLOAD_STATUS_FINISH + ") AND " + GROUPID + " = " + elementBaseId,
                //Argument de la condition
                null,
                //Group by
                null,
                //Filtre sur recherche
                null,
                //Trie
                null,
                //Limit de resultat
                null
        );

        if(mCursor.moveToFirst()) {
            size = mCursor.getLong(0);
        }
        mCursor.close();

        return size;
    }

    /**
     * Compter le nombre de fichier en erreur.
     * @return Le nombre de fichier en erreur
     */
    public int getNbFileOnError() throws SQLException {
        int nb = -1;

        // Counts ERROR only; CANCEL rows are counted by getNbFileOnErrorAndCancelled.
        Cursor mCursor = db.query(
                true,
                TABLE,
                //Colonnes a recuperer
                new String[] {"COUNT(" + ID + ")"},
                //Condition
                STATUS + " = " + DOWNLOAD_STATUS_ERROR,
                //Argument de la condition
                null,
                //Group by
                null,
                //Filtre sur recherche
                null,
                //Trie
                null,
                //Limit de resultat
                null
        );

        if(mCursor.moveToFirst()) {
            nb = mCursor.getInt(0);
        }
        mCursor.close();

        return nb;
    }

    /**
     * Compter le nombre de fichier en erreur.
     * @param elementBaseId Id de groupe pour la recherche
     * @return Le nombre de fichier en erreur
     */
    public int getNbFileOnError(int elementBaseId) throws SQLException {
        int nb = -1;

        // No parentheses are needed here because the condition has no OR.
        Cursor mCursor = db.query(
                true,
                TABLE,
                //Colonnes a recuperer
                new String[] {"COUNT(" + ID + ")"},
                //Condition
                STATUS + " = " + DOWNLOAD_STATUS_ERROR + " AND " + GROUPID + " = " + elementBaseId,
                //Argument de la condition
                null,
                //Group by
                null,
                //Filtre sur recherche
                null,
                //Trie
                null,
                //Limit de resultat
                null
        );

        if(mCursor.moveToFirst()) {
            nb = mCursor.getInt(0);
        }
        mCursor.close();

        return nb;
    }

    /**************************************************************************************************/
    /*                                           MODIFICATION                                         */
    /**************************************************************************************************/


    /**
     * Modifier le status d'un element present dans la table.
     * @param id identifiant de l'element
     * @param status Nouveau status de l'element
     * @param permitEmpty si false, un element termine est supprime au lieu d'etre modifie
     * @return Nombre de ligne modifie
     */
    public int updateStatus(int id, int status, boolean permitEmpty) {

        // With permitEmpty false, a FINISH status removes the row instead of storing it. The
        // result is then 1 or 0, depending on whether a row with that id existed. Any other
        // status, or FINISH with permitEmpty true, is written in place.
        if((!permitEmpty) && (status == DOWNLOAD_STATUS_FINISH)) {
            if(deleteFile(id)) {
                return 1;
            } else {
                return 0;
            }
        } else {
            ContentValues values = new ContentValues();
            values.put(STATUS, status);

            // Returns 0 when no row has this id; no error is raised.
            return db.update(TABLE, values, ID + "=" + id, null);
        }
    }

    /**
     * Modifier le status d'un element present dans la table.
     * Un element termine est supprime.
     * @param id identifiant de l'element
     * @param status Nouveau status de l'element
     * @return Nombre de ligne modifie
     */
    public int updateStatus(int id, int status) {

        // Always deletes on FINISH, the same as the three-argument form with permitEmpty false.
        if(status == DOWNLOAD_STATUS_FINISH) {
            if(deleteFile(id)) {
                return 1;
            } else {
                return 0;
            }
        } else {
            ContentValues values = new ContentValues();
            values.put(STATUS, status);

            return db.update(TABLE, values, ID + "=" + id, null);
        }
    }

    /**
     * Passer tous les fichiers en attente ou en cours au statut annule.
     * @return Nombre de ligne modifie
     */
    public int cancelAllFileToDownload() {

        ContentValues values = new ContentValues();
        values.put(STATUS, DOWNLOAD_STATUS_CANCEL);

        // PROGRESS rows are cancelled too, so the next getFileToDownload has nothing to resume and
        // no WAIT row to start. FINISH and ERROR rows are left as they are.
        return db.update(
                TABLE,
                values,
                STATUS + " = " + DOWNLOAD_STATUS_WAIT + " OR " + STATUS + " = " + DOWNLOAD_STATUS_PROGRESS,
                null
        );
    }

    /**
     * Passer tous les fichiers en attente ou en cours au statut annule.
     * @param elementBaseId Id de groupe pour la recherche
     * @return Nombre de ligne modifie
     */
    public int cancelAllFileToDownload(int elementBaseId) {

        ContentValues values = new ContentValues();
        values.put(STATUS, DOWNLOAD_STATUS_CANCEL);

        // The parentheses keep the group filter on both the WAIT and the PROGRESS test.
        return db.update(
                TABLE,
                values,
                "(" + STATUS + " = " + DOWNLOAD_STATUS_WAIT + " OR " + STATUS + " = " + DOWNLOAD_STATUS_PROGRESS + ") AND " + GROUPID + " = " + elementBaseId,
                null
        );
    }

    /**
     * Retenter le telechargement de tous les fichiers defecteux ou annules
     * @return Nombre de ligne modifie
     */
    public int retryFileOnErrorAndCancelled() {

        // Applies to every group. Rows keep their ids, so once back in WAIT they are picked before
        // files added after them.
        ContentValues values = new ContentValues();
        values.put(STATUS, DOWNLOAD_STATUS_WAIT);

        //On repasse en attente tous les fichiers qui ont ete annules ou qui sont defecteux
        return db.update(
                TABLE,
                values,
                STATUS + " = " + DOWNLOAD_STATUS_CANCEL + " OR " + STATUS + " = " + DOWNLOAD_STATUS_ERROR,
                null
        );
    }


    /**************************************************************************************************/
    /*                                           SUPPRESSION                                          */
    /**************************************************************************************************/

    /**
     * Supprimer un fichier.
     * @param id identifiant du fichier
     * @return true si une ligne a ete supprimee
     */
    public boolean deleteFile(int id) {
        // True only when a row with this id existed.
        return db.delete(TABLE, ID + "=" + id, null) > 0;
    }

    /**
     * Supprimer tous les fichiers.
     * @return true si au moins une ligne a ete supprimee
     */
    public boolean emptyFileToDownload() {
        // Same delete as cleanDB, but it reports whether the table held any row.
        return db.delete(TABLE, null, null) > 0;
    }

    /**
     * Supprimer les fichiers d'un groupe.
     * @param elementBaseId Id de groupe pour la recherche
     * @return true si au moins une ligne a ete supprimee
     */
    public boolean emptyFileToDownload(int elementBaseId) {
        // Deletes only the given group. The two-argument form with reverse true instead keeps this
        // group and deletes all the others.
        return emptyFileToDownload(elementBaseId, false);
    }

    /**
     * Supprimer les fichiers d'un groupe.
     * @param elementBaseId Id de groupe pour la recherche
     * @param reverse inverse le report de la recherche
     * @return true si au moins une ligne a ete supprimee
     */
    public boolean emptyFileToDownload(int elementBaseId, boolean reverse) {

        //Si on veut vider tous les fichiers qui ne sont pas comprit dans elementBaseId
        if(reverse)
            return db.delete(TABLE, GROUPID + " != " + elementBaseId, null) > 0;
        else
            return db.delete(TABLE, GROUPID + " = " + elementBaseId, null) > 0;
    }

    /**
     * Supprimer les fichiers termines.
     * @return true si au moins une ligne a ete supprimee
     */
    public boolean emptyFileFinished() {
        // Applies to every group; rows only sit in FINISH when updated with permitEmpty true.
        return db.delete(TABLE, STATUS + " = " + DOWNLOAD_STATUS_FINISH, null) > 0;
    }

    /**
     * Supprimer les fichiers termines.
     * @param elementBaseId Id de groupe pour la recherche
     * @return true si au moins une ligne a ete supprimee
     */
    public boolean emptyFileFinished(int elementBaseId) {
        return db.delete(TABLE, STATUS + " = " + DOWNLOAD_STATUS_FINISH + " AND " + GROUPID + " = " + elementBaseId, null) > 0;
    }

    /**
     * Supprimer tous les fichiers qui ne sont ni en attente ni en cours.
     * @return true si au moins une ligne a ete supprimee
     * */
    public boolean emptyFileOnErrorAndCancelled() {
        // Everything that is neither WAIT nor PROGRESS is removed, which includes FINISH rows as
        // well as ERROR and CANCEL.
        return db.delete(
                TABLE,
                STATUS + " != " + DOWNLOAD_STATUS_WAIT + " AND " + STATUS + " != " + DOWNLOAD_STATUS_PROGRESS,
                null
        ) > 0;
    }

    /**
     * Compter le nombre de fichiers defecteux ou cancelled.
     * @return Le nombre de fichier defecteux ou cancelled
     */
    public int getNbFileOnErrorAndCancelled() throws SQLException {
        int nb = -1;

        // Counts ERROR and CANCEL across all groups, the same set that
        // retryFileOnErrorAndCancelled moves back to WAIT.
        Cursor mCursor = db.query(
                true,
                TABLE,
                //Colonnes a recuperer
                new String[] {"COUNT(" + ID + ")"},
                //Condition
                STATUS + " = " + DOWNLOAD_STATUS_ERROR + " OR " + STATUS + " = " + DOWNLOAD_STATUS_CANCEL,
                //Argument de la condition
                null,
                //Group by
                null,
                //Filtre sur recherche
                null,
                //Trie
                null,
                //Limit de resultat
                null
        );

        if(mCursor.moveToFirst()) {
            nb = mCursor.getInt(0);
        }
        mCursor.close();

        return nb;
    }

}
