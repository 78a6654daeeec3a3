/*
 * Chainable query settings: a batch size that starts at QUERY_MAX_BATCH_SIZE, plus flags for
 * including deleted records and for using the tooling API, both false until set.
 */
package com.raldefen.common.sfdc.model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Query options
 *
 */
@ToString
@EqualsAndHashCode
public class QueryOptions {

    public static final int QUERY_MAX_BATCH_SIZE = 2000;

    private int batchSize = QUERY_MAX_BATCH_SIZE;

    private boolean includeDeletedRecords;

    private boolean useToolingApi;

    public int getBatchSize() {
        return batchSize;
    }

    public boolean isIncludeDeletedRecords() {
        return includeDeletedRecords;
    }

    public boolean isUseToolingApi() {
        return useToolingApi;
    }

    /**
     * Stores any int as given; nothing here limits it to QUERY_MAX_BATCH_SIZE or rejects zero or
     * negative values.
     */
    public QueryOptions setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public QueryOptions setIncludeDeletedRecords(boolean includeDeletedRecords) {
        this.includeDeletedRecords = includeDeletedRecords;
        return this;
    }

    public QueryOptions setUseToolingApi(boolean useToolingApi) {
        this.useToolingApi = useToolingApi;
        return this;
    }
}
