/*
 * Puts the Postgres letak cache behind one object and keeps it in step with sukl.xml. Reads and
 * writes go straight to the ILocalDbLetakCacheExtractor. A single scheduler thread, started in the
 * constructor, takes a snapshot of the file's metadata; when it differs from the last snapshot,
 * the thread downloads and encrypts every cached letak id again and overwrites its row. The thread
 * keeps running until close is called.
 */
package com.cg.brevir.server.netdoserver.get.letak;

import cg.cz.support.FileMetadataKey;

import com.cg.brevir.server.netdoserver.get.letak.obj.BlobEntry;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local letak cache. A background task checks sukl.xml every refresh period; when it has
 * changed, every cached letak is downloaded from the LSM server again.
 */
public class LocalCompositeLetakCacheExtractor {

    private static final Logger log = LoggerFactory.getLogger(LocalCompositeLetakCacheExtractor.class);

    private final File suklXmlFile;
    private final DownloaderLetakExtractor downloaderLetakExtractor;
    private final ILocalDbLetakCacheExtractor localDbCache;
    /**
     * The delay is fixed, so each check starts a full period after the previous one ends, and runs
     * never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private FileMetadataKey suklXmlKey;

    public LocalCompositeLetakCacheExtractor(String suklXmlPath, ILsmBlobDownloader downloader, ILocalDbLetakCacheExtractor localDbCache, int refreshPeriodSeconds) {
        this.suklXmlFile = new File(suklXmlPath);
        this.downloaderLetakExtractor = new DownloaderLetakExtractor(downloader);
        this.localDbCache = localDbCache;
        // The first snapshot is taken here, so only changes after construction trigger a refresh.
        this.suklXmlKey = new FileMetadataKey(suklXmlFile);
        // A refreshPeriodSeconds of zero or less makes scheduleWithFixedDelay throw
        // IllegalArgumentException, and construction fails.
        scheduler.scheduleWithFixedDelay(this::refreshWhenSuklXmlChanged, refreshPeriodSeconds, refreshPeriodSeconds, TimeUnit.SECONDS);
    }

    public byte[] loadFromCache(String letakId) throws SQLException {
        return localDbCache.loadFromCache(letakId);
    }

    public void updateEncryptFileInCache(String letakId, byte[] data, int originalLength) throws SQLException {
        localDbCache.updateEncryptFileInCache(letakId, data, originalLength);
    }

    private void refreshWhenSuklXmlChanged() {
        FileMetadataKey key = new FileMetadataKey(suklXmlFile);
        if (!key.equals(suklXmlKey)) {
            log.info(String.format("+refreshWhenSuklXmlChanged|%s", key));
            // The key is replaced before any download, so a failed refresh is not retried until
            // the file changes again.
            suklXmlKey = key;
            try {
                for (String letakId : localDbCache.loadLetakIds()) {
                    try {
                        BlobEntry blob = downloaderLetakExtractor.downloadAndEncryptFile(letakId);
                        if (blob != null) {
                            // A null blob means the downloader has no such letak, and the cached
                            // data stays as it was.
                            localDbCache.updateEncryptFileInCache(letakId, blob.getData(), blob.getOriginalLength());
                        }
                    } catch (Exception ex) {
                        // Errors are caught per id, so a failing download skips only that letak.
                        log.error(String.format("refresh failed|%s|%s", letakId, ex));
                    }
                }
            } catch (SQLException ex) {
                // A failure while listing ids ends this refresh; the key has already been updated.
                log.error(ex.toString());
            }
            log.info(String.format("-refreshWhenSuklXmlChanged|%s", key));
        }
    }

    public void close() {
        // shutdownNow interrupts a refresh in progress and drops the next scheduled check.
        scheduler.shutdownNow();
    }

    public interface ILocalDbLetakCacheExtractor {

        byte[] loadFromCache(String letakId) throws SQLException;

        void updateEncryptFileInCache(String letakId, byte[] data, int originalLength) throws SQLException;

        List<String> loadLetakIds() throws SQLException;
    }
}
