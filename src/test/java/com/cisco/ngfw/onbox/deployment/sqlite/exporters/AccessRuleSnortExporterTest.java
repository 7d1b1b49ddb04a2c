/*
 * Checks the "timeRange" field of the JSON the Snort exporter writes for an access rule. The field
 * is an empty array when the rule has no time ranges, and holds the UUID of each attached time
 * range object otherwise.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.TimeRangeObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class AccessRuleSnortExporterTest {

    /** The rule's data as the exporter writes it to the objects table (no network group to resolve). */
    private static String exportedTimeRange(AccessRule rule) throws Exception {
        // Parses the exporter's JSON with Jackson and returns the field's JSON text, so "[]" and
        // the quoted UUID array compare as strings. If the field is missing, get returns null and
        // toString throws a NullPointerException.
        return new ObjectMapper().readTree(new AccessRuleSnortExporter().serializeEntityToJson(rule, null)).get("timeRange").toString();
    }

    @Test
    void aRuleNamesItsTimeRangesByUuidAndARuleWithoutOneNamesNone() throws Exception {
        AccessRule rule = new AccessRule();
        rule.setName("timed");
        rule.setRuleAction(AccessControlRuleBase.AcRuleAction.PERMIT);
        assertEquals("[]", exportedTimeRange(rule));

        TimeRangeObject hours = new TimeRangeObject();
        hours.setName("hours");
        hours.setUuid("7fa67edf-f79d-11f1-9c58-277be525f3b4");
        hours.setEffectiveStartDateTime("2027-01-01T08:00");
        hours.setEffectiveEndDateTime("2028-01-01T18:00");
        rule.getTimeRangeObjects().add(hours);
        // Only the UUID is expected in this field; the object's name and dates do not appear in
        // it.
        assertEquals("[\"7fa67edf-f79d-11f1-9c58-277be525f3b4\"]", exportedTimeRange(rule));
    }
}
