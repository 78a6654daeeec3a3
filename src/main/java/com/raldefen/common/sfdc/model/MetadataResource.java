package com.raldefen.common.sfdc.model;

import com.raldefen.common.sfdc.internal.MetadataUtils;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One metadata component: its type and full name, and what the org tells of it when listed.
 */
@Data
@Accessors(chain = true)
public class MetadataResource {
  private final MetadataType type;
  private final String fullName;
  private String id;
  private String fileName;
  private String namespace;
  private String parent;
  private String name;
  private String createdById;
  private String createdByName;
  private OffsetDateTime createdDate;
  private String lastModifiedById;
  private String lastModifiedByName;
  private OffsetDateTime lastModifiedDate;

  /**
   * Derived from the type and full name when not set, so "Account-Account Layout" of a Layout
   * gives "Account".
   */
  public String getParent() {
    return parent != null ? parent : MetadataUtils.getParent(type, fullName);
  }

  public String getName() {
    return name != null ? name : MetadataUtils.getName(type, fullName);
  }
}
