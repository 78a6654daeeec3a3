package com.raldefen.common.sfdc.exception;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.model.RetrieveResult;

/**
 * A retrieve that brought no zip; the result carries the message of each file that failed.
 */
public class MetadataRetrieveException extends SystemException {
  private final RetrieveResult result;

  public MetadataRetrieveException(RetrieveResult result) {
    super("Metadata retrieve returned no content: " + result.getMessages());
    this.result = result;
  }

  public RetrieveResult getResult() {
    return result;
  }
}
