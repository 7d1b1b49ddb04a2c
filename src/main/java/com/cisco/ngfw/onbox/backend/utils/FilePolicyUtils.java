/*
 * Holds the shared helpers behind file policy and AMP cloud handling. They count the access rules
 * that use a policy, download the public AMP cloud list as JSON and turn it into AMPServer objects
 * keyed by name, and rename and parse uploaded SHA list CSV files. The file helpers build paths by
 * plain string concatenation and first reject names that carry directory parts. The one instance
 * method, auditLog, sends a SYSTEM audit event through the injected AuditService for each changed
 * AMP server and each added one.
 */
package com.cisco.ngfw.onbox.backend.utils;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.FilePolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.audit.AuditEntityUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueAdd;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.cisco.ngfw.onbox.models.filepolicy.AMPServer;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.filepolicy.SHAList;
import com.cisco.ngfw.onbox.models.filepolicy.enums.CloudType;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilePolicyUtils {

    private static Logger logger = LoggerFactory.getLogger(FilePolicyUtils.class);
    /**
     * JSON key and audit field names that are reused in several places below.
     */
    private static String endpointStr = "endpoint";
    private static String nameStr = "name";


    /**
     * Used only by auditLog; the static helpers do not need an injected instance.
     */
    @Autowired
    AuditService auditService;

    /*
     * Returns true if the given file policy is associated with atleast one Access Rule.
     *
     * */
    public static boolean isActiveFilePolicy(FilePolicy filePolicyEntity, FilePolicyRepository filePolicyRepository, RepositoryParam repositoryParam) {
        boolean isActiveFilePolicy = false;
        try {
            if (null == filePolicyEntity.getNodeId()) {
                return false;
            }
            // Any repository failure is logged and yields false. A null count would fail on
            // unboxing and also end up as false through the catch.
            Long result = filePolicyRepository.getAccessRulesCountForFilePolicy(filePolicyEntity.getNodeId(), repositoryParam);
            if (result > 0) {
                isActiveFilePolicy = true;
            }

        } catch (Exception e) {
            logger.error("Failed to count the number of ACRules associated with the file policy: " + e.getMessage());
        }
        return isActiveFilePolicy;
    }

    /*
     * Fetch the standard public AMP cloud list, keyed by cloud name
     *
     * */

    public static Map<String, AMPServer> fetchAMPStandardClouds(PJBCommunicator pjbCommunicator, String cloudList) {
        String standardCloudList;
        Map<String, AMPServer> cloudAMPServers = new LinkedHashMap<>();
        try {
            standardCloudList = pjbCommunicator.post(cloudList, "");
        } catch (Exception exe) {
            logger.error("Failed to fetch AMP public clouds: " + exe.getMessage());
            return cloudAMPServers;
        }
        // DEFAULT_PATH_LEAF_TO_NULL makes a missing $.data read as null instead of throwing, so a
        // malformed reply is logged and skipped.
        if (standardCloudList == null || standardCloudList.isEmpty() || JsonPath.using(Configuration.defaultConfiguration().addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL)).parse(standardCloudList).read("$.data") == null) {
            logger.info("Failed to fetch AMP Public clouds");
        } else {
            logger.info("Successfully fetched public AMP clouds.");
            JSONArray ampServers = JsonPath.parse(standardCloudList).read("$.data");
            for (int i = 0; i < ampServers.size(); i++) {
                // Each element must be a JSON object; name, uuid and cloud_server are required,
                // since calling toString on a missing key throws, while the AMQP and endpoint keys
                // are optional.
                LinkedHashMap<String, Object> ampServerJson = (LinkedHashMap<String, Object>) ampServers.get(i);
                AMPServer ampServer = new AMPServer(ampServerJson.get(nameStr).toString(), ampServerJson.get("uuid").toString(), ampServerJson.get("cloud_server").toString(), CloudType.PUBLIC_CLOUD);
                if (ampServerJson.get("amqp_server") != null) {
                    ampServer.setAmqpServer(ampServerJson.get("amqp_server").toString());
                }
                if (ampServerJson.get("amqp_port") != null) {
                    ampServer.setAmqpPort(ampServerJson.get("amqp_port").toString());
                }
                if (ampServerJson.get(endpointStr) != null) {
                    ampServer.setEndpoint(ampServerJson.get(endpointStr).toString());
                }
                // Insertion order follows the reply. Two entries with the same name leave only the
                // later one.
                cloudAMPServers.put(ampServer.getName(), ampServer);
                logger.info(ampServer.getName() + "is fetched. Cloud Details:" + ampServer.getHostName() + ampServer.getAmqpPort() + ampServer.getEndpoint());
            }
        }
        return cloudAMPServers;
    }

    /**
     * Renames rootDir+name to rootDir+uuid_name, so rootDir must already end with a separator. For
     * example, root /data/, name list.csv and uuid u1 give /data/u1_list.csv.
     */
    public static void storeSHAFile(String name, String uuid, String rootDir) {
        // Both the plain name and the prefixed name are checked, so a uuid containing a path
        // separator is rejected too.
        if (!isPlainFileName(name) || !isPlainFileName(uuid + "_" + name)) {
            logger.error("Invalid clean/custom list file name: " + name);
            return;
        }
        final File file = new File(rootDir + name);
        String filePath = rootDir + uuid + "_" + name;
        if (file != null) {
            file.renameTo(new File(filePath));
        }
    }

    /**
     * Counts SHA-256 entries in a CSV file, using the first column of each line. Comment lines
     * starting with # and blank lines are skipped.
     */
    public static int calculateHashCount(String fileName, String parentDir) throws NGFWApplicationException {
        int numberOfHashes = 0;
        if (!isPlainFileName(fileName)) {
            logger.error("Unable to calculate the number of SHA's in the file. Invalid file name: " + fileName);
            return numberOfHashes;
        }
        // Try-with-resources closes the file even when an invalid row throws.
        try (final BufferedSource fileList = Okio.buffer(Okio.source(new File(parentDir + fileName)))) {
            String csvLine = null;
            while ((csvLine = fileList.readUtf8Line()) != null) {
                if (csvLine.startsWith("#") || StringUtils.isBlank(csvLine))
                    continue;
                final String[] row = csvLine.split(",");

                // A valid entry is exactly 64 hex characters; any other first column, such as a
                // 63-character value or a header word, aborts the count with a validation error.
                if (row[0] != null && row[0].matches("^[a-fA-F0-9]{64}$")) {
                    numberOfHashes++;
                } else {
                    logger.error("Found invalid entries in clean/custom list uploaded csv file");
                    throw new NGFWApplicationException(new ApplicationException("VAL.cleanOrCustomListFileInvalidEntries"));
                }
            }
        } catch (IOException e) {
            logger.error("Unable to calculate the number of SHA's in the file. " + e.getMessage());
        }
        return numberOfHashes;
    }

    /**
     * FilenameUtils.getName strips any leading path, so a name such as sub/a.csv or ../a.csv does
     * not equal its stripped form and is rejected, along with null, empty, . and ..
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && name.equals(FilenameUtils.getName(name))
                && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Returns true only when the sum is strictly above the limit. For example, limit 10000, entity
     * 9000 and file 1500 give 10500, which is true, while a sum of exactly 10000 gives false.
     */
    public static boolean validateHashCount(int hashcountLimit, int entityHashCount, int fileListCount) {
        boolean hashCountExceeded = false;
        try {
            int totalHashCount = fileListCount + entityHashCount;
            if (totalHashCount > hashcountLimit) {
                hashCountExceeded = true;
            }
        } catch (Exception e) {
            logger.error("Exception occured due to " + e.getMessage());
        }
        return hashCountExceeded;
    }

    /***
     * The method allows only csv file to pass the validation
     * @param shaList
     * @param constraintViolations
     *
     *
     */
    public static void validateUploadedFileType(SHAList shaList, List<MessageData> constraintViolations) {
        if (!FilenameUtils.isExtension(shaList.getName(), "csv")) {
            MessageData violationData = new MessageData("VAL.cleanOrCustomListFileInvalidType", new String[] { nameStr });
            constraintViolations.add(violationData);
        }
    }

    /**
     * Each map entry pairs an old server (the key) with its new state (the value). The list holds
     * servers that are newly added, and each yields a separate audit event attributed to SYSTEM.
     */
    public void auditLog(Map<AMPServer, AMPServer> ampServerChangeList, List<AMPServer> newAmpServerList) {
        String nullStr = "null";
        if (ampServerChangeList != null && ampServerChangeList.size() != 0) {
            for (Map.Entry<AMPServer, AMPServer> ampServerPair : ampServerChangeList.entrySet()) {
                AMPServer oldAMPServer = ampServerPair.getKey();
                AMPServer newAMPServer = ampServerPair.getValue();

                // AMQP fields may be null, so they are turned into the text null only for
                // comparison, while the recorded updates keep the real values, nulls included.
                String oldAmpqpPort = oldAMPServer.getAmqpPort() == null ? nullStr : oldAMPServer.getAmqpPort();
                String oldAmpqpServer = oldAMPServer.getAmqpServer() == null ? nullStr : oldAMPServer.getAmqpServer();
                String oldAmpqpEndpoint = oldAMPServer.getEndpoint() == null ? nullStr : oldAMPServer.getEndpoint();

                String newAmpqpPort = newAMPServer.getAmqpPort() == null ? nullStr : newAMPServer.getAmqpPort();
                String newAmpqpServer = newAMPServer.getAmqpServer() == null ? nullStr : newAMPServer.getAmqpServer();
                String newAmpqpEndpoint = newAMPServer.getEndpoint() == null ? nullStr : newAMPServer.getEndpoint();

                AuditEntityUpdateEvent ampServerEvent = new AuditEntityUpdateEvent("SYSTEM", "SYSTEM", AMPServer.class.getSimpleName().toLowerCase(), oldAMPServer.getUuid(), oldAMPServer.getName());
                List<AuditEntityChange> auditEntityChanges;
                List<ValueUpdate> valueUpdates = new ArrayList<>();

                // Host name, name and cloud type are compared without null guards, so both servers
                // must have them set.
                if (!oldAMPServer.getHostName().equals(newAMPServer.getHostName())) {
                    valueUpdates.add(new ValueUpdate("hostName", oldAMPServer.getHostName(), newAMPServer.getHostName()));
                }
                if (!oldAMPServer.getName().equals(newAMPServer.getName())) {
                    valueUpdates.add(new ValueUpdate(nameStr, oldAMPServer.getName(), newAMPServer.getName()));
                }
                if (!oldAMPServer.getCloudType().toString().equals(newAMPServer.getCloudType().toString())) {
                    valueUpdates.add(new ValueUpdate("cloudType", oldAMPServer.getCloudType().toString(), newAMPServer.getCloudType().toString()));
                }
                if (!oldAmpqpPort.equals(newAmpqpPort)) {
                    valueUpdates.add(new ValueUpdate("amqpPort", oldAMPServer.getAmqpPort(), newAMPServer.getAmqpPort()));
                }
                if (!oldAmpqpServer.equals(newAmpqpServer)) {
                    valueUpdates.add(new ValueUpdate("amqpServer", oldAMPServer.getAmqpServer(), newAMPServer.getAmqpServer()));
                }
                if (!oldAmpqpEndpoint.equals(newAmpqpEndpoint)) {
                    valueUpdates.add(new ValueUpdate(endpointStr, oldAMPServer.getEndpoint(), newAMPServer.getEndpoint()));
                }                auditEntityChanges = new ArrayList<>();
                // The value updates fill the update slot of EntityUpdate, while for new servers
                // the additions go in the next slot instead.
                EntityUpdate entityUpdate = new EntityUpdate(oldAMPServer.getUuid(), AMPServer.class.getSimpleName().toLowerCase(), oldAMPServer.getName(), null, null, valueUpdates, null, null, null);
                auditEntityChanges.add(new AuditEntityChange(entityUpdate));
                ampServerEvent.setEntityChanges(auditEntityChanges);
                auditService.log(ampServerEvent);

            }
        }
        // New servers record every field as an addition, including null AMQP values and the uuid
        // under the key id.
        if (newAmpServerList != null && newAmpServerList.size() != 0) {
            for (AMPServer ampServer : newAmpServerList) {
                AuditEntityUpdateEvent ampServerEvent = new AuditEntityUpdateEvent("SYSTEM", "SYSTEM", AMPServer.class.getSimpleName().toLowerCase(), ampServer.getUuid(), ampServer.getName());
                List<ValueAdd> valueAdds = new ArrayList<>();
                valueAdds.add(new ValueAdd("hostName", ampServer.getHostName()));
                valueAdds.add(new ValueAdd("name", ampServer.getName()));
                valueAdds.add(new ValueAdd("cloudType", ampServer.getCloudType().toString()));
                valueAdds.add(new ValueAdd("id", ampServer.getUuid()));
                valueAdds.add(new ValueAdd("amqpPort", ampServer.getAmqpPort()));
                valueAdds.add(new ValueAdd("amqpServer", ampServer.getAmqpServer()));
                valueAdds.add(new ValueAdd(endpointStr, ampServer.getEndpoint()));
                List<AuditEntityChange> auditEntityChanges = new ArrayList<>();
                EntityUpdate entityUpdate = new EntityUpdate(ampServer.getUuid(), AMPServer.class.getSimpleName().toLowerCase(), ampServer.getName(),
                        null, null, null, valueAdds, null, null);
                auditEntityChanges.add(new AuditEntityChange(entityUpdate));
                ampServerEvent.setEntityChanges(auditEntityChanges);
                auditService.log(ampServerEvent);
            }
        }
    }
}
