/*
 * Command-line driver that joins the brevir components: the first argument picks a command, and
 * that command builds the data sources and adaptors it needs, runs them once and prints the result
 * to standard output. The Postgres settings and the WAR path come from environment variables that
 * are read only when a command needs them. An unknown command, or a known one with the wrong
 * argument count, prints the usage text.
 */
package com.cg.brevir.example;

import cg.cz.IWarPathResolver;
import cg.cz.support.XmlHelper;

import com.cg.brevir.grinder.PgMetadataResolver;
import com.cg.brevir.grinder.adaptor.BrevirLocalVersion;
import com.cg.brevir.grinder.adaptor.CommandAdaptor;
import com.cg.brevir.grinder.adaptor.FileDiffAdaptor;
import com.cg.brevir.grinder.adaptor.FileManifestAdaptor;
import com.cg.brevir.grinder.adaptor.ManifestAdaptor;
import com.cg.brevir.server.Db3SourceEnum;
import com.cg.brevir.server.dbresolution.Db3DatabaseSourcePathResolver;
import com.cg.brevir.server.dbresolution.Db3Manipulator;
import com.cg.brevir.server.dbresolution.obj.Db3TypeEnum;
import com.cg.brevir.server.netdoserver.get.letak.CompositLetakExtractor;
import com.cg.brevir.server.netdoserver.get.letak.ILsmBlobDownloader;
import com.cg.brevir.server.netdoserver.get.letak.LocalDbLetakCacheExtractor;
import com.cg.brevir.server.netdoserver.get.metadata.CompositGetNetDoServer;
import com.cg.brevir.server.netdoserver.get.metadata.GetNetDoMetadataServer;
import com.cg.brevir.server.netdoserver.get.obj.GetRequest;
import com.cz.a3cz.grinder.Config;
import com.cz.a3cz.grinder.ProxyConfig;
import com.cz.a3cz.grinder.impl.ConfigFactoryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Example caller of the components, standing in for the rest of the server: settings come from
 * the environment (BREVIR_WAR, BREVIR_PG_URL, BREVIR_PG_USER, BREVIR_PG_PASSWORD). Its two
 * downloaders are stand-ins for the LSM server and the missing-letak server: they read the
 * folders lsm/ and missing/ of the brevir data folder.
 */
public class BrevirExample {

    private static final String USAGE = "usage: update MANIFEST.xml LOCALVERSION | manifest | reset | get METADATA.db3 TABLE"
            + " | letak offline|online LETAKID... | config";

    public static void main(String[] args) throws Exception {
        // The lambda reads BREVIR_WAR on each ResolveWarPath call, not once here.
        IWarPathResolver warPathResolver = () -> System.getenv("BREVIR_WAR");
        String command = args.length > 0 ? args[0] : "";
        // Only the exact count is accepted, so "update m.xml" without a version prints the usage
        // text.
        if (command.equals("update") && args.length == 3) {
            update(pgDataSource(), Paths.get(args[1]), args[2]);
        } else if (command.equals("manifest")) {
            ManifestAdaptor manifest = new PgMetadataResolver(pgDataSource()).extractProperties();
            System.out.println("schema version: " + manifest.getSchemaVesion());
            System.out.println("local version: " + manifest.getBrevirLocalVersion());
            System.out.println("next update attempt: " + manifest.getBrevirNextUpdateAttemptDuration());
        } else if (command.equals("reset")) {
            ManifestAdaptor.resetLastUpdateAttempt(pgDataSource());
        } else if (command.equals("get") && args.length == 3) {
            DataSource pg = pgDataSource();
            // The first server reads the named SQLite file, and the second reads Postgres through
            // the same data source the resolver uses. Choosing between them is left to
            // CompositGetNetDoServer.
            CompositGetNetDoServer server = new CompositGetNetDoServer(new GetNetDoMetadataServer(Db3Manipulator.getDb3DataSource(args[1])),
                    new GetNetDoMetadataServer(pg), new PgMetadataResolver(pg));
            server.invoke(new GetRequest(args[2])).getRows().forEach(System.out::println);
        } else if (command.equals("letak") && args.length > 2 && (args[1].equals("offline") || args[1].equals("online"))) {
            // Any second argument other than offline or online is rejected above, so every value
            // that is not offline maps to SOURCE_ONLINE.
            Db3SourceEnum source = args[1].equals("offline") ? Db3SourceEnum.SOURCE_OFFLINE : Db3SourceEnum.SOURCE_ONLINE;
            CompositLetakExtractor extractor = letakExtractor(warPathResolver, pgDataSource());
            // The finally closes the extractor even when a lookup throws; any ids after the
            // failing one are then skipped.
            try {
                for (int i = 2; i < args.length; i++) {
                    byte[] blob = extractor.getEncryptedBlobByLetakId(source, args[i]);
                    // Prints the blob size in bytes, or "none" when the extractor returns null.
                    System.out.println(args[i] + " " + (blob == null ? "none" : String.valueOf(blob.length)));
                }
            } finally {
                extractor.close();
            }
        } else if (command.equals("config")) {
            // Files::readAllBytes is passed as the factory's file reader; it throws
            // NoSuchFileException for a missing file.
            Config config = new ConfigFactoryImpl(warPathResolver, Files::readAllBytes).create();
            ProxyConfig proxy = config.getProxyConfig();
            System.out.println("base url: " + config.getBaseUrl());
            System.out.println("proxy: " + (proxy == null ? "none" : proxy.getServer() + " " + proxy.getPort()));
        } else {
            System.out.println(USAGE);
        }
    }

    /**
     * Each call builds a new non-pooling data source from the three BREVIR_PG_* variables; no
     * connection is opened until getConnection.
     */
    public static DataSource pgDataSource() {
        PGSimpleDataSource result = new PGSimpleDataSource();
        result.setURL(System.getenv("BREVIR_PG_URL"));
        result.setUser(System.getenv("BREVIR_PG_USER"));
        result.setPassword(System.getenv("BREVIR_PG_PASSWORD"));
        return result;
    }

    /**
     * Applies the manifest's diff files, found beside it, in their order on one connection, then
     * records the local version and the attempt.
     */
    public static void update(DataSource ds, Path manifestPath, String localVersion) throws Exception {
        try (Connection con = ds.getConnection()) {
            // The codes in brevir.kl are loaded once, before any diff runs, and the same set is
            // passed to every command row.
            Set<String> klKodSet = new HashSet<>();
            try (ResultSet rs = con.createStatement().executeQuery("SELECT kod FROM brevir.kl")) {
                while (rs.next()) {
                    klKodSet.add(rs.getString(1));
                }
            }
            FileManifestAdaptor manifest = new FileManifestAdaptor(XmlHelper.parseXml(Files.readAllBytes(manifestPath)));
            // Each diff file is read and fully applied before the next one is opened, in list
            // order, all on the single connection.
            for (String filename : manifest.getOrderedFilenameList()) {
                // resolveSibling looks for each diff beside the manifest; for example,
                // /in/MANIFEST.xml and d1.xml give /in/d1.xml.
                FileDiffAdaptor diff = new FileDiffAdaptor(filename, XmlHelper.parseXml(Files.readAllBytes(manifestPath.resolveSibling(filename))));
                List<CommandAdaptor> rows = diff.getCommandAdaptors().collect(Collectors.toList());
                rows.forEach(row -> row.performDbCommand(con, klKodSet));
                System.out.println(diff.getFileName() + " " + rows.size());
            }
            // The version and the attempt are written only after every diff has been applied; an
            // exception in any file skips both.
            ManifestAdaptor.updateLocalVersion(con, new BrevirLocalVersion(localVersion));
            ManifestAdaptor.updateLastUpdateAttempt(con);
        }
    }

    public static CompositLetakExtractor letakExtractor(IWarPathResolver warPathResolver, DataSource pg) {
        // The brevir data folder is the parent of the offline letak db3 path, that is, four
        // folders above the WAR and then data/brevir.
        Path brevirDir = Paths.get(Db3DatabaseSourcePathResolver.generateFileName(warPathResolver, Db3SourceEnum.SOURCE_OFFLINE, Db3TypeEnum.LETAK)).getParent();
        // Each letak id is served from the file of that name under lsm/. open returns null when
        // that file is absent.
        ILsmBlobDownloader lsm = id -> open(brevirDir.resolve("lsm").resolve(id));
        CompositLetakExtractor result = new CompositLetakExtractor(lsm, new LocalDbLetakCacheExtractor(pg), warPathResolver,
                id -> open(brevirDir.resolve("missing").resolve(id)));
        return result;
    }

    /**
     * Returns null rather than throwing for a missing file. The caller closes the returned stream.
     */
    private static InputStream open(Path file) throws IOException {
        return Files.exists(file) ? Files.newInputStream(file) : null;
    }
}
