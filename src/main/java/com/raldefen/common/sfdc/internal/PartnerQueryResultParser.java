package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.sfdc.model.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XmlObject;

import java.util.Iterator;

/**
 * Turns partner query pages into a QueryResult. A page parsed with the state of the pages before
 * it is added to that state, so paging through a query gathers all its records.
 */
class PartnerQueryResultParser {
  private final SobjectProvider sobjectProvider;

  PartnerQueryResultParser(SobjectProvider sobjectProvider) {
    this.sobjectProvider = sobjectProvider;
  }

  QueryResult parse(com.sforce.soap.partner.QueryResult page, QueryResult state) {
    QueryResult result = state == null ? new QueryResult() : state;
    for (SObject sobj : page.getRecords()) {
      result.setSobject(sobj.getType());
      Record rec = new Record();
      addValues(result, rec, "", sobj);
      result.add(rec);
    }
    result.setDone(page.isDone()).setTotalSize(page.getSize()).setNextPageUrl(page.getQueryLocator());
    return result;
  }

  /**
   * A parent's fields come as a nested sObject; they are put under the name the SOQL gives them,
   * such as Account.Name.
   */
  private static void addValues(QueryResult result, Record rec, String prefix, XmlObject sobj) {
    for (Iterator<XmlObject> it = sobj.getChildren(); it.hasNext(); ) {
      XmlObject child = it.next();
      String name = prefix + child.getName().getLocalPart();
      if (child.hasChildren()) {
        addValues(result, rec, name + ".", child);
      } else if (!child.getName().getLocalPart().equals("type")) {
        if (result.getFields().stream().noneMatch(f -> f.getName().equals(name))) {
          result.addField(name);
        }
        rec.put(name, child.getValue());
      }
    }
  }
}
