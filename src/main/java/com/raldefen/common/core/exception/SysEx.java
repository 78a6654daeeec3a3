package com.raldefen.common.core.exception;

public class SysEx {

  private SysEx() {
  }

  /**
   * Returns an unchecked exception for the caller to throw: a RuntimeException as it is, any other
   * exception wrapped in a SystemException.
   */
  public static RuntimeException handle(Exception e) {
    if (e instanceof RuntimeException) {
      return (RuntimeException) e;
    }
    return new SystemException(e.getClass().getSimpleName() + ": " + e.getMessage(), e);
  }
}
