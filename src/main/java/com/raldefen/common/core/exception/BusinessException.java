package com.raldefen.common.core.exception;

/**
 * An error in what the caller asked for, such as a missing file or an empty request.
 */
public class BusinessException extends RuntimeException {

  public BusinessException(String message) {
    super(message);
  }
}
