/*
 * Mutable holder for a query string, its main object name and alias, and an ordered list of
 * SoqlField entries, with setters that return this so calls can be chained.
 */
package com.raldefen.common.sfdc.model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class to represent parsed soql
 *
 */
@ToString
@EqualsAndHashCode
public class ParsedSoql {
    private String soql;
    private String sobject;
    private String sobjectAlias;
    /**
     * Starts as an empty list so add works without a prior setFields call; setFields(null) would
     * make a later add throw NullPointerException.
     */
    private List<SoqlField> fields = new ArrayList<>();

    public void add(SoqlField field) {
        this.fields.add(field);
    }

    public String getSoql() {
        return soql;
    }

    public String getSobject() {
        return sobject;
    }

    public String getSobjectAlias() {
        return sobjectAlias;
    }

    public List<SoqlField> getFields() {
        return fields;
    }

    public ParsedSoql setSoql(String soql) {
        this.soql = soql;
        return this;
    }

    public ParsedSoql setSobject(String sobject) {
        this.sobject = sobject;
        return this;
    }

    public ParsedSoql setSobjectAlias(String sobjectAlias) {
        this.sobjectAlias = sobjectAlias;
        return this;
    }

    /**
     * Keeps the given list reference, so a later add appends into the caller's list.
     */
    public ParsedSoql setFields(List<SoqlField> fields) {
        this.fields = fields;
        return this;
    }
}
