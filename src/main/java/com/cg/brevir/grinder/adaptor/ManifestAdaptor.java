/*
 * Reads and writes named properties kept as property/value rows in the brevir.manifest table.
 * Instances wrap an already loaded property map, and derive from it the schema version, the local
 * version and the time left until the next update attempt. The static methods write to the
 * database directly, and setProperty tries an update, inserting only when no row matched.
 * updateLastUpdateAttempt records the current time and then reloads the map through
 * PgMetadataResolver, so its result reflects the write.
 */
package com.cg.brevir.grinder.adaptor;

import com.cg.brevir.grinder.DateTimeSupport;
import com.cg.brevir.grinder.PgMetadataResolver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestAdaptor
{
    public final static String LOCAL_VERSION_PROPERTY = "brevirlocalversion";
    public final static String LAST_UPDATE_ATTEMPT = "brevirlastupdateattempt";
    private static final Logger log = LoggerFactory.getLogger(ManifestAdaptor.class);

    private final Map<String, String> properties;

    public ManifestAdaptor(Map<String, String> properties)
    {
        this.properties = properties;
    }

    /**
     * The timestamp uses the local clock without a zone, formatted by DateTimeSupport.
     * getBrevirNextUpdateAttemptDuration parses that same format back.
     */
    public static ManifestAdaptor updateLastUpdateAttempt(Connection con) throws SQLException
    {
        String propertyName = LAST_UPDATE_ATTEMPT;
        LocalDateTime now = LocalDateTime.now();
        String propertyValue = DateTimeSupport.localDateTimeToDateTimeString(now);
        setProperty(con, propertyName, propertyValue);
        final ManifestAdaptor result = PgMetadataResolver.extractProperties(con);
        return result;
    }

    /**
     * Stores the "version|epoch" form that getBrevirLocalVersion parses back.
     */
    public static void updateLocalVersion(Connection con, BrevirLocalVersion localVersion) throws SQLException
    {
        String propertyName = LOCAL_VERSION_PROPERTY;
        String propertyValue = localVersion.toString();
        setProperty(con, propertyName, propertyValue);
    }

    /**
     * An existing row gets the new value and a missing row is created, so callers need not know
     * whether the property exists.
     */
    private static void setProperty(Connection con, String propertyName, String propertyValue) throws SQLException
    {
        final int updateCount = updateProperty(con, propertyName, propertyValue);
        if(updateCount == 0)
        {
            insertProperty(con, propertyName, propertyValue);
        }
    }

    private static void insertProperty(Connection con, String propertyName, String propertyValue) throws SQLException
    {
        final String sql = "INSERT INTO brevir.manifest (property,value) VALUES (?,?);";
        final PreparedStatement preparedStatement = con.prepareStatement(sql);
        try
        {
            preparedStatement.setString(1, propertyName);
            preparedStatement.setString(2, propertyValue);
            preparedStatement.executeUpdate();
        }
        finally
        {
            preparedStatement.close();
        }
    }

    private static int updateProperty(Connection con, String propertyName, String propertyValue) throws SQLException
    {
        final String sql = "UPDATE brevir.manifest SET value=? WHERE property=?;";
        final PreparedStatement preparedStatement = con.prepareStatement(sql);
        final int result;
        try
        {
            preparedStatement.setString(1, propertyValue);
            preparedStatement.setString(2, propertyName);
            result = preparedStatement.executeUpdate();
        }
        finally
        {
            preparedStatement.close();
        }
        return result;
    }

    /**
     * Opens its own connection from the data source and closes it even if the delete fails.
     * Removing the row makes getBrevirNextUpdateAttemptDuration fall back to its default of one
     * month ago, which yields a negative duration.
     */
    public static void resetLastUpdateAttempt(DataSource ds) throws SQLException
    {
        final Connection con = ds.getConnection();
        try
        {
            deleteProperty(con, LAST_UPDATE_ATTEMPT);
        }
        finally
        {
            con.close();
        }
    }

    private static void deleteProperty(Connection con, String propertyName)throws SQLException
    {
        final String sql = "DELETE FROM brevir.manifest WHERE property=?;";
        final PreparedStatement preparedStatement = con.prepareStatement(sql);
        try
        {
            preparedStatement.setString(1, propertyName);
            preparedStatement.executeUpdate();
        }
        finally
        {
            preparedStatement.close();
        }
    }



    /**
     * A missing schemaVersion reads as 0. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getSchemaVesion()
    {
        final String schemaVersion = properties.getOrDefault("schemaVersion", "0");
        final int result = Integer.parseInt(schemaVersion);
        return result;
    }

    /**
     * A missing property parses as an empty version with epoch 0, which compareTo orders below any
     * version built with the public constructor.
     */
    public BrevirLocalVersion getBrevirLocalVersion()
    {
        final String serializedString = properties.getOrDefault(LOCAL_VERSION_PROPERTY, "");
        final BrevirLocalVersion result = BrevirLocalVersion.parse(serializedString);
        return result;
    }

    /**
     * Returns the time from now until 24 hours after the last recorded attempt; a negative result
     * means the next attempt is overdue. For example, an attempt recorded at 08:00 and read at
     * 14:00 the same day gives 18 hours. A missing value defaults to one month ago, so it always
     * gives a negative duration.
     */
    public Duration getBrevirNextUpdateAttemptDuration()
    {
        log.info(String.format("+getBrevirNextUpdateAttemptDuration"));
        final String value = properties.getOrDefault(LAST_UPDATE_ATTEMPT,
                DateTimeSupport.localDateTimeToDateTimeString(LocalDateTime.now().minusMonths(1)));
        log.info(String.format("LAST_UPDATE_ATTEMPT|%s", value));

        final LocalDateTime lastUpdate = DateTimeSupport.dateTimeStringToLocalDateTime(value);
        log.info(String.format("lastUpdate|%s", lastUpdate));

        final LocalDateTime nextUpdate = lastUpdate.plusHours(24);
        log.info(String.format("nextUpdate|%s", nextUpdate));

        final LocalDateTime now = LocalDateTime.now();
        final Duration result = Duration.between(now, nextUpdate);
        log.info(String.format("-getBrevirNextUpdateAttemptDuration|%s", result));
        return result;
    }
}
