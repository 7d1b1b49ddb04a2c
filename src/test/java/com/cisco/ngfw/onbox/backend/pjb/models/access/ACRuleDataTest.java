package com.cisco.ngfw.onbox.backend.pjb.models.access;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ACRuleDataTest {

    /**
     * An app filter with an unknown type marker fails the rule instead of dropping its apps.
     */
    @Test
    void unknownAppTypeMarkerFailsTheRule() throws Exception {
        Map<String, Object> rule = new ObjectMapper().readValue("{\"name\":\"r\",\"logging\":{},\"apps\":[{\"type\":\"filter\","
                + "\"risks\":[],\"productivities\":[],\"types\":[{\"type\":\"isPhone\"}],\"tags\":[]}]}", Map.class);

        assertThrows(ApplicationException.class, () -> new ACRuleData(rule));
    }
}
