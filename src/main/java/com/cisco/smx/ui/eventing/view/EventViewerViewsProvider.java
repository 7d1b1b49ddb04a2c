/*
 * A lazily created singleton that serves the event viewer's configuration and per-user
 * preferences. On first use it reads three classpath JSON resources: the system views, the report
 * navigation and the filter definitions. It keeps the filter definitions as a map, after removing
 * names the field catalog does not allow. Saved views and saved filter strings live as documents
 * in one Lucene index on disk. Writes go through a single shared IndexWriter and are committed at
 * once, while every read opens a fresh DirectoryReader and so sees only committed data. Filter
 * metadata, enum choices and checks of user-entered filter values are all answered from the filter
 * map, with enum choices falling back to the field cache.
 */
package com.cisco.smx.ui.eventing.view;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.cache.FieldCacheAPIHelper;
import com.cisco.smx.ui.eventing.filters.EventViewerFilterDeserializer;
import com.cisco.smx.ui.report.utils.Utils;
import com.google.common.io.Resources;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventViewerViewsProvider {
	
	private static final String clazz = EventViewerViewsProvider.class.getName();
	private static Logger logger      = LoggerFactory.getLogger(EventViewerViewsProvider.class);
	/**
	 * These resource names start empty, and the constructor replaces each empty one with a default
	 * classpath name, so a name set through a static setter before the first getInstance call is
	 * kept.
	 */
	private static String   JSON_FILE_LOCATION ="";
	private static String  FILTER_JSON_FILE_LOCATION ="";
	private static String  REPORT_NAV_FILE_LOCATION = "";
	/**
	 * Volatile so that the unsynchronized check in getInstance sees a provider only after
	 * initInstance has fully built it.
	 */
	private static volatile EventViewerViewsProvider instance = null;
	private String systemViewsJson = "";
	private String reportNavJson = "";
	/**
	 * The one writer shared by every save, update and delete. It is null until
	 * initializeLuceneIndexer succeeds and is replaced by restartIndexWriter.
	 */
	private IndexWriter indexWriter = null;
	/**
	 * Maps a filter name to its definition from the filter JSON, keeping only names that
	 * parseFilterJson allowed.
	 */
	private Map<String, Map<String, Object>> eventViewerFilters = null;
	/**
	 * Operators offered in addition to "=" for filters whose type is not one of the string or enum
	 * kinds.
	 */
	private static final String[] FILTER_OPERATORS = {">", "<"};
	/**
	 * Built once at class load from the data directory environment variable.
	 * setUserPreferencesLocation can replace it, and every reader or writer open uses the value
	 * current at that moment.
	 */
	private static String USER_PREFS_DIRECTORY = System.getenv("CISCO_DATA_DIR") + File.separator + "reports" + File.separator + "userPrefs";
	/**
	 * Bounds the retries in getUserPrefsData. The constructor can override it from the system
	 * property of the same name, and a value that is not a number leaves it at 5.
	 */
	private static int MAX_RETRIES_FOR_FETCHING_PREFS = 5;
	
	/**
	 * Fills in default resource names only where none was set. A NumberFormatException from the
	 * retry property is ignored, so the current limit stays.
	 */
	private EventViewerViewsProvider() {
		if (JSON_FILE_LOCATION == null  ||  JSON_FILE_LOCATION.isEmpty()) {
			JSON_FILE_LOCATION = "systemViews.json";
		}
		if (FILTER_JSON_FILE_LOCATION == null ||  FILTER_JSON_FILE_LOCATION.isEmpty()) {
			FILTER_JSON_FILE_LOCATION = "eventViewerFilters.json";
		}
		if (REPORT_NAV_FILE_LOCATION == null  || REPORT_NAV_FILE_LOCATION.isEmpty()) {
			REPORT_NAV_FILE_LOCATION = "navData.json";
		}

		if (System.getProperty("MAX_RETRIES_FOR_FETCHING_PREFS") != null) {
			try {
				MAX_RETRIES_FOR_FETCHING_PREFS = Integer.parseInt(System.getProperty("MAX_RETRIES_FOR_FETCHING_PREFS")); 
			} catch (NumberFormatException e) {}
		}
	}

	/**
	 * Double-checked initialization: the fast path takes no lock, and initInstance checks again
	 * under the class lock.
	 */
	public static EventViewerViewsProvider getInstance() {
		if (instance == null) {
			initInstance();
		}
		return instance;
	}
	private static synchronized void initInstance()  {
		if (instance == null) {
			// The provider is fully built before it is assigned to instance, so another thread
			// never sees a half-loaded one. parseFilterJson depends on the field catalog being
			// available at this point.
			EventViewerViewsProvider provider = new EventViewerViewsProvider();
			provider.parseViewsJson();
			provider.initializeLuceneIndexer();
			provider.parseFilterJson();
			provider.parseNavJson();
			instance = provider;
		}
	}

	/**
	 * Reads a classpath resource as UTF-8 text. An IOException is logged and yields an empty
	 * string.
	 */
	private String readJson(String fileName) {
		String jsonString = "";
		final URL resourceUrl = getClass().getClassLoader().getResource(fileName);
		try {
			jsonString = Resources.toString(resourceUrl, StandardCharsets.UTF_8);
		} catch (IOException e1) {
			logger.error(clazz,"error while reading json file "+fileName);
		}
		return jsonString;
	}
	private void parseViewsJson() {
		systemViewsJson = readJson(JSON_FILE_LOCATION);
	}
	
	private void parseNavJson(){
		reportNavJson = readJson(REPORT_NAV_FILE_LOCATION);
	}

	/**
	 * Does nothing when a writer already exists. If opening fails, the writer stays null and the
	 * next call tries again.
	 */
	private void initializeLuceneIndexer() {
		if (indexWriter != null) {
			return;
		}
		final StandardAnalyzer analyzer = new StandardAnalyzer();
		final IndexWriterConfig config = new IndexWriterConfig(analyzer);
		final Directory directory;
		try {
			directory = FSDirectory.open(Paths.get(USER_PREFS_DIRECTORY));
			indexWriter = new IndexWriter(directory, config);
			logger.info(clazz, "Successfully initialized lucene index writer for user preferences");
		} catch (IOException e) {
			logger.error(clazz, "could not initialize lucene index writer");
			logger.error(e.getMessage());
		}
	}
	
	/*
	 * Saves a view for the given user in the user preferences index
	 */
	public void createUserView(final String username, final String viewName, final String viewContent) throws IOException {
		// Opens the writer here if an earlier open failed, before the document is added.
		initializeLuceneIndexer();
		Document doc = createDocumentForView(username, viewName, viewContent);
		indexWriter.addDocument(doc);
		commit();
		logger.info(clazz, "Succesfully saved user view: " + viewName + "; for user:  " + username);
	}

	/**
	 * viewContents is stored but not indexed, so it can only be read back, not searched. The other
	 * three fields are indexed without analysis so that TermQuery matches their exact text.
	 * preferenceName "userViews" keeps view documents apart from the filter documents in the same
	 * index.
	 */
	public Document createDocumentForView(final String username, final String viewName, final String viewContent) {
		final Document document = new Document();
		document.add(new Field("viewContents", viewContent, Field.Store.YES, Field.Index.NO));
		document.add(new Field("viewName", viewName, Field.Store.YES, Field.Index.NOT_ANALYZED));
		document.add(new Field("username", username, Field.Store.YES, Field.Index.NOT_ANALYZED));
		document.add(new Field("preferenceName", "userViews", Field.Store.YES, Field.Index.NOT_ANALYZED));
		return document;
	}
	
	/**
	 * Synchronized on the provider and does nothing while the writer is null.
	 */
	public synchronized void commit() throws IOException {
		if (indexWriter != null) {
			indexWriter.commit();
		}
	}
	
	/**
	 * A failure to close is only logged. The old writer is dropped either way, and a new one is
	 * opened on the current USER_PREFS_DIRECTORY.
	 */
	private synchronized void restartIndexWriter() {
		try {
			indexWriter.close();
		} catch (IOException e) {
			logger.error(clazz, "Unable to close indexWriter");
			logger.error(e.getMessage());
		}
		indexWriter = null;
		initializeLuceneIndexer();
	}

	/**
	 * Returns view name mapped to view content for the user, starting the retry count at 1.
	 */
	public Map<String, Object> getAllUserViews(String username)  throws IOException, IndexNotFoundException{
		return getUserPrefsData(username, true, 1);
	}
	
	/**
	 * Runs an exact query on username and preferenceName against a newly opened reader. Views are
	 * keyed by viewName, and filters are put under the single key "config". A missing index gives
	 * an empty map. Any other exception restarts the writer and calls this method again with the
	 * count raised by one.
	 */
	private Map<String, Object> getUserPrefsData(String username, boolean isViews, int retryCounter) throws CorruptIndexException, IOException {
		Map<String, Object> userPrefsData = new HashMap<String, Object>();
		IndexSearcher indexSearcher = null;
		IndexReader reader = null;
		try {
			final FSDirectory directory = FSDirectory.open(Paths.get(USER_PREFS_DIRECTORY));
			reader = DirectoryReader.open(directory);
			indexSearcher = new IndexSearcher(reader);
			BooleanQuery booleanQuery = new BooleanQuery();

			Query usernameQuery = new TermQuery(new Term("username", username));
			Query prefNameQuery = new TermQuery(new Term("preferenceName", isViews ? "userViews": "filterStrings"));
			booleanQuery.add(usernameQuery, BooleanClause.Occur.MUST);
			booleanQuery.add(prefNameQuery, BooleanClause.Occur.MUST);
			// Reads at most the 100 best hits, so a user with more matching documents gets only
			// 100 of them.
			TopDocs tDocs = indexSearcher.search(booleanQuery, 100);
			if (tDocs == null) {
				logger.info(clazz, "Could not find any views for user: " + username);
				return userPrefsData;
			}

			for (ScoreDoc hit : tDocs.scoreDocs) {
				Document document = indexSearcher.doc(hit.doc);
				if (document == null) {
					logger.error(clazz, "one of the documents fetched is null ");
					continue;
				}
				
				if (isViews) {
					String fileContent = document.get("viewContents");
					if (fileContent != null) {
						// Two hits with the same view name share one key, and the later hit
						// replaces the earlier one.
						userPrefsData.put(document.get("viewName"), fileContent);
					}
				} else {
					String filterContent = document.get("filterContents");
					if (filterContent != null) {
						// Every filter document lands on "config", so if several exist the last
						// hit wins. saveUserFilters keeps at most one per user.
						userPrefsData.put("config", filterContent);
					}
				}
			}
		} catch (IndexNotFoundException e) {
			logger.info(clazz, "Index could not be found ");
			return userPrefsData;
		} catch (Exception e) {
			logger.error(e.getMessage());
			// With the default limit of 5, the first call has count 1 and the retries run with
			// counts 2 to 6. The call with count 6 fails the test and returns an empty map, so the
			// lookup is tried at most six times.
			if (retryCounter <= MAX_RETRIES_FOR_FETCHING_PREFS) {
				logger.info(clazz, "Error while fetching user prefrences, restarting indexwriter and retrying.");
				restartIndexWriter();
				++retryCounter;
				return getUserPrefsData(username, isViews, retryCounter);
			} else {
				return userPrefsData;
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return userPrefsData;
	}

	/**
	 * Deletes the user's view documents with this exact name and commits. A name with no match
	 * leaves the index unchanged. On a CorruptIndexException, pending changes are rolled back and
	 * the writer is reopened before the exception is rethrown.
	 */
	public void deleteUserView(final String viewName, final String username) throws IOException {
		try {
			BooleanQuery booleanQuery = constructQuery(viewName, username);
			indexWriter.deleteDocuments(booleanQuery);
			commit();
			logger.info(clazz, "Succesfully deleted user view: " + viewName + "; for user:  " + username);
		} catch(CorruptIndexException cie) {
			indexWriter.rollback();
			restartIndexWriter();
			logger.info(clazz, "unable to delet user view as index is corrupted");
			logger.error(cie.getMessage());
			throw (cie);
		}
	}

	/**
	 * Matches a single view exactly by view name, user and the "userViews" preference. Delete,
	 * update and the existence check all use it.
	 */
	private BooleanQuery constructQuery(String viewName, String username) {
		BooleanQuery booleanQuery = new BooleanQuery();
		Query viewNameQuery = new TermQuery(new Term("viewName", viewName));
		Query usernameQuery = new TermQuery(new Term("username", username));
		Query prefNameQuery = new TermQuery(new Term("preferenceName", "userViews"));
		booleanQuery.add(viewNameQuery, BooleanClause.Occur.MUST);
		booleanQuery.add(prefNameQuery, BooleanClause.Occur.MUST);
		booleanQuery.add(usernameQuery, BooleanClause.Occur.MUST);
		return booleanQuery;
	}

	/**
	 * The old document is deleted and the new one added in one uncommitted batch, and the single
	 * commit makes readers see both changes or neither. Passing the same name for old and new
	 * replaces only the content. If any step fails, success stays false, so the batch is rolled
	 * back and the writer reopened before the exception leaves.
	 */
	public void updateUserView(final String newViewName, final String oldViewName, final String username, final String viewContent)
			throws IOException {
		boolean success = false;
		try {
			Document document = createDocumentForView(username, newViewName, viewContent);
			indexWriter.deleteDocuments(constructQuery(oldViewName, username));
			indexWriter.addDocument(document);
			commit();
			success = true;
			logger.info(clazz, "Succesfully updated user view: " + newViewName + "; for user:  " + username);
		} catch(CorruptIndexException cie) {
			logger.error(cie.getMessage());
			throw (cie);
		}
		 finally {
			if (!success) {
				indexWriter.rollback();
				restartIndexWriter();
			}
		}
	}
	
	 /**
	  * Opens a new reader, so only committed views count. A missing index means false, and one hit
	  * is enough for true.
	  */
	 public boolean isViewNameExists(String viewName, String username) throws IOException {
    	IndexSearcher indexSearcher = null;
    	IndexReader reader = null;
		try {
			FSDirectory f = FSDirectory.open(Paths.get(USER_PREFS_DIRECTORY)); 
			reader = DirectoryReader.open(f);
			indexSearcher = new IndexSearcher(reader);
			BooleanQuery query = constructQuery(viewName, username);
			TopDocs tDocs = indexSearcher.search(query, 1);
			return tDocs.scoreDocs.length > 0 ? true : false;
		} catch(IndexNotFoundException e) {
			logger.info(clazz, "Lucene index could not be found at location: " + USER_PREFS_DIRECTORY);
			return false;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Parses the filter JSON with EventViewerFilterDeserializer registered for Map. It then
	 * removes every entry whose name the catalog cannot resolve, whether by exception or null, or
	 * whose definition is excluded from the UI. Removal goes through the iterator, so the map can
	 * change while it is being walked. Later code such as getFiltersMetadata calls getLabel on the
	 * catalog result without a null check, which depends on this pruning.
	 */
	private void parseFilterJson() {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Map.class, new EventViewerFilterDeserializer());
		Gson gson = gsonBuilder.create();
		String jsonString = readJson(FILTER_JSON_FILE_LOCATION);
		eventViewerFilters = (Map<String, Map<String, Object>>)gson.fromJson(jsonString, Map.class); 
		logger.info(clazz, "Successfully parsed filter json and converted it to Map");
		final EvFieldCatalog evFieldCatalog = EvFieldCatalog.getInstance();
		Set<Entry<String, Map<String, Object>>> filterEntries = eventViewerFilters.entrySet();
		for(Iterator<Entry<String, Map<String, Object>>> it = filterEntries.iterator(); it.hasNext(); ) {
			Entry<String, Map<String, Object>> entry = it.next();
			String name = entry.getKey();
			EvFieldDef evFieldDef = null;
			try {
				evFieldDef = evFieldCatalog.getEvFieldDefByName(name);
			} catch (Exception e) {
				logger.error(clazz, "Could not find catalog definition for field name: " + name);
			}
			if (evFieldDef == null || evFieldDef.isExcludeFromUi()) {
				logger.error(clazz, name + ": filter not allowed");
				it.remove();
			}
		}
	}
	
	/**
	 * Parses the JSON again if the map is null or empty. For a filter labeled "Port" of type INT
	 * the list gains "Port>", "Port<" and then "Port=". A filter whose type is null, STRING,
	 * STATICENUM or FIRST_MATCH_STRING_SOURCE gets only the "=" entry. Entries follow the map's
	 * iteration order.
	 */
	public List<Map<String, String>> getFiltersMetadata() {
		if (eventViewerFilters == null  ||  eventViewerFilters.isEmpty()) {
			parseFilterJson();
		}
		List<Map<String, String>> mungedList = new ArrayList<Map<String, String>>();
		HashMap<String, String> details = null;
		EvFieldCatalog evFieldCatalog = EvFieldCatalog.getInstance();
		for (Entry<String, Map<String, Object>> filter : eventViewerFilters.entrySet()) {
			final Map<String, Object> filterValue = filter.getValue();
			String filterType = (String)filterValue.get("type");
			if (filterType != null && !"FIRST_MATCH_STRING_SOURCE".equalsIgnoreCase(filterType) &&  !"STRING".equalsIgnoreCase(filterType) && !"STATICENUM".equalsIgnoreCase(filterType)) {
				for (String operator : FILTER_OPERATORS) {
					details = new HashMap<String, String>();
					details.put("label", evFieldCatalog.getEvFieldDefByName(filter.getKey()).getLabel() + operator);
					details.put("type", "attribute");
					mungedList.add(details);
				}
			}
			details = new HashMap<String, String>();
			details.put("label", evFieldCatalog.getEvFieldDefByName(filter.getKey()).getLabel() + "=");
			details.put("type", "attribute");
			mungedList.add(details);
		}
		return mungedList;
	}
	
	/**
	 * Only STATICENUM filters produce choices. Each key/value pair in each element of "values"
	 * becomes one choice, so {"High":"3"} gives name High, label High, index 3. An unknown or
	 * empty filter or a different type gives an empty immutable list, and a STATICENUM with no
	 * values gives an empty mutable list.
	 */
	public List<Map<String, String>> getStaticEnumChoices(final String enumName) {
		final Map<String, Object> filter = eventViewerFilters.get(enumName); 
		List<Map<String, String>> details = null;
		if (filter == null || filter.isEmpty()) {
			logger.info(clazz,"Filter details could not be fetched for enum: " + enumName);
			return Collections.emptyList();
		} else {
			final String filterType = (String)filter.get("type");
			if ("STATICENUM".equalsIgnoreCase(filterType)) {
				details = new ArrayList<Map<String, String>>();
				List<Map<String, Object>> values = filter.get("values") != null ? (ArrayList<Map<String, Object>>)filter.get("values") : new ArrayList<Map<String, Object>>();
				HashMap<String, String> enumDetails  = null; 
				for(Map<String, Object> value : values) {
					for(Entry<String, Object> element : value.entrySet()) {
						enumDetails = new HashMap<String, String>();
						enumDetails.put("name" , element.getKey());
						enumDetails.put("label" , element.getKey());
						enumDetails.put("index" , (String)element.getValue());
						details.add(enumDetails);
					}
				}
			} else {
				logger.info(clazz, "Filter details could not be fetched for enum as filter type is not static enum. Filter type: " + filterType);
				return Collections.emptyList();
			}
			return details;
		}
	}

	/**
	 * Splits data "value" on commas and checks each part against the filter's type. The first
	 * failing part ends the check with an invalid response whose message is formatted from a
	 * system property pattern. A missing value has no parts to check, so it passes unless the name
	 * or type is rejected.
	 */
	public FilterValueValidationResponse isFilterValueValid(Map<String, String> data) {
		String filterName = data.get("name");
		Map<String, Object> filter = new HashMap<String, Object>();
		String filterType = "";
		try {
			if (!eventViewerFilters.containsKey(filterName)) {
				throw new InvalidChoiceException(MessageFormat.format(System.getProperty("invalidFilterAttributeName"), filterName), filterName);
			}
			filter = eventViewerFilters.get(filterName);
			filterType = (String)filter.get("type");
			List<String> filterValues = data.get("value") != null ? Arrays.asList(data.get("value").split(",")) : new ArrayList<String>();
			if ("STRING".equalsIgnoreCase(filterType)) {
				// String type filters can have any value
			} else if ("STATICENUM".equalsIgnoreCase(filterType)) {
				List<Map<String, Object>> values = null;
				if (filter.get("values") != null) {
					values =  (ArrayList<Map<String, Object>>)filter.get("values");
				}
				// With no inline values, the choices are loaded through handleFilterChoicesUrl,
				// which stores them under "items" in this same definition map, the one shared
				// through eventViewerFilters.
				if (values == null || values.isEmpty()) {
					handleFilterChoicesUrl(filter, filterName);
					values =  (ArrayList<Map<String, Object>>)filter.get("items");
				}
				for(String filterValue : filterValues) {
					boolean isChoiceValid = false;
					for(Map<String, Object> value : values) {
						for(Entry<String, Object> element : value.entrySet()) {
							// Matches a choice's key or value ignoring case, so for {"High":"3"}
							// both "high" and "3" are accepted.
							if (element.getKey().equalsIgnoreCase(filterValue) || filterValue.equalsIgnoreCase((String)element.getValue())) {
								isChoiceValid = true;
								break;
							}
						}
						if (isChoiceValid) {
							break;
						}
					}
					if (!isChoiceValid) {
						throw new InvalidChoiceException(MessageFormat.format(System.getProperty("invalidChoice"), filterValue), filterName);
					}
				}
			} else if ("IP_ADDRESS".equalsIgnoreCase(filterType)) {
				for (String filterValue : filterValues) {
					// A hyphen marks a range, which must split into exactly two parts, each a
					// valid IP address, checked start first.
					if (filterValue.contains("-")) {
						String[] values = filterValue.split("-");
						if (values.length != 2) {
							throw new InvalidChoiceException(MessageFormat.format(System.getProperty("invalidChoice"),filterValue), filterName);
						}
						if (!Utils.isIPAddressValid(values[0])) {
							throw new InvalidChoiceException(MessageFormat.format(System.getProperty("invalidStartIP"),values[0]),filterName);
						}
						if (!Utils.isIPAddressValid(values[1])) {
							throw new InvalidChoiceException(MessageFormat.format(System.getProperty("invalidEndIP"),values[1]), filterName);
						}
					} else {
						// A value containing a slash is accepted as it is; any other value must be
						// a valid IP address.
						if (!(filterValue.contains("/") || Utils.isIPAddressValid(filterValue))) {
							throw new InvalidChoiceException(MessageFormat.format(System.getProperty("invalidIP"),filterValue), filterName);
						}
					}
				}
			} else if ("INT".equalsIgnoreCase(filterType)) {
				// Missing bounds leave min and max at 0. A single value is then only required to
				// be at least 0, because a max of 0 means no upper limit. The same holds for the
				// end of a range.
				int filterMinValue = 0;
				int filterMaxValue = 0;
				try {
					 // If _minVal parses but _maxVal does not, min keeps its parsed value and max
					 // stays 0.
					 filterMinValue = Integer.parseInt((String)filter.get("_minVal"));
				     filterMaxValue = Integer.parseInt((String)filter.get("_maxVal"));
				} catch(NumberFormatException e) {
					//_minVal or _maxVal may be missing for some integer fields
				}
				for(String filterValue : filterValues) {
					// With min 1 and max 100, "10-20" passes, "20-10" fails because start must be
					// below end, "0-5" fails the minimum and "1-200" fails the maximum. "-5"
					// splits into an empty part and "5", and the empty part fails to parse, giving
					// invalidChoice.
					if (filterValue.contains("-")) {
						String[] values = filterValue.split("-");
						if (values.length != 2) {
							throw new InvalidChoiceException(MessageFormat.format(System.getProperty("invalidChoice"),filterValue), filterName);
						}
						boolean isRangeValid = false;
						int startRange = 0;
						int endRange = 0;
						try {
							 startRange = Integer.parseInt(values[0]);
							 endRange = Integer.parseInt(values[1]);
							 if ((startRange < endRange) && (startRange >= filterMinValue) && (filterMaxValue == 0 || endRange <= filterMaxValue)) {
								 isRangeValid = true;
							 }
						} catch(NumberFormatException nfe) {
							 throw new InvalidChoiceException(MessageFormat.format(System.getProperty("invalidChoice"), filterValue), filterName);
						}
						if (!isRangeValid) {
							throw new InvalidChoiceException(MessageFormat.format(System.getProperty("invalidRange"),values[0], values[1]), filterName);
						}
					} else {
						int filterValueInt = 0;
						try {
							filterValueInt = Integer.parseInt(filterValue);
							// The InvalidChoiceException thrown here is not a
							// NumberFormatException, so it passes the catch below unchanged. With
							// min and max both 0, a value of 70000 is accepted and -1 is rejected.
							if (filterValueInt  < filterMinValue  ||  (filterMaxValue != 0  &&  filterValueInt > filterMaxValue)) {
								throw new InvalidChoiceException(MessageFormat.format(System.getProperty("invalidChoice"),filterValue), filterName);
							}
						} catch(NumberFormatException nfe) {
							throw new InvalidChoiceException(MessageFormat.format(System.getProperty("invalidFilterValue"),filterValue), filterName);
						}
					}
				}
			} else if ("FIRST_MATCH_STRING_SOURCE".equalsIgnoreCase(filterType)) {
				for (String filterValue : filterValues) {
					if (!Utils.isIPAddressValid(filterValue) && Utils.isURLValid(filterValue)) {
						throw new InvalidChoiceException(MessageFormat.format(System.getProperty("invalidFilterValue"), filterValue), filterName);
					}
				}
			} else {
				// An unrecognized type rejects the request even when there are no values.
				throw new InvalidChoiceException(System.getProperty("unknownFilterValue"), filterName);
			}
		} catch (InvalidChoiceException ice) {
			logger.error(clazz, ice.message);
			return new FilterValueValidationResponse(false, ice.message, ice.filterName);
		}
		return new FilterValueValidationResponse(true, "", filterName);
	}
	
	/**
	 * A blank enumName yields every enum virtual field name followed by every filter name, and the
	 * LinkedHashSet keeps first-seen order and drops duplicates. Otherwise static choices from the
	 * filter JSON come first. A filter defined with a type other than STATICENUM gets an immutable
	 * empty map, and data is left untouched. Any remaining name goes to the field cache, even one
	 * missing from the filter JSON, and an empty result or a loader failure becomes an
	 * InvalidChoiceException. Results are put into data under "items", and data is returned.
	 */
	public Map<String, Object> handleFilterChoicesUrl(Map<String, Object> data, String enumName) throws InvalidChoiceException {
		if (enumName == null  ||  enumName.trim().isEmpty()) {
			try {
				Set<String> allEnumVirtualFieldNames = getAllEnumVirtualFieldNames();
				final Set<String> nameSet = new LinkedHashSet<String>();
				nameSet.addAll(allEnumVirtualFieldNames);
				nameSet.addAll(getAllFilterNames());
				data.put("items", nameSet);
				return data; 
			} catch (FieldCacheAPIHelper.LoadDataException e) {
				logger.error(clazz, "Got exception: ",e);
				throw new InvalidChoiceException(e.getMessage(), "");
			}
		}
		logger.debug(clazz, "Fetching details for enum : " + enumName);
		List<Map<String, String>> enumDetailsFromFile = EventViewerViewsProvider.getInstance().getStaticEnumChoices(enumName);
		//If enumDetailsFromFile is null or empty, get the details from field cache manager
		if(enumDetailsFromFile!=null && enumDetailsFromFile.size()>0){
			data.put("items", enumDetailsFromFile);
			return data;
		}
		final Map<String, Object> filter = eventViewerFilters.get(enumName); 
		if (filter != null  &&  !"STATICENUM".equalsIgnoreCase((String)filter.get("type"))) {
			return Collections.emptyMap();
		}
		logger.debug(clazz, "Fetching details from field cache manager : " + enumName);
		try {
			Map<String, String> enumIdToNameMap = getVirtualFieldEnumChoices(enumName);
			if (enumIdToNameMap.isEmpty()) {
				throw new InvalidChoiceException(System.getProperty("emptyEnumName"), "");
			}
			List<Map<String, String>> enumDetails = new ArrayList<Map<String,String>>();
			for (Map.Entry<String, String> entry: enumIdToNameMap.entrySet()) {
				final String id = entry.getKey();
				final String name = entry.getValue();

				// Each cache entry maps id to name and becomes index = id, with label and name
				// both set to the name.
				final Map<String, String> mapEntry = new HashMap<String, String>(3);

				mapEntry.put("index", id);
				mapEntry.put("label", name);
				mapEntry.put("name",  name);

				enumDetails.add(mapEntry);
			}
				
			data.put("items", enumDetails);
			return data; 
		} catch (FieldCacheAPIHelper.LoadDataException e) {
			logger.error(clazz, "Got exception: ",e);
			throw new InvalidChoiceException(e.getMessage(), enumName);
		}
	}

	/**
	 * Protected delegates so that subclasses can supply names and choices without going through
	 * the field cache.
	 */
	protected Set<String> getAllEnumVirtualFieldNames() throws FieldCacheAPIHelper.LoadDataException {
		return FieldCacheAPIHelper.getInstance().getAllEnumVirtualFieldNames();
	}

	protected Set<String> getAllFilterNames() {
		// Reads the keys of the singleton's map after pruning, not of this object's.
		return EventViewerViewsProvider.getInstance().getEventViewerFilters().keySet();
	}

	protected Map<String, String> getVirtualFieldEnumChoices(final String virtualFieldName) throws FieldCacheAPIHelper.LoadDataException {
		return FieldCacheAPIHelper.getInstance().getVirtualFieldEnumChoices(virtualFieldName);
	}

	//Saves the filters applied by the user, replacing any previously saved ones.
	public void saveUserFilters(final String username, final String filterContent) throws IOException {
		// Deletes the user's existing filter document and adds the new one in one commit, so after
		// success exactly one remains. getUserFilters returns it under "config". Any failure rolls
		// back the batch and reopens the writer, and corruption adds a log line before the
		// exception is rethrown.
		boolean isSuccess = false;
		boolean isIndexCorrupted = false;
		try {
			final Document document = new Document();
			document.add(new Field("filterContents", filterContent, Field.Store.YES, Field.Index.NO));
			document.add(new Field("username", username, Field.Store.YES, Field.Index.NOT_ANALYZED));
			document.add(new Field("preferenceName", "filterStrings", Field.Store.YES, Field.Index.NOT_ANALYZED));
			indexWriter.deleteDocuments(getFilterQuery(username));
			indexWriter.addDocument(document);
			commit();
			isSuccess = true;
			logger.info(clazz, "Succesfully saved filters for user: " + username);
		} catch(CorruptIndexException cie) {
			isIndexCorrupted = true;
			throw(cie);
		} finally {
			if (!isSuccess) {
				logger.info(clazz, "Rolling back changes as commit isn't successful");
				indexWriter.rollback();
				if (isIndexCorrupted) {
					logger.info(clazz, "Index is corrupted, restarting indexWriter");
				}
				restartIndexWriter();
			}
		}
	}
	
	public Map<String, Object> getUserFilters(String username) throws CorruptIndexException, IOException {
		// Returns at most one entry, "config" mapped to the saved filter string, or an empty map.
		return getUserPrefsData(username, false, 1);
	}

	/**
	 * Matches every filter document of the user, whatever its content.
	 */
	private BooleanQuery getFilterQuery(final String username) {
		BooleanQuery booleanQuery = new BooleanQuery();
		Query usernameQuery = new TermQuery(new Term("username", username));
		Query prefNameQuery = new TermQuery(new Term("preferenceName", "filterStrings"));
		booleanQuery.add(usernameQuery, BooleanClause.Occur.MUST);
		booleanQuery.add(prefNameQuery, BooleanClause.Occur.MUST);
		return booleanQuery;
	}
	
	/**
	 * @return the systemViewsJson
	 */
	public String getSystemViewsJson() {
		return systemViewsJson;
	}

	/**
	 * @param systemViewsJson the systemViewsJson to set
	 */
	public void setSystemViewsJson(String systemViewsJson) {
		// Replaces only the in-memory copy; the classpath resource is not changed.
		this.systemViewsJson = systemViewsJson;
	}
	
	/**
	 * Has an effect only before the singleton is created, because the resource is read once in
	 * initInstance.
	 */
	public static void setJsonFileLocation(String location) {
		JSON_FILE_LOCATION = location;
	}
	
	public static void setUserPreferencesLocation(final String location) {
		// Unlike the resource setters, this one affects every later reader and writer open,
		// including restartIndexWriter.
		USER_PREFS_DIRECTORY  = location;
	}
	
	public static void setReportNavLocation(String location){
		REPORT_NAV_FILE_LOCATION = location;
	}

	public static void setFiltersFileLocation(String location) {
		FILTER_JSON_FILE_LOCATION = location;
	}
	
	/**
	 * Returns the eventViewerFilters
	 */
	public Map<String, Map<String, Object>> getEventViewerFilters() {
		// Returns the live map, so changes made by a caller alter later metadata, enum choices and
		// validation.
		return eventViewerFilters;
	}
	
	/**
	 * @return the reportNavJson
	 */
	public String getReportNavJson(){
		return reportNavJson;
	}
}
