/*
 * Lets the Neo4j OGM store a RuleImportSummaryEntry as one string property by writing it out as
 * JSON with Jackson and parsing it back on read. A null entry on write, and null or empty text on
 * read, both map to null. Any Jackson failure is logged and rethrown as an unchecked
 * IllegalStateException, so a bad value stops the save or the load.
 */
package com.cisco.ngfw.onbox.converters;

import com.cisco.ngfw.onbox.models.sru.models.JobHistoryCustomRulesFileImport;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.neo4j.ogm.typeconversion.AttributeConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert JobHistoryCustomRulesFileImport.RuleImportSummaryEntry to and from GraphProperty
 * human readable text json
 */
public class RuleImportSummaryEntryConverter implements AttributeConverter<JobHistoryCustomRulesFileImport.RuleImportSummaryEntry, String>, Serializable {
    private final static Logger LOGGER = LoggerFactory.getLogger(RuleImportSummaryEntryConverter .class);
    /**
     * One mapper serves every conversion; Jackson's ObjectMapper can be shared across threads once
     * configured, and it is never reconfigured here.
     */
    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    @Override
    public String toGraphProperty(JobHistoryCustomRulesFileImport.RuleImportSummaryEntry ruleImportSummaryEntry) {
        if (null == ruleImportSummaryEntry) {
            return null;
        }
        try {
            String jsonStr = OBJECT_MAPPER.writeValueAsString(ruleImportSummaryEntry);
            return jsonStr;
        } catch (JsonProcessingException e) {
            LOGGER.error("failed to convert RuleImportSummaryEntry to json", e);
            throw new IllegalStateException("failed to convert RuleImportSummaryEntry for saving to database", e);
        }
    }

    @Override
    public JobHistoryCustomRulesFileImport.RuleImportSummaryEntry toEntityAttribute(String s) {
        // isEmpty is true for both null and "", so an empty property reads back as null rather
        // than causing a parse error.
        if (StringUtils.isEmpty(s)){
            return null;
        }
        try {
            JobHistoryCustomRulesFileImport.RuleImportSummaryEntry entry =
                    OBJECT_MAPPER.readValue(s, JobHistoryCustomRulesFileImport.RuleImportSummaryEntry.class);
            return entry;
        } catch (IOException e) {
            LOGGER.error("failed to convert RuleImportSummaryEntry from json", e);
            throw new IllegalStateException("failed to convert RuleImportSummaryEntry after reading from database", e);
        }
    }
}
