/*
 * Holds the fixed string values that the reporting UI shares: HTTP method tokens, relative service
 * paths, JSON and preference key names, field-type tags, filter operators and chart settings.
 * Every member is a public static final String with a literal value. Nothing here holds state or
 * needs calls in any order.
 */
package com.cisco.smx.ui.report.utils;

/**
 * Each field is a compile-time constant, so Java copies its value into every class that refers to
 * it at compile time, and changing a value here takes effect elsewhere only once those classes are
 * rebuilt.
 */
public class ReportingUIConstants {
	
	
	public static final String ERROR = "error";
	public static final String VALID = "valid";
	
	public static final String COMPOSITE_PAGE_LAYOUT = "compositepagelayoutinfo";
	public static final String COMPOSITE_PAGE_METADATA = "compositepagemetadata";
	public static final String DETAIL_DATA = "detaildata";
	public static final String COMPOSITE_REPORT_QUERY_DATA = "compositeReportQueryData";
	
	/**
	 * These are the standard uppercase HTTP method tokens, so any match against a request method
	 * must keep the same case.
	 */
	public static final String HTTP_GET = "GET";
	public static final String HTTP_POST = "POST";
	public static final String HTTP_DELETE = "DELETE";
	public static final String DATA = "data";
	public static final String REPORT_ID = "reportId";
	public static final String JSON_FORMAT = "json";
	
	/**
	 * The first four service paths end in a slash, so text joined directly after them becomes a
	 * new path segment. For example, GET_VIEWS_URL plus "abc" gives "events/getViews/abc".
	 */
	public static final String GET_VIEWS_URL = "events/getViews/";
	public static final String CREATE_VIEW_URL = "analyze/events/Eventviews/create_view/";
	public static final String UPDATE_VIEW_URL = "analyze/events/Eventviews/update_view/";
	public static final String DELETE_VIEW_URL = "analyze/events/Eventviews/delete_view/";
	public static final String REPORT_NAV_URL = "report/navData/";
	
	/**
	 * REPORTS holds the same text, "reports", as a separate constant, so editing one does not
	 * change the other.
	 */
	public static final String REPORTS_DIR = "reports";
	public static final String USER_PREFERENCES_DIR = "userPrefs";
	public static final String VIEW_NAME_KEY = "viewName";
	/**
	 * USER_VIEWS_KEY also holds "userViews". A value read under one name matches the other only
	 * while both literals stay equal.
	 */
	public static final String VIEWS_PREFERENCES_NAME = "userViews";
	public static final String PREFERENCE_NAME = "preferenceName";
	/**
	 * FILTER_STRINGS repeats "filterStrings" as its own literal.
	 */
	public static final String FILTER_PREFERENCES_NAME = "filterStrings";
	public static final String USERNAME_KEY = "username";
	public static final String VIEW_CONTENTS_KEY = "viewContents";
	
	public static final String VIEWS_KEY = "views";
	public static final String USER_VIEWS_KEY = "userViews";
	
	public static final String SF_NAME_ID_TRANSLATOR = "SfNameIdTranslator";
	public static final String NAME_VALUE = "nameValue";
	public static final String ID_VALUE = "idValue";
	
	public static final String TYPE = "type";
	/**
	 * FIRST_MATCH_STRING_SOURCE below has the same value, and code that compares against either
	 * one depends on the two staying identical.
	 */
	public static final String FIRST_MATCH_STRING_SOURCE_TYPE = "FIRST_MATCH_STRING_SOURCE";
	public static final String STRING_TYPE = "STRING";
	public static final String STATICENUM_TYPE = "STATICENUM";
	/**
	 * The operators are one-character strings rather than chars, so matching them needs string
	 * equality, not ==.
	 */
	public static final String OPERATOR_GREATER_THAN = ">"; 
	public static final String OPERATOR_LESSER_THAN = "<"; 
	public static final String OPERATOR_EQUALS = "=";
	public static final String LABEL = "label";
	public static final String NAME = "name";
	public static final String INDEX = "index";
	public static final String ATTRIBUTE = "attribute";
	public static final String VALUE = "value";
	public static final String VALUES = "values";
	public static final String IP_ADDRESS_TYPE = "IP_ADDRESS";
	public static final String INT_TYPE = "INT";
	/**
	 * The min and max suffixes both begin with an underscore. Joined after a name such as "port",
	 * they give "port_minVal" and "port_maxVal".
	 */
	public static final String MIN_VAL = "_minVal";
	public static final String MAX_VAL = "_maxVal";
	public static final String FIRST_MATCH_STRING_SOURCE = "FIRST_MATCH_STRING_SOURCE";
	
	public static final String EVENT_VIEWER = "EventViewer";
	public static final String ATTRIBUTES = "attributes";
	/**
	 * This path and ENUM_CHOICE_VALIDATE_URL spell out "EventViewer" inside their own literals, so
	 * renaming EVENT_VIEWER does not change either path.
	 */
	public static final String FILTER_CHOICES_URL = "analyze/events/Filtering/choices/EventViewer.json";
	public static final String ATTRIBUTE_NAME = "attrName";
	public static final String ITEMS = "items";
	public static final String MUNGED_CATALOG = "mungedCatalog";
	public static final String ENUM_CHOICE_VALIDATE_URL = "analyze/events/Filtering/isvalid/EventViewer.json";
	public static final String FILTER_STRINGS = "filterStrings";
	public static final String CONFIG = "config";
	public static final String SAVE_FILTERS_URL = "analyze/events/saveFilters.json";
	public static final String FILTER_CONTENTS = "filterContents";
	public static final String USER_DEFAULTS = "userDefaults";
	public static final String RT_EVENT_FILTER_QUERY_URL = "analyze/events/Eventquery/query.json";
	public static final String VALIDATION_RESPONSE = "validationResponse";
	public static final String ERRORS = "errors";
	public static final String FILTER = "filter";
	public static final String PAGE_SIZE = "pagesize";
	public static final String QUEUE_SIZE = "queuesize";
	public static final String UPDATE_FIELD_CACHE_URL = "analyze/events/Eventviews/updateFieldCache";
	public static final String GET_LOGIN_SESSION_URL = "analyze/events/getLoginSession";
	public static final String GET_REPORT_CONFIGS_URL = "analyze/events/getReportConfigs";
	public static final String DISABLE_REPORTS_URL = "analyze/events/disableReports";
	public static final String PROPERTIES = "properties";
	public static final String DISPLAY_NAME = "displayName";
	/**
	 * Unlike most service paths here, this one has no "analyze/events" prefix and no trailing
	 * slash or ".json" suffix.
	 */
	public static final String COMPOSITE_PAGE_DATA = "dashboard/compositepagedata";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	
	public static final String LAYOUT_STYLE = "layoutStyle";
	public static final String PRODUCT = "product";
	public static final String DETAILED_REPORT_ID = "detailedReportId";
	public static final String VIEW_MORE_REPORT_ID = "viewMoreReportId";
	public static final String CHART_LABEL_FIELD = "chartLabelField";
	public static final String CHART_ID_FIELD = "chartIdentifierField";
	public static final String CHART_PROPS = "chartProps";
	public static final String FIELDS = "fields";
	
	public static final String DRILL_DOWN_TYPE = "drilldownType";
	public static final String ATTR = "attr";
	public static final String GET_CURRENT_TIME_URL = "time/current_time";
	public static final String EPOCH = "epoch";
	
	/**
	 * The disk-usage keys are all lowercase except DISKUSAGESNAPSHOT, which uses mixed case, so
	 * exact-case matching must use these spellings unchanged.
	 */
	public static final String DISKUSAGESNAPSHOT = "diskUsageSnapShot";
	public static final String TOTALDISKSPACE = "totaldiskspace";
	public static final String AVAILABLEDISKSPACE = "availablediskspace";
	public static final String USEDDISKSPACE = "useddiskspace";
	public static final String HIGH = "high";
	public static final String FORMATTER = "formatter";
    public static final String CHART = "chart";
    public static final String CHART_TYPE = "chartType";
    public static final String BAR = "bar";
    public static final String ITEM_DATA = "item_data";
    public static final String Y = "y";
    public static final String COLOR = "color";
    public static final String BAR2D = "Bar2D";
    /**
     * COMPOSITE_DATA ("compositePageData") differs from COMPOSITE_PAGE_DATA, which is a path
     * rather than a key.
     */
    public static final String COMPOSITE_DATA = "compositePageData";
    public static final String REPORTS = "reports";
    public static final String PARAMS = "params";
    public static final String SIZE = "size";

	}
