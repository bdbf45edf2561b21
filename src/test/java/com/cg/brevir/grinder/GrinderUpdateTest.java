/*
 * Exercises the update path against an empty Postgres schema. A manifest's diff files are applied
 * to brevir.kl, and the local version and update-attempt properties are written, read back and
 * reset. BrevirLocalVersion is parsed and ordered. CompositGetNetDoServer switches the kl table
 * from a db3 file to Postgres once the local version reaches 20220331.
 */
package com.cg.brevir.grinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cg.brevir.TestDb;
import com.cg.brevir.example.BrevirExample;
import com.cg.brevir.grinder.adaptor.BrevirLocalVersion;
import com.cg.brevir.grinder.adaptor.ManifestAdaptor;
import com.cg.brevir.server.dbresolution.Db3Manipulator;
import com.cg.brevir.server.netdoserver.get.metadata.CompositGetNetDoServer;
import com.cg.brevir.server.netdoserver.get.metadata.GetNetDoMetadataServer;
import com.cg.brevir.server.netdoserver.get.obj.GetRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.Duration;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrinderUpdateTest {

    /**
     * JUnit injects a fresh directory for each test, so manifest, diff and db3 files never leak
     * between tests.
     */
    @TempDir
    Path tmp;
    DataSource pg;

    @BeforeEach
    void emptyDatabase() throws Exception {
        pg = TestDb.emptyPg();
    }

    @Test
    void updateAppliesDiffFilesInManifestOrder() throws Exception {
        // K1 and K4 exist before the update, so the diffs exercise NEW and MOD on an existing code
        // as well as DEL followed by NEW.
        TestDb.execute(pg, "INSERT INTO brevir.kl VALUES ('K1','oldpil','oldspc'),('K4','old','old')");
        // The manifest lists b.xml first, but its order attributes put a.xml first. Applied in
        // document order, the MOD rows for K1 and K2 would run before a.xml's NEW rows.
        Files.writeString(tmp.resolve("manifest.xml"),
                "<Manifest><File order='2' filename='b.xml'/><File order='1' filename='a.xml'/></Manifest>");
        // The expected result shows how each row is applied. The pil path
        // 'dir/SPC_PIL.files.p2.pdf' is stored as 'p2.pdf'. The unknown action XYZ adds no K9. K3
        // is inserted and then deleted.
        Files.writeString(tmp.resolve("a.xml"), "<Diff>"
                + "<Row cg_action='NEW' code='K2' pil='dir/SPC_PIL.files.p2.pdf' spc='s2.pdf'/>"
                + "<Row cg_action='NEW' code='K1' pil='p1.pdf' spc=''/>"
                + "<Row cg_action='NEW' code='K3' pil='p3.pdf' spc='s3.pdf'/>"
                + "<Row cg_action='XYZ' code='K9' pil='p9.pdf' spc='s9.pdf'/></Diff>");
        // K2's MOD has an empty pil and keeps 'p2.pdf' while taking 's2b.pdf', so an empty
        // attribute leaves the column as it was. K4 is deleted and then re-inserted with the new
        // files.
        Files.writeString(tmp.resolve("b.xml"), "<Diff>"
                + "<Row cg_action='MOD' code='K2' pil='' spc='s2b.pdf'/>"
                + "<Row cg_action='MOD' code='K1' pil='p1b.pdf' spc=''/>"
                + "<Row cg_action='DEL' code='K3'/>"
                + "<Row cg_action='DEL' code='K4'/><Row cg_action='NEW' code='K4' pil='p4.pdf' spc='s4.pdf'/></Diff>");

        BrevirExample.update(pg, tmp.resolve("manifest.xml"), "20220401");

        // Expected rows are joined with ';' and columns with '|'. K1 ends with an empty spc
        // because both of its diff rows left spc empty.
        assertEquals("K1|p1b.pdf|;K2|p2.pdf|s2b.pdf;K4|p4.pdf|s4.pdf", TestDb.query(pg, "SELECT kod,pilid,spcid FROM brevir.kl ORDER BY kod"));
        // The date passed to update becomes the stored local version, printed as version|epoch
        // with epoch 1.
        assertEquals("20220401|1", new PgMetadataResolver(pg).extractProperties().getBrevirLocalVersion().toString());
    }

    @Test
    void manifestPropertiesAreWrittenReadAndReset() throws Exception {
        try (Connection con = pg.getConnection()) {
            // The second write replaces the first, so only 20220401 is read back.
            ManifestAdaptor.updateLocalVersion(con, new BrevirLocalVersion("20220101"));
            ManifestAdaptor.updateLocalVersion(con, new BrevirLocalVersion("20220401"));
            ManifestAdaptor.updateLastUpdateAttempt(con);
        }
        ManifestAdaptor manifest = new PgMetadataResolver(pg).extractProperties();
        assertEquals("20220401|1", manifest.getBrevirLocalVersion().toString());
        // After an attempt is recorded, the next attempt lies more than 23 hours ahead.
        assertTrue(manifest.getBrevirNextUpdateAttemptDuration().compareTo(Duration.ofHours(23)) > 0);

        ManifestAdaptor.resetLastUpdateAttempt(pg);
        // After a reset the duration is negative, meaning an update attempt is already due.
        assertTrue(new PgMetadataResolver(pg).extractProperties().getBrevirNextUpdateAttemptDuration().isNegative());
    }

    @Test
    void localVersionParsesAndSortsByEpochFirst() {
        // The constructor gives epoch 1, so it compares equal to the parsed "abc|1". An empty
        // epoch after '|' parses as 0.
        assertEquals(0, BrevirLocalVersion.parse("abc|1").compareTo(new BrevirLocalVersion("abc")));
        assertEquals("abc|0", BrevirLocalVersion.parse("abc|").toString());
        assertEquals("|0", BrevirLocalVersion.parse("20220401").toString());
        // The epoch is compared before the version text: "b|0" ranks below "a|1" even though b
        // sorts after a.
        assertTrue(BrevirLocalVersion.parse("b|0").compareTo(new BrevirLocalVersion("a")) < 0);
        assertTrue(new BrevirLocalVersion("a").compareTo(new BrevirLocalVersion("b")) < 0);
        assertTrue(new BrevirLocalVersion("a").compareTo(null) > 0);
        assertThrows(NumberFormatException.class, () -> BrevirLocalVersion.parse("abc|x"));
    }

    @Test
    void klGoesToPostgresFromLocalVersion20220331() throws Exception {
        // The db3 file holds a kl row and an atc row whose values differ from Postgres, so each
        // lookup shows which store answered.
        DataSource db3 = Db3Manipulator.getDb3DataSource(tmp.resolve("metadata.db3").toString());
        TestDb.execute(db3, "CREATE TABLE kl (kod TEXT)", "INSERT INTO kl VALUES ('db3')",
                "CREATE TABLE atc (kod TEXT)", "INSERT INTO atc VALUES ('atc')");
        TestDb.execute(pg, "INSERT INTO brevir.kl (kod) VALUES ('pg')");
        CompositGetNetDoServer server = new CompositGetNetDoServer(new GetNetDoMetadataServer(db3),
                new GetNetDoMetadataServer(pg), new PgMetadataResolver(pg));

        setLocalVersion("20220330");
        assertEquals("db3", server.invoke(new GetRequest("kl")).getRows().get(0).get("kod"));
        setLocalVersion("20220331");
        assertEquals("pg", server.invoke(new GetRequest("kl")).getRows().get(0).get("kod"));
        // At 20220331 only kl moves to Postgres, and atc is still served from the db3 file.
        assertEquals("atc", server.invoke(new GetRequest("atc")).getRows().get(0).get("kod"));
    }

    /**
     * Opens and closes its own connection on each call, so the version is stored before the next
     * server invoke.
     */
    private void setLocalVersion(String localVersion) throws Exception {
        try (Connection con = pg.getConnection()) {
            ManifestAdaptor.updateLocalVersion(con, new BrevirLocalVersion(localVersion));
        }
    }
}
