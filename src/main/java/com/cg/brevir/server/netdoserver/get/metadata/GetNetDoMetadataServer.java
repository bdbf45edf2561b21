/*
 * Works with any DataSource: each call opens a connection, selects all rows of the named table and
 * copies them into ordered maps. The statement and connection are closed in finally blocks.
 */
package com.cg.brevir.server.netdoserver.get.metadata;

import com.cg.brevir.server.netdoserver.IGetNetDoServer;
import com.cg.brevir.server.netdoserver.get.obj.GetRequest;
import com.cg.brevir.server.netdoserver.get.obj.GetResponse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads every row of the requested table from its data source: a SQLite metadata db3, or Postgres
 * with currentSchema=brevir.
 */
public class GetNetDoMetadataServer implements IGetNetDoServer {

    private static final Logger log = LoggerFactory.getLogger(GetNetDoMetadataServer.class);

    private final DataSource ds;

    public GetNetDoMetadataServer(DataSource ds) {
        this.ds = ds;
    }

    @Override
    public GetResponse invoke(GetRequest input) throws SQLException {
        log.info(String.format("+invoke|%s", input.getTable()));
        List<Map<String, Object>> rows = new ArrayList<>();
        Connection con = ds.getConnection();
        try {
            Statement st = con.createStatement();
            try {
                // The name is quoted as an identifier and any double quote inside it is doubled,
                // so a"b is sent as "a""b" and stays one name. In Postgres, quoting also keeps the
                // name's case.
                ResultSet rs = st.executeQuery("SELECT * FROM \"" + input.getTable().replace("\"", "\"\"") + "\"");
                ResultSetMetaData metaData = rs.getMetaData();
                while (rs.next()) {
                    // LinkedHashMap keeps the select's column order. If two columns share a label,
                    // the map keeps the later value.
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        // getColumnLabel returns the alias if there is one, and getObject returns
                        // the driver's Java type for each value.
                        row.put(metaData.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            } finally {
                st.close();
            }
        } finally {
            con.close();
        }
        GetResponse result = new GetResponse(rows);
        log.info(String.format("-invoke|%s|%d", input.getTable(), rows.size()));
        return result;
    }
}
