package com.raldefen.common.sfdc.model;

/**
 * A standard change applied to a package before it is deployed. None is defined yet.
 */
public class DeployTransformation {
}
