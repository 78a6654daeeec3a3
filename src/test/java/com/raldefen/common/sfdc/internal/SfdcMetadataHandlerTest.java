/*
 * Drives SfdcMetadataHandler against the in-process SfdcStandIn org: inserting and upserting
 * metadata records, deploying and destructively deploying packages while polling their status,
 * listing metadata in batches, and retrieving into a folder. The org is started once before all
 * tests. The login URL property is pointed at it before the partner login whose session builds the
 * handler. After all tests the property is cleared and the org stopped. The tests share that one
 * org, so each uses its own component names and measures call counters against a value read just
 * before.
 */
package com.raldefen.common.sfdc.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.RecordStatus;
import com.raldefen.common.sfdc.exception.MetadataRetrieveException;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.ListMetadataOptions;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataRecord;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataSaveResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.common.sfdc.model.RetrieveResult;
import com.raldefen.common.sfdc.model.SfdcAuthInfoCreds;
import com.raldefen.common.sfdc.model.SfdcOptionsBase;
import com.raldefen.common.sfdc.model.TestLevel;
import com.raldefen.common.sfdc.stub.SfdcStandIn;
import com.sforce.soap.metadata.ApexClass;
import com.sforce.soap.metadata.CustomObject;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SfdcMetadataHandlerTest {
  private static SfdcStandIn org;
  private static SfdcMetadataHandler handler;

  @BeforeAll
  static void connect() {
    org = SfdcStandIn.start();
    // This must be set before the SfdcPartnerApi below is created, because that constructor logs
    // in at once.
    System.setProperty("sfdc.login.url", org.getUrl());
    SfdcOptionsBase options = new SfdcOptionsBase();
    SfdcPartnerApi partner = new SfdcPartnerApi(
        new SfdcAuthInfoCreds(OrgType.production, SfdcStandIn.USERNAME, SfdcStandIn.PASSWORD), options);
    handler = new SfdcMetadataHandler(new SfdcMetadataApi(partner.getSession(), options));
  }

  @AfterAll
  static void stop() {
    System.clearProperty("sfdc.login.url");
    org.stop();
  }

  private static CustomObject object(String fullName) {
    CustomObject obj = new CustomObject();
    obj.setFullName(fullName);
    obj.setLabel(fullName);
    return obj;
  }

  /**
   * Builds one list request for the given types and flattens the answer into "Type:fullName"
   * strings, so assertions can use contains.
   */
  private static List<String> listed(MetadataType... types) {
    return handler.listMetadata(MetadataUtils.createMetadataListReq(List.of(types)), new ListMetadataOptions())
        .stream().map(r -> r.getType() + ":" + r.getFullName()).collect(Collectors.toList());
  }

  @Test
  void createsAndUpsertsMetadataRecords() {
    List<MetadataRecord> records = List.of(new MetadataRecord(object("CreatedA__c")), new MetadataRecord(object("CreatedB__c")));
    assertTrue(handler.insert(records).isSuccess());
    // insert marks every record inserted. The upsert below mixes an existing CreatedA__c with a
    // new UpsertedC__c, and both are expected to end as deployed, whether created or replaced.
    records.forEach(r -> assertEquals(RecordStatus.inserted, r.getStatus()));

    List<MetadataRecord> upserts = List.of(new MetadataRecord(object("CreatedA__c")), new MetadataRecord(object("UpsertedC__c")));
    assertTrue(handler.upsert(upserts).isSuccess());
    upserts.forEach(r -> assertEquals(RecordStatus.deployed, r.getStatus()));

    // An ApexClass without a fullName is refused by the org. The handler marks the record as error
    // and writes the status code and message joined by " - ".
    MetadataRecord noName = new MetadataRecord(new ApexClass());
    MetadataSaveResult refused = handler.insert(List.of(noName));
    assertFalse(refused.isSuccess());
    assertEquals(RecordStatus.error, noName.getStatus());
    assertTrue(noName.getErrors().get(0).contains(" - "), noName.getErrors().toString());
  }

  @Test
  void deploysAPackageAfterPollingAndDeletesWithAnother(@TempDir Path tmp) {
    int polls = org.calls("checkDeployStatus");
    DeployResult deployed = handler.deploy(new MetadataPackage(tmp.resolve("add").toFile()).add(object("Invoice__c")));
    assertTrue(deployed.isSuccess(), deployed.getErrors().toString());
    assertTrue(org.calls("checkDeployStatus") - polls > 1);
    assertTrue(listed(MetadataType.CustomObject).contains("CustomObject:Invoice__c"));

    // A package holding only a delete entry becomes a destructive deploy that removes the object
    // created just above.
    MetadataPackage removal = new MetadataPackage(tmp.resolve("delete").toFile());
    removal.delete(MetadataType.CustomObject, "Invoice__c");
    assertTrue(handler.deploy(removal).isSuccess());
    assertFalse(listed(MetadataType.CustomObject).contains("CustomObject:Invoice__c"));

    // RunSpecifiedTests with no test names is refused with a BusinessException.
    assertThrows(BusinessException.class, () -> handler.deploy(new MetadataPackage(tmp.resolve("tests").toFile()),
        new DeployOptions().setTestLevel(TestLevel.RunSpecifiedTests)));
  }

  @Test
  void listsTypesInParallelBatchesOfThree() {
    int calls = org.calls("listMetadata");
    handler.insert(List.of(new MetadataRecord(object("Listed__c"))));
    assertTrue(listed(MetadataType.CustomObject).contains("CustomObject:Listed__c"));
    assertEquals(calls + 1, org.calls("listMetadata"));

    List<String> all = listed(MetadataType.ApexClass, MetadataType.ApexPage, MetadataType.ApexTrigger,
        MetadataType.CustomTab, MetadataType.Flow, MetadataType.Layout, MetadataType.CustomObject);
    assertTrue(all.contains("CustomObject:Listed__c"), all.toString());
    assertEquals(calls + 4, org.calls("listMetadata"));
  }

  @Test
  void retrievesIntoAFolderOrFailsWithTheMessages(@TempDir Path tmp) {
    assertTrue(handler.deploy(new MetadataPackage(tmp.resolve("deploy").toFile()).add(object("Kept__c"))).isSuccess());
    File dir = tmp.resolve("retrieved").toFile();
    MetadataPackage asked = new MetadataPackage(tmp.resolve("ask").toFile());
    asked.add(MetadataType.CustomObject, "Kept__c");

    // The retrieve unpacks into the given folder: the object's file and package.xml land there,
    // and the result lists the one retrieved member.
    RetrieveResult result = handler.retrieve(asked, new RetrieveOptions().setRetrieveDir(dir));
    assertTrue(new File(dir, "objects/Kept__c.object").exists());
    assertTrue(new File(dir, "package.xml").exists());
    assertEquals(List.of("Kept__c"), result.getResources().stream().map(MetadataResource::getFullName)
        .collect(Collectors.toList()));

    int retrieves = org.calls("retrieve");
    // An empty package is refused with a BusinessException while the retrieve counter stays the
    // same, so the check happens before the org is called.
    assertThrows(BusinessException.class,
        () -> handler.retrieve(new MetadataPackage(tmp.resolve("empty").toFile())));
    assertEquals(retrieves, org.calls("retrieve"));

    MetadataPackage missing = new MetadataPackage(tmp.resolve("missing").toFile());
    missing.add(MetadataType.CustomObject, "Nope__c");
    // A member the org lacks yields a MetadataRetrieveException that carries the result. Its
    // message map holds the org's text naming the missing member.
    MetadataRetrieveException e = assertThrows(MetadataRetrieveException.class, () -> handler.retrieve(missing));
    assertTrue(e.getResult().getMessages().values().stream().anyMatch(m -> m.contains("Nope__c")),
        e.getResult().getMessages().toString());
  }
}
