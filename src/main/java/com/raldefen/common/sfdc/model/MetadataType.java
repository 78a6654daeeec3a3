package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.internal.MetadataUtils;

/**
 * Metadata types by their API name, one constant per row of metadata-types.csv. Folder, suffix,
 * parent and folders come from that row, through SfdcRefData.
 */
public enum MetadataType {
  ApexClass, ApexComponent, ApexPage, ApexTrigger, AuraDefinitionBundle, BusinessProcess,
  CompactLayout, CustomApplication, CustomFeedFilter, CustomField, CustomLabel, CustomLabels,
  CustomMetadata, CustomObject, CustomObjectTranslation, CustomPermission, CustomSite, CustomTab,
  Dashboard, DashboardFolder, Document, DocumentFolder, EmailFolder, EmailTemplate, FieldSet, Flow,
  Group, Layout, LightningComponentBundle, ListView, MatchingRule, MatchingRules, PermissionSet,
  Profile, Queue, RecordType, RemoteSiteSetting, Report, ReportFolder, ReportType, Role, Settings,
  StaticResource, ValidationRule, WebLink, Workflow, WorkflowAlert, WorkflowFieldUpdate,
  WorkflowRule;

  private MetadataTypeInfo getInfo() {
    return SfdcRefData.INSTANCE.getMetadataType(name());
  }

  public String getFolder() {
    return getInfo().getFolder();
  }

  /**
   * The file suffix without the dot, such as "cls"; blank for a type with no suffix of its own.
   */
  public String getSuffix() {
    return getInfo().getExtn();
  }

  /**
   * The suffix as a file name ends with it, such as ".cls"; null when the type has none.
   */
  public String getExtension() {
    return Dtils.isBlank(getSuffix()) ? null : "." + getSuffix();
  }

  public boolean isChild() {
    return Dtils.isNotBlank(getInfo().getParentName());
  }

  public MetadataType getParent() {
    return isChild() ? valueOf(getInfo().getParentName()) : null;
  }

  /**
   * What stands between a parent's name and its child's: "-" for a Layout ("Account-Account
   * Layout"), "." for the rest ("Account.Phone__c").
   */
  public String getParentSeparator() {
    return this == Layout ? "-" : SfdcConsts.PARENT_SEP;
  }

  /**
   * Report, Dashboard, Document and EmailTemplate: components that live in folders.
   */
  public boolean isFolderedType() {
    return getInfo().isInFolders();
  }

  /**
   * A folder type shares its folder with the foldered type it holds: ReportFolder and Report.
   */
  public MetadataType getFolderedType() {
    for (MetadataType type : values()) {
      if (type != this && type.isFolderedType() && !isFolderedType()
          && type.getFolder().equals(getFolder())) {
        return type;
      }
    }
    return null;
  }

  public boolean isFolderType() {
    return getFolderedType() != null;
  }

  public boolean isSettings() {
    return "settings".equals(getFolder());
  }

  public String getFileName(String fullName) {
    return MetadataUtils.getFileName(this, fullName);
  }
}
