/*
 * Exercises the static helpers of MetadataUtils: turning metadata beans into XML text and back,
 * writing package.xml files and zipped packages, mapping the local DeployOptions onto the SOAP
 * DeployOptions, and translating between metadata file paths, types and full names. The tests
 * share no state. Those that touch the disk work inside a JUnit temporary directory.
 */
package com.raldefen.common.sfdc.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.TestLevel;
import com.sforce.soap.metadata.ApexClass;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.Package;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.zip.ZipUtil;

class MetadataUtilsTest {

  @Test
  void writesAndReadsMetadataFiles(@TempDir Path tmp) throws Exception {
    Package pkg = new Package();
    pkg.setVersion("52.0");
    pkg.setTypes(new com.sforce.soap.metadata.PackageTypeMembers[] {
        MetadataUtils.createPackageTypeMembers(MetadataType.ApexClass, "A")});
    // The expected text fixes the whole serialized form: the XML declaration, the metadata
    // namespace as default namespace, four-space indentation, and types written before version.
    // trim() drops trailing whitespace, so a final newline does not matter.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n"
        + "    <types>\n        <members>A</members>\n        <name>ApexClass</name>\n    </types>\n"
        + "    <version>52.0</version>\n</Package>", MetadataUtils.writeToString(pkg).trim());

    CustomObject obj = new CustomObject();
    obj.setFullName("Invoice__c");
    obj.setLabel("Invoice");
    // The target folder "objects" does not exist yet in the temporary directory. The round trip
    // reads back from the File that writeFile returns, so it depends on writeFile creating that
    // folder and writing there.
    File file = MetadataUtils.writeFile(new File(tmp.toFile(), "objects/Invoice__c.object"), obj);
    CustomObject back = MetadataUtils.readFile(file, CustomObject.class);
    assertEquals("Invoice__c", back.getFullName());
    assertEquals("Invoice", back.getLabel());

    ApexClass cls = MetadataUtils.readMetadata("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ApexClass xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n"
        + "    <apiVersion>52.0</apiVersion>\n    <status>Active</status>\n</ApexClass>\n", ApexClass.class);
    // The text "52.0" is read into a double apiVersion, and "Active" into an enum whose constant
    // name is compared.
    assertEquals(52.0, cls.getApiVersion());
    assertEquals("Active", cls.getStatus().name());
  }

  @Test
  void writesPackageFilesAndZips(@TempDir Path tmp) throws Exception {
    File dir = tmp.toFile();
    List<MetadataResource> resources = List.of(new MetadataResource(MetadataType.CustomObject, "Invoice__c"));
    // createPackageFile returns the file it wrote. Reading it back as text checks only that the
    // member is listed, not the layout.
    String packageXml = Files.readString(MetadataUtils.createPackageFile(dir, resources).toPath());
    assertTrue(packageXml.contains("<members>Invoice__c</members>"));

    // Here the package is given as a map from type name to member names, with the version as the
    // int 52. Only the package.xml entry inside the zip is inspected.
    File zip = MetadataUtils.createPackageZipFile(52, dir, Map.of("ApexClass", List.of("A")));
    assertTrue(new String(ZipUtil.unpackEntry(zip, "package.xml")).contains("<members>A</members>"));
  }

  @Test
  void mapsDeployOptions() {
    // The local TestLevel constant is expected to map to the SOAP TestLevel constant of the same
    // name. For RunSpecifiedTests, the runTests names carry over into the array.
    assertEquals(com.sforce.soap.metadata.TestLevel.RunLocalTests, MetadataUtils.createMetadataDeployOptions(
        new DeployOptions().setTestLevel(TestLevel.RunLocalTests)).getTestLevel());
    com.sforce.soap.metadata.DeployOptions specified = MetadataUtils.createMetadataDeployOptions(
        new DeployOptions().setTestLevel(TestLevel.RunSpecifiedTests).setRunTests(List.of("ATest")));
    assertEquals("ATest", specified.getRunTests()[0]);
  }

  @Test
  void mapsPathsToTypesAndNames() {
    // Each row is a path, the expected type name and the expected full name. A foldered report
    // keeps its folder in the name ("Sales/Q1"). A folder's -meta.xml maps to the folder type. A
    // feed filter's full name gains a "Case." prefix that does not appear in its path.
    String[][] cases = {
        {"classes/A.cls", "ApexClass", "A"},
        {"reports/Sales/Q1.report", "Report", "Sales/Q1"},
        {"reports/Sales-meta.xml", "ReportFolder", "Sales"},
        {"feedFilters/MyFeed.feedFilter", "CustomFeedFilter", "Case.MyFeed"}};
    for (String[] c : cases) {
      assertEquals(c[1], MetadataUtils.getMetadataTypeFromFile(c[0]).name(), c[0]);
      assertEquals(c[2], MetadataUtils.getFullNameFromFile(c[0]), c[0]);
    }
    // A path whose folder matches no type gives null rather than throwing.
    assertNull(MetadataUtils.createResourceFromPath("unknown/A.txt"));

    assertEquals("classes/A.cls", MetadataType.ApexClass.getFileName("A"));
    assertEquals("reports/Sales-meta.xml", MetadataUtils.getFileName(MetadataType.ReportFolder, "Sales"));
    // A child type maps to its parent's file: CustomField "Account.Foo__c" maps to
    // objects/Account.object. Likewise, CustomLabel "Greeting" maps to the one
    // labels/CustomLabels.labels file.
    assertEquals("objects/Account.object", MetadataUtils.getFileName(MetadataType.CustomField, "Account.Foo__c"));
    assertEquals("feedFilters/MyFeed.feedFilter", MetadataUtils.getFileName(MetadataType.CustomFeedFilter, "Case.MyFeed"));
    assertEquals("labels/CustomLabels.labels",
        MetadataUtils.getFileName(new MetadataResource(MetadataType.CustomLabel, "Greeting")));

    // A layout's full name is split at the hyphen into object and layout name. A report's full
    // name is split at the slash into folder and report name.
    MetadataResource layout = new MetadataResource(MetadataType.Layout, "Account-Account Layout");
    assertEquals("Account", layout.getParent());
    assertEquals("Account Layout", layout.getName());
    MetadataResource report = new MetadataResource(MetadataType.Report, "unfiled$public/Q1");
    assertEquals("unfiled$public", report.getParent());
    assertEquals("Q1", report.getName());

    // "ns__Obj__c" yields the prefix "ns", while "Obj__c", which has only its custom suffix, gives
    // null.
    assertEquals("ns", MetadataUtils.getNamespaceFromName("ns__Obj__c"));
    assertNull(MetadataUtils.getNamespaceFromName("Obj__c"));
    // "A - B (v2)" becomes "A_B_v2". The run " - " collapses to one underscore, and the
    // parentheses vanish without leaving an underscore at the end.
    assertEquals("A_B_v2", MetadataUtils.convertLabelToDeveloperName("A - B (v2)"));
  }

  @Test
  void listsOnlyMetadataPaths(@TempDir Path tmp) throws Exception {
    // The tree mixes wanted and unwanted paths: package.xml, a class with its -meta.xml, a stray
    // .txt among the classes, a .cls under an unknown folder, and a file inside an aura bundle.
    // Each file just holds "x", since only paths matter.
    for (String path : List.of("package.xml", "classes/A.cls", "classes/A.cls-meta.xml", "classes/notes.txt",
        "unknown/B.cls", "aura/Comp/Comp.cmp")) {
      File file = new File(tmp.toFile(), path);
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), "x");
    }
    // The unfiltered list is sorted. It leaves out package.xml, the .txt file and the unknown
    // folder. Filtered by AuraDefinitionBundle, the bundle is listed as its folder "aura/Comp"
    // rather than its file.
    assertEquals(List.of("aura/Comp/Comp.cmp", "classes/A.cls", "classes/A.cls-meta.xml"),
        MetadataUtils.listPaths(tmp.toFile()));
    assertEquals(List.of("aura/Comp"), MetadataUtils.listPaths(tmp.toFile(), MetadataType.AuraDefinitionBundle));
    List<String> classes = MetadataUtils.listPaths(tmp.toFile(), MetadataType.ApexClass);
    // Filtered by ApexClass, the -meta.xml companion is left out, although the unfiltered list
    // above includes it.
    assertTrue(classes.contains("classes/A.cls") && !classes.contains("classes/A.cls-meta.xml"), classes.toString());
  }
}
