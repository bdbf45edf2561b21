package com.cg.brevir.server;

/**
 * Where a request reads its db3 data from: the offline or the online set.
 */
public enum Db3SourceEnum {
    SOURCE_OFFLINE,
    SOURCE_ONLINE
}
