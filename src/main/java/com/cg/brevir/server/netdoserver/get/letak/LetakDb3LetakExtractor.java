/*
 * Reads the data column of the letak table from a db3 database chosen by source. The static create
 * resolves the file name for the source and the LETAK type. It returns an extractor over a
 * DataSource only when that file exists and returns null otherwise, so callers must check the
 * result. loadFromDb3 opens one connection per call and closes it before returning.
 */
package com.cg.brevir.server.netdoserver.get.letak;

import cg.cz.IWarPathResolver;

import com.cg.brevir.server.Db3SourceEnum;
import com.cg.brevir.server.dbresolution.Db3DatabaseSourcePathResolver;
import com.cg.brevir.server.dbresolution.Db3Manipulator;
import com.cg.brevir.server.dbresolution.obj.Db3TypeEnum;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.compressors.CompressorException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class LetakDb3LetakExtractor {

    private static final Logger log = LoggerFactory.getLogger(LetakDb3LetakExtractor.class);

    DataSource ds;

    /**
     * Only keeps the DataSource; no connection is opened until loadFromDb3.
     */
    public LetakDb3LetakExtractor(DataSource ds) {
        log.info(String.format("+LetakDb3BrevirMimeLoader|%s", ds));
        this.ds = ds;
        log.info(String.format("-LetakDb3BrevirMimeLoader|%s", ds));
    }

    public static LetakDb3LetakExtractor create(Db3SourceEnum source, IWarPathResolver warPathResolver) {
        log.info(String.format("+create|%s|%s", source, warPathResolver));
        LetakDb3LetakExtractor result;
        String db3LetakPath = Db3DatabaseSourcePathResolver.generateFileName(warPathResolver, source, Db3TypeEnum.LETAK);
        log.debug(String.format("db3LetakPath|%s", db3LetakPath));
        File db3File = new File(db3LetakPath);
        // File existence is checked only here, not again on each load.
        if (db3File.exists()) {
            DataSource ds = Db3Manipulator.getDb3DataSource(db3LetakPath);
            result = new LetakDb3LetakExtractor(ds);
        } else {
            result = null;
        }
        log.info(String.format("-create|%s|%s|%s", source, warPathResolver, result));
        return result;
    }

    public byte[] loadFromDb3(String letakId) throws IOException, InvalidCipherTextException, CompressorException, SQLException, ParserConfigurationException, SAXException {
        log.info(String.format("+loadFromDb3|%s", letakId));
        byte[] result;
        // The connection, statement and result set are each closed in a finally block, in reverse
        // order of opening, so they are released even when a query step throws.
        Connection con = ds.getConnection();
        try {
            String sql = "SELECT data FROM letak where letakId=?";
            PreparedStatement st = con.prepareStatement(sql);
            try {
                // The id is lowercased before matching, so "ABC" and "abc" look up the same key. A
                // null id throws NullPointerException here.
                st.setString(1, letakId.toLowerCase());
                ResultSet rs = st.executeQuery();
                try {
                    // Only the first matching row is used, and no matching row yields null.
                    if (rs.next()) {
                        result = rs.getBytes(1);
                    } else {
                        result = null;
                    }
                } finally {
                    rs.close();
                }
            } finally {
                st.close();
            }
        } finally {
            con.close();
        }
        log.info(String.format("-loadFromDb3|%s|%d", letakId, result == null ? null : result.length));
        return result;
    }
}
