/*
 * Gives each helper instance its own DbHelper, built from the application context when the
 * instance is created, and closes it in finalize when the wrapper is garbage-collected.
 */
package com.zenvono.db;

import android.content.Context;

import com.zenvono.AppApplication;

class WrapperDbHelper {

    final DbHelper m_dbHelper = new DbHelper(getContext());

    @Override
    protected void finalize() throws Throwable {
        m_dbHelper.close();
        super.finalize();
    }

    protected Context getContext() {
        return AppApplication.getInstance();
    }
}
