/*
 * Base for helpers that expose a raw Cursor: getCursor runs whatever SQL the subclass returns from
 * createRequest on a readable database through the inherited DbHelper. combine builds
 * "table.column" names for such SQL, and notifyChange posts a ContentResolver change notice for a
 * Uri.
 */
package com.zenvono.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

abstract class CursorDbHelper extends WrapperDbHelper {

    public Cursor getCursor() {
        String request = createRequest();
        return m_dbHelper.getCursor(request);
    }

    protected abstract String createRequest();

    protected String combine(String table, String column) {
        return table + "." + column;
    }

    protected void notifyChange(Uri uri) {
        ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.notifyChange(uri, null);
    }
}
