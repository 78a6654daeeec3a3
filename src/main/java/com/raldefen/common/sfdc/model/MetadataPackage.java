/*
 * Builds a metadata deployment package in a working directory. Components are written there as
 * files and recorded in the inherited resource list, while names to delete go into a separate
 * resource list. createPackageZipBytes then writes package.xml, plus destructiveChanges.xml when
 * deletions exist, and zips the whole directory into bytes. When constructed over a directory that
 * already holds a package.xml, that manifest's entries are loaded first.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.PackageTypeMembers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MetadataPackage extends MetadataResources {
    private static final Logger logger = LoggerFactory.getLogger(MetadataPackage.class);
    /**
     * Working directory for metadata files and manifests; everything in it ends up in the zip.
     */
    private File dir;
    /**
     * Components to delete, kept apart from the inherited list so they go only into
     * destructiveChanges.xml.
     */
    private MetadataResources deleteResources = new MetadataResources();
    //Package version to use
    private double version;
    /**
     * Written as the manifest's fullName, so it stays null there unless setName is called.
     */
    private String name;

    public MetadataPackage() {
        this(SfdcConsts.LATEST_VERSION);
    }

    public MetadataPackage(double version) {
        this(null, version);
    }

    public MetadataPackage(File dir) {
        this(dir, SfdcConsts.LATEST_VERSION);
    }

    /**
     * The temp-dir call is only used as a fallback when dir is null; the existing package.xml is
     * read before any component is added, so loaded entries come first.
     */
    public MetadataPackage(File dir, double version) {
        this.version = version;
        this.dir = Dtils.firstNotNull(
                dir,
                MetadataUtils.getNewDeployTempDir()
        );
        initFromPackageFile();
        logger.info("Metadata package directory is " + this.dir);
    }

    /**
     * Each type and member pair in an existing manifest is re-registered through add(type,
     * String); a type name with no matching MetadataType makes valueOf fail and the constructor
     * with it.
     */
    private void initFromPackageFile() {
        File packageFile = new File(dir, "package.xml");
        if(!packageFile.exists()) {
            return;
        }
        com.sforce.soap.metadata.Package pkg = MetadataUtils.readFile(packageFile, com.sforce.soap.metadata.Package.class);
        for(PackageTypeMembers type : pkg.getTypes()) {
            for(String mem : type.getMembers()) {
                add(MetadataType.valueOf(type.getName()), mem);
            }
        }
    }

    /**
     * Write metadata file of given `type` into its types folder, using the "unpackaged" namespace.
     * @param type Component type
     * @param obj Object to write
     */
    public void writeFile(MetadataType type, Metadata obj) {
        writeFile(type, "unpackaged", obj);
    }

    public File writeFile(MetadataType type, String namespace, Metadata obj) {
        return writeMetadataFile(type, namespace, obj, true);
    }

    /**
     * The file path is the type's folder, a slash, the full name, then the type's extension passed
     * through ensurePrefix with a dot; the component is registered before the file is written.
     */
    private File writeMetadataFile(MetadataType type, String namespace, Metadata obj, boolean addToComponents) {
        MetadataTypeInfo info = SfdcRefData.INSTANCE.getMetadataType(type.name());
        add(type, obj.getFullName());
        return writeMetadataFile(type.getFolder() + "/" + obj.getFullName() + Dtils.ensurePrefix(info.getExtn(), "."), obj);
    }

    private File writeMetadataFile(String path, Metadata obj) {
        return MetadataUtils.writeFile(new File(initDeployDir(), path), obj);
    }

    private File initRetrieveDir() {
        if(dir == null) {
            dir = MetadataUtils.createRetrieveTempDir();
        }
        return dir;
    }

    /**
     * dir can be cleared through the generated setter, so a fresh deploy temp dir is created
     * lazily whenever it is null.
     */
    private File initDeployDir() {
        if(dir == null) {
            dir = MetadataUtils.createDeployTempDir();
        }

        return dir;
    }

    /**
     * Renders only the manifest for the current components into memory, without touching the
     * directory.
     */
    public String createPackageXml() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        createPackageXml(bout, getResources());
        return new String(bout.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Manifests are rewritten on each call, so repeated calls reflect the current resource lists.
     */
    public byte[] createPackageZipBytes() {

        createPackageXml("package.xml", getResources());

        if(deleteResources != null && !deleteResources.isEmpty()) {
            createPackageXml("destructiveChanges.xml", deleteResources.getResources());
        }

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Packs every file in the directory, including metadata files written by add and save,
        // into an in-memory zip at maximum compression.
        ZipUtil.pack(new File(initDeployDir().getAbsolutePath()), bo, Deflater.BEST_COMPRESSION);
        return bo.toByteArray();
    }

    private void createPackageXml(String path, List<MetadataResource> components) {
        File file = new File(initDeployDir(), path);
        file.getParentFile().mkdirs();
        try(FileOutputStream fout = new FileOutputStream(file)) {
            createPackageXml(fout, components);
        } catch (Exception e) {
            throw new SystemException("Exception while writing metadata to file " + file, e);
        }
    }

    private void createPackageXml(OutputStream out, List<MetadataResource> components) {
        MultiMap<MetadataType, String> pkgMembers = new MultiMap<>();

        // Grouping by type lets each type produce a single PackageTypeMembers entry holding all
        // its names.
        components.forEach(cmp -> pkgMembers.put(cmp.getType(), cmp.getFullName()));

        com.sforce.soap.metadata.Package pkg = new com.sforce.soap.metadata.Package();
        pkg.setFullName(getName());
        // String concatenation of the double gives, for example, 58.0 as "58.0".
        pkg.setVersion("" + version);
        pkg.setTypes(pkgMembers.keySet().stream().map(compType -> createPackageTypeMembers(compType.name(), pkgMembers.get(compType))).toArray(PackageTypeMembers[]::new));
        MetadataUtils.write(out, pkg);
    }

    private PackageTypeMembers createPackageTypeMembers(String type, List<String> names) {
        PackageTypeMembers member = new PackageTypeMembers();
        member.setName(type);
        //Encode ':' in member names, like LeadConversionSetting:standard
        member.setMembers(names.stream().map(m -> m.replace(":", "%3A")).toArray(String[]::new));
        return member;
    }

    public void cleanup() {
        Dtils.deleteDirQuietly(dir);
    }

    public File getDir() {
        return dir;
    }

    /**
     * Only records names for destructiveChanges.xml; no files are written.
     */
    public MetadataPackage delete(MetadataType type, List<String> fullNames) {
        deleteResources.add(type, fullNames);
        return this;
    }

    public MetadataPackage delete(MetadataType type, String... fullNames) {
        deleteResources.add(type, fullNames);
        return this;
    }

    @Override
    public <T> T add(MetadataType type, List<? extends Object> members) {
        // Null and empty lists are no-ops and null elements are skipped; strings are only
        // registered, Metadata objects are also written to disk, and any other element type aborts
        // with BusinessException partway through.
        if(members == null || members.isEmpty()) return (T)this;
        for(Object member : members) {
            if(member == null) continue;
            if(member instanceof String) {
                add(type, (String) member);
            } else if(member instanceof Metadata) {
                add(type, (Metadata)member);
            } else {
                throw new BusinessException("Unsupported Metadata member type " + member.getClass().getCanonicalName());
            }
        }
        return (T)this;
    }

    public MetadataPackage add(Metadata... members) {
        for(Metadata metadata: members) {
            // The type comes from the object's simple class name, so a CustomObject instance maps
            // to MetadataType.CustomObject.
            MetadataType type = MetadataType.valueOf(metadata.getClass().getSimpleName());
            add(type, metadata);
        }
        return this;
    }

    public MetadataPackage add(MetadataType type, Metadata... members) {
        if(members == null) return this;
        List<Metadata> membersList = Dtils.listOf(members);
        save(type, null, membersList);
        // Files are saved first under the given type, but folder types are registered under their
        // foldered type.
        add(type.isFolderType()? type.getFolderedType() : type,
            membersList.stream().map(m -> m.getFullName()).collect(Collectors.toList()));
        return this;
    }

    public MetadataPackage save(MetadataType type, String fileName, Metadata member) {
        return save(type, fileName, Dtils.listOf(member));
    }

    /**
     * Without fileName, folder types go to folder/name-meta.xml and other types use
     * type.getFileName; a given fileName is used as is for every member.
     */
    public MetadataPackage save(MetadataType type, String fileName, List<? extends Metadata> members) {
        for(Metadata member : members) {
            String fullName = member.getFullName();
            String saveFileName = fileName;
            if(saveFileName == null) {
                if (type.isFolderType()) {
                    //Folder metadata is written as <folder>/<name>-meta.xml without its full name
                    member.setFullName(null);
                    saveFileName = type.getFolder() + "/" + fullName + "-meta.xml";
                } else {
                    saveFileName = type.getFileName(fullName);
                }
            }

            MetadataUtils.writeFile(new File(initDeployDir(), saveFileName), member);
            // The full name is restored after writing because folder types cleared it and callers
            // such as add read it afterwards.
            member.setFullName(fullName);
        }
        return this;
    }

    public String getName() {
        return name;
    }

    public MetadataPackage setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Groups full names by the type's string form, for example two ApexClass resources become one
     * key with two names.
     */
    public Map<String, List<String>> getMap() {
        MultiMap<String, String> mmap = new MultiMap<>();
        for(MetadataResource res : getResources()) {
            mmap.put(res.getType().toString(), res.getFullName());
        }
        return mmap.getMap();
    }

    public void save(Metadata metadata) {
        MetadataType type = MetadataType.valueOf(metadata.getClass().getSimpleName());
        // The path is just the full name and the type suffix, so the file lands directly under the
        // package directory; unlike add, nothing is registered in the manifest.
        String fileName = metadata.getFullName() + "." + type.getSuffix();
        save(type, fileName, metadata);
    }

    public void save(MetadataType type, Metadata obj) {
        save(type, null, obj);
    }

    public void add(Map<MetadataType, List<String>> members) {
        List<MetadataType> list = Dtils.listOf(members.keySet());
        // Types are added in their natural sort order and each type's names are de-duplicated and
        // sorted, so ["b", "a", "b"] is added as ["a", "b"].
        Collections.sort(list);

        for(MetadataType type : list) {
            add(type, members.get(type).stream().distinct().sorted().collect(Collectors.toList()));
        }
    }

}
