/*
 * Holds one batch for a save call, with the operation, object name, input records, server-side
 * copies and SObjects; Lombok generates accessors, and its setters return this so that they can be
 * chained.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.model.Record;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
class SaveRequest {

  private String operation;
  private String sobject;
  private List<SObject> objects = new ArrayList<>();
  private List<Record> records = new ArrayList<>();
  private List<Record> serverRecords = new ArrayList<>();

  /**
   * Only the records list is checked; objects and serverRecords are ignored.
   */
  public boolean isEmpty() {
    return records.isEmpty();
  }

  public SaveRequest(String operation, String sobject, List<Record> records) {
    this.operation = operation;
    this.sobject = sobject;
    // The given list replaces the default one by reference, so later changes to it are seen here.
    this.records = records;
  }

}
