package com.raldefen.common.sfdc.model;

/**
 * Name suffixes that Salesforce gives custom and related components, each constant named by its
 * suffix.
 */
public enum SfdcKnownSuffixes {
  __c, __r, __mdt, __e, __b, __x, __kav, __ka, __Share, __History, __Feed, __Tag, __pc, __s
}
