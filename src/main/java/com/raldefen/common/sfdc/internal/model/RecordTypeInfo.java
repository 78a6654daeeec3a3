/*
 * Mutable bean for one record type's flags, names, id and URLs; Lombok adds accessors and setters
 * that return this for chaining.
 */
package com.raldefen.common.sfdc.internal.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RecordTypeInfo {
    private Boolean active;
    private Boolean available;
    private Boolean defaultRecordTypeMapping;
    private String developerName;
    private Boolean master;
    private String name;
    private String recordTypeId;
    private Urls urls;
}
