/*
 * Stores encrypted letak blobs in the brevir.letak table, keyed by letakid, with the PDF's
 * original length beside each one. Each method gets a fresh connection from the data source and
 * closes both it and its statement in finally blocks, so nothing is held between calls.
 */
package com.cg.brevir.server.netdoserver.get.letak;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * The Postgres letak cache in brevir.letak. Each call takes and closes its own connection.
 */
public class LocalDbLetakCacheExtractor implements LocalCompositeLetakCacheExtractor.ILocalDbLetakCacheExtractor {

    private final DataSource ds;

    public LocalDbLetakCacheExtractor(DataSource ds) {
        this.ds = ds;
    }

    /**
     * Null when the letak is not cached.
     */
    @Override
    public byte[] loadFromCache(String letakId) throws SQLException {
        byte[] result = null;
        // The connection is released in the outer finally even if preparing or running the query
        // throws.
        Connection con = ds.getConnection();
        try {
            PreparedStatement st = con.prepareStatement("SELECT data FROM brevir.letak WHERE letakid=?;");
            try {
                st.setString(1, letakId);
                ResultSet rs = st.executeQuery();
                if (rs.next()) {
                    // Only the first matching row is read, and a null data column also gives null.
                    result = rs.getBytes(1);
                }
            } finally {
                st.close();
            }
        } finally {
            con.close();
        }
        return result;
    }

    /**
     * The update runs first, and a row is inserted only when none matched.
     */
    @Override
    public void updateEncryptFileInCache(String letakId, byte[] data, int originalLength) throws SQLException {
        Connection con = ds.getConnection();
        try {
            // executeUpdate returns the number of matched rows; zero means the id is new, so the
            // insert follows.
            if (execute(con, "UPDATE brevir.letak SET data=?,originallength=? WHERE letakid=?;", data, originalLength, letakId) == 0) {
                execute(con, "INSERT INTO brevir.letak (data,originallength,letakid) VALUES (?,?,?);", data, originalLength, letakId);
            }
        } finally {
            con.close();
        }
    }

    /**
     * Both statements list their parameters as data, originallength, letakid, so this one binder
     * serves both. The INSERT column list is written in that same order.
     */
    private static int execute(Connection con, String sql, byte[] data, int originalLength, String letakId) throws SQLException {
        PreparedStatement st = con.prepareStatement(sql);
        try {
            st.setBytes(1, data);
            st.setInt(2, originalLength);
            st.setString(3, letakId);
            return st.executeUpdate();
        } finally {
            st.close();
        }
    }

    @Override
    public List<String> loadLetakIds() throws SQLException {
        List<String> result = new ArrayList<>();
        Connection con = ds.getConnection();
        try {
            // Lists every cached id, in no fixed order; the full refresh goes through these.
            PreparedStatement st = con.prepareStatement("SELECT letakid FROM brevir.letak;");
            try {
                ResultSet rs = st.executeQuery();
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            } finally {
                st.close();
            }
        } finally {
            con.close();
        }
        return result;
    }
}
