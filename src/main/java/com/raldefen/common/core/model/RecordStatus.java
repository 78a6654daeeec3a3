/*
 * Outcome of a record's last operation: an error, or which operation succeeded.
 */
package com.raldefen.common.core.model;

public enum RecordStatus {
  error, inserted, updated, deleted, purged, undeleted, deployed
}
