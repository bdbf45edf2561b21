/*
 * Test helpers for the Postgres database set by the BREVIR_PG_* variables. One helper empties the
 * brevir tables, one runs statements, and one turns a query result into a single string for
 * assertions.
 */
package com.cg.brevir;

import com.cg.brevir.example.BrevirExample;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringJoiner;

import javax.sql.DataSource;

/**
 * Test helper: the PostgreSQL database of bin/start-postgres.sh, emptied, and plain SQL on any data source.
 */
public class TestDb {

    public static DataSource emptyPg() throws SQLException {
        DataSource result = BrevirExample.pgDataSource();
        // All three tables are emptied in one statement before the data source is returned.
        execute(result, "TRUNCATE brevir.kl, brevir.manifest, brevir.letak");
        return result;
    }

    public static void execute(DataSource ds, String... statements) throws SQLException {
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            for (String sql : statements) {
                // The statements run in order on one Statement; the first failure throws, and the
                // remaining statements are skipped.
                st.execute(sql);
            }
        }
    }

    /**
     * Rows joined by ';', columns by '|'.
     */
    public static String query(DataSource ds, String sql) throws SQLException {
        StringJoiner result = new StringJoiner(";");
        try (Connection con = ds.getConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringJoiner row = new StringJoiner("|");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A null value appears as the text null, so a row (1, NULL) gives 1|null.
                    row.add(rs.getString(i));
                }
                result.add(row.toString());
            }
        }
        return result.toString();
    }
}
