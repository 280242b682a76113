/*
 * ORMLite open helper for "database.db" that creates the Call table on first creation. Its generic
 * methods take an entity class, get that class's DAO and turn maps into where clauses, each entry
 * becoming an eq term (or lt in deleteAllLt) and each order entry an orderBy. Every method catches
 * SQLException, prints the stack trace and returns a neutral value, 0, null, false, -1 or an empty
 * list, so callers never see the exception and must read these values instead.
 */
package com.zenvono.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zenvono.model.Call;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DbHelper extends OrmLiteSqliteOpenHelper {

    private static final String LOG_TAG = "DbHelper";

    private static final String DATABASE_NAME = "database.db";
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Runs only when the database file is first created.
            TableUtils.createTable(connectionSource, Call.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    /**
     * Runs the SQL with no bound arguments; the caller receives the open Cursor and is responsible
     * for closing it.
     */
    Cursor getCursor(String rawRequest) {
        return getReadableDatabase().rawQuery(rawRequest, null);
    }

    protected <T> long getCount(Class<T> dataClass) {
        long count = 0;

        try {
            Dao<T, Object> dao = getDao(dataClass);
            count = dao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    protected <T> long getCount(Class<T> dataClass, Map<String, Object> conditions) {
        long count = 0;

        try {
            Dao<T, Object> dao = getDao(dataClass);
            QueryBuilder<T, Object> query = dao.queryBuilder();
            // setCountOf turns the query into a COUNT, which dao.countOf(PreparedQuery) requires.
            query.setCountOf(true);
            Where<T, Object> where = query.where();

            for (Map.Entry<String, Object> entryCondition : conditions.entrySet())
                where.eq(entryCondition.getKey(), entryCondition.getValue());

            count = dao.countOf(query.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    protected <T> T get(Class<T> dataClass, T entity) {
        T storedEntity = null;
        try {
            Dao<T, Object> dao = getDao(dataClass);
            // Looks up the row with the same id as the given entity; the result stays null when
            // none exists or the query throws.
            storedEntity = dao.queryForSameId(entity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return storedEntity;
    }

    protected <T> int set(Class<T> dataClass, T entity) {
        try {
            Dao<T, Object> dao = getDao(dataClass);
            CreateOrUpdateStatus status = dao.createOrUpdate(entity);
            // CallDbHelper.set switches on this value: 1 inserted, 0 updated, and -1 below after a
            // SQLException.
            return status.isCreated() ? 1 : 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    protected <T> void add(Class<T> dataClass, T entity) {
        try {
            // For Call only, a null displayName is replaced by userName and duration is reset to
            // 0; this changes the object the caller passed in.
            if (dataClass == Call.class) {
                Call call = (Call) entity;
                if (call.displayName == null) {
                    call.displayName = call.userName;
                    call.duration = 0;
                }
                entity = (T) call;
            }
            final Dao<T, Object> dao = getDao(dataClass);
            dao.create(entity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    protected <T> boolean delete(Class<T> dataClass, T entity) {
        boolean result = false;

        try {
            Dao<T, Object> dao = getDao(dataClass);
            int count = dao.delete(entity);
            // True only for a single removed row; zero rows or an exception give false.
            result = (count == 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    protected <T> void deleteAll(Class<T> dataClass) {
        try {
            TableUtils.clearTable(getConnectionSource(), dataClass);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    protected <T> boolean deleteAll(Class<T> dataClass, Map<String, Object> conditions) {
        boolean result = false;

        try {
            Dao<T, Object> dao = getDao(dataClass);
            DeleteBuilder<T, Object> deleteBuilder = dao.deleteBuilder();

            Where<T, Object> where = deleteBuilder.where();
            for (Map.Entry<String, Object> entryCondition : conditions.entrySet())
                where.eq(entryCondition.getKey(), entryCondition.getValue());

            // delete() returns the number of rows removed, so any match gives true.
            result = deleteBuilder.delete() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    protected <T> boolean deleteAllLt(Class<T> dataClass, Map<String, Object> conditions, Map<String, Object> ltConditions) {
        boolean result = false;

        try {
            Dao<T, Object> dao = getDao(dataClass);
            DeleteBuilder<T, Object> deleteBuilder = dao.deleteBuilder();

            Where<T, Object> where = deleteBuilder.where();
            for (Map.Entry<String, Object> entryCondition : conditions.entrySet())
                where.eq(entryCondition.getKey(), entryCondition.getValue());
            where.and();
            for (Map.Entry<String, Object> entryCondition : ltConditions.entrySet())
                where.lt(entryCondition.getKey(), entryCondition.getValue());

            result = deleteBuilder.delete() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    protected <T> List<T> getAll(Class<T> dataClass) {
        List<T> list = null;
        try {
            Dao<T, Object> dao = getDao(dataClass);
            list = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // An exception leaves list null, so callers always get a list, empty on failure.
        return list != null ? list : new ArrayList<T>();
    }

    protected <T> List<T> getAll(Class<T> dataClass, Map<String, Object> conditions) {
        List<T> list = null;
        try {
            Dao<T, Object> dao = getDao(dataClass);
            // Matches each map entry as column = value, with values passed as select arguments.
            list = dao.queryForFieldValuesArgs(conditions);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list != null ? list : new ArrayList<T>();
    }

    protected <T> List<T> getAllOrdered(Class<T> dataClass, Map<String, Object> conditions, Map<String, Boolean> orders) {
        List<T> list = null;
        try {
            Dao<T, Object> dao = getDao(dataClass);
            QueryBuilder<T, Object> queryBuilder = dao.queryBuilder();

            // A null conditions map means no where clause, but orders is iterated unconditionally
            // and must be non-null.
            if (conditions != null) {
                Where<T, Object> where = queryBuilder.where();
                for (Map.Entry<String, Object> entryCondition : conditions.entrySet())
                    where.eq(entryCondition.getKey(), entryCondition.getValue());
            }

            for (Map.Entry<String, Boolean> entryOrder : orders.entrySet())
                queryBuilder.orderBy(entryOrder.getKey(), entryOrder.getValue());

            list = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list != null ? list : new ArrayList<T>();
    }

    protected <T> void setAll(Class<T> dataClass, List<T> list) {
        try {
            Dao<T, Object> dao = getDao(dataClass);
            // The table is cleared before inserting, so if a create throws midway the table holds
            // only the entities inserted before it.
            TableUtils.clearTable(getConnectionSource(), dataClass);
            for (T entity : list)
                dao.create(entity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
