/*
 * Loads and answers lookups against reference lists that sit as resources on the context class
 * loader: plain line lists of object names and file extensions, a CSV of metadata type
 * descriptions, and lazily read CSV and line files for log event types, name-like fields and query
 * restrictions. The constructor runs init(), which eagerly fills the line-based sets and the
 * metadata type map. The other tables are built on their first use and then reused. Line-based
 * files become maps whose keys are the lowercased lines and whose values are empty strings, so
 * only the key set matters. register() adds a metadata type at runtime and drops the folder index
 * so that it is rebuilt.
 */
package com.raldefen.common.sfdc;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.csv.CsvUtils;
import com.raldefen.common.sfdc.model.LogEventTypeInfo;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.MetadataTypeInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcRefData {

  private static final Logger logger =
      LoggerFactory.getLogger("com.raldefen.common.sfdc.model.RefDataUtils");

  /**
   * A shared, preloaded instance; each call to the public constructor reads every eagerly loaded
   * resource again.
   */
  public static final SfdcRefData INSTANCE = new SfdcRefData();

  private Map<String, String> metadataObjects = Dtils.newMapIgnoreCase();

  private Map<String, String> toolingObjects = Dtils.newMapIgnoreCase();

  private Map<String, String> accessEnabledSettings = Dtils.newMapIgnoreCase();

  private Map<String, String> objectsWithoutCustomFields = Dtils.newMapIgnoreCase();

  private Map<String, MetadataTypeInfo> metadataTypeInfos = Dtils.newMapIgnoreCase();

  /**
   * Index of top-level metadata types by folder name, built on first use by
   * getMetadataTypeByFolder and reset to null by register.
   */
  private Map<String, MetadataTypeInfo> metadataTypeInfosByFolder;

  private Map<String, LogEventTypeInfo> logEventTypes;

  private Map<String, String> nameLikeFieldsMap;

  private Map<String, String> noQueryMoreObjects = Dtils.newMapIgnoreCase();

  private Map<String, String> binaryFileExtns = Dtils.newMapIgnoreCase();

  private Map<String, String> noCreatedDateFilterObjects;

  private Map<String, String> requiresPredicateObjects;

  public SfdcRefData() {
    init();
  }

  /**
   * Replaces the empty maps set by the field initializers; calling it again reloads these
   * resources but leaves the lazily loaded tables as they are.
   */
  public void init() {
    metadataObjects = initLineBasedFile("metadata-objects.txt");
    toolingObjects = initLineBasedFile("tooling-objects.txt");
    noQueryMoreObjects = initLineBasedFile("noquerymore-objects.txt");
    objectsWithoutCustomFields = initLineBasedFile("objects-without-custom-fields.txt");
    metadataTypeInfos = initMetadataTypeInfos("metadata-types.csv");
    accessEnabledSettings = initLineBasedFile("access-enabled-objects.txt");
    binaryFileExtns = initLineBasedFile("binaryfile-extns.txt");
  }

  public boolean isTextFile(String fileName) {
    // An extension found in the binary list marks the file as not text, so a name with an unlisted
    // or no extension counts as text.
    return !binaryFileExtns.containsKey(FilenameUtils.getExtension(fileName));
  }

  /**
   * Works in two passes: first every row is stored by name, with a later row of the same name
   * replacing an earlier one. Then each info whose parent name is set is linked to its parent, so
   * a child row may come before its parent in the CSV. A parent name with no matching row leaves
   * the parent null.
   */
  private Map<String, MetadataTypeInfo> initMetadataTypeInfos(String csvFile) {
    Map<String, MetadataTypeInfo> metadataTypeInfos = Dtils.newMapIgnoreCase();

    CsvUtils.readStream(getInputStream(csvFile)).getRecords().stream()
        .map(this::createMetadataTypeInfo)
        .forEach(info -> metadataTypeInfos.put(info.getName(), info));

    for (MetadataTypeInfo info : metadataTypeInfos.values()) {
      if (Dtils.isNotBlank(info.getParentName())) {
        info.setParent(metadataTypeInfos.get(info.getParentName()));
      }
    }
    return metadataTypeInfos;
  }

  private MetadataTypeInfo createMetadataTypeInfo(Record rec) {
    MetadataTypeInfo info = new MetadataTypeInfo();
    info.setName(rec.getString("Name"));
    info.setLabel(rec.getString("Label"));
    info.setLabelDescriptive(rec.getString("LabelDescriptive"));
    info.setPluralLabel(rec.getString("PluralLabel"));
    // Flag columns go through TypeUtils.toBoolean; the other columns are copied as they are.
    info.setDeprecated(TypeUtils.toBoolean(rec.getString("Deprecated")));
    info.setSupportsWildCards(TypeUtils.toBoolean(rec.getString("SupportsWildCards")));
    info.setFolder(rec.getString("Folder"));
    info.setExtn(rec.getString("Extn"));
    info.setListable(TypeUtils.toBoolean(rec.getString("Listable")));
    info.setSingleFile(TypeUtils.toBoolean(rec.getString("SingleFile")));
    info.setSingleFileName(rec.getString("SingleFileName"));
    info.setParentName(rec.getString("ParentName"));
    info.setHasMetaXml(TypeUtils.toBoolean(rec.getString("HasMetaXml")));
    info.setInFolders(TypeUtils.toBoolean(rec.getString("InFolders")));
    info.setDocumentation(rec.getString("Documentation"));

    return info;
  }

  private LogEventTypeInfo createLogEventType(Record rec) {
    LogEventTypeInfo info = new LogEventTypeInfo();
    info.setCategory(rec.getString("Category"));
    info.setDescription(rec.getString("Description"));
    info.setLevelLogged(rec.getString("LevelLogged"));
    info.setType(rec.getString("Type"));
    return info;
  }

  public MetadataTypeInfo getMetadataType(String type) {
    if (Dtils.isBlank(type)) {
      return null;
    }

    // Lookup is by the exact string given; blank input returns null without touching the map.
    return metadataTypeInfos.get(type);
  }

  private Map<String, String> initLineBasedFile(String fileName) {
    try (InputStream in = getInputStream(fileName)) {
      Map<String, String> objs = Dtils.newMapIgnoreCase();
      // Blank lines are skipped and each kept line is lowercased as the key, so "Account" in the
      // file is stored as "account".
      IOUtils.readLines(in, StandardCharsets.UTF_8).stream()
          .filter(line -> Dtils.isNotBlank(line))
          .forEach(line -> objs.put(line.toLowerCase(), ""));
      return objs;
    } catch (IOException e) {
      // The IOException is wrapped in an unchecked BusinessException that carries only the file
      // name, not the cause.
      throw new BusinessException("Exeption while loading the " + fileName);
    }
  }

  private InputStream getInputStream(String fileName) {
    // Resolves the name against the context class loader of the calling thread, so these files
    // must be on that loader's classpath.
    return Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
  }

  public boolean isMetadataObject(String object) {
    // A null or blank name becomes "" before the lookup; surrounding spaces are trimmed.
    return metadataObjects.containsKey(Dtils.firstNotBlank(object, "").trim());
  }

  public boolean isToolingObject(String object) {
    return toolingObjects.containsKey(Dtils.firstNotBlank(object, "").trim());
  }

  public boolean isNoQueryMoreObject(String object) {
    return noQueryMoreObjects.containsKey(Dtils.firstNotBlank(object, "").trim());
  }

  public boolean isAccessEnabledObject(String object) {
    object = Dtils.firstNotBlank(object, "").trim();
    // Any name ending in "__c" in any case, for example "Invoice__C", counts as access enabled
    // without a lookup; other names must appear in the list.
    return object.toLowerCase().endsWith("__c") || accessEnabledSettings.containsKey(object);
  }

  public boolean canCreateCustomField(String sobjName) {
    // The name is used as given, with no trim or null default, and any name not in the list is
    // allowed.
    return !objectsWithoutCustomFields.containsKey(sobjName);
  }

  public List<MetadataTypeInfo> getMetadataTypeInfos() {
    // Returns a list built from the map values rather than the live values view.
    return Dtils.listOf(metadataTypeInfos.values());
  }

  public MetadataType getMetadataTypeByFolder(String folderName) {
    if (Dtils.isBlank(folderName)) {
      return null;
    }

    Map<String, MetadataTypeInfo> metadataTypeInfosByFolder = this.metadataTypeInfosByFolder;
    if (metadataTypeInfosByFolder == null) {
      metadataTypeInfosByFolder = Dtils.newMapIgnoreCase();

      for (MetadataTypeInfo info : metadataTypeInfos.values()) {
        // Only types with a folder and no parent are indexed, so child types never resolve from a
        // folder name, and when two types share a folder the last one seen wins.
        if (info.getFolder() != null && Dtils.isBlank(info.getParentName())) {
          metadataTypeInfosByFolder.put(info.getFolder(), info);
        }
      }
      // The cache is written only after it is fully built, so a call that is still building it
      // never leaves a half-filled index in the field.
      this.metadataTypeInfosByFolder = metadataTypeInfosByFolder;
    }
    MetadataTypeInfo info = metadataTypeInfosByFolder.get(folderName);
    // The found info is turned into a MetadataType by its name.
    return info == null ? null : MetadataType.valueOf(info.getName());
  }

  public void register(MetadataTypeInfo info) {
    // A deep clone is stored, so later changes to the caller's object do not reach this table. An
    // existing type of the same name is replaced, and the folder index is cleared so the next
    // folder lookup includes the new entry.
    metadataTypeInfos.put(info.getName(), JsonMapper.INSTANCE.deepClone(info));
    metadataTypeInfosByFolder = null;
  }

  /**
   * Synchronized so the CSV is read only once. The map is assigned before reading, so if reading
   * fails the warning is logged and whatever entries were read stay; the load is not tried again.
   */
  public synchronized Map<String, LogEventTypeInfo> getLogEventTypes() {
    if (logEventTypes == null) {
      logEventTypes = Dtils.newMapIgnoreCase();
      try {
        CsvUtils.readStream(getInputStream("log-event-types.csv"))
            .getRecords().stream()
            .map(this::createLogEventType)
            .forEach(info -> logEventTypes.put(info.getType(), info));
      } catch (Exception e) {
        logger.warn("Exception loading the log-event-types.csv file " + e.toString(), e);
      }
    }
    return logEventTypes;
  }

  public LogEventTypeInfo getLogEventTypeInfo(String type) {
    return getLogEventTypes().get(type);
  }

  public synchronized String getNameLikeField(String sobjName) {
    if (nameLikeFieldsMap == null) {
      nameLikeFieldsMap = Dtils.newMapIgnoreCase();
      for (Record rec : CsvUtils
          .readStream(getInputStream("name-like-fields.csv")).getRecords()) {
        // Rows with a blank Sobject are skipped, and a blank Field value is stored as it stands.
        if (Dtils.isNotBlank(rec.getString("Sobject"))) {
          nameLikeFieldsMap.put(rec.getString("Sobject"), rec.getString("Field"));
        }
      }
    }
    return nameLikeFieldsMap.get(sobjName);
  }

  public boolean isValidMetadataType(String name) {
    return getMetadataType(name) != null;
  }

  public boolean isNoCreatedFilter(String name) {
    if (noCreatedDateFilterObjects == null) {
      noCreatedDateFilterObjects = initLineBasedFile("objects-no-createddate-filter.txt");
    }
    // The name is lowercased to match the lowercased keys of the file, and it must not be null.
    return noCreatedDateFilterObjects.containsKey(name.toLowerCase());
  }

  /**
   * Loaded on first call like isNoCreatedFilter, and likewise needs a non-null name.
   */
  public boolean isRequiresPredicate(String name) {
    if (requiresPredicateObjects == null) {
      requiresPredicateObjects = initLineBasedFile("objects-requires-predicate.txt");
    }
    return requiresPredicateObjects.containsKey(name.toLowerCase());
  }

}
