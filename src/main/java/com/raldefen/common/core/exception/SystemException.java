package com.raldefen.common.core.exception;

/**
 * An error of the system or of a remote service, such as a failed call or an unreadable file.
 */
public class SystemException extends RuntimeException {

  public SystemException(String message) {
    super(message);
  }

  public SystemException(String message, Throwable cause) {
    super(message, cause);
  }
}
