package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.sfdc.model.SaveOptions;
import com.raldefen.common.sfdc.model.Sobject;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the partner objects of a save from records. The records sent are the caller's own, so
 * the results land on them; with ignoreProcessedRecords a record that already has a status and no
 * error is not sent again.
 */
class SaveRequestBuilder {

  SaveRequest buildInsertRequest(Sobject sobject, List<String> fields, List<Record> records, SaveOptions options) {
    return build("Insert", sobject, fields, records, options, false);
  }

  SaveRequest buildUpdateRequest(Sobject sobject, List<String> fields, List<Record> records, SaveOptions options) {
    return build("Update", sobject, fields, records, options, true);
  }

  /**
   * The upsert field must be among the fields, as it is sent like any other.
   */
  SaveRequest buildUpsertRequest(Sobject sobject, List<String> fields, String upsertField, List<Record> records,
      SaveOptions options) {
    return build("Upsert", sobject, fields, records, options, false);
  }

  /**
   * Only the ids are sent; deletes use it too.
   */
  SaveRequest buildPurgeRequest(Sobject sobject, List<Record> records, SaveOptions options) {
    return build("Purge", sobject, new ArrayList<>(), records, options, true);
  }

  SaveRequest buildUndeleteRequest(Sobject sobject, List<Record> records, SaveOptions options) {
    return build("Undelete", sobject, new ArrayList<>(), records, options, true);
  }

  /**
   * A blank value is left out, or sent as a field to null when processNullValues is set.
   */
  private SaveRequest build(String operation, Sobject sobject, List<String> fields, List<Record> records,
      SaveOptions options, boolean withId) {
    SaveRequest req = new SaveRequest(operation, sobject.getName(), records);
    for (Record rec : records) {
      if (options.isIgnoreProcessedRecords() && rec.getStatus() != null && !rec.isErrored()) {
        continue;
      }
      SObject obj = new SObject(sobject.getName());
      if (withId) {
        obj.setId(rec.getId());
      }
      List<String> fieldsToNull = new ArrayList<>();
      for (String field : fields) {
        String value = rec.getString(field);
        if (value != null && !value.isEmpty()) {
          obj.setField(field, value);
        } else if (options.isProcessNullValues()) {
          fieldsToNull.add(field);
        }
      }
      obj.setFieldsToNull(fieldsToNull.toArray(new String[0]));
      req.getObjects().add(obj);
      req.getServerRecords().add(rec);
    }
    return req;
  }
}
