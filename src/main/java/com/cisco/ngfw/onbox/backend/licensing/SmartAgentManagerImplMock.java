/*
 * Subclass of SmartAgentManagerImpl that swaps environment-dependent lookups for local ones:
 * entitlement map lines come from a classpath resource, the trust store path is resolved from the
 * working directory, identifiers and the account name are fixed strings, and updating the property
 * file only writes a log line.
 */
package com.cisco.ngfw.onbox.backend.licensing;

import com.google.common.base.Charsets;
import com.google.common.io.CharSource;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mock class - no real world activity!
 */
public class SmartAgentManagerImplMock extends SmartAgentManagerImpl {

    private static final Logger logger = LoggerFactory.getLogger(SmartAgentManagerImplMock.class);

    @Override
    protected List<String> getEntitlementMapFileLines() throws IOException {
        // Guava's getResource searches the context class loader and throws
        // IllegalArgumentException if ENTITLEMENT_MAP_FILE is not on the classpath.
        final URL resource = Resources.getResource(ENTITLEMENT_MAP_FILE);
        final CharSource charSource = Resources.asCharSource(resource, Charsets.UTF_8);
        // readLines decodes the resource as UTF-8 and returns each line without its terminator.
        return charSource.readLines();
    }

    @Override
    protected String getTrustedStorePath() {
        // A relative TRUSTED_STORE_PATH is resolved against the process working directory, so the
        // returned path depends on where the JVM was started.
        final File trustStoreFile = new File(TRUSTED_STORE_PATH);
        return  trustStoreFile.getAbsolutePath();
    }

    @Override
    public String getProductInstanceIdentifier() { return "ProductInstanceIdentifier"; }

    @Override
    public String getProductIdentifierFromLina() { return "vNGFW"; }

    @Override
    public String getSmartAccountName() {
        return "SmartAccountName";
    }

    @Override
    public String getUDIProductInstanceIdentifier() {
        return "UDIProductInstanceIdentifier";
    }

    @Override
    public void updateSmartAgentPropertyFile() {
        logger.info("Update SmartAgentProperties File mock invoked.");
    }
}
