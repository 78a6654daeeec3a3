/*
 * Serves describe, query and save requests against a Salesforce org, choosing between the partner
 * API and the tooling API. Describe results, the sorted global object list, its name lookup map
 * and the org info are each fetched on first use and kept in fields. Queries run through the
 * partner API or the tooling REST endpoint according to the options, and the flag stored on the
 * result steers later paging. Every save operation passes a request-building function and an
 * executing function to executeSave, which skips empty or dry-run input, batches the records and
 * parses server replies back onto them.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.sfdc.internal.model.RestQueryResult;
import com.raldefen.common.sfdc.model.OrgInfo;
import com.raldefen.common.sfdc.model.QueryOptions;
import com.raldefen.common.sfdc.model.QueryResult;
import com.raldefen.common.sfdc.model.SaveOptions;
import com.raldefen.common.sfdc.model.SaveResult;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.model.SobjectSummary;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcObjectHandler  implements SobjectProvider {
	private static final Logger logger = LoggerFactory.getLogger(SfdcObjectHandler.class.getName());
	private final SfdcRestApi restApi;
	private final SfdcToolingApi toolingApi;

	private final SfdcPartnerApi partnerApi;
	
	/**
	 * Describe results per object name, filled on first request or forced refresh; entries are
	 * only added or replaced, never removed.
	 */
	private final Map<String, Sobject> sobjectsCache = Dtils.newMapIgnoreCase();
	
	private final SfdcObjectsBuilder objectsBuilder = new SfdcObjectsBuilder();
	private final PartnerQueryResultParser partnerQueryResultParser;
	private final RestQueryResultParser restQueryResultParser;
	
	private final SaveResultParser saveResultParser = new SaveResultParser();
	private final SaveRequestBuilder saveRequestBuilder = new SaveRequestBuilder();
	
	/**
	 * Both stay null until first use; sobjectsMap is built from sobjectsList, and neither is
	 * rebuilt afterwards.
	 */
	private List<SobjectSummary> sobjectsList;
	private Map<String, SobjectSummary> sobjectsMap;
	
	private OrgInfo orgInfo;
	
	public SfdcObjectHandler(SfdcRestApi restApi, SfdcPartnerApi partnerApi, SfdcToolingApi toolingApi) {
		this.restApi = restApi;
		this.partnerApi = partnerApi;
		this.toolingApi = toolingApi;
		// Each parser receives this handler as its SobjectProvider, so any getSobject call it
		// makes goes through sobjectsCache.
		this.partnerQueryResultParser = new PartnerQueryResultParser(this);
		this.restQueryResultParser = new RestQueryResultParser(this);
	}

	@Override
	public Sobject getSobject(String name) {
		return getSobject(name, false);
	}
	
	/**
	 * With force set, the object is described again and its entry replaced. A cached null counts
	 * as present, so it is returned without asking the server again.
	 */
	public Sobject getSobject(String name, boolean force) {
		if( !sobjectsCache.containsKey(name) || force) {
			sobjectsCache.put(name, getSobjectFromServer(name));
		}
		return sobjectsCache.get(name);
	}
	
	/**
	 * The first call here may trigger a global describe through isToolingApiOnlyObject before the
	 * describe itself.
	 */
	private Sobject getSobjectFromServer(String name) {
		if( isToolingApiOnlyObject(name)) {
			return objectsBuilder.createSobjectAndChildren(toolingApi.describeSObject(name));
		} else {
			return objectsBuilder.createSobjectAndChildren(partnerApi.describeSobject(name));
		}
	}

	// Objects missing from the partner api global describe are treated as tooling api objects
	private boolean isToolingApiOnlyObject(String name) {
		// A name found in the partner global describe is described through the partner API, and
		// any other name through the tooling API.
		SobjectSummary sum = getSobjectSummary(name);
		if( sum == null) {
			return true;
		}
		return false;
	}
	
	public List<SobjectSummary> getSobjects() {
		if(sobjectsList== null) {
			sobjectsList = buildSobjectsList(); 
		}
		
		return sobjectsList;
	}

	/**
	 * Summaries come back sorted by name, so callers always get the same order whatever order the
	 * server returned them in.
	 */
	private List<SobjectSummary> buildSobjectsList() {
		DescribeGlobalResult result = partnerApi.describeGlobal();
		
		return Arrays.asList(result.getSobjects()).stream()
		.map(desc -> objectsBuilder.createSobjectSummary(desc))
		.sorted(TypeUtils.compare(o -> o.getName()))
		.collect(Collectors.toList());
	}

	public SobjectSummary getSobjectSummary(String sobject) {
		if( sobjectsMap == null ) {
			sobjectsMap = Dtils.newMapIgnoreCase();
			// If two summaries share a name, the later put replaces the earlier.
			getSobjects().forEach( s -> sobjectsMap.put(s.getName(), s));
		}
		
		return sobjectsMap.get(sobject);
	}

	public QueryResult query(String soql) {
		return query(soql, new QueryOptions());
	}
		
	public QueryResult query(String soql, QueryOptions options) {
		logger.info("Executing soql [{}] with options {}", soql, options);
		
		StopWatch sw = new StopWatch();
		
		QueryResult result = null;
		
		// The flag recorded on the result tells queryMore and queryFetchAll which API produced it.
		if( options.isUseToolingApi()) {
			result = queryTooling(soql, options);
			result.setUseToolingApi(true);
		} else {
			result = queryPartner(soql, options);
			result.setUseToolingApi(false);
		}
		
		logger.info("Completed executing soql [{}] in {} which matched {} records and returned {} records", soql, sw, result.getTotalSize(), result.size());
		
		return result;
	}
	
	private QueryResult queryPartner(String soql, QueryOptions options) {
		return partnerQueryResultParser.parse(partnerApi.query(soql, options), null);
	}
	
	private QueryResult queryTooling(String soql, QueryOptions options) {
		// The SOQL is URL-encoded into the q parameter, and the batch size travels only as a
		// request header.
		String path = "/tooling/query?q=" + Dtils.urlEncode(soql);
		return restQueryResultParser.parse(soql, 
				restApi.get(path, getBatchSizeHeaders(options.getBatchSize()), RestQueryResult.class));
	}

	/**
	 * Returns null for tooling results, so callers paging by hand must check for it. Partner
	 * results pass their next-page URL as the locator, and the previous state goes to the parser
	 * with the new page.
	 */
	public QueryResult queryMore(QueryResult state) {
		if( state.isUseToolingApi()) {
			// Paging is not supported for tooling api queries
			return null;
		} else {
			return partnerQueryResultParser.parse(partnerApi.queryMore(state.getNextPageUrl()), state);		
		}
	}
	
	public QueryResult queryFetchAll(String soql) {
		return queryFetchAll(soql, new QueryOptions());
	}
	
	public QueryResult queryFetchAll(String soql, QueryOptions options) {
		QueryResult state = query(soql, options);
		// Each pass hands the previous state to queryMore until the server reports the result as
		// done. A tooling result has no next page, so its first page is returned as it is.
		while(!state.isDone() && !state.isUseToolingApi()) {
			state = queryMore(state);
		}
		return state;
	}
	
	private Map<String, String> getBatchSizeHeaders(int batchSize) {
		Map<String, String> headers = new HashMap<>();
		// With a batch size of 200 this sends the header value batchSize=200.
		headers.put("Sforce-Query-Options", "batchSize=" + batchSize);
		return headers;
	}

	public SaveResult insert(Sobject sobject, List<String> fields, List<Record> records, SaveOptions saveOptions) {
		return executeSave("Insert", sobject, records, saveOptions, 
				batchRecords -> saveRequestBuilder.buildInsertRequest(sobject, fields, batchRecords, saveOptions),
				req -> partnerApi.create(req.getObjects())
				);
	}

	public SaveResult update(Sobject sobject, List<String> fields, List<Record> records, SaveOptions saveOptions) {
		return executeSave("Update", sobject, records, saveOptions,
				batchRecords -> saveRequestBuilder.buildUpdateRequest(sobject, fields, batchRecords, saveOptions),
				req -> partnerApi.update(req.getObjects())
				);
	}

	/**
	 * The same upsertField is used both to build the request and as the matching field on the
	 * server call.
	 */
	public SaveResult upsert(Sobject sobject, List<String> fields, String upsertField, List<Record> records, SaveOptions saveOptions) {
		return executeSave("Upsert", sobject, records, saveOptions,
				batchRecords -> saveRequestBuilder.buildUpsertRequest(sobject, fields, upsertField, batchRecords, saveOptions),
				req -> partnerApi.upsert(upsertField, req.getObjects())
				);	}

	/**
	 * The ids come from a purge request. Without hardDelete this is a plain delete; with it,
	 * successfully deleted records are also removed from the recycle bin.
	 */
	public SaveResult delete(Sobject sobject, List<Record> records, SaveOptions saveOptions) {
		return executeSave("Delete", sobject, records, saveOptions,
				batchRecords -> saveRequestBuilder.buildPurgeRequest(sobject, batchRecords, saveOptions),
				req -> {
					List<DeleteResult> result = partnerApi.delete(Dtils.mapValues(req.getObjects(), r -> r.getId()));
					if(saveOptions.isHardDelete()) {
						// Parsing here, before filtering, marks the server records that failed, so
						// the filter below keeps only the ids that were actually deleted.
						saveResultParser.parseSaveResult("Delete", sobject.getName(), req.getRecords(), req.getServerRecords(), result);
						List<String> hardDeleteIds = req.getServerRecords().stream()
						.filter(rec -> !rec.isErrored())
						.map(rec -> rec.getId())
						.collect(Collectors.toList());
						
						// When every delete failed there is nothing to empty, so the recycle-bin
						// call is skipped.
						if(!hardDeleteIds.isEmpty()) {
							partnerApi.emptyRecycleBin(hardDeleteIds);
						}
					}
					return result;
				
				});
	}

	public SaveResult purge(Sobject sobject, List<Record> records, SaveOptions saveOptions) {
		// Sends the record ids straight to emptyRecycleBin, with no delete step first.
		return executeSave("Purge", sobject, records, saveOptions, 
				batchRecords -> saveRequestBuilder.buildPurgeRequest(sobject, batchRecords, saveOptions),
				req -> partnerApi.emptyRecycleBin(Dtils.mapValues(req.getObjects(), r -> r.getId()))
				);	}

	public SaveResult undelete(Sobject sobject, List<Record> records, SaveOptions saveOptions) {
		return executeSave("Undelete", sobject, records, saveOptions,
				batchRecords -> saveRequestBuilder.buildUndeleteRequest(sobject, batchRecords, saveOptions),
				req -> partnerApi.undelete(Dtils.mapValues(req.getObjects(), r -> r.getId()))
				);	}
	
	/**
	 * Each path returns a SaveResult built over the records list the caller passed in. An empty
	 * list returns at once, before the dry-run check and without any server call.
	 */
	private SaveResult executeSave(String operation, Sobject sobject, List<Record> records, SaveOptions saveOptions,
			Function<List<Record>, SaveRequest> saveRequestBuilder, Function<SaveRequest, List<? extends Object>> saveExecutor) {
		if( records.isEmpty()) {
			logger.info("Empty records set is passed to " + operation + " operation so not continuing with execution");
		 	return new SaveResult(records);
		}
		
		String logPrefix = operation + " " + sobject.getName();
		
		logger.info("{}: Saving {} records", logPrefix, records.size());
		
	    // Dry run is checked only after the record count is logged, so the log still shows what
	    // would have been saved.
	    if(saveOptions.isDryRun()) {
			logger.info("{}: Dry Run is enabled so not continuing with execution", logPrefix);
			return new SaveResult(records);
		}
		
		// saveRequestBuilder is applied three times here, so the records, the server records and
		// the executed request each come from a separate build of the same records.
		if( records.size() <= saveOptions.getBatchSize()) {
			saveResultParser.parseSaveResult(operation, sobject.getName(), 
					saveRequestBuilder.apply(records).getRecords(), 
					saveRequestBuilder.apply(records).getServerRecords(),
					saveExecutor.apply(saveRequestBuilder.apply(records)));
		} else {
			// For example, 450 records with a batch size of 200 fail the check above and reach
			// this branch, and each batch gets its own requests and server call.
			List<List<Record>> batches = Dtils.splitLists(records, saveOptions.getBatchSize());
			logger.info("{}: Created {} batches of {} records each from {} total records"
					, logPrefix, batches.size(), saveOptions.getBatchSize(), records.size());
			for(List<Record> batch: batches) {
				logger.debug("{}: Saving batch of {} records", logPrefix, batch.size());
				
				// The batch result is used only for the debug log below; the totals are read again
				// from the records at the end.
				SaveResult batchResult = saveResultParser.parseSaveResult(operation, sobject.getName(), 
						saveRequestBuilder.apply(batch).getRecords(), 
						saveRequestBuilder.apply(batch).getServerRecords(),
						saveExecutor.apply(saveRequestBuilder.apply(batch)));
				
				logger.debug("{}: Completed batch of {} records with {} success and {} errors",
						logPrefix, batchResult.size(), batchResult.successSize(), batchResult.errorsSize());
			}
		}

		// Success and error counts are taken from the records passed in, after the parser has run
		// over every batch.
		SaveResult saveResult = new SaveResult(records);
		logger.info("{}: Completed saving {} records with {} success and {} errors", 
				logPrefix, saveResult.size(), saveResult.successSize(), saveResult.errorsSize());
		return saveResult;
	}
	
	public OrgInfo getOrgInfo() {
		return getOrgInfo(false);
	}
	
	/**
	 * Org info is queried once and then reused; force runs the query again and replaces it.
	 */
	public OrgInfo getOrgInfo(boolean force) {
		if(orgInfo == null || force) {
			String soql = "select Address, City, ComplianceBccEmail, Country, CreatedById, CreatedDate, " +
			"DefaultAccountAccess, DefaultCalendarAccess, DefaultCampaignAccess, DefaultCaseAccess, DefaultContactAccess, DefaultLeadAccess, " +
			"DefaultLocaleSidKey, DefaultOpportunityAccess, DefaultPricebookAccess, Division, Fax, FiscalYearStartMonth, " +
			"GeocodeAccuracy, Id, InstanceName, IsReadOnly, IsSandbox, LanguageLocaleKey, LastModifiedById, LastModifiedDate, Latitude, " +
			"Longitude, MonthlyPageViewsEntitlement, MonthlyPageViewsUsed, NamespacePrefix from Organization";
		
			// Runs through query with default options and takes the first record returned from
			// Organization.
			orgInfo = objectsBuilder.createOrgInfo(query(soql).getRecord(0));
		}
		return orgInfo;
	}
	
	/**
	 * A blank namespace counts as the org's own. Otherwise the value is compared to the org
	 * namespace without regard to case, which queries org info on first use.
	 */
	public boolean isOrgNamespace(String resourceNamespace) {
		if( Dtils.isBlank(resourceNamespace)) {
			return true;
		}
		if( resourceNamespace.equalsIgnoreCase(getOrgInfo().getNamespace())) {
			return true;
		}
		return false;
	}
}
