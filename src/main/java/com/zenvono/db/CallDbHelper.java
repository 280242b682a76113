/*
 * Stores and queries Call records through the shared DbHelper and tells listeners about changes.
 * Each write delegates to DbHelper and, when the result shows a row changed, sends a local
 * broadcast with action "notification_calls_changed" and a CHANGE_* code under PARAM_CHANGE. The
 * filtered queries and deletes build one-entry condition maps on the outgoing column.
 * createRequest supplies the raw SELECT that the inherited getCursor runs.
 */
package com.zenvono.db;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvono.AppApplication;
import com.zenvono.model.Call;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallDbHelper extends CursorDbHelper {

    /**
     * Intent extra key whose int value is CHANGE_CREATE, CHANGE_UPDATE or CHANGE_DELETE.
     */
    public static final String PARAM_CHANGE = "change";

    public static final int CHANGE_CREATE = 0;
    public static final int CHANGE_UPDATE = 1;
    public static final int CHANGE_DELETE = 2;

    public Call get(Call entity) {
        return m_dbHelper.get(Call.class, entity);
    }

    public long getCount() {
        return m_dbHelper.getCount(Call.class);
    }

    public long getCount(boolean outgoing) {
        Map<String, Object> conditions = new HashMap<>();
        conditions.put(DbDefines.COLUMN_OUTGOING, outgoing);
        return m_dbHelper.getCount(Call.class, conditions);
    }

    /**
     * DbHelper.add returns nothing, so CHANGE_CREATE is broadcast whatever the insert outcome.
     */
    public void add(Call entity) {
        m_dbHelper.add(Call.class, entity);
        sendNotification(CHANGE_CREATE);
    }

    public void set(Call entity) {
        int result = m_dbHelper.set(Call.class, entity);
        // DbHelper.set returns 1 after an insert and 0 after an update, and -1 when a SQLException
        // was caught; -1 matches no case, so nothing is broadcast.
        switch (result) {
            case 0:
                sendNotification(CHANGE_UPDATE);
                break;
            case 1:
                sendNotification(CHANGE_CREATE);
                break;
        }
    }

    /**
     * DbHelper.delete reports true only when exactly one row was removed.
     */
    public void delete(Call entity) {
        if (m_dbHelper.delete(Call.class, entity))
            sendNotification(CHANGE_DELETE);
    }

    public void deleteAll(boolean outgoing) {
        Map<String, Object> conditions = new HashMap<>();
        conditions.put(DbDefines.COLUMN_OUTGOING, outgoing);
        if (m_dbHelper.deleteAll(Call.class, conditions))
            sendNotification(CHANGE_DELETE);
    }

    /**
     * Removes rows whose outgoing flag matches and whose time is strictly less than the given
     * time, e.g. time=1000 keeps a row with time 1000 but removes one with time 999.
     */
    public void deleteOlder(boolean outgoing, long time) {
        Map<String, Object> conditions = new HashMap<>();
        conditions.put(DbDefines.COLUMN_OUTGOING, outgoing);

        Map<String, Object> ltConditions = new HashMap<>();
        ltConditions.put(DbDefines.COLUMN_TIME, time);

        if (m_dbHelper.deleteAllLt(Call.class, conditions, ltConditions))
            sendNotification(CHANGE_DELETE);
    }

    public List<Call> getAll(boolean outgoing) {
        Map<String, Object> conditions = new HashMap<>();
        conditions.put(DbDefines.COLUMN_OUTGOING, outgoing);

        Map<String, Boolean> orders = new HashMap<>();
        // The Boolean is the ascending flag, so false sorts by time newest first.
        orders.put(DbDefines.COLUMN_TIME, false);

        return m_dbHelper.getAllOrdered(Call.class, conditions, orders);
    }

    private void sendNotification(int change) {
        // Receivers must register with LocalBroadcastManager for this exact action string to get
        // the change code.
        Intent intent = new Intent("notification_calls_changed");
        intent.putExtra(PARAM_CHANGE, change);
        LocalBroadcastManager.getInstance(AppApplication.getInstance()).sendBroadcast(intent);
    }

    @Override
    protected String createRequest() {
        return "SELECT "
                + DbDefines.COLUMN_OUTGOING
                + "," + DbDefines.COLUMN_TIME
                + "," + DbDefines.COLUMN_DURATION
                + "," + DbDefines.COLUMN_USER_NAME
                + "," + DbDefines.COLUMN_CONTACT_ID
                + " FROM " + DbDefines.TABLE_CALL;
    }
}
