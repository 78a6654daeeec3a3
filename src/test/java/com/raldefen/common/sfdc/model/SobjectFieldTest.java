/*
 * Checks the human-readable labels that SobjectField derives from its describe attributes, in both
 * the short and the extended form. It also checks how SobjectSummary classifies an object from its
 * name suffix and its custom-settings flag.
 */
package com.raldefen.common.sfdc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SobjectFieldTest {

  private static SobjectField field(SfdcFieldType type) {
    return new SobjectField().setName("F").setType(type);
  }

  @Test
  void derivesTheTypeAPersonSees() {
    assertEquals("Number", field(SfdcFieldType._double).getTypeDerived());
    // A calculated number without a formula reads as a rollup summary; adding the formula "A__c *
    // 2" makes it "Formula Number".
    assertEquals("Rollup Summary", field(SfdcFieldType._double).setCalculated(true).getTypeDerived());
    assertEquals("Formula Number",
        field(SfdcFieldType._double).setCalculated(true).setCalculatedFormula("A__c * 2").getTypeDerived());
    assertEquals("Formula Text", field(SfdcFieldType.string).setCalculated(true).getTypeDerived());
    assertEquals("Formula Boolean", field(SfdcFieldType._boolean).setCalculated(true).getTypeDerived());
    // Setting relationshipOrder, even to 0, turns a reference field into Master/Detail; without it
    // a reference is a Lookup.
    assertEquals("Master/Detail", field(SfdcFieldType.reference).setRelationshipOrder(0).getTypeDerived());
    assertEquals("Auto Number", field(SfdcFieldType.string).setAutoNumber(true).getTypeDerived());
    assertEquals("Text Area Rich",
        field(SfdcFieldType.textarea).setLength(32768).setHtmlFormatted(true).getTypeDerived());
    // The extended form appends precision and scale, as in "(18, 2)", or the lookup targets in
    // their given order.
    assertEquals("Number (18, 2)", field(SfdcFieldType._double).setPrecision(18).setScale(2).getTypeExtended());
    assertEquals("Lookup (Account, User)", field(SfdcFieldType.reference)
        .setReferenceTo(java.util.List.of("Account", "User")).getTypeExtended());
  }

  @Test
  void classifiesObjectsByName() {
    assertEquals(ObjectType.sharing, new SobjectSummary().setName("Invoice__Share").getObjectType());
    assertEquals(ObjectType.history, new SobjectSummary().setName("Invoice__History").getObjectType());
    assertEquals(ObjectType.custom_data, new SobjectSummary().setName("Invoice__c").getObjectType());
    // The custom-settings flag wins over the "__c" suffix, which alone gives custom_data as in the
    // row above.
    assertEquals(ObjectType.custom_settings,
        new SobjectSummary().setCustomSettings(true).setName("Config__c").getObjectType());
    assertEquals(ObjectType.custom_metadata, new SobjectSummary().setName("Rule__mdt").getObjectType());
    assertEquals(ObjectType.metadata, new SobjectSummary().setName("ApexClass").getObjectType());
    assertEquals(ObjectType.standard_data, new SobjectSummary().setName("Account").getObjectType());
  }
}
