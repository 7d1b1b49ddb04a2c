/*
 * Supplies connector.properties from the classpath rather than the file system when the dev
 * profile is active.
 */
package com.cisco.ngfw.onbox.external.sse.configuration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * The {@link ResourcesConnectorPropertiesReader} class initializes the required connector.properties fields
 * from a resources file. Used only for development purposes.
 */
@Component
@Profile("dev")
public class ResourcesConnectorPropertiesReader extends ConnectorPropertiesReader {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    @Override
    Reader getFileReader(String pathToFile) throws IOException {
        LOGGER.info("Reading connector.properties from resources...");
        // The class loader resolves the path from the classpath root, without a leading slash, and
        // returns null rather than throwing when nothing matches.
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream(pathToFile);
        // Turning null into a FileNotFoundException lets callers handle a missing resource as they
        // would a missing file.
        if (inputStream == null) {
            String msg = String.format("connector.properties wasn't found under the given path in the resources: '%s'", pathToFile);
            throw new FileNotFoundException(msg);
        }
        // Closing the returned reader also closes the resource stream, and bytes are decoded with
        // the platform default charset.
        return new InputStreamReader(inputStream);
    }
}
