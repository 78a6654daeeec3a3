package com.raldefen.common.sfdc.internal;

import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.parser.XmlOutputStream;

/**
 * The metadata type mapping for files: a file's root element names its type, so no xsi:type is
 * written.
 */
class RealfireTypeMapper extends TypeMapper {

  @Override
  public void writeXsiType(XmlOutputStream out, String namespace, String name) {
  }
}
