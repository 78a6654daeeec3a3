/*
 * Collects metadata components in insertion order and keeps duplicates. Each add returns this so
 * calls chain; the list and varargs overloads build each component from a type and a full name.
 * getResources hands out the live list, so changes made to it show here.
 */
package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;

import lombok.ToString;

/**
 * Metadata components, in the order added.
 */
@ToString
public class MetadataResources {
  private final List<MetadataResource> resources = new ArrayList<>();

  public MetadataResources add(MetadataResource resource) {
    resources.add(resource);
    return this;
  }

  public MetadataResources add(MetadataType type, String... fullNames) {
    for (String fullName : fullNames) {
      add(new MetadataResource(type, fullName));
    }
    return this;
  }

  /**
   * Members are full names; a null list adds nothing.
   */
  @SuppressWarnings("unchecked")
  public <T> T add(MetadataType type, List<? extends Object> members) {
    if (members != null) {
      for (Object member : members) {
        // Each member is cast to String, so a non-string member throws ClassCastException; a
        // single name resolves to the varargs overload.
        add(type, (String) member);
      }
    }
    // The generic return lets a caller assign the result without a cast; assigning it to an
    // unrelated type fails at the caller.
    return (T) this;
  }

  public List<MetadataResource> getResources() {
    return resources;
  }

  public boolean isEmpty() {
    return resources.isEmpty();
  }
}
