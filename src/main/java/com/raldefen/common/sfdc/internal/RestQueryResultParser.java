package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.sfdc.internal.model.RestQueryResult;
import com.raldefen.common.sfdc.model.QueryResult;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Turns a REST query answer into a QueryResult. The sobject is the one the outer SOQL query selects
 * from, so it is known even when no record matched.
 */
class RestQueryResultParser {
  private static final Pattern FROM = Pattern.compile("\\sfrom\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
  private final SobjectProvider sobjectProvider;

  RestQueryResultParser(SobjectProvider sobjectProvider) {
    this.sobjectProvider = sobjectProvider;
  }

  QueryResult parse(String soql, RestQueryResult answer) {
    QueryResult result = new QueryResult();
    Matcher from = FROM.matcher(outerQuery(soql));
    if (from.find()) {
      result.setSobject(from.group(1));
    }
    for (Map<String, Object> values : answer.getRecords()) {
      Record rec = new Record();
      values.forEach((name, value) -> {
        if (!name.equals("attributes")) {
          if (result.getFields().stream().noneMatch(f -> f.getName().equals(name))) {
            result.addField(name);
          }
          rec.put(name, value);
        }
      });
      result.add(rec);
    }
    result.setDone(answer.isDone()).setTotalSize(answer.getTotalSize()).setNextPageUrl(answer.getNextRecordsUrl());
    return result;
  }

  /** The SOQL without its parenthesised parts, so a subquery's from is not taken for the outer one. */
  private static String outerQuery(String soql) {
    String outer = soql;
    for (String previous = null; !outer.equals(previous); ) {
      previous = outer;
      outer = previous.replaceAll("\\([^()]*\\)", " ");
    }
    return outer;
  }
}
