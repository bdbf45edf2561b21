/*
 * Fetches the encrypted data for a letak id by trying several stores in turn and returning the
 * first non-null result. For SOURCE_OFFLINE only letak.db3 is read. For other sources it tries the
 * local PostgreSQL cache, then the online downloader, writing a hit back to the cache, then the
 * db3 file for that source. If all of these give null, the missing-letak downloader is tried last.
 * Construction derives the sukl.xml path from the WAR location, and close releases the cache
 * loader.
 */
package com.cg.brevir.server.netdoserver.get.letak;

import cg.cz.IWarPathResolver;

import com.cg.brevir.server.Db3SourceEnum;
import com.cg.brevir.server.netdoserver.get.letak.obj.BlobEntry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.compressors.CompressorException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class CompositLetakExtractor {

    private static final Logger log = LoggerFactory.getLogger(CompositLetakExtractor.class);

    LocalCompositeLetakCacheExtractor localCacheBrevirMimeLoader;
    DownloaderLetakExtractor onlineServerBrevirMimeLoader;
    /**
     * A separate extractor over the missing-letak downloader, used only as the final fallback.
     */
    DownloaderLetakExtractor missingServerBrevirMimeLoader;
    IWarPathResolver warPathResolver;

    static final int REFRESH_PERIOD_MINUTES = 5;


    public CompositLetakExtractor(ILsmBlobDownloader downloader, LocalCompositeLetakCacheExtractor.ILocalDbLetakCacheExtractor brevirBlobLocalCache, IWarPathResolver warPathResolver, ILetakDownloader missingLetakDownloader) {
        this.warPathResolver = warPathResolver;
        this.onlineServerBrevirMimeLoader = new DownloaderLetakExtractor(downloader);
        this.missingServerBrevirMimeLoader = new DownloaderLetakExtractor(missingLetakDownloader);
        Path warPath = Paths.get(warPathResolver.ResolveWarPath());
        // Climbs four levels above the WAR path: for /a/b/c/d/e.war that gives /a, so sukl.xml is
        // expected at /a/data/brevir/sukl.xml. If the WAR path has fewer ancestors, getParent
        // returns null and the constructor throws NullPointerException.
        Path brevirDir = warPath.getParent().getParent().getParent().getParent().resolve("data").resolve("brevir");
        var suklXmlPath = brevirDir.resolve("sukl.xml").toString();
        log.info(String.format("suklXmlPath:%s", suklXmlPath));
        // The refresh period is passed as REFRESH_PERIOD_MINUTES times 60, which is 300.
        this.localCacheBrevirMimeLoader = new LocalCompositeLetakCacheExtractor(suklXmlPath, downloader, brevirBlobLocalCache, REFRESH_PERIOD_MINUTES * 60);
    }

    public byte[] getEncryptedBlobByLetakId(Db3SourceEnum source, String letakId) throws IOException, InvalidCipherTextException, CompressorException, SQLException, ParserConfigurationException, SAXException {
        log.info(String.format("+getEncryptedBlobByLetakId|%s|%s", source, letakId));
        byte[] result;
        // Offline requests never touch the cache or the online server. A missing letak.db3 is an
        // error here, unlike the online branch, where that step is quietly skipped.
        if (source == Db3SourceEnum.SOURCE_OFFLINE) {
            log.info("loading letak from letak.db3");
            var letakDb3LetakExtractor=LetakDb3LetakExtractor.create(source,this.warPathResolver);
            if (letakDb3LetakExtractor==null){
                throw new IllegalStateException("Nenalezena databaze letak.db3");
            }
            result = letakDb3LetakExtractor.loadFromDb3(letakId);
        } else {
            log.info("loading letak from postgres cache");
            BlobEntry blob;
            // A PostgreSQL failure is treated like a cache miss, so the download path still runs.
            try {
                result = localCacheBrevirMimeLoader.loadFromCache(letakId);
            } catch (PSQLException pex) {
                result = null;
                log.error(pex.toString());
            }
            if (result == null) {
                log.info("loading letak from lsm server");
                // Any download error is logged and swallowed, which leaves blob null so the later
                // fallbacks run.
                try {
                    blob = onlineServerBrevirMimeLoader.downloadAndEncryptFile(letakId);
                } catch (Exception ex) {
                    blob = null;
                    log.error(ex.toString());
                }
                if (blob != null) {
                    // A hit is stored in the cache together with its original length. A failed
                    // write is only logged, and the downloaded data is still returned.
                    try {
                        localCacheBrevirMimeLoader.updateEncryptFileInCache(letakId, blob.getData(), blob.getOriginalLength());
                    } catch (PSQLException pex) {
                        log.error(pex.toString());
                    }
                    result = blob.getData();
                }
            }
            if (result == null) {
                log.info("loading letak from letak.online.db3");
                // create returns null when the db3 file for this source is absent, and in that
                // case this step is skipped.
                var letakDb3LetakExtractor=LetakDb3LetakExtractor.create(source,this.warPathResolver);
                if (letakDb3LetakExtractor!=null) {
                    try {
                        result = letakDb3LetakExtractor.loadFromDb3(letakId);
                    } catch (Exception ex) {
                        result = null;
                        log.error(ex.toString());
                    }
                }
            }
        }
        // This applies to both branches. Unlike the earlier download, exceptions here are not
        // caught and reach the caller.
        if (result == null) {
            log.info("loading missing letak");
            var blob = missingServerBrevirMimeLoader.downloadAndEncryptFile(letakId);
            if (blob != null) {
                result = blob.getData();
            }
        }
        log.info(String.format("-getEncryptedBlobByLetakId|%s|%s|%s", source, letakId, result == null ? null : result.length));
        // Null when every store missed.
        return result;
    }

    public void close() {
        this.localCacheBrevirMimeLoader.close();
    }

    /**
     * Supplies the raw stream for a short letak id. The missing-letak fallback is built on one of
     * these.
     */
    public interface ILetakDownloader {

        InputStream downloadPdfBlob(String shortLetakId) throws IOException;
    }
}
