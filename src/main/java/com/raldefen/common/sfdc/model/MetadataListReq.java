package com.raldefen.common.sfdc.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One type to list, within one folder for a foldered type.
 */
@Data
@Accessors(chain = true)
public class MetadataListReq {
  private final MetadataType type;
  private String folder;

  /**
   * Type and folder, so "Report/Sales"; a request with no folder is keyed by its type alone.
   */
  public String getKey() {
    return folder == null ? type.name() : type.name() + "/" + folder;
  }
}
