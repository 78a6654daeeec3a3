package com.raldefen.common.sfdc.internal.model;

import com.raldefen.common.sfdc.model.SobjectSummary;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * The body of a tooling REST describe of one sobject: its flags, fields, child relationships,
 * record types and URLs.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class DescribeSObjectResult extends SobjectSummary {
  private List<Field> fields;
  private List<ChildRelationship> childRelationships;
  private List<RecordTypeInfo> recordTypeInfos;
  private Urls urls;
}
