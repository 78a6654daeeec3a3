package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An sobject described with its fields.
 */
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class Sobject extends SobjectSummary {
  private List<SobjectField> fields = new ArrayList<>();

  /**
   * The field of that name, ignoring case, or null.
   */
  public SobjectField getField(String name) {
    return fields.stream().filter(f -> f.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
  }
}
