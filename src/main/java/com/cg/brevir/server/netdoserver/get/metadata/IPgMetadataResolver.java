package com.cg.brevir.server.netdoserver.get.metadata;

import com.cg.brevir.grinder.adaptor.ManifestAdaptor;

import java.sql.SQLException;

/**
 * Reads the manifest properties held in Postgres.
 */
public interface IPgMetadataResolver {
    ManifestAdaptor extractProperties() throws SQLException;
}
