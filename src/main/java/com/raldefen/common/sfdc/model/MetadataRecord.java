package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.model.Record;
import com.sforce.soap.metadata.Metadata;

import lombok.Getter;
import lombok.Setter;

/**
 * A record that carries one metadata component to save.
 */
@Getter
@Setter
public class MetadataRecord extends Record {
  private Metadata metadata;

  public MetadataRecord(Metadata metadata) {
    this.metadata = metadata;
  }
}
