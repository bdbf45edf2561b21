/*
 * Loads the key/value table brevir.manifest into a map and wraps it in a ManifestAdaptor. The
 * static overload works on a connection the caller owns and leaves it open; the instance overload
 * takes its own connection from the data source.
 */
package com.cg.brevir.grinder;

import com.cg.brevir.grinder.adaptor.ManifestAdaptor;
import com.cg.brevir.server.netdoserver.get.metadata.IPgMetadataResolver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Reads every property of brevir.manifest into a ManifestAdaptor.
 */
public class PgMetadataResolver implements IPgMetadataResolver
{
    private final DataSource ds;

    public PgMetadataResolver(DataSource ds)
    {
        this.ds = ds;
    }

    public static ManifestAdaptor extractProperties(Connection con) throws SQLException
    {
        final Map<String, String> properties = new HashMap<>();
        final Statement statement = con.createStatement();
        try
        {
            final ResultSet rs = statement.executeQuery("SELECT property,value FROM brevir.manifest;");
            while(rs.next())
            {
                // A property that appears twice keeps the value of the last row read, and without
                // ORDER BY that row is not fixed.
                properties.put(rs.getString(1), rs.getString(2));
            }
        }
        finally
        {
            // Under JDBC, closing the statement also closes its result set.
            statement.close();
        }
        final ManifestAdaptor result = new ManifestAdaptor(properties);
        return result;
    }

    /**
     * Uses its own connection from the data source and always closes it.
     */
    @Override
    public ManifestAdaptor extractProperties() throws SQLException
    {
        final Connection con = ds.getConnection();
        final ManifestAdaptor result;
        try
        {
            result = extractProperties(con);
        }
        finally
        {
            con.close();
        }
        return result;
    }
}
