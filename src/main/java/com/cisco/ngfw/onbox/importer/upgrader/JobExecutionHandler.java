/*
 * Filters scheduled-job records during import and passes the remaining ones to the inherited
 * management-entity tree transform. transformTree first drops any immediate-job class. For
 * cron-style job classes it reads scheduleType from the raw JSON: IMMEDIATE records are dropped,
 * and SINGLE records are dropped when runTimes is empty or when DateUtils resolves it to a moment
 * before now. Every dropped record is logged and yields null instead of a transformed tree; all
 * other records reach the superclass transformTree unchanged.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.JobExecutionCron;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Spring exposes this bean through a class-based (CGLIB) proxy, so injection points receive a
 * generated subclass of this handler.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("JobExecutionHandler")
public class JobExecutionHandler extends ManagementEntityHandler {
	private final static Logger LOGGER = LoggerFactory.getLogger(JobExecutionHandler.class);
	
	@SuppressWarnings("deprecation")
	@Override
    public <T extends Entity> JsonNode transformTree(
            Class<T> entityClass,
            ObjectMapper mapper,
            JsonNode jsonRepresentation,
            String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context,
            ImporterParam param)
    		throws NGFWApplicationException {
		
		// isAssignableFrom also matches subclasses, so any subtype of JobExecutionImmediate is
		// dropped before its JSON is read.
		if (JobExecutionImmediate.class.isAssignableFrom(entityClass)) {
			LOGGER.info("Skipping JobExecutionImmediate:" + entityClass.getSimpleName());
			return null;
		}
		// Immediate jobs are skipped; single-run jobs are skipped when their run time has already passed.
		if (JobExecutionCron.class.isAssignableFrom(entityClass)) {
			// The decision uses the scheduleType stored in the JSON, not the entity class, so a
			// cron-class record marked IMMEDIATE is dropped too.
			String scheduleType = jsonRepresentation.get("scheduleType").asText();
			if ("IMMEDIATE".equals(scheduleType)) {
				LOGGER.info("Skipping JobExecutionImmediate:" + entityClass.getSimpleName());
				return null;
			} else if ("SINGLE".equals(scheduleType)) {     
				String runTimes = jsonRepresentation.get("runTimes").asText();
				// An empty runTimes means the single run has no time set, so there is nothing left
				// to schedule.
				if (null == runTimes || 0 >= runTimes.length()) {
					LOGGER.info("Skipping JobExecutionSingle:" + entityClass.getSimpleName());
                   	return null;
                } else {
                	Date scheduledDateTime = DateUtils.cronToDate(runTimes, JobExecutionType.SINGLE);
                 	// Compared against the current clock at import time: a run time that resolves
                 	// to yesterday is dropped, one that resolves to tomorrow continues to the
                 	// superclass.
                 	if (scheduledDateTime.before(new Date())) {
	                  	LOGGER.info("Skipping expired JobExecutionSingle:" + entityClass.getSimpleName()+ " " + runTimes);
	                  	return null;
                   	} 
                }
       		}
		}
		// Recurring jobs, other schedule types and future single runs reach here with every
		// argument unchanged.
		return super.transformTree(entityClass, mapper, jsonRepresentation, originalSwVersion, handlersMap, 
				        context, param);
    }
	
}
