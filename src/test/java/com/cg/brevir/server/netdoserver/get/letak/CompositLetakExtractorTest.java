/*
 * Tests how Brevir leaflet blobs are looked up. Offline lookups read letak.db3. Online lookups try
 * the Postgres cache, the lsm folder, letak.online.db3 and the missing folder in turn. Cached
 * entries are refreshed when sukl.xml changes. Each test builds tmp/data/brevir and points the
 * extractor at a war path under tmp/srv/webapps/app, from which that folder is located.
 */
package com.cg.brevir.server.netdoserver.get.letak;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cg.cz.IWarPathResolver;

import com.cg.brevir.TestDb;
import com.cg.brevir.example.BrevirExample;
import com.cg.brevir.server.Db3SourceEnum;
import com.cg.brevir.server.dbresolution.Db3Manipulator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompositLetakExtractorTest {

    @TempDir
    Path tmp;
    DataSource pg;
    Path brevirDir;
    IWarPathResolver war;

    @BeforeEach
    void brevirDataFolder() throws Exception {
        pg = TestDb.emptyPg();
        brevirDir = Files.createDirectories(tmp.resolve("data/brevir"));
        Files.createDirectories(brevirDir.resolve("lsm"));
        Files.createDirectories(brevirDir.resolve("missing"));
        war = () -> tmp.resolve("srv/webapps/app/app.war").toString();
    }

    /**
     * Creates a one-row letak table in the named db3 file. hexData is a SQL blob literal, so
     * "010203" stores bytes 1, 2, 3.
     */
    private void letakDb3(String name, String letakId, String hexData) throws Exception {
        TestDb.execute(Db3Manipulator.getDb3DataSource(brevirDir.resolve(name).toString()),
                "CREATE TABLE letak (letakId TEXT, data BLOB)", "INSERT INTO letak VALUES ('" + letakId + "', x'" + hexData + "')");
    }

    @Test
    void offlineReadsLetakDb3WhateverTheCaseOfTheId() throws Exception {
        letakDb3("letak.db3", "abc", "010203");
        CompositLetakExtractor extractor = BrevirExample.letakExtractor(war, pg);
        try {
            // The row is stored as 'abc' but requested as 'ABC'.
            assertArrayEquals(new byte[] {1, 2, 3}, extractor.getEncryptedBlobByLetakId(Db3SourceEnum.SOURCE_OFFLINE, "ABC"));
            Files.delete(brevirDir.resolve("letak.db3"));
            // Once the offline db3 file is gone, the lookup throws instead of returning null.
            assertThrows(IllegalStateException.class, () -> extractor.getEncryptedBlobByLetakId(Db3SourceEnum.SOURCE_OFFLINE, "ABC"));
        } finally {
            extractor.close();
        }
    }

    @Test
    void onlineTriesCacheLsmOnlineDb3AndMissingInOrder() throws Exception {
        byte[] pdf = "pdf of L1".getBytes();
        Files.write(brevirDir.resolve("lsm/L1"), pdf);
        letakDb3("letak.online.db3", "l2", "09");
        Files.writeString(brevirDir.resolve("missing/L3"), "missing pdf");
        CompositLetakExtractor extractor = BrevirExample.letakExtractor(war, pg);
        try {
            byte[] downloaded = extractor.getEncryptedBlobByLetakId(Db3SourceEnum.SOURCE_ONLINE, "L1");
            // "pdf of L1" comes back encrypted: a 16-byte prefix followed by whole 16-byte blocks,
            // with bytes after the prefix that differ from the plain text.
            assertEquals(0, (downloaded.length - 16) % 16);
            assertFalse(Arrays.equals(pdf, Arrays.copyOfRange(downloaded, 16, 16 + pdf.length)));
            // The plain length, 9 bytes, is recorded with the cached entry.
            assertEquals("9", TestDb.query(pg, "SELECT originallength FROM brevir.letak WHERE letakid='L1'"));
            Files.delete(brevirDir.resolve("lsm/L1"));
            // With the lsm file deleted, identical bytes must come from the Postgres cache.
            assertArrayEquals(downloaded, extractor.getEncryptedBlobByLetakId(Db3SourceEnum.SOURCE_ONLINE, "L1"));

            // The online db3 row is stored as 'l2' and returned as its raw byte 9.
            assertArrayEquals(new byte[] {9}, extractor.getEncryptedBlobByLetakId(Db3SourceEnum.SOURCE_ONLINE, "L2"));
            assertNotNull(extractor.getEncryptedBlobByLetakId(Db3SourceEnum.SOURCE_ONLINE, "L3"));
            // An id found in no source yields null.
            assertNull(extractor.getEncryptedBlobByLetakId(Db3SourceEnum.SOURCE_ONLINE, "L4"));
            // Only the lsm result was cached; db3 and missing-folder hits are not stored.
            assertEquals("L1", TestDb.query(pg, "SELECT letakid FROM brevir.letak"));
        } finally {
            extractor.close();
        }
    }

    @Test
    void cachedLetaksAreDownloadedAgainWhenSuklXmlChanges() throws Exception {
        Path sukl = Files.writeString(brevirDir.resolve("sukl.xml"), "<sukl/>");
        // lsm/BAD is a directory, so its reload cannot read a file and its cached entry stays as
        // it was.
        Files.createDirectories(brevirDir.resolve("lsm/BAD"));
        Files.writeString(brevirDir.resolve("lsm/L1"), "new pdf");
        LocalDbLetakCacheExtractor cache = new LocalDbLetakCacheExtractor(pg);
        cache.updateEncryptFileInCache("BAD", new byte[] {0}, 1);
        cache.updateEncryptFileInCache("L1", new byte[] {0}, 1);
        LocalCompositeLetakCacheExtractor extractor = new LocalCompositeLetakCacheExtractor(sukl.toString(),
                id -> Files.newInputStream(brevirDir.resolve("lsm").resolve(id)), cache, 1);
        try {
            // With sukl.xml unchanged, waiting past the extractor's interval must not replace L1's
            // one-byte entry.
            Thread.sleep(1500);
            assertEquals("1", TestDb.query(pg, "SELECT originallength FROM brevir.letak WHERE letakid='L1'"));
            Files.writeString(sukl, "<sukl>changed</sukl>");
            // Polls for up to 50 × 100 ms = 5 s until L1's cached blob is no longer one byte long.
            for (int i = 0; i < 50 && cache.loadFromCache("L1").length == 1; i++) {
                Thread.sleep(100);
            }
            // L1 is reloaded from "new pdf" (7 bytes), while BAD keeps its original length of 1.
            assertEquals("BAD|1;L1|7", TestDb.query(pg, "SELECT letakid,originallength FROM brevir.letak ORDER BY letakid"));
        } finally {
            extractor.close();
        }
    }
}
