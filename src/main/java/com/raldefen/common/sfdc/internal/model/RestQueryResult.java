package com.raldefen.common.sfdc.internal.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The body of a REST query answer; each record is its field values by name, with an
 * "attributes" entry that names its type.
 */
@Data
public class RestQueryResult {
  private int totalSize;
  private boolean done;
  private String nextRecordsUrl;
  private List<Map<String, Object>> records = new ArrayList<>();
}
