package com.raldefen.common.sfdc.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The org, from its Organization record.
 */
@Data
@Accessors(chain = true)
public class OrgInfo {
  private String id;
  private String instanceName;
  private boolean sandbox;
  private String namespace;
}
