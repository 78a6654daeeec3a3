// Stand-in for a Salesforce org, used by the tests and the README example (not a real server):
// the org's in-memory schema, records and recycle bin, and the SOQL subset run over them.
package com.raldefen.common.sfdc.stub;

import com.sforce.soap.partner.*;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.parser.XmlOutputStream;

import javax.xml.namespace.QName;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Schema tables, records and the SOQL subset. Every call the server makes is synchronized. */
final class OrgData {

	/** One field of an object: describe, SOQL and saves all read this. */
	static final class Fld {
		final String name, type;
		final String label;
		String relationshipName;
		int length, precision, scale, digits;
		boolean nillable = true, createable = true, updateable = true, externalId, idLookup, nameField, defaultedOnCreate;
		String[] referenceTo = {}, picklist = {};

		Fld(String name, String type, int length) {
			this.name = name;
			this.type = type;
			this.length = length;
			this.label = name.replaceAll("Id$", " ID").replaceAll("([a-z])([A-Z])", "$1 $2").trim();
			if (type.equals("id")) {
				nillable = createable = updateable = false;
				idLookup = defaultedOnCreate = true;
			} else if (type.equals("boolean")) {
				nillable = false;
				defaultedOnCreate = true;
			}
		}

		Fld req() { nillable = false; return this; }
		Fld ro() { createable = updateable = false; return this; }
		Fld auto() { nillable = createable = updateable = false; defaultedOnCreate = true; return this; }
		Fld ext() { externalId = idLookup = true; return this; }
		Fld nameField() { nameField = idLookup = true; return this; }
		Fld num(int p, int s) { precision = p; scale = s; return this; }
		Fld digits(int d) { digits = d; return this; }
		Fld pick(String... values) { picklist = values; return this; }
		Fld ref(String relationship, String... to) { relationshipName = relationship; referenceTo = to; return this; }

		/** Salesforce refuses a record without it: not nillable, createable, not defaulted. */
		boolean required() { return !nillable && createable && !defaultedOnCreate; }

		boolean isId() { return type.equals("id") || type.equals("reference"); }

		String soapType() {
			switch (type) {
				case "id": case "reference": return "tns:ID";
				case "boolean": case "int": return "xsd:" + type;
				case "double": case "currency": return "xsd:double";
				case "datetime": return "xsd:dateTime";
				case "address": return "tns:address";
				default: return "xsd:string";
			}
		}
	}

	private static Fld f(String name, String type, int length) { return new Fld(name, type, length); }

	private static <T> T set(T bean, Object... namesAndValues) { return SfdcStandIn.set(bean, namesAndValues); }

	static final class Obj {
		final String name, label, labelPlural, keyPrefix;
		final boolean tooling, writable;
		final Map<String, Fld> fields = new LinkedHashMap<>(); // by lower-case name, in schema order

		Obj(String name, String labelPlural, String keyPrefix, boolean tooling, boolean writable) {
			this.name = name;
			this.label = labelPlural.replaceAll("s$", "");
			this.labelPlural = labelPlural;
			this.keyPrefix = keyPrefix;
			this.tooling = tooling;
			this.writable = writable;
		}

		Fld field(String n) { return fields.get(n.toLowerCase(Locale.ROOT)); }
	}

	static final class Rec {
		final Obj obj;
		final String id;
		final Map<String, Object> values = new HashMap<>(); // by schema field name: String, Boolean, Integer or Double
		boolean deleted;

		Rec(Obj obj, String id) { this.obj = obj; this.id = id; }

		Object get(Fld f) { return f.name.equals("IsDeleted") ? (Object) deleted : f.type.equals("id") ? id : values.get(f.name); }
	}

	/** A per-record save error. */
	private static final class Bad extends Exception {
		private static final long serialVersionUID = 1L;
		final StatusCode code;
		final String[] fields;

		Bad(StatusCode code, String message, String... fields) { super(message); this.code = code; this.fields = fields; }
	}

	private interface Step { String run(int i) throws Bad; }

	/** A query's matched rows, the query (its selected fields) and batch size, kept until its last batch is read. */
	private static final class Cursor {
		final List<Rec> rows;
		final Soql soql;
		final int batchSize;

		Cursor(List<Rec> rows, Soql soql, int batchSize) { this.rows = rows; this.soql = soql; this.batchSize = batchSize; }
	}

	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	// By name in any case; describeGlobal hands them out in this map's own order, reverse by name, not sorted.
	private final Map<String, Obj> objects = new TreeMap<>(String.CASE_INSENSITIVE_ORDER.reversed());
	private final Map<String, Rec> records = new LinkedHashMap<>(); // by the id's first 15 characters
	private final Map<String, Cursor> cursors = new HashMap<>(); // by query locator prefix
	private int lastId, lastCursor;

	OrgData() {
		// Each object is described with only the fields listed here, so describe calls and SOQL
		// know none of the many other standard fields a Salesforce org has on Account, Contact or
		// Organization. Selecting any other field gives INVALID_FIELD here.
		obj("Account", "Accounts", "001", false, true, f("Id", "id", 18), f("Name", "string", 255).req().nameField(),
				f("AccountNumber", "string", 40).ext(), f("Description", "textarea", 32000), f("BillingStreet", "textarea", 255),
				f("Industry", "picklist", 255).pick("Agriculture", "Banking", "Technology"), f("AnnualRevenue", "currency", 0).num(18, 0),
				f("NumberOfEmployees", "int", 0).digits(8), f("ParentId", "reference", 18).ref("Parent", "Account"),
				f("IsDeleted", "boolean", 0).ro(), f("CreatedDate", "datetime", 0).auto());
		obj("Contact", "Contacts", "003", false, true, f("Id", "id", 18), f("FirstName", "string", 40),
				f("LastName", "string", 80).req(), f("Email", "email", 80).ext(),
				f("AccountId", "reference", 18).ref("Account", "Account"), f("IsDeleted", "boolean", 0).ro(),
				f("CreatedDate", "datetime", 0).auto());
		String[] access = {"None", "Read", "Edit", "ReadEditTransfer", "ControlledByParent", "All"};
		obj("Organization", "Organizations", "00D", false, false, f("Address", "address", 0), f("City", "string", 40),
				f("ComplianceBccEmail", "email", 80), f("Country", "string", 80),
				f("CreatedById", "reference", 18).ref("CreatedBy", "User").req(), f("CreatedDate", "datetime", 0).req(),
				f("DefaultAccountAccess", "picklist", 40).pick(access),
				f("DefaultCalendarAccess", "picklist", 40).pick("HideDetails", "HideDetailsInsert", "ShowDetails"),
				f("DefaultCampaignAccess", "picklist", 40).pick(access), f("DefaultCaseAccess", "picklist", 40).pick(access),
				f("DefaultContactAccess", "picklist", 40).pick(access), f("DefaultLeadAccess", "picklist", 40).pick(access),
				f("DefaultLocaleSidKey", "picklist", 40).pick("en_US", "en_GB", "de_DE", "fr_FR"),
				f("DefaultOpportunityAccess", "picklist", 40).pick(access),
				f("DefaultPricebookAccess", "picklist", 40).pick("None", "Read", "ReadSelect"), f("Division", "string", 80),
				f("Fax", "phone", 40), f("FiscalYearStartMonth", "int", 0).digits(2),
				f("GeocodeAccuracy", "picklist", 40).pick("Address", "City", "Zip", "Unknown"), f("Id", "id", 18),
				f("InstanceName", "string", 5), f("IsReadOnly", "boolean", 0), f("IsSandbox", "boolean", 0),
				f("LanguageLocaleKey", "picklist", 40).pick("en_US", "de", "fr"),
				f("LastModifiedById", "reference", 18).ref("LastModifiedBy", "User").req(),
				f("LastModifiedDate", "datetime", 0).req(), f("Latitude", "double", 0).num(18, 15),
				f("Longitude", "double", 0).num(18, 15), f("MonthlyPageViewsEntitlement", "int", 0).digits(9),
				f("MonthlyPageViewsUsed", "int", 0).digits(9), f("Name", "string", 80).req().nameField(),
				f("NamespacePrefix", "string", 15));
		obj("ApexCodeCoverageAggregate", "Apex Code Coverage Aggregates", "715", true, false, f("Id", "id", 18),
				f("ApexClassOrTriggerId", "reference", 18).ref("ApexClassOrTrigger", "ApexClass", "ApexTrigger"),
				f("NumLinesCovered", "int", 0).digits(9), f("NumLinesUncovered", "int", 0).digits(9));

		String created = "2020-01-01T00:00:00.000Z";
		seed("Organization", SfdcStandIn.ORG_ID, "Name", SfdcStandIn.ORG_NAME, "NamespacePrefix", "standin",
				"City", "San Francisco", "Country", "United States", "CreatedById", SfdcStandIn.USER_ID, "CreatedDate", created,
				"LastModifiedById", SfdcStandIn.USER_ID, "LastModifiedDate", created, "DefaultAccountAccess", "Edit",
				"DefaultCalendarAccess", "HideDetailsInsert", "DefaultCampaignAccess", "All", "DefaultCaseAccess", "Edit",
				"DefaultContactAccess", "ControlledByParent", "DefaultLeadAccess", "ReadEditTransfer",
				"DefaultLocaleSidKey", "en_US", "DefaultOpportunityAccess", "None", "DefaultPricebookAccess", "ReadSelect",
				"FiscalYearStartMonth", 1, "InstanceName", "SI1", "IsReadOnly", false, "IsSandbox", false,
				"LanguageLocaleKey", "en_US");
		seed("ApexCodeCoverageAggregate", "715000000000001AAA", "ApexClassOrTriggerId", "01p000000000001AAA",
				"NumLinesCovered", 10, "NumLinesUncovered", 2);
		seed("ApexCodeCoverageAggregate", "715000000000002AAA", "ApexClassOrTriggerId", "01q000000000001AAA",
				"NumLinesCovered", 5, "NumLinesUncovered", 5);
	}

	private void obj(String name, String plural, String prefix, boolean tooling, boolean writable, Fld... fields) {
		Obj o = new Obj(name, plural, prefix, tooling, writable);
		for (Fld f : fields) {
			o.fields.put(f.name.toLowerCase(Locale.ROOT), writable ? f : f.ro());
		}
		objects.put(name, o);
	}

	private void seed(String obj, String id, Object... namesAndValues) {
		Rec r = new Rec(objects.get(obj), id);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			r.values.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		records.put(id.substring(0, 15), r);
	}

	// ---------------------------------------------------------------- describe

	private static Map<String, Object> objectMap(Obj o) {
		boolean w = o.writable;
		// mergeable is false for every object in this stub, while Salesforce describes Account and
		// Contact as mergeable.
		return SfdcStandIn.map("name", o.name, "label", o.label, "labelPlural", o.labelPlural, "keyPrefix", o.keyPrefix,
				"custom", o.name.endsWith("__c"), "customSetting", false, "createable", w, "updateable", w, "deletable", w,
				"undeletable", w, "searchable", w, "layoutable", w, "triggerable", w, "replicateable", w, "mergeable", false,
				"queryable", true, "retrieveable", true);
	}

	/** A field as in REST describe JSON; the SOAP describe takes the same values. */
	private static Map<String, Object> fieldMap(Fld f) {
		boolean number = f.type.matches("int|double|currency|boolean|datetime|address");
		List<Object> values = new ArrayList<>();
		for (String v : f.picklist) {
			values.add(SfdcStandIn.map("value", v, "label", v, "active", true, "defaultValue", false));
		}
		return SfdcStandIn.map("name", f.name, "label", f.label, "type", f.type, "length", f.length, "precision", f.precision,
				"scale", f.scale, "digits", f.digits, "byteLength", f.isId() ? 18 : number ? 0 : f.length * 3,
				"nillable", f.nillable, "createable", f.createable, "updateable", f.updateable, "custom", f.name.endsWith("__c"),
				"externalId", f.externalId, "idLookup", f.idLookup, "unique", false, "nameField", f.nameField,
				"calculated", false, "calculatedFormula", null, "autoNumber", false, "htmlFormatted", false,
				"defaultedOnCreate", f.defaultedOnCreate, "cascadeDelete", false, "filterable", !f.type.equals("textarea"),
				"sortable", !f.type.equals("textarea"), "relationshipOrder", null, "relationshipName", f.relationshipName,
				"referenceTo", List.of(f.referenceTo), "picklistValues", values, "soapType", f.soapType());
	}

	synchronized DescribeGlobalResult describeGlobal() {
		List<DescribeGlobalSObjectResult> list = new ArrayList<>();
		for (Obj o : objects.values()) {
			if (!o.tooling) {
				list.add(SfdcStandIn.setAll(new DescribeGlobalSObjectResult(), objectMap(o), true));
			}
		}
		return set(new DescribeGlobalResult(), "encoding", "UTF-8", "maxBatchSize", 200,
				"sobjects", list.toArray(new DescribeGlobalSObjectResult[0]));
	}

	synchronized DescribeSObjectResult describeSObject(String name) {
		Obj o = name == null ? null : objects.get(name);
		if (o == null || o.tooling) {
			throw new SfdcStandIn.Fault("INVALID_TYPE", "sObject type '" + name + "' is not supported.", "InvalidSObjectFault");
		}
		List<Field> fields = new ArrayList<>();
		for (Fld f : o.fields.values()) {
			List<PicklistEntry> entries = new ArrayList<>();
			for (String v : f.picklist) {
				entries.add(set(new PicklistEntry(), "value", v, "label", v, "active", true, "defaultValue", false));
			}
			Field field = SfdcStandIn.setAll(new Field(), fieldMap(f), false); // type, soapType and the lists follow
			fields.add(set(field, "type", FieldType.valueOf(FieldType.valuesToEnums.get(f.type)), "referenceTo", f.referenceTo,
					"soapType", SoapType.valueOf(SoapType.valuesToEnums.get(f.soapType())),
					"picklistValues", entries.toArray(new PicklistEntry[0])));
		}
		return set(SfdcStandIn.setAll(new DescribeSObjectResult(), objectMap(o), true), "fields", fields.toArray(new Field[0]));
	}

	/** REST describe JSON of a tooling-only object, or null when there is none of that name. */
	synchronized Map<String, Object> toolingDescribe(String name, String version) {
		Obj o = objects.get(name);
		if (o == null || !o.tooling) {
			return null;
		}
		Map<String, Object> m = objectMap(o);
		List<Object> fields = new ArrayList<>();
		o.fields.values().forEach(f -> fields.add(fieldMap(f)));
		m.put("fields", fields);
		m.put("childRelationships", List.of());
		m.put("recordTypeInfos", List.of());
		String base = "/services/data/" + version + "/tooling/sobjects/" + o.name;
		m.put("urls", Map.of("sobject", base, "describe", base + "/describe", "rowTemplate", base + "/{ID}"));
		return m;
	}

	// ---------------------------------------------------------------- SOQL

	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:\\\\.|[^'\\\\])*'|[A-Za-z_][A-Za-z0-9_.]*|-?\\d+(?:\\.\\d+)?|!=|<>|[=,*()<>])");

	/** select f1, f2, Parent.f3 from Obj [where f = v [and ...]] [limit n] */
	private static final class Soql {
		Obj obj;
		final List<Fld> fields = new ArrayList<>();
		final List<Fld[]> parentFields = new ArrayList<>(); // {reference field, the parent's field}
		final List<Object[]> where = new ArrayList<>(); // {Fld, Boolean negated, String literal or null}
		int limit = Integer.MAX_VALUE;
	}

	private static SfdcStandIn.Fault malformed(String message) {
		return new SfdcStandIn.Fault("MALFORMED_QUERY", message, "MalformedQueryFault");
	}

	private Soql parse(String soql, boolean tooling) {
		List<String> t = new ArrayList<>();
		String s = soql == null ? "" : soql;
		Matcher m = TOKEN.matcher(s);
		for (int pos = 0; !s.substring(pos).isBlank(); pos = m.end()) {
			if (!m.find(pos) || m.start() != pos) {
				throw malformed("unexpected token: '" + s.substring(pos).trim() + "'");
			}
			t.add(m.group(1));
		}
		int[] i = {0};
		Soql q = new Soql();
		expect(t, i, "select");
		List<String> names = new ArrayList<>();
		do {
			names.add(next(t, i));
		} while (accept(t, i, ","));
		expect(t, i, "from");
		String objName = next(t, i);
		q.obj = objects.get(objName);
		if (q.obj == null || q.obj.tooling != tooling) {
			throw new SfdcStandIn.Fault("INVALID_TYPE", "sObject type '" + objName + "' is not supported.", "InvalidSObjectFault");
		}
		for (String n : names) {
			if (n.contains(".")) {
				q.parentFields.add(parentField(q.obj, n));
				continue;
			}
			Fld f = field(q.obj, n);
			if (q.fields.contains(f)) {
				throw malformed("duplicate field selected: " + f.name);
			}
			q.fields.add(f);
		}
		if (accept(t, i, "where")) {
			do {
				// A where condition must name a field of the queried object itself. A parent path
				// such as Account.Name gives INVALID_FIELD here, although Salesforce SOQL filters
				// on it.
				Fld f = field(q.obj, next(t, i));
				String op = next(t, i), v = next(t, i);
				// Only =, != and <> against one literal are accepted, joined by and. Salesforce
				// SOQL also has or, not, like, in, the ordering comparisons, order by and offset,
				// which all fail here as malformed.
				if (!op.matches("=|!=|<>") || !v.matches("'.*|-?\\d+(\\.\\d+)?|(?i)true|(?i)false|(?i)null")) {
					throw malformed("unexpected token: '" + (op.matches("=|!=|<>") ? v : op) + "'");
				}
				String literal = v.startsWith("'") ? v.substring(1, v.length() - 1).replaceAll("\\\\(.)", "$1")
						: v.equalsIgnoreCase("null") ? null : v;
				q.where.add(new Object[] {f, !op.equals("="), literal});
			} while (accept(t, i, "and"));
		}
		if (accept(t, i, "limit")) {
			String n = next(t, i);
			if (!n.matches("\\d+")) {
				throw malformed("unexpected token: '" + n + "'");
			}
			q.limit = Integer.parseInt(n);
		}
		if (i[0] < t.size()) {
			throw malformed("unexpected token: '" + t.get(i[0]) + "'");
		}
		return q;
	}

	private static Fld field(Obj o, String name) {
		Fld f = o.field(name);
		if (f == null) {
			throw new SfdcStandIn.Fault("INVALID_FIELD", "No such column '" + name + "' on entity '" + o.name + "'.", "InvalidFieldFault");
		}
		return f;
	}

	/** A parent's field, such as Account.Name, through the reference field whose relationship name is Account. */
	private Fld[] parentField(Obj o, String path) {
		// Only one level of relationship is followed, and a polymorphic reference looks only at
		// its first referenced object. Salesforce SOQL follows up to five parent levels.
		String[] p = path.split("\\.", 2);
		for (Fld ref : o.fields.values()) {
			if (p[0].equalsIgnoreCase(ref.relationshipName) && objects.containsKey(ref.referenceTo[0])) {
				return new Fld[] {ref, field(objects.get(ref.referenceTo[0]), p[1])};
			}
		}
		throw new SfdcStandIn.Fault("INVALID_FIELD", "Didn't understand relationship '" + p[0] + "' in field path.", "InvalidFieldFault");
	}

	private static String next(List<String> t, int[] i) {
		if (i[0] >= t.size()) {
			throw malformed("unexpected end of query");
		}
		return t.get(i[0]++);
	}

	private static boolean accept(List<String> t, int[] i, String word) {
		boolean yes = i[0] < t.size() && t.get(i[0]).equalsIgnoreCase(word);
		i[0] += yes ? 1 : 0;
		return yes;
	}

	private static void expect(List<String> t, int[] i, String word) {
		String got = next(t, i);
		if (!got.equalsIgnoreCase(word)) {
			throw malformed("unexpected token: '" + got + "'");
		}
	}

	/** SOQL equality: numbers by value, ids by their 15-character form, text ignoring case. */
	private static boolean same(Fld f, Object value, String literal) {
		if (value instanceof Number) {
			try {
				return ((Number) value).doubleValue() == Double.parseDouble(literal);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		String v = value.toString();
		if (f.isId()) {
			return literal.length() >= 15 && v.length() >= 15 && v.substring(0, 15).equals(literal.substring(0, 15));
		}
		return v.equalsIgnoreCase(literal);
	}

	private List<Rec> select(Soql q, boolean all) {
		List<Rec> rows = new ArrayList<>();
		for (Rec r : records.values()) {
			boolean match = r.obj == q.obj && (all || !r.deleted) && rows.size() < q.limit;
			for (Object[] c : q.where) {
				Object v = r.get((Fld) c[0]);
				boolean eq = c[2] == null ? v == null : v != null && same((Fld) c[0], v, (String) c[2]);
				match &= eq != (Boolean) c[1];
			}
			if (match) {
				rows.add(r);
			}
		}
		return rows;
	}

	/** batchSize: from the QueryOptions header, 0 when none was sent (then 500). */
	synchronized QueryResult query(String soql, boolean all, int batchSize) {
		Soql q = parse(soql, false);
		String key = "01g" + String.format("%012d", ++lastCursor) + "AAA";
		cursors.put(key, new Cursor(select(q, all), q, batchSize > 0 ? batchSize : 500));
		return page(key, 0, batchSize);
	}

	/** Locators look like 01g000000000001AAA-500: the cursor, then the offset of the next record. */
	synchronized QueryResult queryMore(String locator, int batchSize) {
		int dash = locator == null ? -1 : locator.lastIndexOf('-');
		if (dash < 0 || !cursors.containsKey(locator.substring(0, dash)) || !locator.substring(dash + 1).matches("\\d+")) {
			throw new SfdcStandIn.Fault("INVALID_QUERY_LOCATOR", "invalid query locator", "InvalidQueryLocatorFault");
		}
		return page(locator.substring(0, dash), Integer.parseInt(locator.substring(dash + 1)), batchSize);
	}

	private QueryResult page(String key, int from, int batchSize) {
		Cursor c = cursors.get(key);
		List<Rec> rows = c.rows;
		// Any positive batch size is served exactly in this stub. Salesforce documents a
		// QueryOptions range of 200 to 2000 and does not promise the requested size.
		int to = Math.min(rows.size(), from + (batchSize > 0 ? batchSize : c.batchSize));
		List<SObject> out = new ArrayList<>();
		for (Rec rec : rows.subList(Math.min(from, to), to)) {
			SObject s = new SObject(rec.obj.name);
			s.setId(rec.id);
			for (Fld f : c.soql.fields) {
				if (!f.name.equals("Id") && rec.get(f) != null) { // a null value is left out
					s.setField(f.name, rec.get(f).toString());
				}
			}
			for (Fld[] pf : c.soql.parentFields) { // a nested sObject, nil when the lookup is empty
				Rec parent = rec.get(pf[0]) == null ? null : records.get(rec.get(pf[0]).toString().substring(0, 15));
				XmlObject nested = s.getChild(pf[0].relationshipName);
				if (nested == null) {
					nested = parent == null ? new Nil() : new SObject(parent.obj.name);
					s.setField(pf[0].relationshipName, nested);
				}
				if (parent != null && parent.get(pf[1]) != null) {
					nested.setField(pf[1].name, parent.get(pf[1]).toString());
				}
			}
			out.add(s);
		}
		boolean done = to >= rows.size();
		if (done) {
			cursors.remove(key);
		}
		return set(new QueryResult(), "size", rows.size(), "done", done, "queryLocator", done ? null : key + "-" + to,
				"records", out.toArray(new SObject[0]));
	}

	/** An element sent as xsi:nil, as an empty lookup's relationship is: XmlObject leaves a null value out. */
	private static final class Nil extends XmlObject {
		@Override
		public void write(QName name, XmlOutputStream out, TypeMapper typeMapper) throws IOException {
			out.writeStartTag(name.getNamespaceURI(), name.getLocalPart());
			out.writeAttribute(SfdcStandIn.XSI, "nil", "true");
			out.writeEndTag(name.getNamespaceURI(), name.getLocalPart());
		}
	}

	/** Tooling REST query answer: the first batchSize matched records (all when 0), not done while more are left. */
	synchronized Map<String, Object> toolingQuery(String soql, String version, int batchSize) {
		Soql q = parse(soql, true);
		List<Object> out = new ArrayList<>();
		for (Rec rec : select(q, false)) {
			Map<String, Object> m = SfdcStandIn.map("attributes", SfdcStandIn.map("type", rec.obj.name,
					"url", "/services/data/" + version + "/tooling/sobjects/" + rec.obj.name + "/" + rec.id));
			// Selected parent fields are parsed but left out of each tooling record here, unlike
			// Salesforce, which returns them as nested objects.
			for (Fld f : q.fields) {
				Object v = rec.get(f);
				m.put(f.name, f.type.equals("datetime") && v != null ? v.toString().replace("Z", "+0000") : v);
			}
			out.add(m);
		}
		boolean done = batchSize <= 0 || out.size() <= batchSize;
		return SfdcStandIn.map("size", out.size(), "totalSize", out.size(), "done", done, "queryLocator", null,
				"nextRecordsUrl", done ? null : "/services/data/" + version + "/tooling/query/01g-" + batchSize,
				"entityTypeName", q.obj.name, "records", done ? out : out.subList(0, batchSize));
	}

	// ---------------------------------------------------------------- saves

	/** Runs one step per record; a step answers the record id or throws its error. */
	private static <T> T[] each(T[] out, Supplier<T> result, Step step) {
		for (int i = 0; i < out.length; i++) {
			try {
				out[i] = set(result.get(), "success", true, "id", step.run(i));
			} catch (Bad b) {
				Error e = set(new Error(), "statusCode", b.code, "message", b.getMessage(), "fields", b.fields);
				out[i] = set(result.get(), "success", false, "errors", new Error[] {e});
			}
		}
		return out;
	}

	synchronized SaveResult[] create(SObject[] in) {
		// No limit on records per call is checked in this stub. Salesforce refuses more than 200
		// records in one create, update, upsert, delete or undelete call.
		return each(new SaveResult[in.length], SaveResult::new, i -> insert(writable(in[i]), in[i]).id);
	}

	synchronized SaveResult[] update(SObject[] in) {
		return each(new SaveResult[in.length], SaveResult::new, i -> {
			Obj o = writable(in[i]);
			if (in[i].getId() == null || in[i].getId().isEmpty()) {
				throw new Bad(StatusCode.MISSING_ARGUMENT, "Id not specified in an update call", "Id");
			}
			return modify(live(in[i].getId(), o), in[i]).id;
		});
	}

	/** Matches by the external id field (or Id): one match is updated, none is created, more is an error. */
	synchronized UpsertResult[] upsert(String externalIdField, SObject[] in) {
		boolean[] created = new boolean[in.length];
		UpsertResult[] out = each(new UpsertResult[in.length], UpsertResult::new, i -> {
			Obj o = writable(in[i]);
			Fld f = externalIdField == null ? null : o.field(externalIdField);
			if (f == null || !f.idLookup) {
				throw new Bad(StatusCode.INVALID_FIELD, "Field name provided, " + externalIdField + " is not an External ID or indexed field for "
						+ o.name, String.valueOf(externalIdField));
			}
			Object key = f.type.equals("id") ? in[i].getId() : raw(in[i], f.name);
			if (key == null && !f.type.equals("id")) {
				throw new Bad(StatusCode.MISSING_ARGUMENT, f.name + " not specified", f.name);
			} else if (key != null && f.type.equals("id")) {
				return modify(live(key.toString(), o), in[i]).id;
			}
			List<Rec> matches = new ArrayList<>();
			for (Rec r : records.values()) {
				if (key != null && r.obj == o && !r.deleted && r.get(f) != null && same(f, r.get(f), key.toString())) {
					matches.add(r);
				}
			}
			if (matches.size() > 1) {
				throw new Bad(StatusCode.DUPLICATE_EXTERNAL_ID, f.label + ": more than one record found for external id field: " + key, f.name);
			}
			created[i] = matches.isEmpty();
			return matches.isEmpty() ? insert(o, in[i]).id : modify(matches.get(0), in[i]).id;
		});
		for (int i = 0; i < out.length; i++) {
			out[i].setCreated(created[i]);
		}
		return out;
	}

	/** Moves records to the recycle bin: query no longer sees them, queryAll does. */
	synchronized DeleteResult[] delete(String[] ids) {
		return each(new DeleteResult[ids.length], DeleteResult::new, i -> {
			Rec r = live(ids[i], null);
			// Only this record is flagged. Salesforce also moves an account's contacts to the
			// recycle bin when the account is deleted, while here they stay live with their
			// AccountId still set.
			r.deleted = true;
			return r.id;
		});
	}

	synchronized UndeleteResult[] undelete(String[] ids) {
		return each(new UndeleteResult[ids.length], UndeleteResult::new, i -> {
			Rec r = find(ids[i]);
			if (!r.deleted) {
				throw new Bad(StatusCode.UNDELETE_FAILED, "Entity is not in the recycle bin");
			}
			r.deleted = false;
			return r.id;
		});
	}

	synchronized EmptyRecycleBinResult[] emptyRecycleBin(String[] ids) {
		return each(new EmptyRecycleBinResult[ids.length], EmptyRecycleBinResult::new, i -> {
			Rec r = ids[i] == null || ids[i].length() < 15 ? null : records.get(ids[i].substring(0, 15));
			if (r == null || !r.deleted) {
				throw new Bad(StatusCode.INVALID_ID_FIELD, "no recycle bin entry found for id: " + ids[i]);
			}
			records.remove(r.id.substring(0, 15));
			return r.id;
		});
	}

	private Obj writable(SObject s) throws Bad {
		Obj o = s.getType() == null ? null : objects.get(s.getType());
		if (o == null || o.tooling) {
			throw new Bad(StatusCode.INVALID_TYPE, "sObject type '" + s.getType() + "' is not supported.");
		} else if (!o.writable) {
			throw new Bad(StatusCode.INVALID_OPERATION, "entity type " + o.name + " does not support create, update or delete");
		}
		return o;
	}

	private Rec find(String id) throws Bad {
		if (id == null || !id.matches("[a-zA-Z0-9]{15}([a-zA-Z0-9]{3})?")) {
			throw new Bad(StatusCode.MALFORMED_ID, "malformed id " + id);
		}
		Rec r = records.get(id.substring(0, 15));
		if (r == null) {
			throw new Bad(StatusCode.INVALID_CROSS_REFERENCE_KEY, "invalid cross reference id");
		}
		return r;
	}

	/** An existing record, not in the recycle bin, of a writable object (and of the given one, if any). */
	private Rec live(String id, Obj o) throws Bad {
		Rec r = find(id);
		if (o != null && r.obj != o) {
			throw new Bad(StatusCode.MALFORMED_ID, o.label + " ID: id value of incorrect type: " + id, "Id");
		} else if (r.deleted) {
			throw new Bad(StatusCode.ENTITY_IS_DELETED, "entity is deleted");
		} else if (!r.obj.writable) {
			throw new Bad(StatusCode.INVALID_OPERATION, "entity type " + r.obj.name + " does not support create, update or delete");
		}
		return r;
	}

	private Rec insert(Obj o, SObject s) throws Bad {
		if (s.getId() != null && !s.getId().isEmpty()) {
			throw new Bad(StatusCode.INVALID_FIELD_FOR_INSERT_UPDATE, "cannot specify Id in an insert call", "Id");
		}
		Map<String, Object> values = incoming(o, s, true);
		if (o.field("CreatedDate") != null) {
			values.put("CreatedDate", ISO.format(Instant.now().truncatedTo(ChronoUnit.MILLIS)));
		}
		Rec r = new Rec(o, o.keyPrefix + String.format("%012d", lastId + 1) + "AAA");
		store(r, values);
		lastId++;
		records.put(r.id.substring(0, 15), r);
		return r;
	}

	private Rec modify(Rec r, SObject s) throws Bad {
		Map<String, Object> merged = new HashMap<>(r.values);
		merged.putAll(incoming(r.obj, s, false));
		return store(r, merged);
	}

	private static Rec store(Rec r, Map<String, Object> values) throws Bad {
		List<String> missing = new ArrayList<>();
		for (Fld f : r.obj.fields.values()) {
			if (f.required() && values.get(f.name) == null) {
				missing.add(f.name);
			}
		}
		if (!missing.isEmpty()) {
			throw new Bad(StatusCode.REQUIRED_FIELD_MISSING, "Required fields are missing: " + missing, missing.toArray(new String[0]));
		}
		r.values.clear();
		values.forEach((k, v) -> { if (v != null) r.values.put(k, v); });
		return r;
	}

	private static Object raw(SObject s, String name) {
		for (Iterator<XmlObject> it = s.getChildren(); it.hasNext(); ) {
			XmlObject c = it.next();
			if (c.getName().getLocalPart().equalsIgnoreCase(name)) {
				return c.getValue() == null || c.getValue().toString().isEmpty() ? null : c.getValue();
			}
		}
		return null;
	}

	/** The sent values by schema field name, checked against the schema; fieldsToNull give nulls. */
	private Map<String, Object> incoming(Obj o, SObject s, boolean create) throws Bad {
		Map<String, Object> values = new LinkedHashMap<>();
		for (Iterator<XmlObject> it = s.getChildren(); it.hasNext(); ) {
			XmlObject c = it.next();
			String n = c.getName().getLocalPart();
			if (n.equals("type") || n.equals("Id")) {
				continue;
			}
			boolean toNull = n.equals("fieldsToNull");
			String name = toNull ? String.valueOf(c.getValue()) : n;
			Fld f = o.field(name);
			if (f == null || c.hasChildren()) {
				throw new Bad(StatusCode.INVALID_FIELD, "No such column '" + name + "' on sobject of type " + o.name, name);
			} else if (!(create ? f.createable : f.updateable)) {
				throw new Bad(StatusCode.INVALID_FIELD_FOR_INSERT_UPDATE, "Unable to create/update fields: " + f.name + ".", f.name);
			}
			values.put(f.name, toNull ? null : convert(f, c.getValue()));
		}
		return values;
	}

	/** A sent value in its stored form, by field type; references must name a live record of a referenced object. */
	private Object convert(Fld f, Object v) throws Bad {
		String s = v instanceof Calendar ? ISO.format(((Calendar) v).toInstant()) : v == null ? "" : v.toString();
		if (s.isEmpty()) {
			return null;
		}
		try {
			switch (f.type) {
				case "boolean":
					if (!s.matches("(?i)true|false|1|0")) {
						throw new IllegalArgumentException(s);
					}
					return s.equalsIgnoreCase("true") || s.equals("1");
				case "int":
					return Integer.valueOf(s.replaceAll("\\.0+$", ""));
				case "double":
				case "currency":
					return Double.valueOf(s);
				case "datetime":
					return ISO.format(s.length() == 10 ? LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant() : OffsetDateTime.parse(s).toInstant());
				case "reference":
					Rec target = records.get(s.length() >= 15 ? s.substring(0, 15) : "");
					if (target == null || target.deleted || !Arrays.asList(f.referenceTo).contains(target.obj.name)) {
						throw new Bad(StatusCode.INVALID_CROSS_REFERENCE_KEY, f.label + ": id value of incorrect type: " + s, f.name);
					}
					return target.id;
				default:
					// Email values are checked here only for length, unlike Salesforce, which also
					// rejects a malformed email address.
					if (f.length > 0 && s.length() > f.length) {
						throw new Bad(StatusCode.STRING_TOO_LONG, f.label + ": data value too large: " + s + " (max length=" + f.length + ")", f.name);
					}
					return s;
			}
		} catch (RuntimeException e) {
			throw new Bad(StatusCode.INVALID_TYPE_ON_FIELD_IN_RECORD, f.label + ": value not of required type: " + s, f.name);
		}
	}
}
