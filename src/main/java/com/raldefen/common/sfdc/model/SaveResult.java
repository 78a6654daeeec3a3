/*
 * Splits a list of saved records, at construction, into all records and those reporting isErrored.
 * Success and counts are derived from these two lists.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.model.Record;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;
import java.util.stream.Collectors;

@ToString
@EqualsAndHashCode
public class SaveResult {
    private List<Record> records;
    private List<Record> errorRecords;

    public SaveResult(List<Record> records) {
        this.records = records;
        // Computed once here, so a later setRecords does not refresh it; successSize subtracts
        // whatever this list then holds.
        this.errorRecords = records.stream().filter((r) -> r.isErrored()).collect(Collectors.toList());
    }

    public boolean isSuccess() {
        return errorRecords.isEmpty();
    }

    public List<String> getErrors() {
        // Flattens every errored record's messages and drops duplicates, keeping first-seen order:
        // records with ["A","B"] and ["B"] yield ["A","B"].
        return errorRecords.stream().flatMap(r -> r.getErrors().stream()).distinct().collect(Collectors.toList());
    }

    public int successSize() {
        // Example: 10 records with 3 errored gives 7.
        return records.size() - errorRecords.size();
    }

    public int errorsSize() {
        return errorRecords.size();
    }

    public int size() {
        return records.size();
    }

    public List<Record> getRecords() {
        return records;
    }

    public List<Record> getErrorRecords() {
        return errorRecords;
    }

    public SaveResult setRecords(List<Record> records) {
        this.records = records;
        return this;
    }

    public SaveResult setErrorRecords(List<Record> errorRecords) {
        this.errorRecords = errorRecords;
        return this;
    }
}
