/*
 * Copies results returned by save-style partner and metadata SOAP calls back onto the records that
 * were sent, matched by position. For each result it sets a status, adds formatted errors on
 * failure and, for partner calls, stores the returned id. The private parse step turns each
 * supported result type into a SaveResultItem so the metadata path handles them all in one way.
 * Both public methods return a result wrapping the full record list, so records that were not sent
 * come back unchanged.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.model.RecordStatus;
import com.raldefen.common.sfdc.model.MetadataRecord;
import com.raldefen.common.sfdc.model.MetadataSaveResult;
import com.raldefen.common.sfdc.model.SaveResult;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.EmptyRecycleBinResult;
import com.sforce.soap.partner.UndeleteResult;
import com.sforce.soap.partner.UpsertResult;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SaveResultParser {

  public SaveResult parseSaveResult(String operation,
                                    String sobject,
                                    List<Record> allRecords,
                                    List<Record> recordsSentToServer,
                                    List<? extends Object> serverResults) {

    // The result count drives the loop, and result i belongs to recordsSentToServer.get(i), so
    // that list must be at least as long as the results and in the same order.
    for (int i = 0; i < serverResults.size(); i++) {
      Object result = serverResults.get(i);
      Record recordSentToServer = recordsSentToServer.get(i);

      String id = null;

      boolean success = false;
      com.sforce.soap.partner.Error[] errors = null;

      // Status starts as error and only changes when the result reports success, so a failed
      // result of any type ends up as error.
      RecordStatus status = RecordStatus.error;
      if (result instanceof DeleteResult) {
        success = ((DeleteResult) result).isSuccess();
        errors = ((DeleteResult) result).getErrors();
        id = ((DeleteResult) result).getId();
        if (success) {
          status = RecordStatus.deleted;
        }

      } else if (result instanceof com.sforce.soap.partner.SaveResult) {
        success = ((com.sforce.soap.partner.SaveResult) result).isSuccess();
        errors = ((com.sforce.soap.partner.SaveResult) result).getErrors();
        id = ((com.sforce.soap.partner.SaveResult) result).getId();

        if (success) {
          // A plain partner SaveResult does not say whether a row was created, so the operation
          // name decides: "insert" in any case gives inserted, and any other operation gives
          // updated.
          status =
              "Insert".equalsIgnoreCase(operation) ? RecordStatus.inserted :
                  RecordStatus.updated;
        }

      } else if (result instanceof UpsertResult) {
        success = ((UpsertResult) result).isSuccess();
        errors = ((UpsertResult) result).getErrors();
        id = ((UpsertResult) result).getId();
        if (success) {
          // Upsert results report creation themselves, so isCreated picks between inserted and
          // updated.
          status = ((UpsertResult) result).isCreated() ? RecordStatus.inserted : RecordStatus.updated;
        }

      } else if (result instanceof EmptyRecycleBinResult) {
        success = ((EmptyRecycleBinResult) result).isSuccess();
        errors = ((EmptyRecycleBinResult) result).getErrors();
        id = ((EmptyRecycleBinResult) result).getId();

        // The check applies only when exactly one error is present; a "no recycle bin entry found"
        // error next to other errors still counts as a failure.
        if (errors != null && errors.length == 1 &&
            errors[0].getMessage().toLowerCase().contains("no recycle bin entry found")) {
          // ignore the error of the purge operation when the matching records are
          // not available in the recycle bin
          errors = null;
          success = true;
        }
        if (success) {
          status = RecordStatus.purged;
        }

      } else if (result instanceof UndeleteResult) {
        success = ((UndeleteResult) result).isSuccess();
        errors = ((UndeleteResult) result).getErrors();
        id = ((UndeleteResult) result).getId();
        if (success) {
          status = RecordStatus.undeleted;
        }
      } else {
        // Records before this result already carry their new status and errors when the exception
        // is thrown.
        throw new UnsupportedOperationException("Processing result of type " +
            result.getClass().getCanonicalName() + " is not supported");
      }

      recordSentToServer.setStatus(status);

      if (!success) {
        if (errors != null && errors.length > 0) {
          for (com.sforce.soap.partner.Error error : errors) {
            // Each error becomes "statusCode - message"; several errors add several entries to the
            // same record.
            recordSentToServer.addError(error.getStatusCode() + " - " + error.getMessage());
          }
        } else {
          // A failure with no error details still gets one message, so a record in error state
          // always has at least one error.
          recordSentToServer.addError("Sfdc returned success=false without any error");
        }
      }

      // The id is written only when it is non-blank, so a failed result with no id keeps the
      // record's existing id.
      if (StringUtils.isNotBlank(id)) {
        recordSentToServer.setId(id);
      }

    }

    return new SaveResult(allRecords);
  }

  /**
   * Partner result types fill the errors list and metadata result types fill the metadata errors
   * list, so a caller must read the list that matches the API.
   */
  private SaveResultItem parse(Object result) {
    SaveResultItem item = new SaveResultItem();

    if (result instanceof com.sforce.soap.partner.SaveResult) {
      com.sforce.soap.partner.SaveResult tresult = (com.sforce.soap.partner.SaveResult) result;
      item.setSuccess(tresult.isSuccess());
      item.setErrors(Arrays.asList(tresult.getErrors()));

    } else if (result instanceof UpsertResult) {
      UpsertResult tresult = (UpsertResult) result;
      item.setSuccess(tresult.isSuccess());
      item.setErrors(Arrays.asList(tresult.getErrors()));

    } else if (result instanceof DeleteResult) {
      DeleteResult tresult = (DeleteResult) result;
      item.setSuccess(tresult.isSuccess());
      item.setErrors(Arrays.asList(tresult.getErrors()));

    } else if (result instanceof UndeleteResult) {
      UndeleteResult tresult = (UndeleteResult) result;
      item.setSuccess(tresult.isSuccess());
      item.setErrors(Arrays.asList(tresult.getErrors()));

    } else if (result instanceof EmptyRecycleBinResult) {
      EmptyRecycleBinResult tresult = (EmptyRecycleBinResult) result;
      item.setSuccess(tresult.isSuccess());
      item.setErrors(Arrays.asList(tresult.getErrors()));

    } else if (result instanceof com.sforce.soap.metadata.SaveResult) {
      com.sforce.soap.metadata.SaveResult tresult = (com.sforce.soap.metadata.SaveResult) result;
      item.setSuccess(tresult.isSuccess());
      item.setMetadataErrors(Arrays.asList(tresult.getErrors()));

    } else if (result instanceof com.sforce.soap.metadata.UpsertResult) {
      com.sforce.soap.metadata.UpsertResult tresult =
          (com.sforce.soap.metadata.UpsertResult) result;
      item.setSuccess(tresult.isSuccess());
      item.setMetadataErrors(Arrays.asList(tresult.getErrors()));

    } else if (result instanceof com.sforce.soap.metadata.DeleteResult) {
      com.sforce.soap.metadata.DeleteResult tresult =
          (com.sforce.soap.metadata.DeleteResult) result;
      item.setSuccess(tresult.isSuccess());
      item.setMetadataErrors(Arrays.asList(tresult.getErrors()));
      
    } else {
      throw new UnsupportedOperationException("Processing result of type " +
          result.getClass().getCanonicalName() + " is not supported");
    }

    return item;
  }

  /**
   * Metadata results do not name the operation, so the caller passes the status to apply on
   * success, such as inserted or deleted.
   */
  public MetadataSaveResult parseMetadataSaveResult(RecordStatus statusIfSuccess,
                                                    List<MetadataRecord> allRecords,
                                                    List<MetadataRecord> recordsSentToServer,
                                                    List<? extends Object> serverResults) {

    for (int i = 0; i < serverResults.size(); i++) {
      SaveResultItem item = parse(serverResults.get(i));
      MetadataRecord recordSentToServer = recordsSentToServer.get(i);

      if (item.isSuccess()) {
        recordSentToServer.setStatus(statusIfSuccess);
      } else {
        // Only the metadata error list is read here, so this path expects metadata API results.
        if (!item.getMetadataErrors().isEmpty()) {
          for (com.sforce.soap.metadata.Error error : item.getMetadataErrors()) {
            recordSentToServer.addError(error.getStatusCode() + " - " + error.getMessage());
          }
        } else {
          recordSentToServer.addError("Sfdc returned success=false without any error");
        }
        // Status is set after the errors are added, and the error state is given whether or not
        // the server returned details.
        recordSentToServer.setStatus(RecordStatus.error);
      }

    }

    return new MetadataSaveResult(allRecords);
  }


}
