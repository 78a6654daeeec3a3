/*
 * Logs in to an org over the partner SOAP API and then serves describe, query and record calls on
 * that one connection. The constructor runs in a fixed order: build a connection with manual
 * login, log in, point the connection at the returned server URL and session id, then fill the
 * session with the user and org details. Every call, including connect and login, goes through the
 * inherited execute with a label naming the operation. The query batch size is kept on the shared
 * connection, so it also governs later queryMore calls until the next query replaces it.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.sfdc.model.QueryOptions;
import com.raldefen.common.sfdc.model.SfdcAuthInfoCreds;
import com.raldefen.common.sfdc.model.SfdcOptionsBase;
import com.raldefen.common.sfdc.model.SfdcSession;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.EmptyRecycleBinResult;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UndeleteResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;

import java.util.Arrays;
import java.util.List;

/**
 * The partner SOAP API. Made with credentials, it logs in and fills the session that the other
 * APIs are built from. The login URL is the org type's, unless the system property
 * sfdc.login.url names another.
 */
public class SfdcPartnerApi extends SfdcBaseApi {
  /**
   * Shared by every call of this instance; it carries the session header and the query options set
   * by the last query.
   */
  private final PartnerConnection connection;

  public SfdcPartnerApi(SfdcAuthInfoCreds creds, SfdcOptionsBase options) {
    super(new SfdcSession(), options);
    String loginUrl = System.getProperty("sfdc.login.url", creds.getOrgType().getLoginUrl());
    // Gives "<loginUrl>/services/Soap/u/<version>", the endpoint the login call is sent to.
    String authEndpoint = loginUrl + "/services/Soap/u/" + creds.getVersion();
    this.connection = execute("connect", () -> {
      com.sforce.ws.ConnectorConfig config = createConfig(authEndpoint);
      config.setAuthEndpoint(authEndpoint);
      // With manual login the PartnerConnection constructor does not log in by itself; the
      // explicit login below does, so the credentials are only sent there.
      config.setManualLogin(true);
      return new PartnerConnection(config);
    });
    LoginResult login = execute("login", () -> connection.login(creds.getUsername(), creds.getPassword()));
    // Later calls must go to the server URL the login returned, carrying its session id; without
    // these three steps they would still target the login endpoint with no session.
    connection.getConfig().setServiceEndpoint(login.getServerUrl());
    connection.getConfig().setSessionId(login.getSessionId());
    connection.setSessionHeader(login.getSessionId());

    // The user details come back with the login result, so filling the session needs no further
    // call.
    GetUserInfoResult user = login.getUserInfo();
    session.setSessionId(login.getSessionId())
        .setOrgType(creds.getOrgType())
        .setPasswordExpired(login.isPasswordExpired())
        .setActive(true)
        .setUserId(user.getUserId())
        .setProfileId(user.getProfileId())
        .setRoleId(user.getRoleId())
        .setOrgName(user.getOrganizationName())
        .setFullName(user.getUserFullName())
        .setEmail(user.getUserEmail())
        .setUsername(user.getUserName())
        .setUserType(user.getUserType())
        .setLanguage(user.getUserLanguage())
        .setLocale(user.getUserLocale())
        .setTimezoneId(user.getUserTimeZone())
        .setDefaultCurrencyCode(user.getUserDefaultCurrencyIsoCode());
    // The session's other URLs are derived from the partner server URL; the APIs built from this
    // session use them, for example the REST URL.
    session.deriveUrlsFromPartnerUrl(login.getServerUrl());
  }

  public DescribeGlobalResult describeGlobal() {
    return execute("describeGlobal", connection::describeGlobal);
  }

  public DescribeSObjectResult describeSobject(String name) {
    return execute("describeSObject", () -> connection.describeSObject(name));
  }

  /**
   * Pages hold at most the options' batch size; deleted records are included when asked for.
   */
  public QueryResult query(String soql, QueryOptions options) {
    return execute("query", () -> {
      // This sets state on the connection, not on this call only, so a later queryMore uses the
      // same batch size.
      connection.setQueryOptions(options.getBatchSize());
      // The choice rests only on the options flag; the locator in the returned result is what
      // queryMore takes to fetch the next page.
      return options.isIncludeDeletedRecords() ? connection.queryAll(soql) : connection.query(soql);
    });
  }

  /**
   * The locator comes from a result that is not yet done.
   */
  public QueryResult queryMore(String queryLocator) {
    return execute("queryMore", () -> connection.queryMore(queryLocator));
  }

  public List<SaveResult> create(List<SObject> objects) {
    // Results come back one per object, in input order; Arrays.asList wraps the array at a fixed
    // size, so adding to or removing from the list throws UnsupportedOperationException.
    return Arrays.asList(execute("create", () -> connection.create(objects.toArray(new SObject[0]))));
  }

  public List<SaveResult> update(List<SObject> objects) {
    return Arrays.asList(execute("update", () -> connection.update(objects.toArray(new SObject[0]))));
  }

  /**
   * Records are matched on the named external id field, so each result reports whether it created
   * or updated its record.
   */
  public List<UpsertResult> upsert(String externalIdField, List<SObject> objects) {
    return Arrays.asList(execute("upsert",
        () -> connection.upsert(externalIdField, objects.toArray(new SObject[0]))));
  }

  public List<DeleteResult> delete(List<String> ids) {
    return Arrays.asList(execute("delete", () -> connection.delete(ids.toArray(new String[0]))));
  }

  public List<UndeleteResult> undelete(List<String> ids) {
    return Arrays.asList(execute("undelete", () -> connection.undelete(ids.toArray(new String[0]))));
  }

  /**
   * Takes the ids of deleted records and removes them from the recycle bin for good, one result
   * per id.
   */
  public List<EmptyRecycleBinResult> emptyRecycleBin(List<String> ids) {
    return Arrays.asList(execute("emptyRecycleBin",
        () -> connection.emptyRecycleBin(ids.toArray(new String[0]))));
  }
}
