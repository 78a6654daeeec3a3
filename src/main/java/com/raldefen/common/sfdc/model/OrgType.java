package com.raldefen.common.sfdc.model;

/**
 * Kind of org; each logs in at its own login URL.
 */
public enum OrgType {
  production("https://login.salesforce.com"),
  sandbox("https://test.salesforce.com");

  private final String loginUrl;

  OrgType(String loginUrl) {
    this.loginUrl = loginUrl;
  }

  public String getLoginUrl() {
    return loginUrl;
  }
}
