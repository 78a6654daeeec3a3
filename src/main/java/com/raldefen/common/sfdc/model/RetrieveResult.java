package com.raldefen.common.sfdc.model;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What a retrieve brought: the zip content until it is unpacked into retrieveDir, the components
 * and a message per file that had a problem.
 */
@Getter
@Setter
public class RetrieveResult {
  private byte[] content;
  private File retrieveDir;
  private List<MetadataResource> resources = new ArrayList<>();
  private Map<String, String> messages = new LinkedHashMap<>();
  private MetadataPackage metadataPackage;

  public InputStream getInputStream() {
    return new ByteArrayInputStream(content);
  }

  public void addMessage(String fileName, String problem) {
    messages.put(fileName, problem);
  }
}
