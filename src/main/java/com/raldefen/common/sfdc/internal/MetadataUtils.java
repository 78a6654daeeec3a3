/*
 * Static helpers for Salesforce Metadata API work. They map local source-tree paths to metadata
 * types and full names and back, and build package.xml and destructive-change manifests, retrieve
 * requests and deploy options. They also read and write XMLizable metadata objects as XML. Path
 * parsing checks the folder-metadata prefixes (reports/, dashboards/, email/, documents/) first,
 * and only then falls back to a root-folder lookup in SfdcRefData. Every manifest builder goes
 * through createPackageTypeMembers, and every write goes through write(), which names the root
 * element after the object's class in the metadata namespace.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.RealfireXmlOutputStream;
import com.raldefen.common.sfdc.model.SfdcKnownSuffixes;
import com.sforce.soap.metadata.DeployOptions;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.PackageTypeMembers;
import com.sforce.soap.metadata.Report;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.metadata.TestLevel;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class MetadataUtils {
	private static final String REPORTS_FOLDER_PREFIX = "reports/";
	private static final String DASHBOARD_FOLDER_PREFIX = "dashboards/";
	private static final String EMAIL_FOLDER_PREFIX = "email/";
	private static final String DOCUMENTS_FOLDER_PREFIX = "documents/";
	private static final Logger logger = LoggerFactory.getLogger(MetadataUtils.class);
	/**
	 * Full-name prefixes of the standard matching rules. isDeployable rejects a MatchingRule whose
	 * full name starts with any of these, compared ignoring case.
	 */
	private static final List<String> StandardMatchingRuleFullNamePrefixes = Dtils.listOf("Lead.Standard_Lead_Match_Rule", "Account.Standard_Account_Match_Rule", "Contact.Standard_Contact_Match_Rule");

	private MetadataUtils() {
	}

	/**
	 * Returns a new list in the original order. For example, MatchingRule
	 * "Lead.Standard_Lead_Match_Rule" is dropped and "Lead.My_Rule" is kept. Components of other
	 * types always pass.
	 */
	public static List<MetadataResource> filterOutNonDeployableComponents(List<MetadataResource> comps) {
		return comps.stream().filter(comp -> isDeployable(comp)).collect(Collectors.toList());
	}

	private static boolean isDeployable(MetadataResource comp) {
		if (comp.getType() == MetadataType.MatchingRule) {
			for (String prefix : StandardMatchingRuleFullNamePrefixes) {
				if (StringUtils.startsWithIgnoreCase(comp.getFullName(), prefix)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Copies the file to the same relative path under toDir, then copies its "-meta.xml" companion
	 * only if one exists. Any failure, including a missing main file, is wrapped in a
	 * SystemException naming both directories.
	 */
	public static void copyMetadataFile(File fromDir, String metadataFile, File toDir) {
		try {
			toDir.mkdirs();
			FileUtils.copyFile(new File(fromDir, metadataFile), new File(toDir, metadataFile));
			File metaXml = new File(fromDir, metadataFile + "-meta.xml");
			if (metaXml.exists()) {
				FileUtils.copyFile(metaXml, new File(toDir, metadataFile + "-meta.xml"));
			}
		} catch (Exception e) {
			throw new SystemException("Exception copying the metadata file " + metadataFile + " from " + fromDir + " to " + toDir, e);
		}
	}

	public static void copyMetadataComp(String type, String fullName, File fromDir, File toDir) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	/**
	 * A missing file raises BusinessException. A zero-length file returns a fresh instance without
	 * parsing. Otherwise the file is parsed as UTF-8 XML into a new instance of cls using
	 * RealfireTypeMapper. cls needs a no-arg constructor and must implement XMLizable, or the
	 * resulting exception is wrapped in SystemException.
	 */
	public static <T> T readFile(File file, Class<T> cls) {
		if (!file.exists()) {
			throw new BusinessException("File [" + file.getAbsolutePath() + "] not found!");
		}
		if (file.length() == 0) { // For metdata file which has no content
			return Dtils.newInstance(cls);
		}
		try (FileInputStream fi = new FileInputStream(file)) {
			XMLizable xmlObject = (XMLizable) Class.forName(cls.getName()).newInstance();
			XmlInputStream xin = new XmlInputStream();
			xin.setInput(fi, "UTF-8");
			xmlObject.load(xin, new RealfireTypeMapper());
			return (T) xmlObject;
		} catch (Exception e) {
			throw new SystemException("Exception while reading metadata from file " + file + " into class " + cls, e);
		}
	}

	/**
	 * Same parsing path as readFile, but the string is first encoded to UTF-8 bytes. There is no
	 * empty-content shortcut here. On failure the whole content is included in the exception
	 * message.
	 */
	public static <T> T readMetadata(String content, Class<T> cls) {
		try {
			XMLizable xmlObject = (XMLizable) Class.forName(cls.getName()).newInstance();
			ByteArrayInputStream byteIn = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
			XmlInputStream xin = new XmlInputStream();
			xin.setInput(byteIn, "UTF-8");
			xmlObject.load(xin, new RealfireTypeMapper());
			return (T) xmlObject;
		} catch (Exception e) {
			throw new SystemException("Exception while reading metadata from content " + content + " into class " + cls, e);
		}
	}

	/**
	 * Resolves path relative to retrieveDir and then delegates to the generic readFile.
	 */
	public static Report readFile(File retrieveDir, String path, Class<Report> cls) {
		return readFile(new File(retrieveDir, path), cls);
	}

	public static <T> File writeFile(String file, XMLizable metadata) {
		return writeFile(new File(file), metadata);
	}

	/**
	 * Only the last path segment is escaped, so "objects/A:B.object" is written as
	 * "objects/A%3AB.object" and the parent directories keep their names. Callers must use the
	 * returned File, because it can differ from the one passed in. Missing parent directories are
	 * created and an existing file is overwritten.
	 */
	public static <T> File writeFile(File file, XMLizable metadata) {
		// Encode ":" in the file name as %3A
		File newFile = new File(file.getParent() + "/" + file.getName().replace(":", "%3A"));
		newFile.getParentFile().mkdirs();
		try (FileOutputStream fileOut = new FileOutputStream(newFile)) {
			write(fileOut, metadata);
		} catch (Exception e) {
			throw new RuntimeException("Exception while writing to file " + newFile, e);
		}

		return newFile;
	}

	/**
	 * Serializes into memory through write and decodes the bytes as UTF-8.
	 */
	public static String writeToString(XMLizable metadata) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		write(buffer, metadata);
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Writes a document start and a newline, then the object with four-space indentation. The
	 * caller's stream is flushed but not closed, so the caller still owns it. Only IOException is
	 * wrapped here.
	 */
	public static void write(OutputStream outputStream, XMLizable metadata) {
		try {
			XmlOutputStream out = new RealfireXmlOutputStream(outputStream, "    ");
			out.startDocument();
			out.writeText("\n");
			TypeMapper typeMapper = new RealfireTypeMapper();
			typeMapper.setPackagePrefix("");
			// The root element takes the object's simple class name, so a Package object becomes a
			// Package element in the metadata namespace.
			metadata.write(new QName("http://soap.sforce.com/2006/04/metadata", metadata.getClass().getSimpleName(), ""), out, typeMapper);
			out.flush();
			outputStream.flush();
		} catch (IOException e) {
			throw new RuntimeException("Exception while writing to stram", e);
		}
	}

	/**
	 * Only builds the path and does not create it. The name comes from the current millisecond, so
	 * two calls in the same millisecond return the same directory.
	 */
	public static File getNewDeployTempDir() {
		return new File(Dtils.getRaldefenTempDir(), "/metadata/" + System.currentTimeMillis() + "-deploy");
	}

	/**
	 * deleteOnExit removes a directory at JVM exit only if it is empty by then, so files written
	 * into it stay behind.
	 */
	public static File createDeployTempDir() {
		File dir = getNewDeployTempDir();
		dir.mkdirs();
		dir.deleteOnExit();
		return dir;
	}

	/**
	 * Same naming scheme as the deploy directory with a "-retrieve" suffix. It is created
	 * immediately and shares the same deleteOnExit behaviour.
	 */
	public static File createRetrieveTempDir() {
		File dir = new File(Dtils.getRaldefenTempDir(), "/metadata/" + System.currentTimeMillis() + "-retrieve");
		dir.mkdirs();
		dir.deleteOnExit();
		return dir;
	}

	public static File createPackageZipFile(double version, File filesDir) {
		return createPackageZipFile(version, filesDir, null);
	}

	/**
	 * Writes the manifest to filesDir/src/package.xml, then zips the src directory into
	 * filesDir/package.zip. The zip sits outside src, so it never contains itself. A null or empty
	 * components map gives a manifest with no types. Each key must be an exact MetadataType
	 * constant name, or valueOf throws. The version is written via string concatenation, so 52.0
	 * becomes "52.0".
	 */
	public static File createPackageZipFile(double version, File filesDir, Map<String, List<String>> components) {
		com.sforce.soap.metadata.Package pkg = new com.sforce.soap.metadata.Package();
		pkg.setFullName("package.xml");
		pkg.setVersion("" + version);
		if (components != null && !components.isEmpty()) {
			pkg.setTypes(components.keySet().stream().map(compType -> createPackageTypeMembers(compType, components.get(compType))).toArray(PackageTypeMembers[]::new));
		}
		writeFile(filesDir.getAbsolutePath() + "/src/package.xml", pkg);

		File zipFile = new File(filesDir, "package.zip");
		// Entries are stored relative to src, for example "package.xml" and "classes/Foo.cls",
		// with no leading src folder.
		ZipUtil.pack(new File(filesDir.getAbsolutePath() + "/src"), zipFile, Deflater.BEST_COMPRESSION);
		return zipFile;
	}

	public static File createPackageFile(File dir, List<MetadataResource> resources) {
		return createPackageFile(dir, "package.xml", resources);
	}

	/**
	 * Same manifest format as package.xml, written under the name the Metadata API reads for
	 * deletions before the deploy.
	 */
	public static File createPreDeletePackageFile(File dir, List<MetadataResource> resources) {
		return createPackageFile(dir, "destructiveChangesPre.xml", resources);
	}

	/**
	 * Deletions applied after the deploy use this file name.
	 */
	public static File createPostDeletePackageFile(File dir, List<MetadataResource> resources) {
		return createPackageFile(dir, "destructiveChangesPost.xml", resources);
	}

	// resources are assumed to be non-child i.e., components contains only top-level components
	private static File createPackageFile(File dir, String fileName, List<MetadataResource> resources) {
		// Full names are collected under each type's enum name, so two ApexClass resources end up
		// in one types entry with two members.
		MultiMap<String, String> comps = new MultiMap<>();
		for (MetadataResource res : resources) {
			comps.put(res.getType().name(), res.getFullName());
		}
		return createPackageFile(dir, fileName, comps.getMap());
	}

	// components are assumed to contain only top-level components, even if mix of both folder and non-folder is included, like Dashboard vs DashboardFolder
	private static File createPackageFile(File dir, String fileName, Map<String, List<String>> components) {
		// The version is fixed at "52.0" whatever API version the caller uses. An empty map leaves
		// types unset rather than writing an empty array.
		com.sforce.soap.metadata.Package pkg = new com.sforce.soap.metadata.Package();
		pkg.setVersion("52.0");
		if (!components.isEmpty()) {
			pkg.setTypes(components.keySet().stream().map(compType -> createPackageTypeMembers(compType, components.get(compType))).toArray(PackageTypeMembers[]::new));
		}
		File file = new File(dir.getAbsolutePath(), fileName);
		writeFile(file, pkg);
		return file;
	}

	/**
	 * Single-name convenience overloads wrap the name in a one-element list.
	 */
	public static PackageTypeMembers createPackageTypeMembers(MetadataType type, String name) {
		return createPackageTypeMembers(type, Dtils.listOf(name));
	}

	public static PackageTypeMembers createPackageTypeMembers(String type, String name) {
		return createPackageTypeMembers(type, Dtils.listOf(name));
	}

	public static PackageTypeMembers createPackageTypeMembers(MetadataType type, List<String> names) {
		return createPackageTypeMembers(type.name(), names);
	}

	/**
	 * type must be an exact MetadataType constant name, or valueOf throws
	 * IllegalArgumentException. Members keep list order and duplicates are not removed.
	 */
	public static PackageTypeMembers createPackageTypeMembers(String type, List<String> names) {
		PackageTypeMembers member = new PackageTypeMembers();
		MetadataType typeEnum = MetadataType.valueOf(type);
		if (typeEnum.isFolderType()) {
			typeEnum = typeEnum.getFolderedType();
		}
		// If folder component, add the actuall type name as in package.xml folder type is not expected
		// to be part of component list
		member.setName(typeEnum.name());
		member.setMembers(names.stream().toArray(String[]::new));
		return member;
	}

	public static MetadataResource createResourceFromPath(String path) {
		// Paths are normalized first so the prefix checks below see the separators they expect.
		path = Dtils.normalizeFilePath(path);
		MetadataType type = getMetadataTypeFromFile(path);
		String fullName = getFullNameFromFile(path);
		// Returns null when the root folder is not a known metadata folder. It also returns null
		// when no full name could be parsed, for example a foldered path with no "." after its
		// first "/".
		if (type != null && fullName != null) {
			return new MetadataResource(type, fullName);
		}
		return null;
	}

	/**
	 * A retrieve built from this overload is always marked single-package. With an empty map no
	 * unpackaged manifest is attached at all.
	 */
	public static RetrieveRequest createRetrieveRequest(double version, Map<MetadataType, List<String>> components) {
		RetrieveRequest req = new RetrieveRequest();
		req.setApiVersion(version);
		if (!components.isEmpty()) {
			com.sforce.soap.metadata.Package packageObj = new com.sforce.soap.metadata.Package();
			PackageTypeMembers[] members = components.keySet().stream().map(key -> createPackageTypeMembers(key, components.get(key)))
					.toArray(PackageTypeMembers[]::new);
			packageObj.setTypes(members);
			req.setUnpackaged(packageObj);
		}
		req.setSinglePackage(true);
		return req;
	}

	public static RetrieveRequest createRetrieveRequest(double version, List<PackageTypeMembers> members, List<String> packages) {
		RetrieveRequest req = new RetrieveRequest();
		req.setApiVersion(version);

		if (!members.isEmpty()) {
			com.sforce.soap.metadata.Package packageObj = new com.sforce.soap.metadata.Package();
			packageObj.setTypes(members.toArray(new PackageTypeMembers[members.size()]));
			req.setUnpackaged(packageObj);
		}

		if (Dtils.isNotBlank(packages)) {
			req.setPackageNames(packages.toArray(new String[packages.size()]));
		}
		// Counts the unpackaged manifest as one package plus each named package. Only a total of
		// exactly one sets singlePackage. Members and no names give 1, so true. Members and two
		// names give 3, so false. No members and one name give 1, so true. Nothing at all gives 0,
		// so false.
		int packagesCount = 0;
		if (!members.isEmpty()) {
			packagesCount++;
		}
		if (Dtils.isNotBlank(packages)) {
			packagesCount = packagesCount + packages.size();
		}
		req.setSinglePackage(packagesCount == 1);
		return req;
	}

	/**
	 * One list request per type, in input order, with no folder set.
	 */
	public static List<MetadataListReq> createMetadataListReq(List<MetadataType> types) {
		return types.stream().map(type -> new MetadataListReq(type)).collect(Collectors.toList());
	}

	/**
	 * Empty strings from FileProperties become null. prop.getType() must match a MetadataType
	 * constant name exactly, or valueOf throws.
	 */
	public static MetadataResource createMetadataResource(FileProperties prop) {
		MetadataResource res = new MetadataResource(MetadataType.valueOf(prop.getType()), Dtils.nullIfEmpty(prop.getFullName())).setId(Dtils.nullIfEmpty(prop.getId()))
				.setNamespace(Dtils.nullIfEmpty(prop.getNamespacePrefix()));
		// Audit fields are only taken when the created date is set and not epoch 0
		if (prop.getCreatedDate() != null && prop.getCreatedDate().toInstant().toEpochMilli() != 0) {
			res.setCreatedById(Dtils.nullIfEmpty(prop.getCreatedById())).setCreatedByName(Dtils.nullIfEmpty(prop.getCreatedByName()))
					.setCreatedDate(TypeUtils.toDateTime(prop.getCreatedDate()))
					.setLastModifiedById(Dtils.nullIfEmpty(prop.getLastModifiedById()))
					.setLastModifiedByName(Dtils.nullIfEmpty(prop.getLastModifiedByName())).setLastModifiedDate(TypeUtils.toDateTime(prop.getLastModifiedDate()));
		}
		res.setFileName(prop.getFileName());
		// For folder component list request, filename is unfiled$public unless both folder
		// and entity names are passed.
		if (res.getFileName().equals("unfiled$public")) {
			// The type's folder is put in front, giving "<folder>/unfiled$public". ensurePrefix
			// adds the "/" only if it is missing.
			res.setFileName(res.getType().getFolder() + Dtils.ensurePrefix(res.getFileName(), "/"));
		}
		// Workflow comes as "Workflow/workflowname.xml" and keep workflow files in workflows folder locally
		if (res.getFileName().startsWith("Workflow/")) {
			// For example, "Workflow/Account.workflow" becomes "workflows/Account.workflow".
			res.setFileName(res.getFileName().replace("Workflow/", "workflows/"));
		}
		if (res.getType().isFolderedType()) {
			// For a foldered full name such as "Sales/Pipeline", the parent is "Sales". A name
			// with no "/" is its own parent.
			res.setParent(StringUtils.substringBeforeLast(res.getFullName(), "/"));
		}
		return res;
	}

	public static String getComponentName(File f) {
		// Drops the path and the last extension: "classes/Foo.cls" gives "Foo".
		return FilenameUtils.getBaseName(f.getName());
	}

	public static String getFullNameFromFile(String file) {
		// Folder metadata is matched first, since it shares a prefix with the foldered components
		// tested below. Any path under reports/ that ends in "-meta.xml", or does not end in
		// ".report", names a folder. So "reports/Sales-meta.xml" and "reports/Sales" both give
		// "Sales". These conditions must stay in step with getMetadataTypeFromFile. Documents
		// count as a folder when the path has no "." at all.
		if (file.startsWith(REPORTS_FOLDER_PREFIX) && (file.endsWith("-meta.xml") || !file.endsWith(".report"))) {
			return Dtils.stripSuffix(StringUtils.substringAfter(file, REPORTS_FOLDER_PREFIX), "-meta.xml");
		} else if (file.startsWith(DASHBOARD_FOLDER_PREFIX) && (file.endsWith("-meta.xml") || !file.endsWith(".dashboard"))) {
			return Dtils.stripSuffix(StringUtils.substringAfter(file, DASHBOARD_FOLDER_PREFIX), "-meta.xml");
		} else if (file.startsWith(EMAIL_FOLDER_PREFIX) && (file.endsWith("-meta.xml") || !file.endsWith(".email"))) {
			return Dtils.stripSuffix(StringUtils.substringAfter(file, EMAIL_FOLDER_PREFIX), "-meta.xml");
		} else if (file.startsWith(DOCUMENTS_FOLDER_PREFIX) && (file.endsWith("-meta.xml") || !StringUtils.contains(file, "."))) {
			return Dtils.stripSuffix(StringUtils.substringAfter(file, DOCUMENTS_FOLDER_PREFIX), "-meta.xml");
		} else if (file.equalsIgnoreCase("settings/SocialCustomerServiceSettings.settings")) {
			// This metadata has no name or fullname
			return "SocialCustomerService";
		}
		// Takes the text between the first "/" and the following ".".
		// "reports/Sales/Pipeline.report" gives "Sales/Pipeline". "documents/Shared/logo.png"
		// gives "Shared/logo".
		if (isStartsWithFolderedType(file)) {
			// reports/Opportunities/Active_Accounts__c.report or Operations/Active_Accounts__c.report
			return StringUtils.substringBetween(file, "/", ".");
		}
		if (file.startsWith(MetadataType.AuraDefinitionBundle.getFolder())) {
			// aura/MyAura/MyComponent.cmp
			return StringUtils.substringAfter(file, "/");
		}
		// It could be objects/Account.object-meta.xml or MycustomClass.cls
		file = Dtils.stripSuffix(file, "-meta.xml");
		// For example, "classes/Foo.cls-meta.xml" is stripped to "classes/Foo.cls" and then
		// reduced to "Foo".
		String baseName = FilenameUtils.getBaseName(file);
		if (file.startsWith("feedFilters/")) {
			// Case.MyFeed.feedFilter-meta.xml
			baseName = "Case." + baseName;
		}
		return baseName;
	}

	public static MetadataType getMetadataTypeFromFile(String file) {
		// Blank input gives null. The prefix rules below mirror getFullNameFromFile, so
		// "reports/Sales-meta.xml" is typed ReportFolder there and named "Sales" here.
		if (Dtils.isBlank(file)) {
			return null;
		}
		if (file.startsWith(REPORTS_FOLDER_PREFIX) && (file.endsWith("-meta.xml") || !file.endsWith(".report"))) {
			return MetadataType.ReportFolder;
		} else if (file.startsWith(DASHBOARD_FOLDER_PREFIX) && (file.endsWith("-meta.xml") || !file.endsWith(".dashboard"))) {
			return MetadataType.DashboardFolder;
		} else if (file.startsWith(EMAIL_FOLDER_PREFIX) && (file.endsWith("-meta.xml") || !file.endsWith(".email"))) {
			return MetadataType.EmailFolder;
		} else if (file.startsWith(DOCUMENTS_FOLDER_PREFIX) && (file.endsWith("-meta.xml") || !StringUtils.contains(file, "."))) {
			return MetadataType.DocumentFolder;
		} else if (file.startsWith(MetadataType.Settings.getFolder())) {
			return MetadataType.Settings;
		}
		// An unknown root folder gives null. A folder type found this way is reported as its
		// foldered type.
		MetadataType type = SfdcRefData.INSTANCE.getMetadataTypeByFolder(getRootFolderFromFile(file));
		if (type != null && type.isFolderType()) {
			return type.getFolderedType();
		}
		return type;
	}

	public static String getNamespaceFromFile(String file) {
		return getNamespaceFromName(getFullNameFromFile(file));
	}

	/**
	 * Each enum suffix the name ends with is stripped, in enum order, before looking for "__". So
	 * only a "__" that remains after the known suffixes are removed counts. The namespace is the
	 * text before the first "__": "ns__Thing" gives "ns" and "Account" gives null.
	 */
	public static String getNamespaceFromName(String fullName) {
		if (fullName == null) {
			return null;
		}
		for (SfdcKnownSuffixes suffix : SfdcKnownSuffixes.values()) {
			if (fullName.endsWith(suffix.name())) {
				fullName = Dtils.stripSuffix(fullName, suffix.name());
			}
		}
		return fullName.contains("__") ? StringUtils.substringBefore(fullName, "__") : null;
	}

	/**
	 * Leading slashes are removed first, so "/classes/Foo.cls" gives "classes". A path with no "/"
	 * is returned whole.
	 */
	public static String getRootFolderFromFile(String file) {
		file = Dtils.normalizeFilePath(file);
		file = StringUtils.stripStart(file, "/");
		return StringUtils.substringBefore(file, "/");
	}

	/**
	 * Compares against the folder names of Report, Dashboard, Document and EmailTemplate with a
	 * plain startsWith and no trailing slash. The list is rebuilt on each call.
	 */
	private static boolean isStartsWithFolderedType(String path) {
		List<String> folders = Dtils.listOf(MetadataType.Report.getFolder(), MetadataType.Dashboard.getFolder(), MetadataType.Document.getFolder(),
				MetadataType.EmailTemplate.getFolder());
		return folders.stream().filter(folder -> path.startsWith(folder)).findAny().isPresent();
	}

	/**
	 * Only looks inside the type's own folder under dir, filtered by the type's suffix.
	 */
	public static List<File> listFiles(File dir, MetadataType type) {
		return Dtils.listFiles(new File(dir, type.getFolder()), type.getSuffix());
	}

	/**
	 * Aura bundles are directories, so each bundle directory under the aura folder is returned as
	 * a path relative to dir. Every other type searches all of dir by suffix, not just the type's
	 * folder.
	 */
	public static List<String> listPaths(File dir, MetadataType type) {
		if (type == MetadataType.AuraDefinitionBundle) {
			return Dtils.listDirs(new File(dir, type.getFolder()), false).stream().map(auradir -> Dtils.relativize(dir, auradir)).collect(Collectors.toList());
		} else {
			return Dtils.listPaths(dir, type.getSuffix());
		}
	}

	public static String getFullName(MetadataType type, String namespace, String name) {
		// The type argument is not used. ("ns", "Foo") gives "ns__Foo", and a blank namespace
		// gives "Foo".
		return Dtils.isBlank(namespace) ? name : namespace + "__" + name;
	}

	public static String getFullName(MetadataType type, String namespace, String parentName, String name) {
		// Builds parent + the type's parent separator + name, with "ns__" placed before the child
		// name only, never before the parent.
		return Dtils.isBlank(namespace) ? parentName + type.getParentSeparator() + name : parentName + type.getParentSeparator() + namespace + "__" + name;
	}

	/**
	 * Steps run in this order: trim, spaces to "_", remove every other non-alphanumeric character,
	 * strip trailing "_", then collapse runs of "_". Collapsing comes last because removals can
	 * bring underscores together. "A - B" becomes "A_-_B", then "A__B", then "A_B". A leading "_"
	 * is kept. Null or blank input is returned unchanged.
	 */
	public static String convertLabelToDeveloperName(String label) {
		// replace special chars with _
		// remove / trim space
		// convert to upper case - we are not doing this
		// start with letter but no check
		if (Dtils.isBlank(label)) {
			return label;
		}
		String name = label.trim();
		name = StringUtils.replaceAll(name, " ", "_");
		name = StringUtils.replacePattern(name, "[^0-9A-Za-z_]", "");
		name = StringUtils.stripEnd(name, "_");
		name = StringUtils.replaceAll(name, "_{2,}", "_");
		return name;
	}

	/**
	 * Not an exact inverse of convertLabelToDeveloperName. Each "_" becomes a space, so "My_Label"
	 * gives "My Label", but removed punctuation is not restored.
	 */
	public static String convertDeveloperNameToLabel(String name) {
		if (Dtils.isBlank(name)) {
			return name;
		}
		String label = name.trim();
		label = StringUtils.replaceAll(label, "_", " ");
		return label;
	}

	/**
	 * Walks every file under dir and keeps only paths that look like deployable metadata. The root
	 * folder must map to a known type. The file must end in that type's extension, unless it is a
	 * "-meta.xml" file or the type has no extension. Kept paths have any leading "/" removed.
	 */
	public static List<String> listPaths(File dir) {
		List<String> ignoredFiles = Dtils.listOf("package.xml", ".DS_Store");

		List<String> paths = new ArrayList<>();
		List<String> srcFilePaths = Dtils.listPaths(dir, null);
		for (String path : srcFilePaths) {
			path = Dtils.normalizeFilePath(path);
			File file = new File(path);
			// Skip package files specifically ignore case to get around Mac case insensitive file names. Also
			// ignoring .DS_Store
			// special file that is created in Mac environments
			if (Dtils.containsIgnoreCase(ignoredFiles, file.getName())) {
				continue;
			}
			// Reports or aura or one or two subfolder deep like Reports/Marketing/Leads.report just considier report
			// Document folder has documents\Email_Templates\newfolder path
			String rootFolder = StringUtils.substringBefore(path, "/");
			MetadataType typeInfo = SfdcRefData.INSTANCE.getMetadataTypeByFolder(rootFolder);
			if (typeInfo == null) {
				logger.warn("*** The metadata file path [{}] doesn't start with a valid root folder so ignoring it.", path);
				continue;
			}
			if (!path.endsWith("-meta.xml") && Dtils.isNotBlank(typeInfo.getExtension()) && !path.endsWith(typeInfo.getExtension())) {
				logger.warn("*** The metadata file path [{}] doesn't end with known suffix [{}] so ignoring it.", path, typeInfo.getExtension());
				continue;
			}
			paths.add(Dtils.stripPrefix(path, "/"));
		}

		return paths;
	}

	/**
	 * Copies the file and its "-meta.xml" sibling, if there is one, to the same relative path
	 * under destDir. Only IOException is caught, and it is rethrown with the original message
	 * added.
	 */
	public static void copyMetadataFile(String srcDir, String destDir, String file) {
		try {
			FileUtils.copyFile(new File(srcDir, file), new File(destDir, file));
			String metaXmlPath = file + "-meta.xml";
			File metaXmlFile = new File(srcDir, metaXmlPath);
			// Some files like related content doesn't have meta-xml
			if (metaXmlFile.exists()) {
				FileUtils.copyFile(new File(srcDir, metaXmlPath), new File(destDir, metaXmlPath));
			}
		} catch (IOException e) {
			throw new RuntimeException("Exception while copying the metadata file " + file + " from " + srcDir + " to " + destDir + ". Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Like createPackageFile, the version is fixed at "52.0". Unlike it, an empty map still sets
	 * an empty types array. The manifest is returned as an XML string instead of being written to
	 * disk.
	 */
	public static String createPackageXmlString(Map<MetadataType, List<String>> compsMap) {
		com.sforce.soap.metadata.Package pkg = new com.sforce.soap.metadata.Package();
		pkg.setVersion("52.0");
		List<PackageTypeMembers> mems = new ArrayList<>();
		for (MetadataType type : compsMap.keySet()) {
			mems.add(MetadataUtils.createPackageTypeMembers(type.name(), compsMap.get(type)));
		}
		pkg.setTypes(mems.toArray(new PackageTypeMembers[mems.size()]));
		return MetadataUtils.writeToString(pkg);
	}

	public static byte[] createPackageZipBytes(File sourceFileOrDir) {
		byte[] packageBytes;
		// A name ending in ".zip" is taken as a ready package and read as-is. Anything else is
		// zipped in memory, so the whole archive is held as one byte array.
		if (sourceFileOrDir.getName().endsWith(".zip")) {
			packageBytes = Dtils.readFileAsBytes(sourceFileOrDir);
		} else {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ZipUtil.pack(sourceFileOrDir, bo);
			packageBytes = bo.toByteArray();
		}
		return packageBytes;
	}

	/**
	 * The boolean flags are copied one to one. A null test level leaves the test level unset.
	 */
	public static DeployOptions createMetadataDeployOptions(com.raldefen.common.sfdc.model.DeployOptions options) {
		DeployOptions moptions = new DeployOptions();

		moptions.setAllowMissingFiles(options.isAllowMissingFiles());
		moptions.setAutoUpdatePackage(options.isAutoUpdatePackage());
		moptions.setIgnoreWarnings(options.isIgnoreWarnings());
		moptions.setPerformRetrieve(options.isPerformRetrieve());
		moptions.setSinglePackage(options.isSinglePackage());
		moptions.setPurgeOnDelete(options.isPurgeOnDelete());
		moptions.setRollbackOnError(options.isRollbackOnError());
		moptions.setCheckOnly(options.isCheckOnly());

		if (options.getTestLevel() != null) {
			TestLevel mtestLevel = null;
			switch (options.getTestLevel()) {
			case NoTestRun:
				mtestLevel = TestLevel.NoTestRun;
				break;
			case RunAllTestsInOrg:
				mtestLevel = TestLevel.RunAllTestsInOrg;
				break;
			case RunLocalTests:
				mtestLevel = TestLevel.RunLocalTests;
				break;
			case RunSpecifiedTests:
				// RunSpecifiedTests needs at least one test name, and the names are copied into
				// runTests only in this branch.
				if(options.getRunTests().isEmpty()) {
					throw new BusinessException("To use RunSpecifiedTests test level, you must specify one or more tests to run.");
				}
				mtestLevel = TestLevel.RunSpecifiedTests;
				moptions.setRunTests(options.getRunTests().toArray(new String[options.getRunTests().size()]));
				break;
			// Any other level leaves mtestLevel null, so no test level is set.
			default:
				break;
			}
			if (mtestLevel != null) {
				moptions.setTestLevel(mtestLevel);
			}
		}
		return moptions;
	}

	public static String getFileName(MetadataResource res) {
		// An explicit file name always wins. Otherwise child types resolve to their parent's file,
		// built from res.getParent(), so that field must be set. For example, a child with parent
		// "Account" maps to "<parent folder>/Account.<parent suffix>".
		if (Dtils.isNotBlank(res.getFileName())) {
			return res.getFileName();
		} else if (res.getType().isChild()) {
			// Child components are stored in their parent's file
			return res.getType().getParent().getFolder() + "/" + res.getParent() + "." + res.getType().getParent().getSuffix();
		} else {
			return getFileName(res.getType(), res.getFullName());
		}
	}

	public static String getFileName(MetadataType type, String fullName) {
		// The special settings case is checked first. Folder types give "<folder>/Sales-meta.xml".
		// Aura, Document and Lightning bundles give "<folder>/<fullName>" with no suffix.
		if (fullName.equals("SocialCustomerService") && type.isSettings()) {
			// Get around of metadata not returning file name and we can't determine the filename for
			// this metadata from generic code
			return "settings/SocialCustomerServiceSettings.settings";
		} else if (type.isFolderType()) {
			return type.getFolder() + "/" + fullName + "-meta.xml";
		} else if (type == MetadataType.AuraDefinitionBundle || type == MetadataType.Document || type == MetadataType.LightningComponentBundle) {
			// fullName for folder is root folder name and file name passed in response
			// retrieve, folder name is Root folder. The local structure for aura and assets is
			// aura/MyComp -> file = MyComp
			return type.getFolder() + "/" + fullName;
		} else if (type.isChild()) {
			// A child's file is named after the text before the first ".": "Account.Industry" maps
			// to "<folder>/Account.<suffix>".
			return type.getFolder() + "/" + StringUtils.substringBefore(fullName, ".") + "." + type.getSuffix();
		} else {
			// Feedfilter comes as Case.FeedFilterName so the file name can be FeedFilterName only
			if (type == MetadataType.CustomFeedFilter) {
				// "Case.MyFeed" gives "MyFeed". A name with no "." or starting with "." is kept
				// unchanged, because indexOf must be greater than 0.
				fullName = fullName.indexOf(".") > 0 ? StringUtils.substringAfter(fullName, ".") : fullName;
			}
			return type.getFolder() + "/" + fullName + "." + type.getSuffix();
		}
	}

	public static String getComponentFileName(MetadataType type, String fullName) {
		// For folder types this returns the folder's directory path, "<folder>/Sales", instead of
		// its "-meta.xml" descriptor. All other types match getFileName.
		if (type.isFolderType()) {
			return type.getFolder() + "/" + fullName;
		} else {
			return getFileName(type, fullName);
		}
	}

	public static List<MetadataListReq> createMetadataListReqFromComponents(List<MetadataResource> comps) {
		// Requests are deduplicated by getKey(). Components that produce the same key collapse
		// into one request, and the later one replaces the earlier.
		StringMap<MetadataListReq> map = new StringMap<>();
		for (MetadataResource comp : comps) {
			MetadataListReq req = new MetadataListReq(comp.getType());
			if (comp.getType().isFolderedType()) {
				// For foldered types, the folder is the part of the full name before the last "/"
				req.setFolder(StringUtils.substringBeforeLast(comp.getFullName(), "/"));
			}
			map.put(req.getKey(), req);
		}
		return Dtils.listOf(map.values());
	}

	/**
	 * Changes the given package in place and returns it. Type names are compared exactly, so a
	 * PackageTypeMembers name that matches no given enum name is dropped.
	 */
	public static com.sforce.soap.metadata.Package removeTypesExcept(com.sforce.soap.metadata.Package pkg, List<MetadataType> types) {
		List<String> typeNames = Dtils.map(types, type -> type.name());
		pkg.setTypes(Arrays.asList(pkg.getTypes()).stream().filter(type -> typeNames.contains(type.getName())).toArray(PackageTypeMembers[]::new));
		return pkg;
	}

	// Api returns parent as null for child-type components. Certain metadata can be at
	// subfolder deep
	public static String getParent(MetadataType type, String fullName) {
		if (type == null || Dtils.isBlank(fullName)) {
			return null;
		}
		// Layout is checked first, so its "-" rule wins. "Account-Account Layout" gives "Account".
		// Foldered "Sales/Pipeline" gives "Sales". A child "Account.Industry" gives "Account". Any
		// other type gives null.
		if (type == MetadataType.Layout) {
			return StringUtils.substringBefore(fullName, "-");
		} else if (type.isFolderedType()) {
			return StringUtils.substringBeforeLast(fullName, "/");
		} else if (type == MetadataType.CustomLabel) {
			return MetadataType.CustomLabels.name();
		} else if (type.isChild()) {
			return StringUtils.substringBefore(fullName, ".");
		}
		return null;
	}

	/**
	 * Mirrors getParent with the same separators. If the separator is missing, substringAfter
	 * returns "", so layout "Account" gives "". CustomLabel and non-child types keep the full
	 * name.
	 */
	public static String getName(MetadataType type, String fullName) {
		if (type == null || Dtils.isBlank(fullName)) {
			return null;
		}
		if (type == MetadataType.Layout) {
			return StringUtils.substringAfter(fullName, "-");
		} else if (type.isFolderedType()) {
			return StringUtils.substringAfterLast(fullName, "/");
		} else if (type == MetadataType.CustomLabel) {
			return fullName;
		} else if (type.isChild()) {
			return StringUtils.substringAfter(fullName, ".");
		}
		return fullName;
	}

	// An unknown org namespace counts as local; otherwise the namespaces are compared ignoring case.
	public static boolean isOrgLocal(String orgNamespace, String namespaceToCheck) {
		// For example, org null with check null gives true. Org "ns" with check "NS" gives true.
		// Org "ns" with check null gives false.
		if ("__NAMESPACE_UNKNOWN__".equals(orgNamespace)) {
			return true;
		}
		if (orgNamespace == null) {
			return namespaceToCheck == null;
		} else {
			return orgNamespace.equalsIgnoreCase(namespaceToCheck);
		}
	}

	// ContentVersion uses PathOnClient, MailMergeTemplate uses Filename, all others use Name
	public static String getFileNameField(String sobject) {
		// Lower-casing makes the match case-insensitive, so "ContentVersion" and "contentversion"
		// give the same field. sobject must be non-null.
		sobject = sobject.toLowerCase();
		switch (sobject) {
		case "contentversion":
			return "PathOnClient";
		case "mailmergetemplate":
			return "Filename";
		default:
			return "Name";
		}
	}

	/**
	 * Case-insensitive like getFileNameField: ContentVersion gives "FileType" and every other
	 * object gives "ContentType".
	 */
	public static String getContentTypeField(String sobject) {
		sobject = sobject.toLowerCase();
		switch (sobject) {
		case "contentversion":
			return "FileType";
		default:
			return "ContentType";
		}
	}
}
