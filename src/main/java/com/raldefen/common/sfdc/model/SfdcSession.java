/*
 * Holds the details of a Salesforce login session and builds its service endpoint URLs.
 * deriveUrlsFromPartnerUrl parses the server URL, org id and API version out of a partner SOAP
 * URL, then calls deriveOtherUrlInfo. That method can also be called directly once serverUrl,
 * orgId and version are set, and it rebuilds every endpoint from those three values.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.utils.Dtils;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SfdcSession {
	private String userId;
	private String profileId;
	private String roleId;
	private String orgId;
	private String orgName;
	private String fullName;
	private String email;
	private String username;
	private String userType;
	private boolean active;
	private String language;
	private String locale;
	private String instanceId;
	private OrgType orgType;
	private String timezoneId;
	private String defaultCurrencyCode;
	private boolean hasMetadataApiAccess = true;
	private boolean passwordExpired;
	private double version;
	private String sessionId;
	private String serverUrl;
	private String metadataUrl;
	private String partnerUrl;
	private String toolingUrl;
	private String apexUrl;
	private String restUrl;
	private String bulkUrl;
	
	public void deriveUrlsFromPartnerUrl(String partnerUrl) {
		if (Dtils.isBlank(partnerUrl)) {
			throw new IllegalArgumentException("partnerUrl cannot be blank to derive other urls");
		}
		this.serverUrl = StringUtils.substringBefore(partnerUrl, "/services");
		this.orgId = StringUtils.substringAfterLast(partnerUrl, "/");
		// If "/u/" or a following "/" is missing, substringBetween returns null and parseDouble
		// throws NullPointerException.
		this.version = Double.parseDouble(StringUtils.substringBetween(partnerUrl,"/u/", "/"));
		deriveOtherUrlInfo();
	}
	
	public void deriveOtherUrlInfo() {
		// A version of 0 is the field's default, so it counts as unset.
		if (Dtils.isBlank(this.serverUrl) || Dtils.isBlank(this.orgId) || this.version == 0) {
			throw new IllegalArgumentException("serverUrl, orgId and version are required to derive other urls");
		}

		this.instanceId = StringUtils.substringBetween(this.serverUrl, "https://", ".salesforce.com");
		// The version is concatenated as a double, so 52 is written as "52.0".
		this.metadataUrl = this.serverUrl + "/services/Soap/m/" + this.version + "/" + this.orgId;
		this.partnerUrl = this.serverUrl + "/services/Soap/u/" + this.version + "/" + this.orgId;
		this.apexUrl = this.serverUrl + "/services/Soap/s/" + this.version + "/" + this.orgId;
		this.toolingUrl = this.serverUrl + "/services/Soap/T/" + this.version + "/" + this.orgId;
		this.restUrl = this.serverUrl + "/services/data/v" + this.version;
		this.bulkUrl = this.serverUrl + "/services/async/" + this.version;
	}	
}
