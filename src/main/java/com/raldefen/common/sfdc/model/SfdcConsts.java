/*
 * Shared constants: a default API version, metadata file names and suffixes, special folder names,
 * OAuth endpoints for production and sandbox logins, and size limits such as the default save
 * batch size.
 */
package com.raldefen.common.sfdc.model;

public interface SfdcConsts {
    /**
     * SfdcAuthInfoCreds and MetadataPackage use this as their default version.
     */
    double LATEST_VERSION = 52d;
    /**
     * A label kept apart from the numeric LATEST_VERSION; the two are not derived from each other.
     */
    String LATEST_VERSION_STRING = "Latest";

    String META_XML_SUFFIX = "-meta.xml";

    // Special Folders
    String FOLDER_UNFILED = "unfiled$public";
    String FOLDER_UNFILED_LABEL = "Public Reports";

    String NAMESPACE_UNKNOWN = "__NAMESPACE_UNKNOWN__";

    String CUSTOM_LABELS_FILE_NAME = "labels/CustomLabels.labels";
    String PACKAGE_XML_FILE_NAME = "package.xml";
    String PARENT_SEP = ".";

    String SocialCustomerService_FullName = "SocialCustomerService";
    String SocialCustomerService_FileName = "settings/SocialCustomerServiceSettings.settings";

    String PROD_OAUTH_URL = "https://login.salesforce.com/services/oauth2/authorize";
    String SANDBOX_OAUTH_URL = "https://test.salesforce.com/services/oauth2/authorize";
    /**
     * Refresh and access-token constants point to the same token endpoint within each environment.
     */
    String PROD_OAUTH_REFRESH_URL = "https://login.salesforce.com/services/oauth2/token";
    String SANDBOX_OAUTH_REFRESH_URL = "https://test.salesforce.com/services/oauth2/token";
    String PROD_OAUTH_ACCESS_TOKEN_URL = "https://login.salesforce.com/services/oauth2/token";
    String SANDBOX_OAUTH_ACCESS_TOKEN_URL = "https://test.salesforce.com/services/oauth2/token";

    /**
     * Used as the default SaveOptions batch size.
     */
    int MAX_RECORDS_PER_API = 200;
    int MAX_SOQL_CHARS = 20000;
    /**
     * Kept 1000 characters below MAX_SOQL_CHARS.
     */
    int MAX_SOQL_CHARS_SAFE = 19000;
}
