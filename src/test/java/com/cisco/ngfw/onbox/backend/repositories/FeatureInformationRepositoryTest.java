/*
 * Feeds a feature description JSON string straight to the repository's builder and reads back the
 * feature list. An entry with no handler key sits before one that has a handler, so the check
 * covers both the disabled entry and the one built after it.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cisco.ngfw.onbox.models.FeatureInformation;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeatureInformationRepositoryTest {

    /** A feature entry without a handler is listed disabled, and the entries after it are still built. */
    @Test
    void entryWithoutHandlerLeavesOnlyThatFeatureDisabled() {
        String file = "{\"items\":["
                + "{\"featurename\":\"SSL\",\"urls\":[\"/policy/sslpolicies\"]},"
                + "{\"featurename\":\"OpenDNS\",\"handler\":\"openDnsHandler\",\"urls\":[\"/object/umbrella\"]}]}";

        List<FeatureInformation.Feature> features =
                new FeatureInformationRepository().buildFeatureInformation(file).getFeatureList();

        // Both entries are kept, in file order, so the entry without a handler is not dropped.
        assertEquals(2, features.size());
        assertEquals("SSL", features.get(0).getName());
        assertFalse(features.get(0).isEnabled());
        // The one relative URL comes back twice, under the v6 prefix and then under the latest
        // prefix.
        assertEquals(Arrays.asList("/api/fdm/v6/object/umbrella", "/api/fdm/latest/object/umbrella"),
                features.get(1).getUrls());
    }
}
