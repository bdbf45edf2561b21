/*
 * Builds a SQLite data source by prefixing the path with jdbc:sqlite:; nothing is opened until a
 * connection is requested.
 */
package com.cg.brevir.server.dbresolution;

import javax.sql.DataSource;

import org.sqlite.SQLiteDataSource;

/**
 * Opens db3 (SQLite) files.
 */
public class Db3Manipulator {

    public static DataSource getDb3DataSource(String path) {
        SQLiteDataSource result = new SQLiteDataSource();
        result.setUrl("jdbc:sqlite:" + path);
        return result;
    }
}
