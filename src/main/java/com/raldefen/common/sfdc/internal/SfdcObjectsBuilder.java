/*
 * Maps describe results onto the library's models: the partner describeGlobal entry onto
 * SobjectSummary, the partner or tooling object describe onto Sobject with its fields and picklist
 * values, and a query record onto OrgInfo. Partner results are copied setter by setter, while the
 * tooling result is converted through JSON. Both Sobject paths pass every field through
 * finishField, so fields from either source carry the same owning object name, parents and
 * required flag. Namespace and custom-fieldable are not read from the describe: they come from
 * MetadataUtils and SfdcRefData, keyed on the object's name.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.internal.model.DescribeSObjectResult;
import com.raldefen.common.sfdc.model.OrgInfo;
import com.raldefen.common.sfdc.model.PicklistValue;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.model.SobjectField;
import com.raldefen.common.sfdc.model.SobjectSummary;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PicklistEntry;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Builds the library's sobject models from the APIs' describe results.
 */
class SfdcObjectsBuilder {

  /**
   * setCustomSettings and setCustomSetting both get isCustomSetting, and setPartnerApiObject marks
   * the summary as coming from the partner API.
   */
  SobjectSummary createSobjectSummary(DescribeGlobalSObjectResult desc) {
    // customSettings is set before the name, because setName derives the object type from it.
    return new SobjectSummary().setCustomSettings(desc.isCustomSetting()).setName(desc.getName())
        .setActivateable(desc.isActivateable()).setCreateable(desc.isCreateable()).setCustom(desc.isCustom())
        .setCustomSetting(desc.isCustomSetting()).setDeletable(desc.isDeletable())
        .setDeprecatedAndHidden(desc.isDeprecatedAndHidden()).setFeedEnabled(desc.isFeedEnabled())
        .setHasSubtypes(desc.isHasSubtypes()).setSubtype(desc.isIsSubtype()).setKeyPrefix(desc.getKeyPrefix())
        .setLabel(desc.getLabel()).setLabelPlural(desc.getLabelPlural()).setLayoutable(desc.isLayoutable())
        .setMergeable(desc.isMergeable()).setMruEnabled(desc.isMruEnabled()).setQueryable(desc.isQueryable())
        .setReplicateable(desc.isReplicateable()).setRetrieveable(desc.isRetrieveable())
        .setSearchable(desc.isSearchable()).setTriggerable(desc.isTriggerable())
        .setUndeletable(desc.isUndeletable()).setUpdateable(desc.isUpdateable())
        .setNamespace(MetadataUtils.getNamespaceFromName(desc.getName()))
        .setCustomFieldable(SfdcRefData.INSTANCE.canCreateCustomField(desc.getName()))
        .setPartnerApiObject(true);
  }

  Sobject createSobjectAndChildren(com.sforce.soap.partner.DescribeSObjectResult desc) {
    Sobject sobject = new Sobject();
    // customSettings again comes before setName, for the same reason as in createSobjectSummary.
    sobject.setCustomSettings(desc.isCustomSetting()).setName(desc.getName())
        .setActivateable(desc.isActivateable()).setCompactLayoutable(desc.isCompactLayoutable())
        .setCreateable(desc.isCreateable()).setCustom(desc.isCustom()).setCustomSetting(desc.isCustomSetting())
        .setDeletable(desc.isDeletable()).setDeprecatedAndHidden(desc.isDeprecatedAndHidden())
        .setFeedEnabled(desc.isFeedEnabled()).setHasSubtypes(desc.isHasSubtypes()).setSubtype(desc.isIsSubtype())
        .setKeyPrefix(desc.getKeyPrefix()).setLabel(desc.getLabel()).setLabelPlural(desc.getLabelPlural())
        .setLayoutable(desc.isLayoutable()).setMergeable(desc.isMergeable()).setMruEnabled(desc.isMruEnabled())
        .setQueryable(desc.isQueryable()).setReplicateable(desc.isReplicateable())
        .setRetrieveable(desc.isRetrieveable()).setSearchLayoutable(desc.isSearchLayoutable())
        .setSearchable(desc.isSearchable()).setTriggerable(desc.isTriggerable())
        .setUndeletable(desc.isUndeletable()).setUpdateable(desc.isUpdateable())
        .setNamespace(MetadataUtils.getNamespaceFromName(desc.getName()))
        .setCustomFieldable(SfdcRefData.INSTANCE.canCreateCustomField(desc.getName()))
        .setPartnerApiObject(true);
    // Each partner Field is built, then finished with this object's name, in describe order.
    sobject.setFields(Arrays.stream(desc.getFields())
        .map(f -> finishField(desc.getName(), createSobjectField(f)))
        .collect(Collectors.toList()));
    return sobject;
  }

  /**
   * The tooling describe has the same property names as the library's models, so it is converted
   * property by property; field types are read by their code.
   */
  Sobject createSobjectAndChildren(DescribeSObjectResult desc) {
    // Properties of the tooling describe that Sobject lacks are skipped, because JsonMapper
    // ignores unknown properties.
    Sobject sobject = JsonMapper.INSTANCE.convert(desc, Sobject.class);
    // finishField changes each field in place, so its return value is not needed here.
    sobject.getFields().forEach(f -> finishField(desc.getName(), f));
    return sobject;
  }

  /**
   * A master/detail field is told from a lookup by cascadeDelete, as only its relationship order
   * is kept.
   */
  private SobjectField createSobjectField(Field f) {
    // A lookup gets a null relationshipOrder and a master/detail field keeps its own. referenceTo
    // is a fixed-size list over the describe's array.
    return new SobjectField().setName(f.getName()).setLabel(f.getLabel())
        .setType(SfdcFieldType.fromCode(f.getType().toString())).setSoapType(f.getSoapType().toString())
        .setLength(f.getLength()).setByteLength(f.getByteLength()).setPrecision(f.getPrecision())
        .setScale(f.getScale()).setDigits(f.getDigits()).setNillable(f.isNillable())
        .setCreateable(f.isCreateable()).setUpdateable(f.isUpdateable()).setCustom(f.isCustom())
        .setCalculated(f.isCalculated()).setCalculatedFormula(f.getCalculatedFormula())
        .setAutoNumber(f.isAutoNumber()).setExternalId(f.isExternalId()).setIdLookup(f.isIdLookup())
        .setHtmlFormatted(f.isHtmlFormatted()).setNameField(f.isNameField()).setUnique(f.isUnique())
        .setDefaultedOnCreate(f.isDefaultedOnCreate()).setCascadeDelete(f.isCascadeDelete())
        .setRelationshipOrder(f.isCascadeDelete() ? f.getRelationshipOrder() : null)
        .setReferenceTo(Arrays.asList(f.getReferenceTo()))
        .setPicklistValues(Arrays.stream(f.getPicklistValues()).map(this::createPicklistValue)
            .collect(Collectors.toList()));
  }

  private PicklistValue createPicklistValue(PicklistEntry entry) {
    // Copies the value, label, active flag and default flag of one picklist entry.
    return new PicklistValue().setValue(entry.getValue()).setLabel(entry.getLabel())
        .setActive(entry.isActive()).setDefaultValue(entry.isDefaultValue());
  }

  /**
   * A field is required when it must be given on create: not nillable, createable and not
   * defaulted.
   */
  private SobjectField finishField(String sobjectName, SobjectField field) {
    // parentSobjects is set from referenceTo. For example, nillable false, createable true and
    // defaulted false give required true; a field that is not createable, or one defaulted on
    // create, is not required.
    return field.setSobject(sobjectName).setParentSobjects(field.getReferenceTo())
        .setRequired(!field.isNillable() && field.isCreateable() && !field.isDefaultedOnCreate());
  }

  OrgInfo createOrgInfo(Record rec) {
    // Record names match ignoring case. IsSandbox counts as true only for the text "true" in any
    // case, so a missing value gives false, while a missing InstanceName or NamespacePrefix stays
    // null.
    return new OrgInfo().setId(rec.getId()).setInstanceName(rec.getString("InstanceName"))
        .setSandbox(TypeUtils.toBoolean(rec.getString("IsSandbox")))
        .setNamespace(rec.getString("NamespacePrefix"));
  }
}
