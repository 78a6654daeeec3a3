package com.raldefen.common.sfdc.model;

import com.sforce.ws.parser.XmlOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes metadata files as Salesforce's own tools do: the root element's namespace is declared as
 * the default one, so neither it nor its children carry a prefix.
 */
public class RealfireXmlOutputStream extends XmlOutputStream {
  private boolean rootWritten;

  public RealfireXmlOutputStream(OutputStream out, String indent) throws IOException {
    super(out, indent);
  }

  @Override
  public void writeStartTag(String namespace, String name) throws IOException {
    if (!rootWritten) {
      setPrefix("", namespace);
      rootWritten = true;
    }
    super.writeStartTag(namespace, name);
  }
}
