package com.raldefen.common.core.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A record of named values; names are matched ignoring case. It also carries its position in a
 * record set, and the status and errors of the last operation on it.
 */
@Getter
@Setter
@ToString
public class Record {
  private final Map<String, Object> values = Dtils.newMapIgnoreCase();
  private int index;
  private RecordStatus status;
  private final List<String> errors = new ArrayList<>();

  public Object get(String name) {
    return values.get(name);
  }

  public Record put(String name, Object value) {
    values.put(name, value);
    return this;
  }

  public String getString(String name) {
    Object value = values.get(name);
    return value == null ? null : value.toString();
  }

  public String getId() {
    return getString("Id");
  }

  public Record setId(String id) {
    return put("Id", id);
  }

  public void addError(String error) {
    errors.add(error);
  }

  public boolean isErrored() {
    return !errors.isEmpty();
  }
}
