/*
 * OrmLite helper for weipai.db that creates the tables for its four entity classes when the
 * database is first created.
 */
package com.baidu.weipai.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: drafts, inbox messages, likes and download progress.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "weipai.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        // Passing null means the default cursor factory is used. The version number is what
        // decides whether onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource source) {
        try {
            TableUtils.createTable(source, DraftEvent.class);
            TableUtils.createTable(source, Message.class);
            TableUtils.createTable(source, SupportEvent.class);
            TableUtils.createTable(source, DownloadHistory.class);
        } catch (SQLException e) {
            // onCreate cannot throw the checked SQLException, so a table that fails to be created
            // aborts the first open as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVersion, int newVersion) {
        // only version 1 exists
    }
}
