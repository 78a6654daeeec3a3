package com.raldefen.common.sfdc.model;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A metadata type as described by a row of metadata-types.csv; extn is the file suffix without
 * the dot, and parent is the row named by parentName.
 */
@Data
@Accessors(chain = true)
public class MetadataTypeInfo {
  private String name;
  private String label;
  private String labelDescriptive;
  private String pluralLabel;
  private boolean deprecated;
  private boolean supportsWildCards;
  private String folder;
  private String extn;
  private boolean listable;
  private boolean singleFile;
  private String singleFileName;
  private String parentName;
  @ToString.Exclude
  private MetadataTypeInfo parent;
  private boolean hasMetaXml;
  private boolean inFolders;
  private String documentation;
}
