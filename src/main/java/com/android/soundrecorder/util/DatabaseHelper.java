/*
 * Keeps the mark table in a SQLite database through OrmLite. getInstance builds one helper on its
 * first call and returns that same helper afterwards, and getMarkDao likewise creates the MarkBean
 * DAO once and caches it, so all callers share both.
 */
package com.android.soundrecorder.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.soundrecorder.bean.MarkBean;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The marks database, one shared instance on the application context.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static DatabaseHelper instance;
    private Dao<MarkBean, Integer> markDao;

    private DatabaseHelper(Context context) {
        super(context, "soundrecorder_marks.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so an activity passed in
            // is not held by the static instance.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, MarkBean.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
            int oldVersion, int newVersion) {
        try {
            // Any version change drops the mark table, losing its rows, and rebuilds it empty
            // through onCreate.
            TableUtils.dropTable(connectionSource, MarkBean.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public synchronized Dao<MarkBean, Integer> getMarkDao() throws SQLException {
        // The lazy check runs under the lock, so two threads can't each create a DAO.
        if (markDao == null) {
            markDao = getDao(MarkBean.class);
        }
        return markDao;
    }
}
