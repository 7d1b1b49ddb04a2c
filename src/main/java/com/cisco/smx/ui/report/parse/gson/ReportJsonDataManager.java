/*
 * Lazily built singleton that finds the .json resources under a classpath prefix, parses each one
 * through ReportDeserializer, and keeps the resulting reports in lists keyed by source name. The
 * deserializer writes directly into this instance, so the map and the orphan list are filled while
 * the singleton is still being built. Once every file has been read, each orphan whose parent has
 * since appeared gets the parent's parameters merged in and is filed; unresolved orphans stay
 * listed and are logged.
 */
package com.cisco.smx.ui.report.parse.gson;

import com.google.common.io.Resources;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportJsonDataManager  {
    private static Logger logger = LoggerFactory.getLogger(ReportJsonDataManager.class);

    private static ReportJsonDataManager reportJsonDataManager;
    private static String rootDir = "";
	
	static {
    	rootDir = "report_descriptors.definitions";		
	}

    public static synchronized ReportJsonDataManager getInstance() {
        // Synchronized so other threads wait until the scan has finished; initInstance repeats the
        // check under the same lock so only one instance is built.
        if (reportJsonDataManager == null) {
    		initInstance();
        }
        return reportJsonDataManager;
    }

    private static synchronized void initInstance() {
        if (reportJsonDataManager == null) {
            // Assigned before parsing so the deserializer's getInstance calls get this instance
            // and don't re-enter initInstance.
            reportJsonDataManager = new ReportJsonDataManager();
	    	// Each "parse" call updates orphanJsonReports list
            reportJsonDataManager.parseJsonDescriptorFiles();
        }
    }

    private Map<String, List<JsonReport>> jsonReportsBySource;
    /**
     * Holds json_definition reports whose parent wasn't filed when they were read; they stay here
     * until resolveOrphanJsonReports finds that parent.
     */
    private List<JsonReport> orphanJsonReports = new ArrayList<JsonReport>();

    private ReportJsonDataManager() {
        this.jsonReportsBySource = new HashMap<String, List<JsonReport>>();
    }

    private void parseJsonDescriptorFiles() {

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ReportJsonDataManager.class, new ReportDeserializer());
        Gson gson = builder.create();

        Reflections reflections = new Reflections(rootDir, new ResourcesScanner());
        Set<String> resources = reflections.getResources(Pattern.compile(".*\\.json$"));

        for(String resource : resources) {
            URL resourceUrl = getClass().getClassLoader().getResource(resource);

            try {
                String jsonString = Resources.toString(resourceUrl, StandardCharsets.UTF_8);
                // The return value is ignored because the deserializer fills this instance itself.
                gson.fromJson(jsonString, ReportJsonDataManager.class);
            } catch (IOException | RuntimeException e) {
                logger.error("Exception:"+e.getMessage());
            }
        }
        // Same object as this, because initInstance assigned the static field before calling this
        // method.
        boolean rc = reportJsonDataManager.resolveOrphanJsonReports();
        if(!rc) {
            logger.error("Unable to resolve all orphan files");
        }
    }

    public void addOrphanJsonReport(JsonReport jsonReport) {
        orphanJsonReports.add(jsonReport);
    }

    /**
     * Makes a single pass: an orphan whose parent is another orphan later in the list stays
     * unresolved, even if that parent is resolved in this pass.
     */
    public boolean resolveOrphanJsonReports() {
        boolean rc = true;
        for (Iterator<JsonReport> orphans = orphanJsonReports.iterator(); orphans.hasNext(); ) {
            JsonReport jsonReport = orphans.next();
            JsonReport parentReport = getJsonReportByName(jsonReport.getSourceName());
            if(parentReport != null) {
                jsonReport.getReportParams().mergeParams(parentReport.getReportParams());
                // Filed under the parent's source, as children resolved during parsing are.
                addJsonReportBySource(parentReport.getSourceName(), jsonReport);
                orphans.remove();
            } else {
                rc = false;
            }
        }

        // With orphans named a and b left over, this logs "Gson parser found orphaned reports [a,
        // b]".
        if(!rc) {

            StringBuilder sb = new StringBuilder();

            sb.append("Gson parser found orphaned reports [");

            boolean first = true;
            for (Iterator<JsonReport> orphans = orphanJsonReports.iterator(); orphans.hasNext(); ) {
                JsonReport jsonReport = orphans.next();
                if(first) {
                    first = false;
                    sb.append(jsonReport.getReportName());
                } else {
                    sb.append(new String(", "+jsonReport.getReportName()));
                }
            }
            sb.append("]");
            logger.error(sb.toString());
        }
        return rc;
    }

    /**
     * Creates the list the first time a sourceName is used. Duplicate report names aren't checked,
     * so a name can be filed more than once.
     */
    public void addJsonReportBySource(String sourceName, JsonReport jsonReport) {
        if(jsonReportsBySource.containsKey(sourceName)) {
            jsonReportsBySource.get(sourceName).add(jsonReport);
        } else {
            List<JsonReport> reports = new ArrayList<JsonReport>();
            reports.add(jsonReport);
            jsonReportsBySource.put(sourceName, reports);
        }
        logger.info("Adding report with name ["+jsonReport.getReportName()+ "] to source list ["+sourceName+"]");

    }

    public void deleteJsonReports(String sourceName) {
        if(jsonReportsBySource.containsKey(sourceName)) {
               jsonReportsBySource.remove(sourceName);
        }
    }

    /**
     * Scans every list in turn. When a name appears more than once, the first match in HashMap
     * iteration order is returned.
     */
    public JsonReport getJsonReportByName(String name) {
        if(name ==  null) {
            return null;
        }
        for(Map.Entry<String, List<JsonReport>> sourceEntry : jsonReportsBySource.entrySet()) {
            for (JsonReport jsonReport : sourceEntry.getValue()) {
                 if(name.equals(jsonReport.getReportName())){
                    return jsonReport;
                }
            }
        }
        return null;
    }

    public void setJsonReportsBySource(Map<String, List<JsonReport>> jsonReportsBySource) {
        this.jsonReportsBySource = jsonReportsBySource;
    }

    /**
     * Returns null for an unknown source, and otherwise the map's own list.
     */
    public List<JsonReport> getJsonReportsBySource(String sourceName) {
        return jsonReportsBySource.get(sourceName);
    }

    public Map<String, List<JsonReport>> getAllJsonReportsBySource() {
        return jsonReportsBySource;
    }

    public List<JsonReport> getOrphanJsonReports() {
        return orphanJsonReports;
    }

	/**
	 * Only affects the scan if called before the first getInstance, because the files are read
	 * just once, when the instance is built.
	 */
	public static void setRootDir(String rootDir) {
		ReportJsonDataManager.rootDir = rootDir;
	}
	
}
