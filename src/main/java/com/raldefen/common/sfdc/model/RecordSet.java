/*
 * Holds one object's records together with field metadata. Records appended through add or addAll
 * get their list position as an index, while addRecord and setRecords leave indexes untouched.
 * Out-of-range reads return null instead of throwing.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.model.Record;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class that represents dataset/recordset
 *
 */
@ToString
@EqualsAndHashCode
public class RecordSet {
    /**
     * Name of the sobject whose records are included in this data set
     */
    protected String sobject;

    /**
     * metadata for fields
     */
    protected List<SoqlField> fields = new ArrayList<>();

    /**
     * List of records in this data set
     */
    private List<Record> records = new ArrayList<>();

    public RecordSet() {
    }

    /**
     * Keeps the caller's list reference, so later appends also change that list.
     */
    public RecordSet(String sobject, List<Record> records) {
        this.sobject = sobject;
        this.records = records;
    }

    /**
     * The index is the size before appending, so on an empty set the first record gets 0 and the
     * third gets 2; indexes match positions only while every append goes through here.
     */
    public RecordSet add(Record record) {
        record.setIndex(getRecords().size());
        getRecords().add(record);

        return this;
    }

    /**
     * Each record goes through add, so indexes continue from the current size: adding two records
     * to a set of 5 gives them 5 and 6.
     */
    public RecordSet addAll(List<Record> records) {
        for (Record record : records) {
            add(record);
        }

        return this;
    }

    /**
     * Treats a null list, possible after setRecords(null), as empty; size and getRecord read the
     * list directly and would throw NullPointerException instead.
     */
    public boolean isEmpty() {
        return getRecords() == null || getRecords().isEmpty();
    }

    public Record getRecord(int row) {
        if (row < 0) {
            return null;
        }

        // With 3 records, row 3 or higher returns null, as does any negative row.
        if (getRecords().size() <= row) {
            return null;
        }

        return getRecords().get(row);
    }

    public int size() {
        return records.size();
    }

    /**
     * Unlike add, this does not set the record's index.
     */
    public RecordSet addRecord(Record record) {
        records.add(record);

        return this;
    }

    public void addField(String field) {
        // The new field carries only its name; no other metadata is set.
        fields.add(new SoqlField().setName(field));
    }

    public String getSobject() {
        return sobject;
    }

    public List<SoqlField> getFields() {
        return fields;
    }

    public List<Record> getRecords() {
        return records;
    }

    public RecordSet setSobject(String sobject) {
        this.sobject = sobject;
        return this;
    }

    public RecordSet setFields(List<SoqlField> fields) {
        this.fields = fields;
        return this;
    }

    public RecordSet setRecords(List<Record> records) {
        this.records = records;
        return this;
    }
}
