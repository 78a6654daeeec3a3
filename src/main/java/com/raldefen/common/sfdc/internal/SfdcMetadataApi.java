/*
 * Wraps a WSC MetadataConnection to the session's metadata URL. Each method makes one SOAP call
 * through execute, so transport failures are retried as the options allow and faults become
 * unchecked exceptions. deploy and retrieve return an AsyncResult, whose id is then passed to
 * checkDeployStatus or checkRetrieveStatus; nothing here polls.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.sfdc.model.SfdcOptionsBase;
import com.raldefen.common.sfdc.model.SfdcSession;
import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.DeployOptions;
import com.sforce.soap.metadata.DeployResult;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.metadata.RetrieveResult;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.soap.metadata.UpsertResult;

import java.util.Arrays;
import java.util.List;

/**
 * The metadata SOAP API at the session's metadata URL.
 */
public class SfdcMetadataApi extends SfdcBaseApi {
  private final MetadataConnection connection;

  public SfdcMetadataApi(SfdcSession session, SfdcOptionsBase options) {
    super(session, options);
    // Building the connection also goes through execute, so a failure there is retried and
    // reported in the same way as a call's.
    this.connection = execute("connect", () -> new MetadataConnection(createConfig(session.getMetadataUrl())));
  }

  public List<SaveResult> createMetadata(List<Metadata> metadata) {
    // Arrays.asList wraps the returned array in a fixed-size list, so adding to the result throws;
    // the same holds for upsertMetadata and listMetadata.
    return Arrays.asList(execute("createMetadata",
        () -> connection.createMetadata(metadata.toArray(new Metadata[0]))));
  }

  public List<UpsertResult> upsertMetadata(List<Metadata> metadata) {
    return Arrays.asList(execute("upsertMetadata",
        () -> connection.upsertMetadata(metadata.toArray(new Metadata[0]))));
  }

  public AsyncResult deploy(byte[] zipFile, DeployOptions deployOptions) {
    // Returns at once with an AsyncResult; the outcome comes later from checkDeployStatus with
    // that result's id.
    return execute("deploy", () -> connection.deploy(zipFile, deployOptions));
  }

  public DeployResult checkDeployStatus(String id, boolean includeDetails) {
    return execute("checkDeployStatus", () -> connection.checkDeployStatus(id, includeDetails));
  }

  public List<FileProperties> listMetadata(List<ListMetadataQuery> queries, double version) {
    return Arrays.asList(execute("listMetadata",
        () -> connection.listMetadata(queries.toArray(new ListMetadataQuery[0]), version)));
  }

  public AsyncResult retrieve(RetrieveRequest request) {
    return execute("retrieve", () -> connection.retrieve(request));
  }

  public RetrieveResult checkRetrieveStatus(String id, boolean includeZip) {
    // includeZip asks the org to include the zip of files in the status result.
    return execute("checkRetrieveStatus", () -> connection.checkRetrieveStatus(id, includeZip));
  }
}
