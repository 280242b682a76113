package com.j256.ormlite.jdbc.spring;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * Spring-friendly Dao factory bean.
 */
public class DaoFactory {

	/**
	 * Create a Dao object for this connection source and class. This is a pass through to wrap the call to
	 * {@link DaoManager#createDao(ConnectionSource, Class)}.
	 */
	public static <T, ID> Dao<T, ID> createDao(ConnectionSource connectionSource, Class<T> clazz) throws SQLException {
		// Static so a container can call it as a factory method without creating a DaoFactory; any
		// SQLException from DaoManager passes straight to the caller.
		return DaoManager.createDao(connectionSource, clazz);
	}

	/**
	 * Create a Dao object for the connection source and table-config. This is a pass through to wrap the call to
	 * {@link DaoManager#createDao(ConnectionSource, DatabaseTableConfig)}.
	 */
	public static <T, ID> Dao<T, ID> createDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig)
			throws SQLException {
		// Same pass-through as the class-based variant, but the table layout comes from the given
		// config rather than from annotations on the class.
		return DaoManager.createDao(connectionSource, tableConfig);
	}
}
