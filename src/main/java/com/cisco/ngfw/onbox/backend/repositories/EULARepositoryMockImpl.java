/*
 * Loads the agreement text from the classpath as UTF-8 instead of the file system; Guava's
 * getResource throws IllegalArgumentException when the resource is missing.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class EULARepositoryMockImpl extends EULARepository {

    @Override
    protected String readEulaText() throws IOException {
        URL agreementURL = Resources.getResource(eulaTextPath);
        return Resources.asCharSource(agreementURL, StandardCharsets.UTF_8).read();
    }
}
