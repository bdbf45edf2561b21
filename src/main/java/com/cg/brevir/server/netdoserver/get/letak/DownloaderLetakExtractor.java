/*
 * Turns a letak id into an encrypted blob. The downloader's stream is read fully and gzipped in
 * memory, then encrypted with AES-CBC under a fixed key, with a random IV placed ahead of the
 * cipher text. The result also carries the uncompressed PDF length, which
 * LocalCompositeLetakCacheExtractor stores next to the data.
 */
package com.cg.brevir.server.netdoserver.get.letak;

import com.cg.brevir.server.netdoserver.get.letak.obj.BlobEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a letak PDF, gzips it and encrypts it with AES in CBC mode and PKCS7 padding. The
 * blob is a fresh IV followed by the cipher text.
 */
public class DownloaderLetakExtractor {

    private static final Logger log = LoggerFactory.getLogger(DownloaderLetakExtractor.class);
    /**
     * Every blob uses this one key; the 32 hex digits make 16 bytes, so AES runs with a 128-bit
     * key.
     */
    private static final byte[] KEY = Hex.decode("6c6574616b2d626c6f622d6b65792d31");
    /**
     * This is the AES block size. The IV fills the blob's first 16 bytes, so a reader splits the
     * blob there.
     */
    private static final int IV_LENGTH = 16;

    private final CompositLetakExtractor.ILetakDownloader downloader;

    public DownloaderLetakExtractor(CompositLetakExtractor.ILetakDownloader downloader) {
        this.downloader = downloader;
    }

    /**
     * Null when the server has no such letak.
     */
    public BlobEntry downloadAndEncryptFile(String letakId) throws IOException, CompressorException, InvalidCipherTextException {
        log.info(String.format("+downloadAndEncryptFile|%s", letakId));
        BlobEntry result = null;
        InputStream in = downloader.downloadPdfBlob(letakId);
        if (in != null) {
            byte[] pdf;
            try {
                // The whole PDF is held in memory, so its size bounds heap use.
                pdf = in.readAllBytes();
            } finally {
                // The downloader's stream is closed here whether or not reading succeeds.
                in.close();
            }
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            OutputStream gzip = new CompressorStreamFactory().createCompressorOutputStream(CompressorStreamFactory.GZIP, compressed);
            try {
                gzip.write(pdf);
            } finally {
                // The gzip trailer is written on close, which is why compressed is read only after
                // this point.
                gzip.close();
            }
            result = new BlobEntry(encrypt(compressed.toByteArray()), pdf.length);
        }
        log.info(String.format("-downloadAndEncryptFile|%s|%s", letakId, result == null ? null : result.getData().length));
        return result;
    }

    private static byte[] encrypt(byte[] plain) throws InvalidCipherTextException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(AESEngine.newInstance()), new PKCS7Padding());
        cipher.init(true, new ParametersWithIV(new KeyParameter(KEY), iv));
        // getOutputSize includes the padding: 100 bytes of gzip give 112 bytes of cipher text, so
        // the blob is 128 bytes.
        byte[] result = new byte[IV_LENGTH + cipher.getOutputSize(plain.length)];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        int length = cipher.processBytes(plain, 0, plain.length, result, IV_LENGTH);
        // doFinal writes the last padded block after the bytes that processBytes already wrote.
        cipher.doFinal(result, IV_LENGTH + length);
        return result;
    }
}
