/*
 * Wraps a metadata API client for creating, upserting, deploying, listing and retrieving metadata.
 * Create and upsert send each record's metadata in one call and turn the reply into a
 * MetadataSaveResult. Deploy and retrieve start an asynchronous job, then poll its status with a
 * growing sleep until it is done or a poll limit is passed. A finished retrieve is written as a
 * zip into a directory and unpacked there. Listing runs queries in batches, in parallel when there
 * are more than three. Two static counters are shared by every handler and only number jobs in log
 * lines.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.RecordStatus;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.exception.MetadataRetrieveException;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.ListMetadataOptions;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataRecord;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataSaveResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.common.sfdc.model.RetrieveResult;
import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.PackageTypeMembers;
import com.sforce.soap.metadata.RetrieveMessage;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.ws.ConnectionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Handler for SFDC metadata API
 *
 */
public class SfdcMetadataHandler {

	/**
	 * Batch size passed to Dtils.splitLists; lists of up to this many queries go out in a single
	 * call.
	 */
	private static final int MAX_TYPES_PER_LIST_METADATA_REQUEST = 3;

	private static final Logger logger = LoggerFactory.getLogger(SfdcMetadataHandler.class.getCanonicalName());

	private final SfdcMetadataApi api;

	private final SaveResultParser saveResultParser = new SaveResultParser();
	/**
	 * Static, so job numbers run across all handler instances; used only in log messages.
	 */
	private static AtomicInteger deployJobNo = new AtomicInteger();

	private static AtomicInteger retrieveJobNo = new AtomicInteger();

	public SfdcMetadataHandler(SfdcMetadataApi api) {
		this.api = api;
	}

	/**
	 * Parsed results are tagged RecordStatus.inserted, while upsert tags them
	 * RecordStatus.deployed.
	 */
	public MetadataSaveResult insert(List<MetadataRecord> records) {
		return saveResultParser.parseMetadataSaveResult(RecordStatus.inserted, records, records,
				api.createMetadata(Dtils.mapValues(records, r -> r.getMetadata())));
	}

	public MetadataSaveResult upsert(List<MetadataRecord> records) {
		return saveResultParser.parseMetadataSaveResult(RecordStatus.deployed, records, records,
				api.upsertMetadata(Dtils.mapValues(records, r -> r.getMetadata())));
	}

	public DeployResult deploy(MetadataPackage pkg) {
		return deploy(pkg, new DeployOptions());
	}

	public DeployResult deploy(MetadataPackage pkg, DeployOptions options) {
		// Sets singlePackage on the caller's own options object, so a reused DeployOptions keeps
		// this setting.
		options.setSinglePackage(true);
		return new DeployResult(
				monitorDeployCall(api.deploy(pkg.createPackageZipBytes(), MetadataUtils.createMetadataDeployOptions(options)), options));
	}

	private com.sforce.soap.metadata.DeployResult monitorDeployCall(AsyncResult asyncResult, DeployOptions options) {
		int deployNum = deployJobNo.incrementAndGet();

		// Status is checked once before any sleep, so a job that is already done returns without
		// waiting.
		com.sforce.soap.metadata.DeployResult result = api.checkDeployStatus(asyncResult.getId(), true);
		int poll = 0;

		long waitTimeMilliSecs = 500;
		while (!result.isDone()) {
			Dtils.sleepMs(waitTimeMilliSecs);
			waitTimeMilliSecs += 500;

			// The counter is compared before it is incremented, so with a limit of 2 the loop
			// sleeps 500, 1000, 1500 and 2000 ms, about 5 s in all, and throws on its fourth pass.
			if (poll++ > options.getMaxPollRequests()) {
				throw new SystemException(
						"Request timed out.  If this is a large set of metadata components, check that the time allowed by MAX_NUM_POLL_REQUESTS is sufficient.");
			}
			result = api.checkDeployStatus(asyncResult.getId(), true);
			logger.info("Deploy Job#" + deployNum + " and Poll# " + poll + " status is " + result.getStatus());
		}

		return result;
	}

	public List<MetadataResource> listMetadata(List<MetadataListReq> req, ListMetadataOptions options) {
		// An empty request list returns an empty list without calling the API.
		if (req.isEmpty()) {
			return new ArrayList<>();
		}

		List<ListMetadataQuery> queries = req.stream()
				.map(item -> createListMetadataQuery(item))
				.collect(Collectors.toList());

		List<MetadataResource> resources = new ArrayList<>();

		if (queries.size() <= MAX_TYPES_PER_LIST_METADATA_REQUEST) {
			resources.addAll(createMetadataResources(api.listMetadata(queries, api.getSession().getVersion())));
		} else {
			// Used only when batching is needed; options.getThreads() sets its thread count.
			ParallelExecutor executor = new ParallelExecutor("list-metadata", options.getThreads());
			List<List<ListMetadataQuery>> batches = Dtils.splitLists(queries, MAX_TYPES_PER_LIST_METADATA_REQUEST);
			for (List<ListMetadataQuery> batch : batches) {
				executor.submit(() -> {
					// The shared ArrayList is not thread-safe, so tasks add to it under this lock;
					// the lock also encloses the listMetadata call itself.
					synchronized (resources) {
						resources.addAll(createMetadataResources(api.listMetadata(batch, api.getSession().getVersion())));
					}
				});
			}
			// Blocks until the submitted batches finish, so the returned list holds every batch's
			// resources.
			executor.await();
		}
		return resources;
	}

	private List<MetadataResource> createMetadataResources(List<FileProperties> props) {
		return props.stream()
				.map(prop -> createMetadataResource(prop))
				.collect(Collectors.toList());
	}

	private MetadataResource createMetadataResource(FileProperties prop) {
		// Empty id, name and namespace strings from the API are stored as null.
		MetadataResource comp = new MetadataResource(MetadataType.valueOf(prop.getType()), Dtils.nullIfEmpty(prop.getFullName())).setId(Dtils.nullIfEmpty(prop.getId()))
				.setFileName(prop.getFileName()).setNamespace(Dtils.nullIfEmpty(prop.getNamespacePrefix()));

		// Audit fields are copied only when a created date is present and is not the epoch;
		// otherwise they stay unset.
		if (prop.getCreatedDate() == null || prop.getCreatedDate().toInstant().toEpochMilli() == 0) {
			// none
		} else {
			comp.setCreatedById(Dtils.nullIfEmpty(prop.getCreatedById()))
					.setCreatedByName(Dtils.nullIfEmpty(prop.getCreatedByName()))
					.setCreatedDate(TypeUtils.toDateTime(prop.getCreatedDate()))
					.setLastModifiedById(Dtils.nullIfEmpty(prop.getLastModifiedById()))
					.setLastModifiedByName(Dtils.nullIfEmpty(prop.getLastModifiedByName()))
					.setLastModifiedDate(TypeUtils.toDateTime(prop.getLastModifiedDate()));
		}

		if (comp.getType().isFolderedType() && comp.getName().equals("unfiled$public")) {
		}
		return comp;
	}

	private ListMetadataQuery createListMetadataQuery(MetadataListReq req) {
		ListMetadataQuery query = new ListMetadataQuery();
		query.setType(req.getType().name());
		query.setFolder(req.getFolder());
		return query;
	}

	public RetrieveResult retrieve(MetadataPackage pkg) {
		return retrieve(pkg, new RetrieveOptions());
	}

	public RetrieveResult retrieve(MetadataPackage pkg, RetrieveOptions options) {
		// Groups full names by type, so each type becomes one PackageTypeMembers entry in the
		// request.
		MultiMap<MetadataType, String> multiMap = new MultiMap<>();

		for (MetadataResource resource : pkg.getResources()) {
			multiMap.put(resource.getType(), resource.getFullName());
		}
		RetrieveResult result = retrieve(multiMap.getMap(), options);
		// Links the result back to the package that was requested.
		result.setMetadataPackage(pkg);
		return result;
	}

	private RetrieveResult retrieve(Map<MetadataType, List<String>> resources, RetrieveOptions options) {
		// A package with no resources fails here, before any API call is made.
		if (resources.isEmpty()) {
			throw new BusinessException("List of resources are empty to retrieve metadata");
		}

		List<PackageTypeMembers> members = resources.keySet()
				.stream()
				.map(key -> createPackageTypeMembers(key, resources.get(key)))
				.collect(Collectors.toList());

		// Passing null for package names asks only for the unpackaged members built above.
		RetrieveResult result = retrieve(createRetrieveRequest(members, null), options);

		// Uses the caller's directory when set, otherwise a temp directory; both arguments are
		// evaluated, so the temp-directory call runs in either case.
		File retrieveDir = Dtils.firstNotNull(options.getRetrieveDir(), MetadataUtils.createRetrieveTempDir());

		try (InputStream in = result.getInputStream()) {
			extractRetrieveStream(in, retrieveDir);
			result.setRetrieveDir(retrieveDir);
			// Once the zip has been unpacked, the bytes are dropped and the result points to the
			// files through retrieveDir instead.
			result.setContent(null);
		} catch (IOException e) {
			throw SysEx.handle(e);
		}
		return result;
	}

	private File extractRetrieveStream(InputStream in, File dir) {
		try {
			// The directory is emptied first, so anything already in a caller-supplied retrieveDir
			// is deleted.
			Dtils.emptyDir(dir.getAbsolutePath());
			File zipFile = new File(dir, "retrieve.zip");
			FileUtils.copyInputStreamToFile(in, zipFile);
			// The zip is written inside the target directory, unpacked in place, then removed so
			// that only its contents remain.
			ZipUtil.unpack(zipFile, dir);
			zipFile.delete();
			return dir;
		} catch (IOException e) {
			throw SysEx.handle(e);
		}
	}

	private RetrieveResult retrieve(RetrieveRequest req, RetrieveOptions options) {
		try {
			AsyncResult asyncResult = api.retrieve(req);

			com.sforce.soap.metadata.RetrieveResult retrieveResult = monitorRetrieveCall(asyncResult, options);

			// A failed job throws before any file properties or messages are read.
			if (!retrieveResult.getSuccess()) {
				throw new SystemException(retrieveResult.getErrorStatusCode() + " msg: " + retrieveResult.getErrorMessage());
			}
			RetrieveResult result = new RetrieveResult();
			result.setContent(retrieveResult.getZipFile());

			// Resources and messages are filled in before the content check below, so an exception
			// raised there still carries them.
			if (retrieveResult.getFileProperties() != null) {
				result.setResources(createMetadataResources(Arrays.asList(retrieveResult.getFileProperties())));
			}

			if (retrieveResult.getMessages() != null) {
				for (RetrieveMessage rm : retrieveResult.getMessages()) {
					result.addMessage(rm.getFileName(), rm.getProblem());
				}
			}

			if (result.getContent() == null) {
				throw new MetadataRetrieveException(result);
			} else {
				return result;
			}

		} catch (Exception e) {
			// Every exception, including the two thrown above, is passed through
			// handleSoapException before it leaves this method.
			throw SfdcBaseApi.handleSoapException(e);
		}
	}

	private com.sforce.soap.metadata.RetrieveResult monitorRetrieveCall(AsyncResult asyncResult, RetrieveOptions options)
			throws ConnectionException {
		com.sforce.soap.metadata.RetrieveResult result = api.checkRetrieveStatus(asyncResult.getId(), true);
		int poll = 0;

		// Unlike deploy, the job number is taken after the first status call.
		int retrieveNum = retrieveJobNo.incrementAndGet();

		long waitTimeMilliSecs = 500;
		while (!result.isDone()) {
			Dtils.sleepMs(waitTimeMilliSecs);
			// The wait grows by 1000 ms here, so with a limit of 2 the sleeps are 500, 1500, 2500
			// and 3500 ms, about 8 s, before the timeout.
			waitTimeMilliSecs += 1000;

			if (poll++ > options.getMaxPollRequests()) {
				throw new SystemException(
						"Request timed out.  If this is a large set of metadata components, check that the time allowed by getMaxPollRequests() is sufficient.");
			}
			result = api.checkRetrieveStatus(asyncResult.getId(), true);
			logger.info("Retrieve Job# " + retrieveNum + " and Poll# " + poll + " status is " + result.getStatus());
		}

		return result;
	}

	private RetrieveRequest createRetrieveRequest(List<PackageTypeMembers> members, List<String> packages) {
		RetrieveRequest req = new RetrieveRequest();
		req.setApiVersion(api.getSession().getVersion());

		// An unpackaged manifest is set only when there are members to request.
		if (!members.isEmpty()) {
			com.sforce.soap.metadata.Package packageObj = new com.sforce.soap.metadata.Package();
			packageObj.setTypes(members.toArray(new PackageTypeMembers[members.size()]));
			req.setUnpackaged(packageObj);
		}

		if (Dtils.isNotBlank(packages)) {
			req.setPackageNames(packages.toArray(new String[packages.size()]));
		}
		// True unless there are members and also a non-empty package list; with the null passed by
		// retrieve it is always true.
		req.setSinglePackage(members.isEmpty() || packages == null || packages.isEmpty());
		return req;
	}

	private PackageTypeMembers createPackageTypeMembers(MetadataType type, List<String> names) {
		PackageTypeMembers member = new PackageTypeMembers();
		// The enum constant name is used as the manifest type name.
		member.setName(type.name());
		member.setMembers(names.stream().toArray(String[]::new));
		return member;
	}

	public SfdcMetadataApi getMetadataApi() {
		return api;
	}

}
