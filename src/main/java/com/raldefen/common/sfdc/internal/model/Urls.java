/*
 * Bean of URL strings for one object; Lombok setters return this, so calls chain.
 */
package com.raldefen.common.sfdc.internal.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Urls
{
    private String defaultValues;
    private String describe;
    private String eventSchema;
    private String rowTemplate;
    private String sobject;
}
