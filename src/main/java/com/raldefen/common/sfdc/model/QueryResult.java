package com.raldefen.common.sfdc.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One page of a query's records. nextPageUrl is where the next page is asked for while the result
 * is not done; totalSize counts every matched record, of all pages.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class QueryResult extends RecordSet {
  private boolean done;
  private int totalSize;
  private String nextPageUrl;
  private boolean useToolingApi;
}
