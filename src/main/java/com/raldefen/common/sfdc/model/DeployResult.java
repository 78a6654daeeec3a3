package com.raldefen.common.sfdc.model;

import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DeployStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a deploy, over the metadata API's own result.
 */
public class DeployResult {
  private final com.sforce.soap.metadata.DeployResult result;

  public DeployResult(com.sforce.soap.metadata.DeployResult result) {
    this.result = result;
  }

  public com.sforce.soap.metadata.DeployResult getResult() {
    return result;
  }

  public boolean isSuccess() {
    return result.isSuccess();
  }

  public DeployStatus getStatus() {
    return result.getStatus();
  }

  /**
   * One message per failed component, "type fullName: problem", then the error message of the
   * deploy itself when it has one.
   */
  public List<String> getErrors() {
    List<String> errors = new ArrayList<>();
    if (result.getDetails() != null) {
      for (DeployMessage failure : result.getDetails().getComponentFailures()) {
        errors.add(failure.getComponentType() + " " + failure.getFullName() + ": " + failure.getProblem());
      }
    }
    if (result.getErrorMessage() != null) {
      errors.add(result.getErrorMessage());
    }
    return errors;
  }
}
