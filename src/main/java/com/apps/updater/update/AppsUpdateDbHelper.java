/*
 * Keeps a local SQLite table of update download records, one row per inserted UpdatePojo, holding
 * version, server location, download id, downloaded and unzipped file paths, status and reason.
 * Rows are inserted from an UpdatePojo, looked up by version or by download id and rebuilt into an
 * UpdatePojo, and then changed over time. Updates by version set status, reason and download id;
 * updates by download id set status, reason and downloaded path, or the unzipped path. Rows can be
 * deleted by either key. Lookups return only the first matching row, or null.
 */
package com.apps.updater.update;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppsUpdateDbHelper extends SQLiteOpenHelper {
    private static String TAG = "DbHelper";
    /**
     * These fixed values are used by both constructors. Raising the version triggers onUpgrade,
     * which drops every stored row.
     */
    public static String DATA_BASE_NAME = "appsUpdateDB";
    public static int DATA_BASE_VERSION = 1;

    /**
     * The name and version arguments are ignored; the fixed name and version above are always
     * passed to the superclass.
     */
    public AppsUpdateDbHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATA_BASE_NAME, factory, DATA_BASE_VERSION);
    }

    public AppsUpdateDbHelper(Context applicationContext) {
        super(applicationContext, DATA_BASE_NAME, null, DATA_BASE_VERSION);
    }

    public static final String TABLE_NAME = "AppsUpdateHistory";
    public static final String ID_COLUMN = "_id";
    public static final String VERSION_COLUMN = "version";
    public static final String SERVER_LOCATION_COLUMN = "server_address";
    public static final String MANDATORY_COLUMN = "mandatory";
    public static final String DESCRIPTION_COLUMN = "desc";
    public static final String DOWNLOAD_ID_COLUMN = "download_id";
    public static final String FILE_DOWNLOADED_PATH_COLUMN = "fileDownloadedPath";
    public static final String STATUS_COLUMN = "status";
    public static final String REASON_COLUMN = "reason";
    public static final String UNZIPPED_PATH_COLUMN = "unZip";

    /**
     * Create a history table
     */
    private static final String CREATE_TABLE_QUERY = "Create table " + TABLE_NAME + " ( "
            + ID_COLUMN + "  INTEGER PRIMARY KEY AUTOINCREMENT, "
            + VERSION_COLUMN + " TEXT ,"
            + SERVER_LOCATION_COLUMN + " TEXT, "
            + MANDATORY_COLUMN + " INTEGER, "
            + DESCRIPTION_COLUMN + " TEXT, "
            + DOWNLOAD_ID_COLUMN + " INTEGER, "
            + FILE_DOWNLOADED_PATH_COLUMN + " TEXT, "
            + STATUS_COLUMN + " INTEGER, "
            + REASON_COLUMN + " INTEGER, "
            + UNZIPPED_PATH_COLUMN + " TEXT "
            + "); ";

    /**
     * Projection used by both lookups. The lookups resolve column indexes by name, so the order of
     * this array does not matter to them.
     */
    public static final String[] COLUMNS_ARRAY = {ID_COLUMN, VERSION_COLUMN,
            SERVER_LOCATION_COLUMN, MANDATORY_COLUMN, DESCRIPTION_COLUMN,
            DOWNLOAD_ID_COLUMN, FILE_DOWNLOADED_PATH_COLUMN, STATUS_COLUMN,
            REASON_COLUMN, UNZIPPED_PATH_COLUMN};

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_QUERY);
    }

    /**
     * Any version change drops the table and recreates it empty, so stored history is discarded
     * rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }


    /**
     * Each call inserts a new row. No column besides _id is unique, so inserting the same version
     * twice gives two rows, and the lookups then return only the first. The database is closed
     * after the insert.
     */
    public void addVersionDetailsToDB(UpdatePojo obj) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(VERSION_COLUMN, obj.getVersion());
        values.put(SERVER_LOCATION_COLUMN, obj.getServerDownloadURL());
        values.put(MANDATORY_COLUMN, obj.getIsMandatory());
        values.put(DESCRIPTION_COLUMN, obj.getDescription());
        values.put(DOWNLOAD_ID_COLUMN, obj.getDownloadID());
        values.put(FILE_DOWNLOADED_PATH_COLUMN, obj.getFileDownLoadedPath());
        values.put(STATUS_COLUMN, obj.getStatus());
        values.put(REASON_COLUMN, obj.getReason());
        values.put(UNZIPPED_PATH_COLUMN, obj.getUnZippedPath());

        db.insert(TABLE_NAME, null, values);
        db.close();
    }


    /**
     * Returns null when no row has this version; otherwise builds an UpdatePojo from the first
     * matching row only.
     */
    public UpdatePojo getUpdateObjectForVersion(String version) {
        SQLiteDatabase db = this.getReadableDatabase();
        UpdatePojo dataObject = null;
        String selection = VERSION_COLUMN + "=?";
        Cursor cursor = db.query(TABLE_NAME, COLUMNS_ARRAY, selection,
                new String[]{version}, null, null, null, null);
        // A null cursor and an empty result are handled alike, leaving dataObject null.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            final int versionColumnIndex = cursor
                    .getColumnIndex(VERSION_COLUMN);
            final int mandatoryColumnIndex = cursor
                    .getColumnIndex(MANDATORY_COLUMN);
            final int serverLocationColumnIndex = cursor
                    .getColumnIndex(SERVER_LOCATION_COLUMN);
            final int descColumnIndex = cursor
                    .getColumnIndex(DESCRIPTION_COLUMN);
            final int dowLoadIdColumnIndex = cursor
                    .getColumnIndex(DOWNLOAD_ID_COLUMN);
            final int fileDowLoadPathColumnIndex = cursor
                    .getColumnIndex(FILE_DOWNLOADED_PATH_COLUMN);

            final int statusColumnIndex = cursor
                    .getColumnIndex(STATUS_COLUMN);
            final int reasonColumnIndex = cursor
                    .getColumnIndex(REASON_COLUMN);
            final int unzippedPathIndex = cursor.getColumnIndex(UNZIPPED_PATH_COLUMN);

            // The constructor takes its arguments in a different order from the table's columns:
            // version, description, mandatory, file path, download id, server location, unzipped
            // path, status, reason. A new column must be added in both places.
            dataObject = new UpdatePojo(
                    cursor.getString(versionColumnIndex),
                    cursor.getString(descColumnIndex),
                    cursor.getInt(mandatoryColumnIndex),
                    cursor.getString(fileDowLoadPathColumnIndex),
                    cursor.getInt(dowLoadIdColumnIndex),
                    cursor.getString(serverLocationColumnIndex),
                    cursor.getString(unzippedPathIndex),
                    cursor.getInt(statusColumnIndex),
                    cursor.getInt(reasonColumnIndex)
            );

            Log.e(TAG, dataObject.toString());
        }

        // The cursor is closed on both paths; the readable database stays open.
        if (cursor != null) {
            cursor.close();
        }

        return dataObject;
    }

    /**
     * Uses the same mapping as the version lookup, but selects by download id passed as text. For
     * example, id 42 becomes the argument "42", which matches the INTEGER column through SQLite's
     * type affinity.
     */
    public UpdatePojo getUpdateObjectForDownloadID(int downloadID) {
        SQLiteDatabase db = this.getReadableDatabase();
        UpdatePojo dataObject = null;
        String selection = DOWNLOAD_ID_COLUMN + "=?";
        Cursor cursor = db.query(TABLE_NAME, COLUMNS_ARRAY, selection,
                new String[]{String.valueOf(downloadID)}, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            final int versionColumnIndex = cursor
                    .getColumnIndex(VERSION_COLUMN);
            final int mandatoryColumnIndex = cursor
                    .getColumnIndex(MANDATORY_COLUMN);
            final int serverLocationColumnIndex = cursor
                    .getColumnIndex(SERVER_LOCATION_COLUMN);
            final int descColumnIndex = cursor
                    .getColumnIndex(DESCRIPTION_COLUMN);
            final int dowLoadIdColumnIndex = cursor
                    .getColumnIndex(DOWNLOAD_ID_COLUMN);
            final int fileDowLoadPathColumnIndex = cursor
                    .getColumnIndex(FILE_DOWNLOADED_PATH_COLUMN);

            final int statusColumnIndex = cursor
                    .getColumnIndex(STATUS_COLUMN);
            final int reasonColumnIndex = cursor
                    .getColumnIndex(REASON_COLUMN);

            final int unzippedPathIndex = cursor.getColumnIndex(UNZIPPED_PATH_COLUMN);
            dataObject = new UpdatePojo(
                    cursor.getString(versionColumnIndex),
                    cursor.getString(descColumnIndex),
                    cursor.getInt(mandatoryColumnIndex),
                    cursor.getString(fileDowLoadPathColumnIndex),
                    cursor.getInt(dowLoadIdColumnIndex),
                    cursor.getString(serverLocationColumnIndex),
                    cursor.getString(unzippedPathIndex),
                    cursor.getInt(statusColumnIndex),
                    cursor.getInt(reasonColumnIndex)
            );

            Log.e(TAG, dataObject.toString());
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }



        return dataObject;
    }


    /**
     * Sets status, reason and download id on every row with this version and returns how many rows
     * changed, 0 when none match. A null version throws IllegalArgumentException before the
     * database is opened.
     */
    public int update(String version, int status, int reason, long downloadId) {


        if (version == null)
            throw new IllegalArgumentException(
                    "update : Parameter is null ");
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(STATUS_COLUMN, status);
        contentValues.put(REASON_COLUMN, reason);
        // Stores the id under which the download-id updates, lookups and deletes find this row
        // later.
        contentValues.put(DOWNLOAD_ID_COLUMN, downloadId);

        return db.update(TABLE_NAME, contentValues, VERSION_COLUMN + " = ?", new String[]{version});
    }


    /**
     * Matches on download id, so it only reaches rows that already hold that id. Returns the
     * number of rows changed.
     */
    public int updateBasedOnDownloadId(long id, int status, int reason, String fileDownloadedPath) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(STATUS_COLUMN, status);
        contentValues.put(REASON_COLUMN, reason);
        contentValues.put(FILE_DOWNLOADED_PATH_COLUMN, fileDownloadedPath);

        return db.update(TABLE_NAME, contentValues, DOWNLOAD_ID_COLUMN + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Sets only the unzipped path, leaving status and reason as they are, and returns the count of
     * changed rows.
     */
    public int updateUnZippedPathBasedOnDownloadId(long id, String unzippedAPKPath) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(UNZIPPED_PATH_COLUMN, unzippedAPKPath);

        return db.update(TABLE_NAME, contentValues, DOWNLOAD_ID_COLUMN + " = ?", new String[]{String.valueOf(id)});
    }


    /**
     * Removes every row with this version, not just the first, then closes the database.
     */
    public void deleteBasedOnVersion(String version) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, VERSION_COLUMN + " = ?",
                new String[]{version});
        db.close();
    }

    /**
     * Removes every row holding this download id, then closes the database.
     */
    public void deleteBasedOnDownloadId(int downloadID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, DOWNLOAD_ID_COLUMN + " = ?",
                new String[]{String.valueOf(downloadID)});
        db.close();
    }


    /**
     * Counts by loading all rows into a cursor and reading its size; the count is also logged.
     */
    public int getCount() {
        String countQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        Log.e(TAG, "Count : " + count);
        return count;
    }
}
