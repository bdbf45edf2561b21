package com.cg.brevir.server.netdoserver.get.obj;

import java.util.List;
import java.util.Map;

/**
 * The rows read, each a map from column name to value in the order read.
 */
public class GetResponse {
    private final List<Map<String, Object>> rows;

    public GetResponse(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
