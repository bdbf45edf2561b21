/*
 * Pairs a Db3SourceEnum with a FileMetadataKey created from a File in the constructor. The path,
 * last-modified and length getters all delegate to that key, and toString prints both the key and
 * the source.
 */
package com.cg.brevir.server.dbresolution.obj;

import cg.cz.support.FileMetadataKey;

import com.cg.brevir.server.Db3SourceEnum;

import java.io.File;
import java.nio.file.Path;

public class Db3DatabaseFileInfo {
    private final FileMetadataKey key;
    private final Db3SourceEnum source;



    /**
     * Both fields are final and are set only here.
     */
    public Db3DatabaseFileInfo(Db3SourceEnum source, File file) {
        this.key=new FileMetadataKey(file);
        this.source = source;
    }

    public FileMetadataKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Db3DatabaseFileInfo{" + "key=" + key + ", source=" + source +'}';
    }

    public Db3SourceEnum getSource() {
        return source;
    }

    public Path getPath() {
        return key.getPath() ;
    }

    public long getLastModified() {
        return key.getLastModified();
    }

    public long getLength() {
        return key.getLength();
    }
}
