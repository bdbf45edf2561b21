package com.cg.brevir.server.netdoserver.get.obj;

/**
 * Asks for the rows of one table.
 */
public class GetRequest {
    private final String table;

    public GetRequest(String table) {
        this.table = table;
    }

    public String getTable() {
        return table;
    }
}
