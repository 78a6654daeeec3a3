package com.raldefen.common.sfdc.model;

/**
 * Which tests a deploy runs; Default leaves it to the org.
 */
public enum TestLevel {
  Default, NoTestRun, RunSpecifiedTests, RunLocalTests, RunAllTestsInOrg
}
