/*
 * Holds one field's descriptive metadata as a mutable bean with boolean capability flags, numeric
 * size limits, text identifiers and two untyped lists. Lombok generates getters, setters, equals,
 * hashCode and toString, and chained setters return the same instance so calls can be strung
 * together.
 */
package com.raldefen.common.sfdc.internal.model;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Generated equals and hashCode compare every field, including both lists, so two instances are
 * equal only when all flags, numbers, strings and list contents match.
 */
@Data
@Accessors(chain = true)
public class Field {
    /**
     * Boolean primitives get is-prefixed getters from Lombok and default to false until set.
     */
    private boolean aggregatable;
    private boolean aiPredictionField;
    private boolean autoNumber;
    /**
     * Numeric fields are primitive longs, so an unset value reads as zero and cannot be told apart
     * from an explicit zero.
     */
    private long byteLength;
    private boolean calculated;
    private boolean cascadeDelete;
    private boolean caseSensitive;
    private boolean createable;
    private boolean custom;
    private boolean defaultedOnCreate;
    private boolean dependentPicklist;
    private boolean deprecatedAndHidden;
    private long digits;
    private boolean displayLocationInDecimal;
    private boolean encrypted;
    private boolean externalId;
    private boolean filterable;
    private boolean formulaTreatNullNumberAsZero;
    private boolean groupable;
    private boolean highScaleNumber;
    private boolean htmlFormatted;
    private boolean idLookup;
    private String label;
    private long length;
    private String name;
    private boolean nameField;
    private boolean namePointing;
    private boolean nillable;
    private boolean permissionable;
    private boolean polymorphicForeignKey;
    private long precision;
    private boolean queryByDistance;
    private boolean restrictedDelete;
    private boolean restrictedPicklist;
    private long scale;
    private boolean searchPrefilterable;
    private String soapType;
    private boolean sortable;
    private String type;
    private boolean unique;
    private boolean updateable;
    private boolean writeRequiresMasterRead;
    /**
     * Both lists stay null until set, and their elements are typed as Object, so callers must
     * check and cast each entry themselves.
     */
    private List<Object> picklistValues;
    private List<Object> referenceTo;

}
