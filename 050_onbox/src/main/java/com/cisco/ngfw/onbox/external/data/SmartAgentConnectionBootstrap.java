/*
 * A startup bootstrap step that first makes sure the smart agent properties file exists. It then,
 * on a delta bootstrap of a virtual platform, enables the FTDv license capability if the stored
 * SmartAgentConnection has no performance tier. Both steps run inside one transaction started on
 * bootstrapEntities. The file step swallows its IO errors, so the tier check runs even if writing
 * the file fails.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.platform.LicenseCapabilitiesManager;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Entities;
import com.cisco.ngfw.onbox.utils.PlatformUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

@BootstrapComponent(
   name = "SmartAgentConnectionBootstrap",
   description = "Setting up the configuration for Smart Licensing",
   optionallyRequires = "LinaReadyBootstrapDelegate"
)
public class SmartAgentConnectionBootstrap extends EntityBootstrap {

    /**
     * Output goes to the named logger cloudServicesLogger rather than to one named after this
     * class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * These three keys are written with empty values when a new conf file is created.
     */
    private static final String VIRTUAL_ACCT = "virtual_acct";
    private static final String REGISTRATION = "registration";
    private static final String AUTHORIZATION = "authorization";

    /**
     * This is the file path, filled from the smartAgent.conf.location property by the constructor.
     */
    private final String smartAgentConfFileLocation;
    private final ManagementEntityRepository managementEntityRepository;
    private final PlatformUtils platformUtils;
    private final LicenseCapabilitiesManager licenseCapabilitiesManager;

    @Autowired
    public SmartAgentConnectionBootstrap(final @Value("${smartAgent.conf.location}") String smartAgentConfFileLocation,
                                         final ManagementEntityRepository managementEntityRepository,
                                         final PlatformUtils platformUtils,
                                         final LicenseCapabilitiesManager licenseCapabilitiesManager) {
        this.smartAgentConfFileLocation = smartAgentConfFileLocation;
        this.managementEntityRepository = managementEntityRepository;
        this.platformUtils = platformUtils;
        this.licenseCapabilitiesManager = licenseCapabilitiesManager;
    }

    @Override
    @Transactional
    public void bootstrapEntities(final boolean deltaBootstrap) throws NGFWApplicationException {
        createSmartAgentConfFile();
        handleLegacyTierOnUpgrade(deltaBootstrap);
    }

    /*
     * On upgrade of a virtual platform whose connection has no performance tier, enable the legacy tier
     */
    private void handleLegacyTierOnUpgrade(final boolean deltaBootstrap) {
        // The lookup may return null when no connection entity is stored, which the check below
        // guards against.
        final SmartAgentConnection conn = Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class,
            RepositoryParam.internal());
        // All four conditions must hold. A fresh bootstrap (deltaBootstrap false), a non-virtual
        // platform, a missing connection, or a connection that already has a tier each skips the
        // capability change.
        if (deltaBootstrap && platformUtils.isVirtualPlatform() && null != conn && null == conn.getPerformanceTier()) {
            LOGGER.info("Enabling legacy tier on upgrade");
            enableLegacyTier();
        }
    }

    private void enableLegacyTier() {
        licenseCapabilitiesManager.enableCapability("FTDv", true);
    }

    protected void createSmartAgentConfFile() {
        Path smartAgentFilePath = Paths.get(smartAgentConfFileLocation);

        // With NOFOLLOW_LINKS, a symbolic link at the path counts as existing even if its target
        // is missing. An existing file or link is never overwritten, so stored values survive
        // restarts.
        if (Files.notExists(smartAgentFilePath, LinkOption.NOFOLLOW_LINKS)) {
            Properties smartAgentProperty = new Properties();

            // Try-with-resources closes the stream even when store throws.
            try (OutputStream outputStream = new FileOutputStream(smartAgentConfFileLocation)) {
                smartAgentProperty.setProperty(VIRTUAL_ACCT, "");
                smartAgentProperty.setProperty(REGISTRATION, "");
                smartAgentProperty.setProperty(AUTHORIZATION, "");
                // A null comment still writes a timestamp comment line, followed by lines such as
                // virtual_acct= for each empty property.
                smartAgentProperty.store(outputStream, null);
                LOGGER.info("Created a new smart Agent config file.");
            } catch (IOException e) {
                // The error is only logged, not rethrown, so bootstrapEntities goes on to the tier
                // check.
                LOGGER.error("Exception occurred when creating and writing to file" + e.getMessage());
            }
        }
    }
}
