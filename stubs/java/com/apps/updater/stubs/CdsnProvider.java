/*
 * Answers any query, whatever its URI or arguments, with one row whose "_value" holds the
 * "stub.cdsn" system property or a fixed default.
 */
package com.apps.updater.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the box platform's customer provider (content://com.dt.tv.provider/customer/cdsn):
 * one row whose "_value" is the box's CDSN, taken from the system property "stub.cdsn".
 */
public class CdsnProvider extends ContentProvider {
    public static final String AUTHORITY = "com.dt.tv.provider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_value"});
        cursor.addRow(new Object[]{System.getProperty("stub.cdsn", "46583565307")});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
