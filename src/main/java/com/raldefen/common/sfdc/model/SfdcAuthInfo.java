package com.raldefen.common.sfdc.model;

/**
 * Base of the ways to authenticate to an org.
 */
public abstract class SfdcAuthInfo {
}
