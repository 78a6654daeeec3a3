package com.raldefen.common.sfdc.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A field of a query's result.
 */
@Data
@Accessors(chain = true)
public class SoqlField {
  private String name;
}
