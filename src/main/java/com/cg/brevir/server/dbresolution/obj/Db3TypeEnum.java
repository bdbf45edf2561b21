package com.cg.brevir.server.dbresolution.obj;

/**
 * The kinds of db3 file.
 */
public enum Db3TypeEnum {
    LETAK
}
