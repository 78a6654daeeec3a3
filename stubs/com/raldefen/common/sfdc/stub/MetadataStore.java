// Stand-in for a Salesforce org, used by the tests and the README example (not a real server):
// the org's metadata components, and its deploy and retrieve jobs.
package com.raldefen.common.sfdc.stub;

import com.sforce.soap.metadata.*;
import com.sforce.soap.metadata.Error;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlOutputStream;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Components by type and fullName, kept by createMetadata / upsertMetadata and by deploy alike. */
final class MetadataStore {
	/** type, folder, file suffix, id prefix */
	private static final String[][] TYPES = {
			{"CustomObject", "objects", "object", "01I"}, {"ApexClass", "classes", "cls", "01p"},
			{"ApexTrigger", "triggers", "trigger", "01q"}, {"ApexPage", "pages", "page", "066"},
			{"CustomLabels", "labels", "labels", "101"}, {"Layout", "layouts", "layout", "00h"},
			{"Profile", "profiles", "profile", "00e"}, {"PermissionSet", "permissionsets", "permissionset", "0PS"},
			{"CustomTab", "tabs", "tab", "01r"}, {"StaticResource", "staticresources", "resource", "081"},
			{"Report", "reports", "report", "00O"}, {"Dashboard", "dashboards", "dashboard", "01Z"},
			{"ReportType", "reportTypes", "reportType", "070"}, {"Flow", "flows", "flow", "301"},
			{"CustomApplication", "applications", "app", "02u"}};
	/** Types whose file comes with a companion "-meta.xml" file. */
	private static final Set<String> WITH_META = Set.of("ApexClass", "ApexTrigger", "ApexPage", "StaticResource");

	private static final class Comp {
		final String type, fullName, id;
		final Calendar created, modified = now();
		byte[] file, meta; // from a deploy
		Metadata md;       // from createMetadata / upsertMetadata

		Comp(String type, String fullName, String id, Calendar created) {
			this.type = type;
			this.fullName = fullName;
			this.id = id;
			this.created = created;
		}
	}

	private static final class DeployJob {
		String id, errorMessage;
		boolean checkOnly, ignoreWarnings, rollbackOnError, applied;
		int polls;
		final Calendar created = now();
		final List<DeployMessage> successes = new ArrayList<>(), failures = new ArrayList<>();
	}

	private final Map<String, Comp> comps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // by "Type/fullName"
	private final Map<String, DeployJob> deploys = new HashMap<>();
	private final Map<String, RetrieveResult> retrieves = new HashMap<>();
	private final Map<String, byte[]> retrieveZips = new HashMap<>();
	private int lastId;

	private static String[] type(String name) {
		for (String[] t : TYPES) {
			if (t[0].equals(name)) {
				return t;
			}
		}
		String lower = Character.toLowerCase(name.charAt(0)) + name.substring(1);
		// A type not in TYPES gets its folder and suffix guessed from its name, so CustomMetadata
		// becomes customMetadatas/…customMetadata, unlike Salesforce, which uses
		// customMetadata/….md.
		return new String[] {name, lower + "s", lower, "0X0"};
	}

	/** For example objects/Invoice__c.object, or reports/Folder/Name.report */
	private static String fileName(String type, String fullName) {
		return type(type)[1] + "/" + fullName + "." + type(type)[2];
	}

	private static String key(String type, String fullName) { return type + "/" + fullName; }

	private String newId(String prefix) { return prefix + String.format("%012d", ++lastId) + "AAA"; }

	private static Calendar now() { return Calendar.getInstance(TimeZone.getTimeZone("UTC")); }

	private static <T> T set(T bean, Object... namesAndValues) { return SfdcStandIn.set(bean, namesAndValues); }

	private static AsyncResult async(String id) {
		return set(new AsyncResult(), "id", id, "done", false, "state", AsyncRequestState.InProgress);
	}

	// ---------------------------------------------------------------- createMetadata / upsertMetadata

	synchronized SaveResult[] create(Metadata[] mds) {
		SaveResult[] out = new SaveResult[mds.length];
		for (int i = 0; i < mds.length; i++) {
			String problem = save(mds[i], false);
			out[i] = set(new SaveResult(), "fullName", mds[i].getFullName(), "success", problem == null, "errors", error(problem));
		}
		return out;
	}

	synchronized UpsertResult[] upsert(Metadata[] mds) {
		UpsertResult[] out = new UpsertResult[mds.length];
		for (int i = 0; i < mds.length; i++) {
			boolean created = mds[i].getFullName() != null && !comps.containsKey(key(mds[i].getClass().getSimpleName(), mds[i].getFullName()));
			String problem = save(mds[i], true);
			out[i] = set(new UpsertResult(), "fullName", mds[i].getFullName(), "success", problem == null, "created", created && problem == null,
					"errors", error(problem));
		}
		return out;
	}

	/** Keeps the component; answers a problem "STATUS_CODE: message", or null. */
	private String save(Metadata md, boolean replace) {
		String type = md.getClass().getSimpleName(), name = md.getFullName();
		if (name == null || name.isBlank()) {
			return "REQUIRED_FIELD_MISSING: fullName is required";
		}
		Comp old = comps.get(key(type, name));
		if (old != null && !replace) {
			return "DUPLICATE_VALUE: There is already a " + type + " named " + name;
		}
		Comp c = new Comp(type, name, old != null ? old.id : newId(type(type)[3]), old != null ? old.created : now());
		c.md = md;
		comps.put(key(type, name), c);
		return null;
	}

	private static Error[] error(String problem) {
		if (problem == null) {
			return null;
		}
		int colon = problem.indexOf(": ");
		return new Error[] {set(new Error(), "statusCode", StatusCode.valueOf(problem.substring(0, colon)), "message", problem.substring(colon + 2))};
	}

	// ---------------------------------------------------------------- deploy

	synchronized AsyncResult deploy(byte[] zip, DeployOptions options) {
		// Only checkOnly, ignoreWarnings and rollbackOnError are read from the options. testLevel
		// and runTests are ignored and no Apex tests run, unlike Salesforce, which runs tests as
		// the test level asks.
		DeployOptions o = options != null ? options : new DeployOptions();
		DeployJob job = new DeployJob();
		job.id = newId("0Af");
		job.checkOnly = o.getCheckOnly();
		job.ignoreWarnings = o.getIgnoreWarnings();
		job.rollbackOnError = o.getRollbackOnError();
		try {
			run(job, unzip(zip));
		} catch (Exception e) {
			job.errorMessage = "Cannot read the deploy zip: " + e.getMessage();
		}
		deploys.put(job.id, job);
		return async(job.id);
	}

	/** Entries by path; when package.xml sits in a folder (not singlePackage) that folder is the root. */
	private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
		Map<String, byte[]> raw = new TreeMap<>(), files = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip == null ? new byte[0] : zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				if (!e.isDirectory()) {
					raw.put(e.getName().replace('\\', '/').replaceFirst("^\\./", ""), in.readAllBytes());
				}
			}
		}
		String root = null;
		for (String name : raw.keySet()) {
			if ((name.equals("package.xml") || name.endsWith("/package.xml")) && (root == null || name.length() - 11 < root.length())) {
				root = name.substring(0, name.length() - 11);
			}
		}
		for (Map.Entry<String, byte[]> e : raw.entrySet()) {
			if (root != null && e.getKey().startsWith(root)) {
				files.put(e.getKey().substring(root.length()), e.getValue());
			}
		}
		return files;
	}

	/** Checks every member of package.xml and of the destructiveChanges files, then applies them unless told not to. */
	private void run(DeployJob job, Map<String, byte[]> files) throws Exception {
		if (!files.containsKey("package.xml")) {
			job.errorMessage = "No package.xml found";
			return;
		}
		List<Comp> puts = new ArrayList<>();
		List<String> deletes = new ArrayList<>();
		for (String[] member : members(files.get("package.xml"))) {
			String[] t = type(member[0]);
			String name = member[1], fileName = fileName(t[0], name);
			if (!files.containsKey(fileName)) {
				job.failures.add(message(t[0], name, false, "No file found for " + t[0] + " named " + name + " (expected " + fileName + ")"));
				continue;
			}
			Comp old = comps.get(key(t[0], name));
			Comp c = new Comp(t[0], name, old != null ? old.id : newId(t[3]), old != null ? old.created : now());
			// The file is kept exactly as sent, without being parsed or checked, unlike
			// Salesforce, which rejects a component whose file is not valid metadata.
			c.file = files.get(fileName);
			c.meta = WITH_META.contains(t[0]) ? files.get(fileName + "-meta.xml") : null;
			puts.add(c);
			job.successes.add(set(message(t[0], name, true, null), "created", old == null, "changed", old != null));
		}
		for (String xml : List.of("destructiveChangesPre.xml", "destructiveChanges.xml", "destructiveChangesPost.xml")) {
			for (String[] member : files.containsKey(xml) ? members(files.get(xml)) : List.<String[]>of()) {
				if (comps.containsKey(key(member[0], member[1]))) {
					job.successes.add(set(message(member[0], member[1], true, null), "deleted", true));
					deletes.add(key(member[0], member[1]));
				} else { // a warning that fails the deploy unless ignoreWarnings
					String problem = "No " + member[0] + " named: " + member[1] + " found";
					(job.ignoreWarnings ? job.successes : job.failures).add(message(member[0], member[1], job.ignoreWarnings, problem));
				}
			}
		}
		job.applied = !job.checkOnly && (job.failures.isEmpty() || !job.rollbackOnError);
		if (job.applied) {
			puts.forEach(c -> comps.put(key(c.type, c.fullName), c));
			deletes.forEach(comps::remove);
		}
	}

	private static DeployMessage message(String type, String name, boolean success, String problem) {
		return set(new DeployMessage(), "componentType", type, "fullName", name, "fileName", fileName(type, name), "success", success,
				"createdDate", now(), "problem", problem,
				"problemType", problem == null ? null : success ? DeployProblemType.Warning : DeployProblemType.Error);
	}

	/** {type, member} pairs of a package.xml (or destructiveChanges.xml). */
	private static List<String[]> members(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList types = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getElementsByTagName("types");
		List<String[]> out = new ArrayList<>();
		for (int i = 0; i < types.getLength(); i++) {
			String name = null;
			List<String> members = new ArrayList<>();
			for (Node n = types.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeName().equals("name")) {
					name = n.getTextContent().trim();
				} else if (n.getNodeName().equals("members")) {
					members.add(n.getTextContent().trim());
				}
			}
			for (String m : members) {
				out.add(new String[] {name, m});
			}
		}
		return out;
	}

	/** The first poll of a job answers InProgress; later polls answer its outcome. */
	synchronized DeployResult checkDeployStatus(String id, Boolean includeDetails) {
		DeployJob job = deploys.get(id);
		if (job == null) {
			throw new SfdcStandIn.Fault("INVALID_ID_FIELD", "Invalid deploy id: " + id, null);
		}
		DeployResult r = set(new DeployResult(), "id", id, "checkOnly", job.checkOnly, "ignoreWarnings", job.ignoreWarnings,
				"rollbackOnError", job.rollbackOnError, "createdDate", job.created, "startDate", job.created,
				"createdBy", SfdcStandIn.USER_ID, "createdByName", SfdcStandIn.USER_NAME,
				"numberComponentsTotal", job.successes.size() + job.failures.size());
		// The outcome depends only on the poll count, whereas Salesforce answers InProgress for as
		// long as the job actually runs, whatever the number of polls.
		if (++job.polls == 1) {
			return set(r, "done", false, "status", DeployStatus.InProgress, "stateDetail", "Processing");
		}
		DeployStatus status = job.errorMessage != null ? DeployStatus.Failed : job.failures.isEmpty() ? DeployStatus.Succeeded
				: job.applied ? DeployStatus.SucceededPartial : DeployStatus.Failed;
		set(r, "done", true, "status", status, "success", status != DeployStatus.Failed, "completedDate", now(), "lastModifiedDate", now(),
				"errorMessage", job.errorMessage, "numberComponentErrors", job.failures.size(),
				"numberComponentsDeployed", status == DeployStatus.Failed ? 0 : job.successes.size());
		if (Boolean.TRUE.equals(includeDetails)) {
			r.setDetails(set(new DeployDetails(), "componentSuccesses", job.successes.toArray(new DeployMessage[0]),
					"componentFailures", job.failures.toArray(new DeployMessage[0])));
		}
		return r;
	}

	// ---------------------------------------------------------------- listMetadata and retrieve

	synchronized FileProperties[] list(ListMetadataQuery[] queries) {
		ListMetadataQuery[] qs = queries == null ? new ListMetadataQuery[0] : queries;
		if (qs.length > 3) {
			throw new SfdcStandIn.Fault("LIMIT_EXCEEDED", "listMetadata accepts at most 3 queries per call, got " + qs.length, null);
		}
		List<FileProperties> out = new ArrayList<>();
		for (Comp c : comps.values()) {
			for (ListMetadataQuery q : qs) {
				String folder = q.getFolder();
				if (c.type.equals(q.getType()) && (folder == null || folder.isEmpty() || c.fullName.startsWith(folder + "/"))) {
					out.add(properties(c));
					break;
				}
			}
		}
		return out.toArray(new FileProperties[0]);
	}

	private static FileProperties properties(Comp c) {
		// Namespace prefix, manageable state and the creating and modifying user are fixed for
		// every component, unlike Salesforce, which reports each component's own values.
		return set(new FileProperties(), "type", c.type, "fullName", c.fullName, "fileName", fileName(c.type, c.fullName), "id", c.id,
				"createdDate", c.created, "lastModifiedDate", c.modified, "createdById", SfdcStandIn.USER_ID,
				"createdByName", SfdcStandIn.USER_NAME, "lastModifiedById", SfdcStandIn.USER_ID,
				"lastModifiedByName", SfdcStandIn.USER_NAME, "manageableState", ManageableState.unmanaged, "namespacePrefix", "");
	}

	/** Runs at once (checkRetrieveStatus then answers done): package.xml as asked plus the held components' files. */
	synchronized AsyncResult retrieve(RetrieveRequest req) throws IOException {
		String id = newId("09S");
		List<FileProperties> props = new ArrayList<>();
		List<RetrieveMessage> messages = new ArrayList<>();
		com.sforce.soap.metadata.Package asked = req.getUnpackaged();
		PackageTypeMembers[] types = asked == null || asked.getTypes() == null ? new PackageTypeMembers[0] : asked.getTypes();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bo)) {
			com.sforce.soap.metadata.Package pkg = set(new com.sforce.soap.metadata.Package(), "types", types,
					"version", String.valueOf(req.getApiVersion() > 0 ? req.getApiVersion() : 52.0));
			entry(zip, "package.xml", xml(pkg, "Package"));
			for (PackageTypeMembers t : types) {
				for (String member : t.getMembers()) {
					List<Comp> found = new ArrayList<>();
					comps.values().stream().filter(c -> c.type.equals(t.getName()) && (member.equals("*") || c.fullName.equalsIgnoreCase(member)))
							.forEach(found::add);
					if (found.isEmpty() && !member.equals("*")) {
						messages.add(set(new RetrieveMessage(), "fileName", "package.xml",
								"problem", "Entity of type '" + t.getName() + "' named '" + member + "' cannot be found"));
					}
					for (Comp c : found) {
						props.add(properties(c));
						writeFiles(zip, c);
					}
				}
			}
		}
		retrieves.put(id, set(new RetrieveResult(), "id", id, "done", true, "status", RetrieveStatus.Succeeded, "success", true,
				"fileProperties", props.toArray(new FileProperties[0]), "messages", messages.toArray(new RetrieveMessage[0])));
		retrieveZips.put(id, props.isEmpty() ? null : bo.toByteArray()); // none found: no zip
		return async(id);
	}

	synchronized RetrieveResult checkRetrieveStatus(String id, Boolean includeZip) {
		RetrieveResult r = retrieves.get(id);
		if (r == null) {
			throw new SfdcStandIn.Fault("INVALID_ID_FIELD", "Invalid retrieve id: " + id, null);
		}
		r.setZipFile(Boolean.FALSE.equals(includeZip) ? null : retrieveZips.get(id));
		return r;
	}

	/** A deployed component's own files; one from createMetadata / upsertMetadata is written from its Metadata object. */
	private static void writeFiles(ZipOutputStream zip, Comp c) throws IOException {
		byte[] file = c.file, meta = c.meta;
		if (c.md instanceof MetadataWithContent && WITH_META.contains(c.type)) { // content in the file, the rest in -meta.xml
			MetadataWithContent md = (MetadataWithContent) c.md;
			byte[] content = md.getContent();
			md.setContent(null);
			meta = xml(md, c.type);
			md.setContent(content);
			file = content != null ? content : new byte[0];
		} else if (c.md != null) {
			file = xml(c.md, c.type);
		}
		entry(zip, fileName(c.type, c.fullName), file);
		if (meta != null) {
			entry(zip, fileName(c.type, c.fullName) + "-meta.xml", meta);
		}
	}

	private static void entry(ZipOutputStream zip, String name, byte[] body) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(body);
		zip.closeEntry();
	}

	private static byte[] xml(XMLizable md, String root) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		XmlOutputStream out = new XmlOutputStream(bo, "    ");
		out.startDocument();
		out.setPrefix("", SfdcStandIn.MD_NS);
		out.setPrefix("xsi", SfdcStandIn.XSI);
		TypeMapper tm = new TypeMapper();
		tm.writeFieldXsiType(false);
		md.write(new QName(SfdcStandIn.MD_NS, root), out, tm);
		out.endDocument();
		out.close();
		return bo.toByteArray();
	}
}
