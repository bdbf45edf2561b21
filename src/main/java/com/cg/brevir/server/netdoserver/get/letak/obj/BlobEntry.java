package com.cg.brevir.server.netdoserver.get.letak.obj;

/**
 * An encrypted letak and the length of the PDF it came from.
 */
public class BlobEntry {
    private final byte[] data;
    private final int originalLength;

    public BlobEntry(byte[] data, int originalLength) {
        this.data = data;
        this.originalLength = originalLength;
    }

    public byte[] getData() {
        return data;
    }

    public int getOriginalLength() {
        return originalLength;
    }
}
