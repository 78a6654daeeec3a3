/*
 * Chainable save settings. Defaults are a batch size of MAX_RECORDS_PER_API, one thread,
 * ignoreEntityDeletedError on and no assignment rule. The other flags start false. Setters store
 * values without checks.
 */
package com.raldefen.common.sfdc.model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class SaveOptions {
    /**
     * Tied to the shared constant, so changing SfdcConsts.MAX_RECORDS_PER_API changes this default
     * too.
     */
    private int batchSize = SfdcConsts.MAX_RECORDS_PER_API;
    private boolean dryRun;
    private boolean processNullValues;
    private boolean ignoreProcessedRecords;
    private boolean hardDelete;
    /**
     * The only flag that starts true; callers must set it false explicitly to turn it off.
     */
    private boolean ignoreEntityDeletedError = true;
    /**
     * Starts at one; setThreads accepts any int, including zero or negative.
     */
    private int threads = 1;
    /**
     * Stays null unless setAssignmentRule is called.
     */
    private String assignmentRule;

    public int getBatchSize() {
        return batchSize;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public boolean isProcessNullValues() {
        return processNullValues;
    }

    public boolean isIgnoreProcessedRecords() {
        return ignoreProcessedRecords;
    }

    public boolean isHardDelete() {
        return hardDelete;
    }

    public boolean isIgnoreEntityDeletedError() {
        return ignoreEntityDeletedError;
    }

    public int getThreads() {
        return threads;
    }

    public String getAssignmentRule() {
        return assignmentRule;
    }

    public SaveOptions setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public SaveOptions setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
        return this;
    }

    public SaveOptions setProcessNullValues(boolean processNullValues) {
        this.processNullValues = processNullValues;
        return this;
    }

    public SaveOptions setIgnoreProcessedRecords(boolean ignoreProcessedRecords) {
        this.ignoreProcessedRecords = ignoreProcessedRecords;
        return this;
    }

    public SaveOptions setHardDelete(boolean hardDelete) {
        this.hardDelete = hardDelete;
        return this;
    }

    public SaveOptions setIgnoreEntityDeletedError(boolean ignoreEntityDeletedError) {
        this.ignoreEntityDeletedError = ignoreEntityDeletedError;
        return this;
    }

    public SaveOptions setThreads(int threads) {
        this.threads = threads;
        return this;
    }

    public SaveOptions setAssignmentRule(String assignmentRule) {
        this.assignmentRule = assignmentRule;
        return this;
    }
}
