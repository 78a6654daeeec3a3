// Stand-in for a Salesforce org, used by the tests and the README example: a small local HTTP
// server on 127.0.0.1 that answers the partner SOAP, metadata SOAP and tooling REST calls the
// library makes. It is not a real Salesforce server and implements only that subset.
package com.raldefen.common.sfdc.stub;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.soap.metadata.DeployOptions;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.xml.namespace.QName;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * One org: a user, an in-memory schema and records ({@link OrgData}) and metadata components
 * ({@link MetadataStore}). Requests are read and answers written with force-wsc's own generated
 * element classes, so a WSC client sees what it expects.
 */
public final class SfdcStandIn {
	public static final String USERNAME = "admin@standin.org", PASSWORD = "standin-pass";
	static final String ORG_ID = "00D000000000001AAA", USER_ID = "005000000000001AAA", PROFILE_ID = "00e000000000001AAA",
			ORG_NAME = "Stand-in Org", USER_NAME = "Stand-in Admin";
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/", XSI = "http://www.w3.org/2001/XMLSchema-instance",
			XSD = "http://www.w3.org/2001/XMLSchema",
			PARTNER_NS = "urn:partner.soap.sforce.com", SOBJECT_NS = "urn:sobject.partner.soap.sforce.com",
			FAULT_NS = "urn:fault.partner.soap.sforce.com", MD_NS = "http://soap.sforce.com/2006/04/metadata";

	/** A SOAP fault (HTTP 500) or tooling REST error (HTTP 400); faultClass names the partner fault detail, if any. */
	static final class Fault extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code, faultClass;

		Fault(String code, String message, String faultClass) {
			super(message);
			this.code = code;
			this.faultClass = faultClass;
		}
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "sfdc-stand-in");
		t.setDaemon(true);
		return t;
	});
	private final OrgData org = new OrgData();
	private final MetadataStore metadata = new MetadataStore();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, AtomicInteger> counters = new ConcurrentHashMap<>();

	private SfdcStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/** Binds 127.0.0.1 on a free port and starts serving. */
	public static SfdcStandIn start() {
		try {
			SfdcStandIn s = new SfdcStandIn();
			// HttpServer's dispatcher thread takes its daemon flag from the thread that starts it;
			// starting it from a daemon thread keeps a forgotten stop() from holding the JVM open.
			Thread starter = new Thread(s.server::start, "sfdc-stand-in-start");
			starter.setDaemon(true);
			starter.start();
			starter.join();
			return s;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("Cannot start the Salesforce stand-in", e);
		}
	}

	/** For example http://127.0.0.1:40123 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** How many requests of this operation arrived: the SOAP body element's name, or toolingQuery / toolingDescribe. */
	public int calls(String operation) {
		AtomicInteger n = counters.get(operation);
		return n == null ? 0 : n.get();
	}

	private void count(String operation) {
		counters.computeIfAbsent(operation, k -> new AtomicInteger()).incrementAndGet();
	}

	/**
	 * Sets properties of a generated WSC bean through its setX methods, e.g. set(new Error(), "message", m).
	 * A null value leaves the property unset. A name with no setter taking the value is an error.
	 */
	static <T> T set(T bean, Object... namesAndValues) {
		return setAll(bean, map(namesAndValues), true);
	}

	/** An ordered map of name, value pairs (values may be null). */
	static Map<String, Object> map(Object... namesAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			m.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return m;
	}

	/** As set(); when not strict, names without a fitting setter are skipped. */
	static <T> T setAll(T bean, Map<String, Object> values, boolean strict) {
		Set<String> done = new HashSet<>();
		try {
			for (Method m : bean.getClass().getMethods()) {
				String n = m.getName();
				if (n.length() < 4 || !n.startsWith("set") || m.getParameterCount() != 1) {
					continue;
				}
				String key = Character.toLowerCase(n.charAt(3)) + n.substring(4);
				Object v = values.get(key);
				Class<?> p = m.getParameterTypes()[0];
				if (values.containsKey(key) && (v == null || p.isInstance(v) || p == boolean.class && v instanceof Boolean
						|| p == int.class && v instanceof Integer || p == double.class && v instanceof Double)) {
					if (v != null) {
						m.invoke(bean, v);
					}
					done.add(key);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		if (strict && !done.containsAll(values.keySet())) {
			throw new IllegalArgumentException("No setter for " + values.keySet() + " on " + bean.getClass());
		}
		return bean;
	}

	// ---------------------------------------------------------------- routing

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			if (path.startsWith("/services/Soap/u/") && method.equals("POST")) {
				partner(ex, path.split("/")[4]);
			} else if (path.startsWith("/services/Soap/m/") && method.equals("POST")) {
				metadata(ex);
			} else if (path.matches("/services/data/v[0-9.]+/tooling/.*") && method.equals("GET")) {
				tooling(ex, path);
			} else {
				sendJson(ex, 404, List.of(Map.of("errorCode", "NOT_FOUND", "message", "The requested resource does not exist")));
			}
		} catch (Exception e) {
			byte[] msg = ("Stand-in failure: " + e).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, msg.length);
			ex.getResponseBody().write(msg);
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- partner SOAP

	private void partner(HttpExchange ex, String version) throws Exception {
		Envelope req = readEnvelope(ex, "com.sforce.soap.partner");
		count(req.op);
		Object b = req.body, result;
		try {
			if (!req.op.equals("login")) {
				checkSession(req.sessionId, "UnexpectedErrorFault");
			}
			switch (req.op) {
				case "login": result = login((String) get(b, "getUsername"), (String) get(b, "getPassword"), version); break;
				case "describeGlobal": result = org.describeGlobal(); break;
				case "describeSObject": result = org.describeSObject((String) get(b, "getSObjectType")); break;
				case "query": result = org.query((String) get(b, "getQueryString"), false, req.batchSize); break;
				case "queryAll": result = org.query((String) get(b, "getQueryString"), true, req.batchSize); break;
				case "queryMore": result = org.queryMore((String) get(b, "getQueryLocator"), req.batchSize); break;
				case "create": result = org.create((SObject[]) get(b, "getSObjects")); break;
				case "update": result = org.update((SObject[]) get(b, "getSObjects")); break;
				case "upsert": result = org.upsert((String) get(b, "getExternalIDFieldName"),
						(SObject[]) get(b, "getSObjects")); break;
				case "delete": result = org.delete((String[]) get(b, "getIds")); break;
				case "undelete": result = org.undelete((String[]) get(b, "getIds")); break;
				case "emptyRecycleBin": result = org.emptyRecycleBin((String[]) get(b, "getIds")); break;
				default: throw new Fault("INVALID_OPERATION", "The stand-in does not implement " + req.op, "UnexpectedErrorFault");
			}
			writeResponse(ex, PARTNER_NS, "com.sforce.soap.partner", req.op, result);
		} catch (Fault f) {
			writeFault(ex, f, true);
		}
	}

	private LoginResult login(String username, String password, String version) {
		if (!USERNAME.equalsIgnoreCase(username) || !PASSWORD.equals(password)) {
			throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.", "LoginFault");
		}
		String sessionId = ORG_ID.substring(0, 15) + "!" + UUID.randomUUID().toString().replace("-", "");
		sessions.add(sessionId);
		GetUserInfoResult user = set(new GetUserInfoResult(), "organizationId", ORG_ID, "organizationName", ORG_NAME,
				"organizationMultiCurrency", false, "userId", USER_ID, "userName", USERNAME, "userFullName", USER_NAME,
				"userEmail", USERNAME, "profileId", PROFILE_ID, "roleId", null, "userLanguage", "en_US", "userLocale", "en_US",
				"userTimeZone", "America/Los_Angeles", "userType", "Standard", "userDefaultCurrencyIsoCode", "USD",
				"orgDefaultCurrencyIsoCode", "USD", "sessionSecondsValid", 7200);
		return set(new LoginResult(), "sessionId", sessionId, "userId", USER_ID, "passwordExpired", false, "sandbox", false,
				"serverUrl", getUrl() + "/services/Soap/u/" + version + "/" + ORG_ID,
				"metadataServerUrl", getUrl() + "/services/Soap/m/" + version + "/" + ORG_ID, "userInfo", user);
	}

	private void checkSession(String sessionId, String faultClass) {
		if (sessionId == null || !sessions.contains(sessionId)) {
			throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session", faultClass);
		}
	}

	// ---------------------------------------------------------------- metadata SOAP

	private void metadata(HttpExchange ex) throws Exception {
		Envelope req = readEnvelope(ex, "com.sforce.soap.metadata");
		count(req.op);
		Object b = req.body, result;
		try {
			checkSession(req.sessionId, null);
			switch (req.op) {
				case "createMetadata": result = metadata.create((Metadata[]) get(b, "getMetadata")); break;
				case "upsertMetadata": result = metadata.upsert((Metadata[]) get(b, "getMetadata")); break;
				case "deploy": result = metadata.deploy((byte[]) get(b, "getZipFile"),
						(DeployOptions) get(b, "getDeployOptions")); break;
				case "checkDeployStatus": result = metadata.checkDeployStatus((String) get(b, "getAsyncProcessId"),
						(Boolean) get(b, "getIncludeDetails")); break;
				case "listMetadata": result = metadata.list((ListMetadataQuery[]) get(b, "getQueries")); break;
				case "retrieve": result = metadata.retrieve((RetrieveRequest) get(b, "getRetrieveRequest")); break;
				case "checkRetrieveStatus": result = metadata.checkRetrieveStatus((String) get(b, "getAsyncProcessId"),
						(Boolean) get(b, "getIncludeZip")); break;
				default: throw new Fault("INVALID_OPERATION", "The stand-in does not implement " + req.op, null);
			}
			writeResponse(ex, MD_NS, "com.sforce.soap.metadata", req.op, result);
		} catch (Fault f) {
			writeFault(ex, f, false);
		}
	}

	// ---------------------------------------------------------------- tooling REST

	private void tooling(HttpExchange ex, String path) throws IOException {
		String rest = path.substring(path.indexOf("/tooling/") + 9), version = path.split("/")[3];
		boolean query = rest.matches("query/?"), describe = rest.matches("sobjects/[^/]+/describe/?");
		// Only query and sobjects/<type>/describe are served, and only over GET. Any other tooling
		// resource that Salesforce offers is counted as tooling and answered with 404.
		count(query ? "toolingQuery" : describe ? "toolingDescribe" : "tooling");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Object answer = null;
		if (auth == null || !auth.startsWith("Bearer ") || !sessions.contains(auth.substring(7).trim())) {
			sendJson(ex, 401, List.of(Map.of("message", "Session expired or invalid", "errorCode", "INVALID_SESSION_ID")));
			return;
		}
		try {
			if (query) {
				String options = ex.getRequestHeaders().getFirst("Sforce-Query-Options"); // batchSize=N
				answer = org.toolingQuery(param(ex.getRequestURI().getRawQuery(), "q"), version,
						options == null ? 0 : Integer.parseInt(options.replaceAll("\\D", "")));
			} else if (describe) {
				answer = org.toolingDescribe(rest.split("/")[1], version);
			}
		} catch (Fault f) {
			sendJson(ex, 400, List.of(Map.of("message", f.getMessage(), "errorCode", f.code)));
			return;
		}
		if (answer == null) {
			sendJson(ex, 404, List.of(Map.of("errorCode", "NOT_FOUND", "message", "The requested resource does not exist")));
		} else {
			sendJson(ex, 200, answer);
		}
	}

	private static String param(String rawQuery, String name) {
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** JSON from plain maps, lists and scalars, written with jackson-core's streaming generator. */
	private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (JsonGenerator g = new JsonFactory().createGenerator(bo)) {
			writeJson(g, body);
		}
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		send(ex, status, bo.toByteArray());
	}

	private static void writeJson(JsonGenerator g, Object v) throws IOException {
		if (v instanceof Map) {
			g.writeStartObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				g.writeFieldName(String.valueOf(e.getKey()));
				writeJson(g, e.getValue());
			}
			g.writeEndObject();
		} else if (v instanceof List) {
			g.writeStartArray();
			for (Object o : (List<?>) v) {
				writeJson(g, o);
			}
			g.writeEndArray();
		} else if (v == null) {
			g.writeNull();
		} else if (v instanceof Boolean) {
			g.writeBoolean((Boolean) v);
		} else if (v instanceof Integer) {
			g.writeNumber((Integer) v);
		} else if (v instanceof Number) {
			g.writeNumber(((Number) v).doubleValue());
		} else {
			g.writeString(v.toString());
		}
	}

	// ---------------------------------------------------------------- SOAP envelope read / write

	/** The operation (body element's local name), its loaded element object, and the headers read. */
	private static final class Envelope {
		String op, sessionId;
		XMLizable body;
		int batchSize; // 0: no QueryOptions header
	}

	private static TypeMapper typeMapper() {
		// Values go out without xsi:type, as Salesforce sends them. On reading, an xsi:type such as
		// {http://soap.sforce.com/2006/04/metadata}CustomObject resolves by its namespace to the
		// generated class (com.sforce.soap.metadata.CustomObject), as in WSC's own connections.
		TypeMapper tm = new TypeMapper();
		tm.writeFieldXsiType(false);
		return tm;
	}

	private Envelope readEnvelope(HttpExchange ex, String pkg) throws Exception {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		TypeMapper tm = typeMapper();
		XmlInputStream x = new XmlInputStream();
		x.setInput(in, "UTF-8");
		Envelope env = new Envelope();
		x.nextTag(); // Envelope
		x.nextTag(); // Header or Body
		if ("Header".equals(x.getName())) {
			while (x.peekTag() == XmlInputStream.START_TAG) {
				String name = x.getName();
				// Only SessionHeader and QueryOptions are read. Other headers that Salesforce
				// honours, such as AllOrNoneHeader or CallOptions, are skipped and have no effect
				// on the call.
				XMLizable h = name.equals("SessionHeader") || name.equals("QueryOptions") ? element(pkg, name) : null;
				if (h != null) {
					h.load(x, tm);
					if (name.equals("SessionHeader")) {
						env.sessionId = (String) get(h, "getSessionId");
					} else if ((Integer) get(h, "getBatchSize") > 0) {
						env.batchSize = (Integer) get(h, "getBatchSize");
					}
				} else { // skip a header the stand-in does not use
					x.nextTag();
					for (int depth = 1; depth > 0; ) {
						int e = x.next();
						depth += e == XmlInputStream.START_TAG ? 1 : e == XmlInputStream.END_TAG ? -1 : 0;
					}
				}
			}
			x.nextTag(); // </Header>
			x.nextTag(); // <Body>
		}
		x.peekTag();
		env.op = x.getName();
		env.body = element(pkg, env.op);
		if (env.body != null) { // else the operation is answered with a fault
			env.body.load(x, tm);
		}
		return env;
	}

	/** The generated class of an element (query -> Query_element, SessionHeader -> SessionHeader_element), or null. */
	private static XMLizable element(String pkg, String name) throws Exception {
		try {
			String cls = pkg + "." + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "_element";
			return (XMLizable) Class.forName(cls).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static Object get(Object target, String getter) throws Exception {
		return target.getClass().getMethod(getter).invoke(target);
	}

	/** Wraps the result in the generated &lt;op&gt;Response_element and sends it in a SOAP envelope. */
	private void writeResponse(HttpExchange ex, String ns, String pkg, String op, Object result) throws Exception {
		XMLizable resp = set(element(pkg, op + "Response"), "result", result);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		XmlOutputStream out = startEnvelope(bo, ns, ns.equals(PARTNER_NS) ? SOBJECT_NS : MD_NS);
		resp.write(new QName(ns, op + "Response"), out, typeMapper());
		endEnvelope(out);
		send(ex, 200, bo.toByteArray());
	}

	/** faultcode sf:CODE and faultstring CODE: message; for partner calls also a typed detail (LoginFault, InvalidSObjectFault ...). */
	private void writeFault(HttpExchange ex, Fault f, boolean partner) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		XmlOutputStream out = startEnvelope(bo, null, partner ? FAULT_NS : MD_NS);
		out.writeStartTag(ENV, "Fault");
		out.writeStringElement("", "faultcode", "sf:" + f.code);
		out.writeStringElement("", "faultstring", f.code + ": " + f.getMessage());
		if (partner && f.faultClass != null) {
			ApiFault detail = (ApiFault) Class.forName("com.sforce.soap.partner.fault." + f.faultClass).getDeclaredConstructor().newInstance();
			detail.setExceptionCode(ExceptionCode.valueOf(f.code));
			detail.setExceptionMessage(f.getMessage());
			out.writeStartTag("", "detail");
			detail.write(new QName(FAULT_NS, f.faultClass), out, typeMapper()); // writes xsi:type="sf:<faultClass>"
			out.writeEndTag("", "detail");
		}
		out.writeEndTag(ENV, "Fault");
		endEnvelope(out);
		send(ex, 500, bo.toByteArray());
	}

	private static XmlOutputStream startEnvelope(ByteArrayOutputStream bo, String defaultNs, String sfNs) throws IOException {
		XmlOutputStream out = new XmlOutputStream(bo, false);
		out.startDocument();
		if (defaultNs != null) {
			out.setPrefix("", defaultNs);
		}
		out.setPrefix("soapenv", ENV);
		out.setPrefix("xsi", XSI);
		out.setPrefix("xsd", XSD); // SObject field values carry xsi:type="xsd:string"
		out.setPrefix("sf", sfNs);
		out.writeStartTag(ENV, "Envelope");
		out.writeStartTag(ENV, "Body");
		return out;
	}

	private static void endEnvelope(XmlOutputStream out) throws IOException {
		out.writeEndTag(ENV, "Body");
		out.writeEndTag(ENV, "Envelope");
		out.endDocument();
		out.close();
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		if (!ex.getResponseHeaders().containsKey("Content-Type")) {
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		}
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}
}
