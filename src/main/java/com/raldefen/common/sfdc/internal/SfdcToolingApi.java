/*
 * Describes one sobject through the tooling REST API, reading the JSON answer into the internal
 * DescribeSObjectResult model.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.sfdc.internal.model.DescribeSObjectResult;
import com.raldefen.common.sfdc.model.SfdcOptionsBase;
import com.raldefen.common.sfdc.model.SfdcSession;

import java.util.Map;

/**
 * The tooling API, over REST.
 */
public class SfdcToolingApi extends SfdcRestApi {

  public SfdcToolingApi(SfdcSession session, SfdcOptionsBase options) {
    super(session, options);
  }

  /**
   * The name goes into the path as given, so "Account" asks for
   * /tooling/sobjects/Account/describe.
   */
  public DescribeSObjectResult describeSObject(String name) {
    return get("/tooling/sobjects/" + name + "/describe", Map.of(), DescribeSObjectResult.class);
  }
}
