/*
 * Table and column names used both in CallDbHelper's raw SELECT and as keys in the condition and
 * order maps that DbHelper turns into ORMLite clauses, so they must equal the column names mapped
 * for Call.
 */
package com.zenvono.db;

public class DbDefines {
    public static final String TABLE_CALL = "call";

    public static final String COLUMN_OUTGOING = "outgoing";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_USER_NAME = "user_name";
    public static final String COLUMN_DISPLAY_NAME = "display_name";
    public static final String COLUMN_CONTACT_ID = "contact_id";
}
