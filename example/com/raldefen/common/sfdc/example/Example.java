/*
 * Runs a calling program end to end against the org that SfdcStandIn.start returns: it logs in
 * through the partner API, then hands the resulting session and one shared options object to the
 * REST, tooling and metadata clients. Record work goes through SfdcObjectHandler, which describes
 * objects, inserts records and queries them back. Metadata work goes through SfdcMetadataHandler,
 * which deploys a package and then retrieves one into a directory. The org is stopped in a finally
 * block, so it ends even when a step throws.
 */
package com.raldefen.common.sfdc.example;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.internal.SfdcMetadataApi;
import com.raldefen.common.sfdc.internal.SfdcMetadataHandler;
import com.raldefen.common.sfdc.internal.SfdcObjectHandler;
import com.raldefen.common.sfdc.internal.SfdcPartnerApi;
import com.raldefen.common.sfdc.internal.SfdcRestApi;
import com.raldefen.common.sfdc.internal.SfdcToolingApi;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.common.sfdc.model.QueryResult;
import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.common.sfdc.model.RetrieveResult;
import com.raldefen.common.sfdc.model.SaveOptions;
import com.raldefen.common.sfdc.model.SaveResult;
import com.raldefen.common.sfdc.model.SfdcAuthInfoCreds;
import com.raldefen.common.sfdc.model.SfdcOptionsBase;
import com.raldefen.common.sfdc.model.SfdcSession;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.stub.SfdcStandIn;
import com.sforce.soap.metadata.CustomObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * What a calling program does with the library, run against the stand-in org from stubs/.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    SfdcStandIn org = SfdcStandIn.start();
    // Set before the partner API below is built, so the property already holds the org's URL when
    // the login happens.
    System.setProperty("sfdc.login.url", org.getUrl());
    try {
      SfdcOptionsBase options = new SfdcOptionsBase();
      SfdcPartnerApi partner = new SfdcPartnerApi(
          new SfdcAuthInfoCreds(OrgType.production, SfdcStandIn.USERNAME, SfdcStandIn.PASSWORD), options);
      // This one session is shared by every client built below; none of them logs in again.
      SfdcSession session = partner.getSession();
      System.out.println("Logged in as " + session.getUsername() + ", REST at " + session.getRestUrl());

      // The handler gets the REST, partner and tooling clients, all on the same session and
      // options.
      SfdcObjectHandler objects = new SfdcObjectHandler(new SfdcRestApi(session, options), partner,
          new SfdcToolingApi(session, options));
      System.out.println("Objects: " + objects.getSobjects());
      Sobject account = objects.getSobject("Account");
      System.out.println("Account has " + account.getFields().size() + " fields");

      // Record.put returns the record itself, so each record is built in one chained expression.
      List<Record> records = List.of(new Record().put("Name", "Acme"), new Record().put("Name", "Globex"));
      // Only the Name field is sent for each record; the other values in a record are not part of
      // the insert.
      SaveResult saved = objects.insert(account, List.of("Name"), records, new SaveOptions());
      // Id and status are read from the records list that was passed to insert, not from saved.
      records.forEach(r -> System.out.println("Inserted " + r.getString("Name") + " as " + r.getId() + ": " + r.getStatus()));
      System.out.println("Saved " + saved.successSize() + " of " + saved.size());
      QueryResult queried = objects.queryFetchAll("select Id, Name from Account");
      queried.getRecords().forEach(r -> System.out.println("Queried " + r.getId() + " " + r.getString("Name")));

      SfdcMetadataHandler metadata = new SfdcMetadataHandler(new SfdcMetadataApi(session, options));
      CustomObject invoice = new CustomObject();
      invoice.setFullName("Invoice__c");
      invoice.setLabel("Invoice");
      // The package lives in a fresh temporary directory, and add returns the package, so the
      // deploy takes it in one expression.
      DeployResult deployed = metadata.deploy(new MetadataPackage(Files.createTempDirectory("deploy").toFile()).add(invoice));
      System.out.println("Deploy " + deployed.getStatus() + ", success " + deployed.isSuccess());

      MetadataPackage asked = new MetadataPackage(Files.createTempDirectory("ask").toFile());
      // Asks by type and member name for the object deployed just above.
      asked.add(MetadataType.CustomObject, "Invoice__c");
      File dir = Files.createTempDirectory("retrieve").toFile();
      // The retrieve target is a separate temporary directory, passed through RetrieveOptions.
      RetrieveResult retrieved = metadata.retrieve(asked, new RetrieveOptions().setRetrieveDir(dir));
      System.out.println("Retrieved " + retrieved.getResources().size() + " component(s) into " + dir
          + ": " + MetadataUtils.listPaths(dir) + " and package.xml");
    } finally {
      // Stops the org whether the steps above finished or threw.
      org.stop();
    }
  }
}
