/*
 * Gson adapter that turns the top-level object of one descriptor file into JsonReport entries and
 * files them in the shared ReportJsonDataManager singleton, which it also returns. Each member
 * whose value is an object is one report, keyed by its report name; other members are skipped. A
 * "template" report is filed under its own source name. A "json_definition" report inherits from
 * the report its source_name names: it starts from that report's parameters if that report is
 * known, and otherwise it is kept as an orphan.
 */
package com.cisco.smx.ui.report.parse.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDeserializer implements JsonDeserializer<ReportJsonDataManager> {
    private static Logger logger = LoggerFactory.getLogger(ReportDeserializer.class);

@Override
    public ReportJsonDataManager deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
		// This runs while initInstance is still parsing, but the static field is already set and
		// the lock is reentrant, so this returns the instance being filled.
		ReportJsonDataManager reportJsonDataManager = ReportJsonDataManager.getInstance();

		JsonObject jsonObject = json.getAsJsonObject();
		Set<Map.Entry<String, JsonElement>> set = jsonObject.entrySet();
		for(Map.Entry<String, JsonElement> e : set){
			JsonElement jsonElement = e.getValue();
			if(jsonElement instanceof JsonObject) {
				JsonObject reportObject = jsonElement.getAsJsonObject();
				String reportName = e.getKey();
				// A missing source_type or source_name makes get return null, and getAsString then
				// throws; parseJsonDescriptorFiles catches that and skips the rest of the file.
				String sourceType = reportObject.get("source_type").getAsString();
				String sourceName = reportObject.get("source_name").getAsString();

				if("template".equals(sourceType)) {
					JsonReport jsonReport = new JsonReport(reportName, sourceName, sourceType);
					parseReport(jsonReport, reportObject);
					reportJsonDataManager.addJsonReportBySource(sourceName, jsonReport);

				} else if("json_definition".equals(sourceType)) {
					// This depends on read order: a parent defined in a later file, or later in
					// this object, isn't filed yet, so the child becomes an orphan.
					JsonReport parentReport = reportJsonDataManager.getJsonReportByName(sourceName);
					JsonReport jsonReport   = null;
					if(parentReport != null) {
						jsonReport   = new JsonReport(parentReport, reportName, sourceName, sourceType);
						parseReport(jsonReport, reportObject);
						reportJsonDataManager.addJsonReportBySource(parentReport.getSourceName(), jsonReport);
					} else {
						jsonReport   = new JsonReport(reportName, sourceName, sourceType);
						parseReport(jsonReport, reportObject);
						reportJsonDataManager.addOrphanJsonReport(jsonReport);
					}

				} else {
					logger.error("Could not parse type : "+ sourceType);
				}
			}
		}
        return reportJsonDataManager;
    }

    /**
     * Adds each member of "params" as a string. A missing "params" member leaves paramsObject
     * null, and an object or null value makes getAsString throw.
     */
    private void parseReport(JsonReport jsonReport, JsonObject jsonObject) {
		JsonObject paramsObject = jsonObject.getAsJsonObject("params");
		Set<Map.Entry<String, JsonElement>> set = paramsObject.entrySet();
		for(Map.Entry<String, JsonElement> e : set){
			String str     = e.getValue().getAsString();
			String key     = e.getKey();
			ReportParams reportParams = jsonReport.getReportParams();

			reportParams.addParam(key, str);
		}
    }
}
