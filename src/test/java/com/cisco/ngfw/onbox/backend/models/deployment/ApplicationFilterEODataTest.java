package com.cisco.ngfw.onbox.backend.models.deployment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ApplicationFilterEODataTest {

    @Test
    void filterWithoutApplicationsIsRead() throws Exception {
        ApplicationFilterEOData data = new ObjectMapper().readValue(
                "{\"name\":\"filter\",\"id\":\"filter-id\",\"conditions\":[]}", ApplicationFilterEOData.class);

        assertTrue(data.getAppEntries().isEmpty());
    }
}
