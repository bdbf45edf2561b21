/*
 * Routes metadata GetRequests to one of two GetNetDoMetadataServer instances. Requests for table
 * "kl" go to the PostgreSQL-backed server when it is configured and the manifest's local version
 * is at least "20220331". Every other request goes to the default server.
 */
package com.cg.brevir.server.netdoserver.get.metadata;

import com.cg.brevir.grinder.adaptor.ManifestAdaptor;
import com.cg.brevir.server.netdoserver.IGetNetDoServer;
import com.cg.brevir.server.netdoserver.get.obj.GetRequest;
import com.cg.brevir.server.netdoserver.get.obj.GetResponse;

import java.io.IOException;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.compressors.CompressorException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.xml.sax.SAXException;

public class CompositGetNetDoServer implements IGetNetDoServer {

    private final GetNetDoMetadataServer metadataServer;
    private final GetNetDoMetadataServer metadataServerPg;
    private final IPgMetadataResolver pgMetadataResolver;

    public CompositGetNetDoServer(GetNetDoMetadataServer metadataServer, GetNetDoMetadataServer metadataServerPg, IPgMetadataResolver pgMetadataResolver) {
        this.metadataServer = metadataServer;
        this.metadataServerPg = metadataServerPg;
        this.pgMetadataResolver = pgMetadataResolver;
    }

    /**
     * Compares version strings lexicographically: "20220331" itself passes and "20220330" fails,
     * while "9" would pass because '9' sorts after '2'. The manifest is read only for table "kl".
     */
    private boolean processInPostgres(GetRequest input) throws SQLException {
        boolean result="kl".equals(input.getTable());
        if (result) {
            ManifestAdaptor manifestAdaptor = pgMetadataResolver.extractProperties();
            result = "20220331".compareTo(manifestAdaptor.getBrevirLocalVersion().getLocalVersion()) <= 0;
        }
        return result;
    }

    @Override
    public GetResponse invoke(GetRequest input) throws SQLException, IOException, InvalidCipherTextException, CompressorException, ParserConfigurationException, SAXException {
        GetResponse result;
        // The null check comes first, so without a PostgreSQL server the manifest is never read.
        if (this.metadataServerPg != null && processInPostgres(input)) {
            result = this.metadataServerPg.invoke(input);
        } else {
            result = this.metadataServer.invoke(input);
        }
        return result;
    }
}
