package com.raldefen.common.sfdc.internal;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One record's save result, from the partner or the metadata API.
 */
@Data
class SaveResultItem {
  private boolean success;
  private List<com.sforce.soap.partner.Error> errors = new ArrayList<>();
  private List<com.sforce.soap.metadata.Error> metadataErrors = new ArrayList<>();
}
