/*
 * Exercises SfdcObjectHandler against the in-process SfdcStandIn org. The handler works over a
 * REST API, the partner SOAP API and the tooling API, all built on one session. The tests cover
 * login, object listing, describe caching, paged and tooling queries, batched saves with
 * per-record status, delete, undelete and purge, the org namespace, and retrying a login that
 * cannot connect. Setup logs in once and describes Account into a static field that several tests
 * reuse. The tests share the org's data, so each marks its records with its own Description and
 * compares call counters with a value read just before.
 */
package com.raldefen.common.sfdc.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.model.RecordStatus;
import com.raldefen.common.sfdc.internal.model.RestQueryResult;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.common.sfdc.model.QueryOptions;
import com.raldefen.common.sfdc.model.QueryResult;
import com.raldefen.common.sfdc.model.SaveOptions;
import com.raldefen.common.sfdc.model.SaveResult;
import com.raldefen.common.sfdc.model.SfdcAuthInfoCreds;
import com.raldefen.common.sfdc.model.SfdcOptionsBase;
import com.raldefen.common.sfdc.model.SfdcSession;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.model.SobjectSummary;
import com.raldefen.common.sfdc.stub.SfdcStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SfdcObjectHandlerTest {
  /**
   * The field list passed to every Account save; a record need not carry all of them, and most
   * here have no AccountNumber.
   */
  private static final List<String> FIELDS = List.of("Name", "AccountNumber", "Description");
  private static SfdcStandIn org;
  private static SfdcPartnerApi partner;
  private static SfdcObjectHandler handler;
  private static Sobject account;

  @BeforeAll
  static void connect() {
    org = SfdcStandIn.start();
    System.setProperty("sfdc.login.url", org.getUrl());
    partner = login(SfdcStandIn.PASSWORD, new SfdcOptionsBase());
    SfdcSession session = partner.getSession();
    // All three APIs take the session from the partner login just above, so login has to come
    // first.
    handler = new SfdcObjectHandler(new SfdcRestApi(session, new SfdcOptionsBase()), partner,
        new SfdcToolingApi(session, new SfdcOptionsBase()));
    account = handler.getSobject("Account");
  }

  @AfterAll
  static void stop() {
    System.clearProperty("sfdc.login.url");
    org.stop();
  }

  private static SfdcPartnerApi login(String password, SfdcOptionsBase options) {
    return new SfdcPartnerApi(new SfdcAuthInfoCreds(OrgType.production, SfdcStandIn.USERNAME, password), options);
  }

  /**
   * Makes count records named "<description>-1" to "<description>-count", all with that
   * Description, so a query on Description finds only the calling test's records. For example,
   * accounts("Paged", 2) gives Paged-1 and Paged-2.
   */
  private static List<Record> accounts(String description, int count) {
    List<Record> records = new ArrayList<>();
    for (int i = 1; i <= count; i++) {
      records.add(new Record().put("Name", description + "-" + i).put("Description", description));
    }
    return records;
  }

  @Test
  void loginFillsTheSessionAndAWrongPasswordFails(@TempDir Path tmp) throws Exception {
    SfdcSession session = partner.getSession();
    assertTrue(session.getSessionId() != null && session.getUserId() != null);
    assertEquals(SfdcStandIn.USERNAME, session.getUsername());
    assertEquals(52.0, session.getVersion());
    assertTrue(session.getMetadataUrl().startsWith(org.getUrl() + "/services/Soap/m/52.0/"));
    assertEquals(org.getUrl() + "/services/data/v52.0", session.getRestUrl());

    String trace = tmp.resolve("wsc.log").toString();
    // Even a failed login must write the WSC trace to the given file. The exception message is the
    // fault code and fault text joined by ": ".
    SfdcOptionsBase traced = new SfdcOptionsBase().setWscLogEnabled(true).setWscLogFile(trace);
    SystemException e = assertThrows(SystemException.class, () -> login("wrong", traced));
    assertEquals("INVALID_LOGIN: Invalid username, password, security token; or user locked out.", e.getMessage());
    assertTrue(Files.readString(Path.of(trace)).contains("INVALID_LOGIN"));
  }

  @Test
  void listsObjectsSortedWithTheirAccess() {
    List<String> names = handler.getSobjects().stream().map(SobjectSummary::getName).collect(Collectors.toList());
    // Comparing with a sorted copy requires the handler to return objects in name order. The
    // summary lookup ignores case ("account" finds Account). An object known only to the tooling
    // API has no summary and gives null.
    assertEquals(names.stream().sorted().collect(Collectors.toList()), names);
    SobjectSummary summary = handler.getSobjectSummary("account");
    assertEquals("Account", summary.getName());
    assertEquals("CRUD", summary.getCrud());
    assertNull(handler.getSobjectSummary("ApexCodeCoverageAggregate"));
  }

  @Test
  void describesObjectsFromTheCacheUntilForced() {
    assertEquals("Lookup", account.getField("ParentId").getTypeDerived());
    assertEquals("Text Area", account.getField("BillingStreet").getTypeDerived());
    assertEquals("Text Area Long", account.getField("Description").getTypeDerived());
    assertTrue(account.getField("Name").isRequired());

    // getSobject caches by name regardless of case: "ACCOUNT" returns the very instance described
    // in setup, with no new describeSObject call. Passing true forces exactly one more call.
    int describes = org.calls("describeSObject");
    assertSame(account, handler.getSobject("ACCOUNT"));
    assertEquals(describes, org.calls("describeSObject"));
    handler.getSobject("Account", true);
    assertEquals(describes + 1, org.calls("describeSObject"));

    // An object outside the regular describe is described through the tooling API. The expected
    // count of 1 is absolute rather than relative, so it relies on nothing earlier in the run
    // having made a tooling describe.
    Sobject tooling = handler.getSobject("ApexCodeCoverageAggregate");
    assertEquals(1, org.calls("toolingDescribe"));
    assertEquals("Number", tooling.getField("NumLinesCovered").getTypeDerived());
  }

  @Test
  void queriesInPagesAndFetchesAll() {
    List<Record> records = accounts("Paged", 5);
    handler.insert(account, FIELDS, records, new SaveOptions());
    String soql = "select Id, Name from Account where Description = 'Paged'";
    // Five records match and the batch size is 2. The first page holds 2 records, is not done and
    // reports a total of 5. queryFetchAll follows the pages (2 + 2 + 1) to return all 5.
    QueryResult page = handler.query(soql, new QueryOptions().setBatchSize(2));
    assertFalse(page.isDone());
    assertEquals(2, page.size());
    assertEquals(5, page.getTotalSize());
    assertEquals(5, handler.queryFetchAll(soql, new QueryOptions().setBatchSize(2)).size());

    // A parent's field comes back under the name the SOQL gives it; an empty lookup gives none.
    handler.insert(handler.getSobject("Contact"), List.of("LastName", "AccountId"), List.of(
        new Record().put("LastName", "With").put("AccountId", records.get(0).getId()), new Record().put("LastName", "Without")),
        new SaveOptions());
    // Arrays.asList is used because List.of rejects null. records.get(0) carries the Id set by the
    // earlier insert, so the linked contact reads "Paged-1". The list has exactly two entries, so
    // no other contact may exist in the org at this point.
    assertEquals(Arrays.asList("Paged-1", null), handler.queryFetchAll("select Id, LastName, Account.Name from Contact")
        .getRecords().stream().map(r -> r.getString("Account.Name")).collect(Collectors.toList()));
  }

  @Test
  void toolingQueryGoesOverRest() {
    // With useToolingApi the query goes to the tooling endpoint over REST, and the result keeps
    // that flag. Both records fit in one page, so queryMore gives null.
    QueryResult result = handler.query("select Id, NumLinesCovered from ApexCodeCoverageAggregate",
        new QueryOptions().setUseToolingApi(true));
    assertEquals(2, result.size());
    assertTrue(result.isUseToolingApi());
    assertTrue(result.getRecord(0).getString("NumLinesCovered") != null);
    assertNull(handler.queryMore(result));
    // With the tooling flag and a batch size of 1, queryFetchAll is expected to return a single
    // record whose result is not done.
    QueryResult firstPage = handler.queryFetchAll("select Id from ApexCodeCoverageAggregate",
        new QueryOptions().setUseToolingApi(true).setBatchSize(1));
    assertEquals(1, firstPage.size());
    assertFalse(firstPage.isDone());
    // The parser takes the object name from the outer FROM clause, not from the subquery's
    // "Children".
    assertEquals("Parent", new RestQueryResultParser(handler)
        .parse("select Id, (select Id from Children) from Parent", new RestQueryResult()).getSobject());
  }

  @Test
  void savesInBatchesWithStatusAndErrors() {
    List<Record> records = accounts("Saved", 3);
    int creates = org.calls("create");
    // Three records with a batch size of 2 take two create calls (2 + 1). Every new Id starts with
    // 001, the Account key prefix.
    SaveResult inserted = handler.insert(account, FIELDS, records, new SaveOptions().setBatchSize(2));
    assertEquals(creates + 2, org.calls("create"));
    assertTrue(inserted.isSuccess());
    records.forEach(r -> assertEquals(RecordStatus.inserted, r.getStatus()));
    records.forEach(r -> assertTrue(r.getId().startsWith("001")));

    records.get(0).put("Description", "Saved changed");
    // Only Description is sent. The following query confirms the change reached the org.
    handler.update(account, List.of("Description"), records.subList(0, 1), new SaveOptions());
    assertEquals(RecordStatus.updated, records.get(0).getStatus());
    assertEquals(1, handler.query("select Id from Account where Description = 'Saved changed'").size());

    List<Record> upserts = List.of(new Record().put("Name", "Upserted").put("AccountNumber", "Upserted-A"));
    // Upsert matches on AccountNumber. The first call finds no match and inserts; the second call
    // with the same record updates it.
    handler.upsert(account, FIELDS, "AccountNumber", upserts, new SaveOptions());
    assertEquals(RecordStatus.inserted, upserts.get(0).getStatus());
    handler.upsert(account, FIELDS, "AccountNumber", upserts, new SaveOptions());
    assertEquals(RecordStatus.updated, upserts.get(0).getStatus());

    List<Record> dryRun = accounts("Dry-run", 1);
    // A dry run makes no create call, so the counter still reads creates + 2, and the record's
    // status stays null.
    handler.insert(account, FIELDS, dryRun, new SaveOptions().setDryRun(true));
    assertEquals(creates + 2, org.calls("create"));
    assertNull(dryRun.get(0).getStatus());

    List<Record> noName = List.of(new Record().put("Description", "Saved"), new Record().put("Name", "Saved-ok"));
    // Partial failure: the record without the required Name fails with a "REQUIRED_FIELD_MISSING -
    // " error, while the other is still inserted. The result counts one error.
    SaveResult partly = handler.insert(account, FIELDS, noName, new SaveOptions());
    assertEquals(1, partly.errorsSize());
    assertEquals(RecordStatus.error, noName.get(0).getStatus());
    assertTrue(partly.getErrors().get(0).startsWith("REQUIRED_FIELD_MISSING - "), partly.getErrors().toString());
    assertEquals(RecordStatus.inserted, noName.get(1).getStatus());
  }

  @Test
  void deletesUndeletesAndPurges() {
    List<Record> records = accounts("Removed", 2);
    handler.insert(account, FIELDS, records, new SaveOptions());
    String soql = "select Id from Account where Description = 'Removed'";

    // Delete is soft: a plain query finds 0 records, but including deleted records finds both.
    // Undelete then brings them back.
    handler.delete(account, records, new SaveOptions());
    records.forEach(r -> assertEquals(RecordStatus.deleted, r.getStatus()));
    assertEquals(0, handler.query(soql).size());
    assertEquals(2, handler.query(soql, new QueryOptions().setIncludeDeletedRecords(true)).size());

    handler.undelete(account, records, new SaveOptions());
    records.forEach(r -> assertEquals(RecordStatus.undeleted, r.getStatus()));
    assertEquals(2, handler.query(soql).size());

    int purges = org.calls("emptyRecycleBin");
    // A hard delete adds exactly one emptyRecycleBin call after the delete, so even a query
    // including deleted records finds none.
    handler.delete(account, records, new SaveOptions().setHardDelete(true));
    assertEquals(purges + 1, org.calls("emptyRecycleBin"));
    assertEquals(0, handler.query(soql, new QueryOptions().setIncludeDeletedRecords(true)).size());

    // Purging records no longer in the recycle bin still counts as purged.
    assertTrue(handler.purge(account, records, new SaveOptions()).isSuccess());
    records.forEach(r -> assertEquals(RecordStatus.purged, r.getStatus()));

    int deletes = org.calls("delete");
    // An empty record list yields an empty result without any delete call, and the null object is
    // never used.
    assertEquals(0, handler.delete(null, new ArrayList<>(), new SaveOptions()).size());
    assertEquals(deletes, org.calls("delete"));
  }

  @Test
  void orgNamespaceComesFromTheOrganization() {
    // The namespace comes from the org info. isOrgNamespace ignores case, treats the empty string
    // as the org's namespace and rejects any other name.
    assertEquals("standin", handler.getOrgInfo().getNamespace());
    assertTrue(handler.isOrgNamespace("STANDIN"));
    assertTrue(handler.isOrgNamespace(""));
    assertFalse(handler.isOrgNamespace("other"));
  }

  @Test
  void aCallThatCannotReachTheOrgIsRetriedThenFails() {
    // Nothing listens on port 1 of the loopback address, so every login attempt fails to connect.
    // The 600 ms floor asserted below is two intervals of 300 ms.
    System.setProperty("sfdc.login.url", "http://127.0.0.1:1");
    try {
      long start = System.currentTimeMillis();
      SfdcOptionsBase options = new SfdcOptionsBase().setRetryAttempts(2).setRetryInterval(300);
      assertThrows(SystemException.class, () -> new SfdcPartnerApi(
          new SfdcAuthInfoCreds(OrgType.production, SfdcStandIn.USERNAME, SfdcStandIn.PASSWORD), options));
      assertTrue(System.currentTimeMillis() - start >= 600);
    } finally {
      System.setProperty("sfdc.login.url", org.getUrl());
    }
  }
}
