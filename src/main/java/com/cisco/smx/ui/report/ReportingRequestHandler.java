/*
 * Routes reporting and event-viewer HTTP requests to providers and returns the response body as a
 * map, or null when nothing matches. handleRequest picks a handler by HTTP method. GET targets
 * fetch layout, metadata, report data, views, filter choices, navigation, the time or disk usage,
 * or refresh field caches. POST targets validate a filter value, create, update or delete a user
 * view, or save filters. View and filter work always runs for the fixed admin user. Failures
 * become a map with valid false and an error text, mostly read from system properties, or are
 * logged and give null.
 */
package com.cisco.smx.ui.report;

import com.cisco.smx.eventing.event.fields.cache.FieldCacheAPIHelper;
import com.cisco.smx.eventing.event.hpmevent.HPMDiskUsage;
import com.cisco.smx.ui.eventing.view.EventViewerViewsProvider;
import com.cisco.smx.ui.eventing.view.FilterValueValidationResponse;
import com.cisco.smx.ui.eventing.view.InvalidChoiceException;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;
import com.cisco.smx.ui.report.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class ReportingRequestHandler {

    /**
     * Supplied by the caller, while the metadata provider is created by the constructor; the
     * application context is used only to look up the disk usage bean.
     */
    private ReportDataProvider reportDataProvider = null;

    private ReportsMetadataProvider reportsMetadataProvider = null;
    
    private ApplicationContext applicationContext;

    private static final String clazz = ReportingRequestHandler.class.getName();
    private static Logger logger = LoggerFactory.getLogger(ReportingRequestHandler.class);
    
    // user name used for all view and filter operations
    private static final String USERNAME = "admin";

    public ReportingRequestHandler(ReportDataProvider reportDataProvider,
    								ApplicationContext applicationContext) {
        this.reportDataProvider = reportDataProvider;
        this.reportsMetadataProvider = new ReportsMetadataProvider();
        this.applicationContext = applicationContext;
    }

    /**
     * Any exception from a handler, checked or not, is logged and swallowed, giving null; methods
     * other than GET, POST and DELETE also give null.
     */
    public Map<String, Object> handleRequest(String target, Request baseRequest, HttpServletRequest request,
                                 HttpServletResponse response) throws IOException, ServletException {
        try {
            if ("GET".equalsIgnoreCase(request.getMethod())) {
                return handleGET(target, baseRequest, request, response);
            } else if ("POST".equalsIgnoreCase(request.getMethod())) {
                return handlePOST(target, baseRequest, request, response);
            } else if ("DELETE".equalsIgnoreCase(request.getMethod())) {
                return handleDELETE(target, baseRequest, request, response);
            }
        } catch (Exception e) {
        	logger.error(e.getMessage());
        }
        return null;
    }

    /**
     * Branches are tried in order and the first match wins; some compare the whole target, others
     * only test whether it contains a marker, so a target holding several markers goes to the
     * earliest branch.
     */
    private Map<String, Object> handleGET(String target, Request baseRequest, HttpServletRequest request,
                            HttpServletResponse response) throws IOException, ServletException {

    	Map<String, Object> data = new HashMap<String, Object>();
        
        if (target == null) return null;

        if (target.contains("compositepagelayoutinfo")) {
            return reportsMetadataProvider.getCompositePageLayoutInfo(target, request);
        } else if(target.contains("compositepagemetadata")){

        	return reportsMetadataProvider.getCompositePageMetadata(target, request);
        	
        } else if (target.contains("detaildata")) {
        	
        	CompositeReportQueryData compositeReportQueryData = reportDataProvider.detailData(target, request);
        	
        	data.put("compositeReportQueryData", compositeReportQueryData);
        	return data;
        	
        } else if ("events/getViews/".equals(target)) {
        	EventViewerViewsProvider viewsProvider =
        			EventViewerViewsProvider.getInstance();
        	data.put("views", viewsProvider.getSystemViewsJson());
        	// Views, user views and defaults are all loaded for the admin user; the filter
        	// metadata is wrapped under items inside mungedCatalog.
        	data.put("userViews", viewsProvider.getAllUserViews(USERNAME));
        	
        	Map<String, Object> mungedCatalog = new HashMap<String, Object>();
        	mungedCatalog.put("items", viewsProvider.getFiltersMetadata());
        	
        	data.put("mungedCatalog", mungedCatalog);
            
            data.put("userDefaults", viewsProvider.getUserFilters(USERNAME));
            return data;
        } else if ("analyze/events/Filtering/choices/EventViewer.json".equalsIgnoreCase(target)) {
            // Handle an enum choices
            String enumName = request.getParameter("attrName");
            try {
				// The shared data map is passed in for the provider to fill and return; an unknown
				// attribute name ends in an error map built from the exception's message field.
				return EventViewerViewsProvider.getInstance().handleFilterChoicesUrl(data, enumName);
			} catch (InvalidChoiceException e) {
				logger.error(e.getMessage());
				return prepareErrorResponse(false, e.message);
			}
            
        } else if ("report/navData/".equals(target)) {
        	data.put("items", EventViewerViewsProvider.getInstance().getReportNavJson());
        	return data;
        } else if ("analyze/events/Eventviews/updateFieldCache".equals(target)) {
        	try {
				// Refreshes every field cache; a load failure returns its message as an error,
				// otherwise the response is valid true.
				updateFieldCaches();
			} catch (FieldCacheAPIHelper.LoadDataException e) {
				logger.error(clazz, "Got exception: ", e);
	        	return prepareErrorResponse(false, e.getMessage());
			}
        	data.put("valid", true);
        	return data;
        } else if(target.contains("dashboard/compositepagedata")){
        	// Stores null when the target holds no report id.
        	data.put("compositePageData", this.reportDataProvider.getCompositePageData(target, request));
        	return data;
        } else if(target.contains(("time/current_time"))) {
        	// Current server time in milliseconds since the epoch.
        	data.put("epoch", new Date().getTime());
        	return data;
        } else if(target.contains("diskUsageSnapShot")){
        	
        	// The bean is fetched from the Spring context on each call; a key missing from the
        	// usage map leaves that entry null.
        	HPMDiskUsage  hpmDiskUsage =  this.applicationContext.getBean(HPMDiskUsage.class);
        	Map<String,Long> diskdata = hpmDiskUsage.readDiskUsage();
        	data.put("totaldiskspace",diskdata.get("total"));
        	data.put("availablediskspace",diskdata.get("available"));
        	data.put("useddiskspace",diskdata.get("used"));
        	return data;
        } else{
        	return null;
        }
    }

	/**
	 * Protected so a subclass can replace the refresh; null is passed as the argument to
	 * updateAllCaches.
	 */
	protected void updateFieldCaches() throws FieldCacheAPIHelper.LoadDataException {
		FieldCacheAPIHelper.getInstance().updateAllCaches(null);
	}

    private Map<String, Object> handlePOST(String target, Request baseRequest, HttpServletRequest request,
                             HttpServletResponse response) throws IOException, ServletException {

    	Map<String, Object> data = new HashMap<String, Object>();
        
        if (target == null) {
        	return null;
        }
        
        // Exact match ignoring case; the body must be a JSON array of string-to-string objects.
        if ("analyze/events/Filtering/isvalid/EventViewer.json".equalsIgnoreCase(target)) {
            //handle filter value validation
        	List<Map<String, String>> requestDataMap = Collections.emptyList();
            try {
	            String requestData = Utils.getContentsFromPostRequest(request); 
	            
				// An empty body, a body that does not parse, and one that parses to nothing all
				// end in the same invalidRequestData error response.
				if(requestData == null || requestData.isEmpty()){
					logger.error(clazz, "Could not validate enum choice as request data is empty");
					throw new InvalidRequestDataException(System.getProperty("invalidRequestData"));
				}
				
				try{
					GsonBuilder gsonBuilder = new GsonBuilder();
					Gson gson = gsonBuilder.create();
					// The TypeToken keeps the generic list-of-maps type, which a plain class
					// literal would lose to erasure.
					Type listType = new TypeToken<List<Map<String, String>>>() {}.getType();
					requestDataMap = gson.fromJson(requestData, listType);
					if(requestDataMap == null || requestDataMap.isEmpty()){
						logger.error(clazz, "Could not validate enum choice as request data map is empty: "+requestData);
						throw new InvalidRequestDataException(System.getProperty("invalidRequestData"));
					}
				} catch (JsonParseException jpe) {
					logger.error(clazz, "Could not validate enum choice as request data could not be converted to map: "+requestData);
					throw new InvalidRequestDataException(System.getProperty("invalidRequestData"));
				}
			} catch (InvalidRequestDataException ide) {
				logger.error(ide.getMessage());
				// The error text always comes from the system property, not from the exception.
				return prepareErrorResponse(false, System.getProperty("invalidRequestData"));
			}

			// Only the first element is validated; a body holding two filter objects checks only
			// the first one.
			FilterValueValidationResponse validationResponse =
					EventViewerViewsProvider.getInstance().isFilterValueValid(requestDataMap.get(0));
			data.put("validationResponse", validationResponse);
			return data;
        }
        
        // Every remaining target, saveFilters.json included, must yield a view name here, or this
        // error response is returned before any branch below is tried.
        String viewName = Utils.getViewNameFromURL(target);
        if (viewName == null || viewName.isEmpty()) {
	        logger.error(clazz, "unable to create view as view name could not be extracted from target: "+target);
	        return prepareErrorResponse(false, System.getProperty("invalidViewName"));
        }
        
        if (target.contains("analyze/events/Eventviews/create_view/")) {
        	
        	// Creation refuses a name the admin user already has; the check and the create are
        	// separate calls.
        	if (EventViewerViewsProvider.getInstance().isViewNameExists(viewName, USERNAME)) {
        		logger.info(clazz, "unable to create view as view name already exists: "+viewName);
        		return prepareErrorResponse(false, System.getProperty("viewNameExistsErrorMessage"));
        	}
        	
        	String viewContent = Utils.getContentsFromPostRequest(request);
        	try {
				// An IOException does not abort the request: the returned map then holds valid
				// false and an error text, and the update and delete branches below work the same
				// way.
				EventViewerViewsProvider.getInstance().createUserView(USERNAME, viewName, viewContent);
				data.put("valid", true);
				logger.info(clazz, "Successfully created view: "+viewName);
			} catch (IOException ioe){
				data.put("valid", false);
				data.put("error", System.getProperty("unableTocreateView"));
				logger.error(clazz, "unable to create view because of IOException: "+target);
				logger.error(ioe.getMessage());
			}
        } else if (target.contains("analyze/events/Eventviews/update_view/")) {
        	String viewContent = Utils.getContentsFromPostRequest(request);
        	try {
				EventViewerViewsProvider.getInstance().updateUserView(Utils.getNewViewNameFromURL(target), viewName, USERNAME, viewContent);
				data.put("valid", true);
			} catch (IOException ioe){
				data.put("valid", false);
				data.put("error", System.getProperty("unableToUpdateView"));
				logger.error(clazz, "unable to update view because of IOException: "+target);
				logger.error(ioe.getMessage());
			}
        } else if (target.contains("analyze/events/Eventviews/delete_view/")) {
        	try {
				// Deletion goes through POST; the DELETE handler does nothing.
				EventViewerViewsProvider.getInstance().deleteUserView(viewName, USERNAME);
				data.put("valid", true);
			} catch (IOException ioe){
				data.put("valid", false);
				data.put("error", System.getProperty("unableToDeleteView"));
				logger.error(clazz, "unable to delete view because of IOException: "+target);
				logger.error(ioe.getMessage());
			}
        
        } else if ("analyze/events/saveFilters.json".equalsIgnoreCase(target)) {
        	String filterContent = Utils.getContentsFromPostRequest(request); 
        	// An empty body is rejected before the provider is called.
        	if (filterContent == null || filterContent.isEmpty()) {
        		logger.debug(clazz, "unable to save filters as filterContent is empty");
        		return prepareErrorResponse(false, System.getProperty("invalidDataForFilterSave"));
        	}
        	try {
				EventViewerViewsProvider.getInstance().saveUserFilters(USERNAME, filterContent);
				data.put("valid", true);
			} catch (IOException ioe) {
        		// A save failure returns at once with valid false.
        		return prepareErrorResponse(false, System.getProperty("unableToSaveFilterErrorMsg"));
			}
        } else {
        	// Unknown POST targets give null, as unmatched GET targets do.
        	logger.info(clazz, "unknown target: "+target);
        	return null;
        }
        return data;
    }

    /**
     * Always returns null, so a DELETE request gets no response map.
     */
    private Map<String, Object> handleDELETE(String target, Request baseRequest, HttpServletRequest request,
                               HttpServletResponse response) throws IOException, ServletException {
        // DO Nothing
    	return null;
    }
    
    /**
     * The error map always has two keys, valid and error; the error text is null when the named
     * system property is not set.
     */
    private Map<String, Object> prepareErrorResponse(boolean isValid, String errorMessage) {
    	Map<String, Object> data = new HashMap<String, Object>();
    	data.put("valid", isValid);
    	data.put("error", errorMessage);
    	return data;
    }

}
