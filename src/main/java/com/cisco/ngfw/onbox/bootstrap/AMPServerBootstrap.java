/*
 * Seeds the AMPServer entities and, on upgrade, runs a port-switch script. bootstrapEntities,
 * inside a transaction, first calls createAMPServerObjects. That method returns early if any
 * AMPServer exists; otherwise it asks PJBCommunicator for the cloud list and creates one
 * public-cloud AMPServer per element of the reply's "data" array. If the fetch fails, the reply is
 * null or empty, or anything throws while parsing or creating, it falls back to three servers
 * built from AMPStandardClouds. After that, only when isUpgrade is true and the legacy-port marker
 * file exists, it runs ampport.pl under sudo with a one-minute timeout and logs the outcome.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.filepolicy.AMPServer;
import com.cisco.ngfw.onbox.models.filepolicy.enums.AMPStandardClouds;
import com.cisco.ngfw.onbox.models.filepolicy.enums.CloudType;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.base.Stopwatch;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONArray;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

@SuppressWarnings("checkstyle:classfanoutcomplexity")
@BootstrapComponent(
        name = "AMPServerBootstrap",
        description = "Installing Advanced Malware Protection (AMP) Servers",
        timeUnit = 20L,
        requires = "AMPCloudConfigBootstrap"
)
public class AMPServerBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(AMPServerBootstrap.class);

    private static final String SUDO = "sudo";
    private static final String AMP_PORT_PL_PATH = "/var/cisco/ngfwWebUi/bin/ampport.pl";
    /**
     * Timeout for the port-switch script: 60,000 ms is one minute.
     */
    private static final long MINUTE_IN_MILLS = 60_000L;
    private static final String GET_CLOUD_LIST = "SF::FireAMP::getCloudList";


    /**
     * Read from the filePolicy.legacyPortFile.location property; the file's presence is what
     * triggers the port switch on upgrade.
     */
    private final String legacyPortMarkerFilePath;
    private final PJBCommunicator pjbCommunicator;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private ProcessTaskHelper processTaskHelper;

    @Autowired
    public AMPServerBootstrap(PJBCommunicator pjbCommunicator,
                              ConfigurationEntityRepository configurationEntityRepository,
                              @Value("${filePolicy.legacyPortFile.location}") String legacyPortMarkerFilePath,
                              ProcessTaskHelper processTaskHelper) {
        this.legacyPortMarkerFilePath = legacyPortMarkerFilePath;
        this.pjbCommunicator = pjbCommunicator;
        this.configurationEntityRepository = configurationEntityRepository;
        this.processTaskHelper = processTaskHelper;
    }

    @Transactional
    @Override
    public void bootstrapEntities(boolean isUpgrade) throws NGFWApplicationException {

        // Runs on every call, fresh install or upgrade; its own early return keeps it from adding
        // servers twice.
        createAMPServerObjects();

        //On upgrade, switch away from the legacy port when its marker file is present
        if (isUpgrade && isUsingLegacyPort()) {
            switchLegacyPort();
        }
    }

    private void createAMPServerObjects() {
        String standardCloudList = null;
        RepositoryParam repoParam = new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // A single existing server skips all seeding, so a partial set is never completed here.
        if (CollectionUtils.isNotEmpty(configurationEntityRepository.getAll(AMPServer.class, repoParam).getEntities())){
            return;
        }
        LOGGER.info("Starting Default AMP Server Bootstrap");
        try {
            // Exceptions are only logged, which leaves standardCloudList null and sends control to
            // the fallback below.
            standardCloudList = pjbCommunicator.post(GET_CLOUD_LIST,"");
        } catch (Exception exe) {
            LOGGER.error("Error while trying to fetch the standard AMP Servers ", exe);
        }

        // An empty string counts as a failed fetch, just like null.
        if (standardCloudList != null && standardCloudList.length() > 0) {
            try {
            LOGGER.info("Successfully fetched public AMP clouds.");
            // Expects a JSON object whose data member is an array; a missing path or another type
            // throws and is caught below.
            JSONArray ampServers = JsonPath.parse(standardCloudList).read("$.data");
            for(int i = 0; i < ampServers.size(); i++){
                LinkedHashMap<String, Object> ampServerJson = (LinkedHashMap<String, Object>) ampServers.get(i);
                // name, uuid and cloud_server are required: if one is missing, calling toString on
                // null throws and the fallback runs.
                AMPServer ampServer = new AMPServer(ampServerJson.get("name").toString(), ampServerJson.get("uuid").toString(),
                        ampServerJson.get("cloud_server").toString(), CloudType.PUBLIC_CLOUD);
                // Optional fields are set only when present, and each value is stored through
                // toString, so a numeric amqp_port such as 443 becomes the string "443".
                if (ampServerJson.get("amqp_server") != null) {
                    ampServer.setAmqpServer(ampServerJson.get("amqp_server").toString());
                }
                if (ampServerJson.get("amqp_port") != null) {
                    ampServer.setAmqpPort(ampServerJson.get("amqp_port").toString());
                }
                if (ampServerJson.get("endpoint") != null) {
                    ampServer.setEndpoint(ampServerJson.get("endpoint").toString());
                }
                configurationEntityRepository.create(AMPServer.class, ampServer, repoParam);
                }
            } catch (Exception exe) {
                    // Any failure while parsing or creating ends in the hard-coded standard
                    // clouds.
                    manuallyBootstrapAMPServers(repoParam);

            }
        } else {
                    manuallyBootstrapAMPServers(repoParam);
        }
    }

    private void manuallyBootstrapAMPServers(RepositoryParam repoParam) {
        LOGGER.error("Error while fetching public AMP clouds. Manually bootstrapping the standard clouds.");
        // valueOf throws IllegalArgumentException if AMPStandardClouds lacks a constant with this
        // exact name.
        AMPServer usCloud = new AMPServer(AMPStandardClouds.valueOf("US_CLOUD").getName(), AMPStandardClouds.valueOf("US_CLOUD").getUuid(),
                AMPStandardClouds.valueOf("US_CLOUD").getHostName(), CloudType.PUBLIC_CLOUD);
        AMPServer europeCloud = new AMPServer(AMPStandardClouds.valueOf("EU_CLOUD").getName(), AMPStandardClouds.valueOf("EU_CLOUD")
                .getUuid(), AMPStandardClouds.valueOf("EU_CLOUD").getHostName(), CloudType.PUBLIC_CLOUD);
        AMPServer apjcCloud = new AMPServer(AMPStandardClouds.valueOf("APJC_CLOUD").getName(), AMPStandardClouds.valueOf("APJC_CLOUD")
                .getUuid(), AMPStandardClouds.valueOf("APJC_CLOUD").getHostName(), CloudType.PUBLIC_CLOUD);

        configurationEntityRepository.create(AMPServer.class, usCloud, repoParam);
        configurationEntityRepository.create(AMPServer.class, europeCloud, repoParam);
        configurationEntityRepository.create(AMPServer.class, apjcCloud, repoParam);
    }

    private boolean isUsingLegacyPort() {
        // The existence check uses the path returned by Utils.relocateFile, while the log line
        // prints the configured path.
        File file = new File(Utils.relocateFile(legacyPortMarkerFilePath));
        boolean isFileExists = file.exists();
        LOGGER.info("Legacy port marker file '{}' {}", legacyPortMarkerFilePath, isFileExists ? "exists" : "absences");
        return isFileExists;
    }

    private void switchLegacyPort() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        ProcessResponse response = executePortSwitchCmd();
        long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        LOGGER.info("Switch port command execution finished in {} ms. Response code (0 - success, other - fail): {}", elapsed, response.getExitCode());
        // Any nonzero exit code counts as failure. The script's output lines are then logged one
        // per error entry, a null result is treated as empty, and nothing is thrown, so the
        // bootstrap carries on.
        boolean isFailExitCode = response.getExitCode() != 0;
        if (isFailExitCode) {
            List<String> result = response.getResult();
            Optional.ofNullable(result).orElse(Collections.emptyList()).forEach(LOGGER::error);
        }
    }

    private ProcessResponse executePortSwitchCmd() {
        String scriptPath = Utils.relocateFile(AMP_PORT_PL_PATH);
        // sudo and the script path are passed as separate array elements.
        String[] disablePortCmd = {SUDO, scriptPath};
        ProcessResponse processResponse = processTaskHelper.executeWithTimeout(disablePortCmd, MINUTE_IN_MILLS, true);
        return processResponse;
    }
}
