/*
 * Builds a MetadataPackage in a folder on disk. Adding beans writes their files, and a delete
 * entry ends up in destructiveChanges.xml. package.xml and the zip bytes are generated from that
 * state. A second MetadataPackage opened on the same folder reads the added resources back. A
 * separate test covers how a folder bean is stored and listed.
 */
package com.raldefen.common.sfdc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sforce.soap.metadata.CustomLabel;
import com.sforce.soap.metadata.CustomLabels;
import com.sforce.soap.metadata.CustomObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.zip.ZipUtil;

class MetadataPackageTest {

  @Test
  void buildsAPackageOnDiskAndReopensIt(@TempDir Path tmp) {
    File dir = tmp.toFile();
    CustomObject invoice = new CustomObject();
    invoice.setFullName("Invoice__c");
    invoice.setLabel("Invoice");
    CustomLabel label = new CustomLabel();
    label.setFullName("Greeting");
    label.setValue("Hello");
    CustomLabels labels = new CustomLabels();
    labels.setFullName("CustomLabels");
    labels.setLabels(new CustomLabel[] {label});

    // add takes several beans at once and returns the package, so delete can be chained. The
    // labels go in as one CustomLabels bundle named "CustomLabels".
    MetadataPackage pkg = new MetadataPackage(dir).add(invoice, labels).delete(MetadataType.ApexClass, "OldClass");

    String packageXml = pkg.createPackageXml();
    // Each member must sit directly above its type name at eight-space indentation. The version is
    // 52.0 although none is set here.
    assertTrue(packageXml.contains("<members>Invoice__c</members>\n        <name>CustomObject</name>"), packageXml);
    assertTrue(packageXml.contains("<members>CustomLabels</members>\n        <name>CustomLabels</name>"), packageXml);
    assertTrue(packageXml.contains("<version>52.0</version>"), packageXml);

    Map<String, String> zip = new HashMap<>();
    // The zip is read from bytes in memory into a map from entry name to UTF-8 text.
    ZipUtil.iterate(new ByteArrayInputStream(pkg.createPackageZipBytes()),
        (in, entry) -> zip.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    assertTrue(zip.get("objects/Invoice__c.object").contains("<label>Invoice</label>"));
    assertTrue(zip.get("labels/CustomLabels.labels").contains("<value>Hello</value>"));
    assertTrue(zip.get("destructiveChanges.xml").contains("<members>OldClass</members>"));
    assertTrue(zip.containsKey("package.xml"));

    MetadataPackage reopened = new MetadataPackage(dir);
    // The reopened package lists the object and then the labels, and does not list the deleted
    // class as a resource.
    assertEquals("CustomObject:Invoice__c,CustomLabels:CustomLabels", reopened.getResources().stream()
        .map(r -> r.getType() + ":" + r.getFullName()).collect(Collectors.joining(",")));
  }

  @Test
  void folderIsSavedAsMetaXmlAndListedUnderItsFolderedType(@TempDir Path tmp) {
    com.sforce.soap.metadata.ReportFolder folder = new com.sforce.soap.metadata.ReportFolder();
    folder.setFullName("Sales");
    folder.setName("Sales");
    // The folder bean is written as reports/Sales-meta.xml, its fullName stays "Sales", and it is
    // listed under the Report type.
    MetadataPackage pkg = new MetadataPackage(tmp.toFile()).add(MetadataType.ReportFolder, folder);

    assertTrue(new File(tmp.toFile(), "reports/Sales-meta.xml").exists());
    assertEquals("Sales", folder.getFullName());
    assertEquals(MetadataType.Report, pkg.getResources().get(0).getType());
  }
}
