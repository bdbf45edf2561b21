package com.cg.brevir.server.netdoserver.get.letak;

/**
 * Downloads letak PDFs from the LSM server, in the same way as any letak downloader.
 */
public interface ILsmBlobDownloader extends CompositLetakExtractor.ILetakDownloader {
}
