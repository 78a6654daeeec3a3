package com.raldefen.common.sfdc.internal;

import com.raldefen.common.sfdc.model.Sobject;

/**
 * Gives the description of an sobject by its name.
 */
public interface SobjectProvider {
  Sobject getSobject(String name);
}
