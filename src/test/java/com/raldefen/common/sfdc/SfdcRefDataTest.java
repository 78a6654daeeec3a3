/*
 * Checks the metadata type reference data. It reads rows from the resources, tests the lookups by
 * name, folder and file name, and checks that enum constants and rows match one to one. It also
 * checks that register stores a copy that replaces the loaded row.
 */
package com.raldefen.common.sfdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.MetadataTypeInfo;

import org.junit.jupiter.api.Test;

class SfdcRefDataTest {
  private final SfdcRefData refData = SfdcRefData.INSTANCE;

  @Test
  void referenceDataIsReadFromTheResources() {
    // The lower-case "apexclass" still finds the row, so lookup by name ignores case.
    MetadataTypeInfo apexClass = refData.getMetadataType("apexclass");
    assertEquals("classes", apexClass.getFolder());
    assertEquals("cls", apexClass.getExtn());
    // The CustomField row links to the row its parentName names.
    assertEquals("CustomObject", refData.getMetadataType("CustomField").getParent().getName());

    assertEquals(MetadataType.ApexClass, refData.getMetadataTypeByFolder("classes"));
    // Report and ReportFolder share the folder; the type in the folder is reported as Report.
    assertEquals(MetadataType.Report, refData.getMetadataTypeByFolder("reports").getFolderedType());

    assertEquals("DEBUG", refData.getLogEventTypeInfo("USER_DEBUG").getLevelLogged());
    assertEquals("CaseNumber", refData.getNameLikeField("case"));
    // The name is padded with spaces and still matches, so the lookup trims its input.
    assertTrue(refData.isToolingObject(" ApexCodeCoverageAggregate "));
    assertTrue(refData.isNoCreatedFilter("ContentDocumentLink"));
    assertFalse(refData.isTextFile("logo.png"));
    assertTrue(refData.isTextFile("A.cls"));
    // A null type name is reported as not valid rather than throwing.
    assertFalse(refData.isValidMetadataType(null));
  }

  @Test
  void everyMetadataTypeHasARowAndEveryRowAConstant() {
    for (MetadataType type : MetadataType.values()) {
      assertTrue(refData.isValidMetadataType(type.name()), type.name());
    }
    // valueOf throws IllegalArgumentException for a row with no matching constant, so this line
    // fails the test.
    refData.getMetadataTypeInfos().forEach(info -> MetadataType.valueOf(info.getName()));
  }

  @Test
  void registerReplacesATypeWithACopy() {
    // A fresh instance, so registering here leaves the shared INSTANCE untouched.
    SfdcRefData own = new SfdcRefData();
    assertEquals(MetadataType.ApexClass, own.getMetadataTypeByFolder("classes"));
    MetadataTypeInfo info = new MetadataTypeInfo().setName("ApexClass").setFolder("apex").setExtn("cls");
    own.register(info);
    // Changing the argument after register must not reach the stored row, which shows a copy was
    // kept.
    info.setFolder("changed");
    // Another lookup after register must leave the registered row in place; the asserts below
    // check what remains.
    own.isNoQueryMoreObject("Account");
    assertEquals("apex", own.getMetadataType("ApexClass").getFolder());
    assertEquals(MetadataType.ApexClass, own.getMetadataTypeByFolder("apex"));
    // The old folder no longer maps to ApexClass once the replacement row names another folder.
    assertNull(own.getMetadataTypeByFolder("classes"));
  }
}
