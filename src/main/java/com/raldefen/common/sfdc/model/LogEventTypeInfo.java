package com.raldefen.common.sfdc.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A debug log event type, with its category and the log level at which it is logged.
 */
@Data
@Accessors(chain = true)
public class LogEventTypeInfo {
  private String type;
  private String category;
  private String levelLogged;
  private String description;
}
