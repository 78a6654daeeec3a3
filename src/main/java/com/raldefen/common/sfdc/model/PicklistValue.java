/*
 * One picklist entry: its stored value, its label, and whether it is active and the default.
 */
package com.raldefen.common.sfdc.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PicklistValue {
  private String value;
  private String label;
  private boolean active;
  private boolean defaultValue;
}
