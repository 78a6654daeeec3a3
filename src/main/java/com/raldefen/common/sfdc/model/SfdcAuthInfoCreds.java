/*
 * Immutable username and password credentials for an org type and API version. The three-argument
 * constructor fills the version from SfdcConsts.LATEST_VERSION.
 */
package com.raldefen.common.sfdc.model;

public class SfdcAuthInfoCreds extends SfdcAuthInfo {
    private final OrgType orgType;
    private final String username;
    private final String password;
    private final double version;

    public SfdcAuthInfoCreds(OrgType orgType, String username, String password) {
        // Delegates so the default version comes from the single shared constant.
        this(orgType, username, password, SfdcConsts.LATEST_VERSION);
    }

    public SfdcAuthInfoCreds(OrgType orgType, String username, String password, double version) {
        this.orgType = orgType;
        this.username = username;
        this.password = password;
        this.version = version;
    }

    @Override
    public String toString() {
        // Leaves the password out, so logging or printing the object does not reveal it.
        return "SfdcAuthInfoCreds(orgType=" + this.getOrgType() + ", username=" + this.getUsername() + ", version=" + this.getVersion() + ")";
    }

    public OrgType getOrgType() {
        return this.orgType;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public double getVersion() {
        return this.version;
    }
}
