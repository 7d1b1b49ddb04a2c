/*
 * Runs an on-demand connectivity test for a directory (LDAP/AD) realm along two paths and records
 * both results on the same TestDirectory. createEntity first fills in a masked password from the
 * stored realm, then checks prerequisites and runs a temporary aaa-server test on Lina through the
 * config dispatcher, then runs an ADI CLI LDAP bind as a subprocess. The Lina path shares state
 * across calls: resolvedIP is written by the prerequisite check and read when the CLI lines are
 * built, so those two must run in that order. Afterwards the credentials and connection details
 * are cleared from the object that is returned.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.EncryptionProtocol;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.models.TestDirectory;
import com.cisco.ngfw.onbox.utils.ADIUtils;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.cisco.ngfw.onbox.utils.RealmServerUtils;
import com.cisco.ngfw.onbox.utils.cd.ConfigDispatcherCommunicatorUtil;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressRangeAndPoolUtils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeoutException;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class TestDirectoryRepository extends OperationalEntityRepository<TestDirectory> {
    /**
     * Shared by all instances because it is static.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(TestDirectoryRepository.class);

    @Autowired
    protected ConfigDispatcherCommunicator configDispatcherCommunicator;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected DeploymentRepository deploymentRepository;

    @Autowired
    protected ADIUtils adiUtils;

    @Autowired
    protected ProcessTaskHelper processTaskHelper;

    /**
     * The Lina parsing looks for these substrings in each line of the test command output. Any of
     * the first three counts as reaching the server.
     */
    private static final String TEST_COMMAND_OUTPUT_AUTHENTICATION_SUCCESSFUL = "INFO: Authentication Successful";
    private static final String TEST_COMMAND_OUTPUT_AUTHENTICATION_REJECTED_UNSPECIFIED = "ERROR: Authentication Rejected: Unspecified";
    private static final String TEST_COMMAND_OUTPUT_AUTHENTICATION_REJECTED_INVALID_PASSWORD = "ERROR: Authentication Rejected: Invalid password";

    /**
     * Returned unchanged as the Lina status message, so it gives status code 1.
     */
    private static final String TEST_COMMAND_OUTPUT_AAA_SERVER_NOT_RESPONDING = "ERROR: Authentication Server not responding";

    /**
     * testADRealmConnectivityWithLina sets Lina status code 0 only when the final message contains
     * this text.
     */
    private static final String LINA_CONNECTION_SUCCESSFUL = "Connection Successful";

    /**
     * Timeout passed both to the Lina test command run and to the checksum reads.
     */
    private static final Long LINA_COMMANDS_TIMEOUT = 120000L;

    private static final long DEFAULT_LOCK_TIMEOUT = 5000;

    /**
     * Status codes "0" to "3", compared with the first line of the ADI CLI output in
     * getResponseStatus.
     */
    public static String REALM_TEST_SUCCEEDED = String.valueOf(0);
    public static String REALM_TEST_FAILED = String.valueOf(1);
    public static String REALM_TEST_TIMEOUT = String.valueOf(2);
    public static String REALM_TEST_CANNOT_REACHMQ = String.valueOf(3);
    /**
     * Encryption names passed to the ADI bind command. PLAIN also marks the case where no
     * certificate is loaded.
     */
    private static String STARTTLS = "starttls";
    private static String LDAPS = "ldaps";
    private static String PLAIN = "plain";
    private static final String TEST = "test";
    /**
     * Static, so the temporary group name is shared by every instance. Each generateCliLines call
     * overwrites it.
     */
    private static String serverGroup = null;
    private final RepositoryParam param = new RepositoryParam().userName("system-user");
    /**
     * Static flag set by compareChecksumUpdateNeeded before the Lina test and read right after it.
     */
    private static boolean updateChecksumOnNeo4j = false;
    /**
     * Holds the IP that the hostname resolved to, or null when the hostname is already an IP or
     * the last prerequisite check failed. generateCliLines uses it in place of the hostname.
     */
    private String resolvedIP = null;

    @Override
    public TestDirectory getEntity(String uuid, RepositoryParam<?> param) {
        LOGGER.error("Invalid operation. Attempting get on TestDirectory");
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public TestDirectory createEntity(@NotNull Class<TestDirectory> entityClass, @NotNull TestDirectory nwObject, @NotNull RepositoryParam param) {
        // The masked password "*********" together with a realm UUID means the caller is testing
        // an existing realm without retyping its password, so the stored encrypted password is
        // decrypted and used. If the realm is not found, the mask stays in place as the password.
        TestDirectory testDirectoryEntity = nwObject;
        if (!StringUtils.isBlank(testDirectoryEntity.getRealmUUID()) && "*********".equals(testDirectoryEntity.getDirectoryPassword())) {
            LDAPRealm realmObj = null;
            realmObj = configurationEntityRepository.getObjectByUuid(LDAPRealm.class, testDirectoryEntity.getRealmUUID(), param);
            if ( null != realmObj) {
                String password = EncryptionUtil.decrypt(realmObj.getDirPassword().getEncryptedString());
                testDirectoryEntity.setDirectoryPassword(password);
            }
        }
        // The Lina test runs before the ADI bind. The bind's finally block clears the hostname,
        // credentials and other fields, so the Lina test must come first.
        testDirectoryEntity = testADRealmConnectivityWithLina(testDirectoryEntity);
        adiTestDirectoryBind(testDirectoryEntity, param);
        return testDirectoryEntity;
    }

    /**
     * Sets the Lina status message and code on the given object and returns the same instance. A
     * failed prerequisite skips the Lina call and uses its validation message as the status.
     */
    public TestDirectory testADRealmConnectivityWithLina(TestDirectory testDirectory) {
        String connectionStatus = validateLinaConnectivityPrerequisites(testDirectory);
        if (null == connectionStatus) { // prerequisites passed
            // The checksum comparison happens before the test commands, which add and then remove
            // a server group on Lina. When it returns true, the stored checksum is refreshed from
            // Lina afterwards.
            updateChecksumOnNeo4j = compareChecksumUpdateNeeded();
            connectionStatus = testConnectionWithLina(testDirectory);
            if (updateChecksumOnNeo4j) {
                updateChecksumOnNeo4j();
            }
        }

        testDirectory.setLinaStatusMessage(connectionStatus);
        // Example: a rejected password still returns "Connection Successful" from
        // testConnectionWithLina, so the code is 0. "ERROR: Authentication Server not responding"
        // gives 1.
        if (connectionStatus.contains(LINA_CONNECTION_SUCCESSFUL)) {
            testDirectory.setLinaStatusCode(0);
        } else {
            testDirectory.setLinaStatusCode(1);
        }

        return testDirectory;
    }

    /**
     * Runs the ADI CLI LDAP bind as a subprocess, with the password fed on stdin rather than in
     * the argument array. The first output line is stored as the status code and mapped to a
     * message.
     */
    public void adiTestDirectoryBind(TestDirectory testDirectory, RepositoryParam param) {
        String encryptionProtocol = null;
        EncryptionProtocol protocol = testDirectory.getProtocol();
        // A null protocol, or any value other than STARTTLS or LDAPS, falls back to plain.
        if (EncryptionProtocol.STARTTLS == protocol) {
            encryptionProtocol = STARTTLS;
        } else if (EncryptionProtocol.LDAPS == protocol) {
            encryptionProtocol = LDAPS;
        } else if (EncryptionProtocol.NONE == protocol) {
            encryptionProtocol = PLAIN;
        } else {
            encryptionProtocol = PLAIN;
        }

        File certificateFile = null;
        try {
            String certificateFilePath = null;
            // A CA certificate is written to a temp file only for an encrypted protocol with a
            // non-empty certificate UUID. Otherwise the bind command gets a null certificate path.
            if (!PLAIN.equals(encryptionProtocol) && (testDirectory.getSslCertUUID()!= null && !testDirectory.getSslCertUUID().isEmpty())) {
                ExternalCACertificate externalCACertificate = configurationEntityRepository.getObjectByUuid(
                        ExternalCACertificate.class, testDirectory.getSslCertUUID(), param);
                String certString = EncryptionUtil.decrypt(externalCACertificate.getCert().getEncryptedString());
                certificateFile = adiUtils.writeCertificateToFile(certString);
                certificateFilePath = certificateFile.getPath();
            }

            String testLdapBindCommand[] = adiUtils.createAdiCliTestLdapBindCmd(testDirectory.getHostname(),String.valueOf(testDirectory.getPort()),
                    testDirectory.getDirectoryUsername(), encryptionProtocol, certificateFilePath);
            ProcessResponse processResponse = processTaskHelper.executeWithTimeoutAndStdin(testLdapBindCommand,
                    adiUtils.realmTestConnectionTimeout, true, testDirectory.getDirectoryPassword());

            // The first result line is taken as the status code, for example "0" for success or
            // "2" for timeout.
            String statusCode = processResponse.getResult().get(0);
            String statusMessage = getResponseStatus(statusCode);
            testDirectory.setStatusCode(statusCode);
            testDirectory.setStatusMessage(statusMessage);
        } finally {
            // Runs even when the bind throws, so the password and connection details never stay on
            // the object. The certificate file is added to the cleanup list even when none was
            // written.
            clearAllFieldsFromObject(testDirectory);
            List<File> cleanFiles = new ArrayList<File>();
            cleanFiles.add(certificateFile);
            adiUtils.cleanAllTempFiles(cleanFiles);
        }
    }

    /**
     * Blanks every connection and credential field so that only the status fields are returned to
     * the caller. The protocol is set to null and the port to 0.
     */
    private void clearAllFieldsFromObject(TestDirectory object) {
        object.setProtocol(null);
        object.setRealmUUID("");
        object.setHostname("");
        object.setSslCertString("");
        object.setDirectoryPassword("");
        object.setDirectoryUsername("");
        object.setSslCertString("");
        object.setSslCertUUID("");
        object.setPort(0);
        object.setBaseDN("");
    }


    /**
     * Maps the ADI status code to a localized message and defaults to unknown failure. Example:
     * "3" gives the cannot-reach-MQ message, while "7" or null give the unknown-failure message.
     */
    private String getResponseStatus(String statusCode) {
        String statusMessage = new MessageData("VAL.adiCliTestUnknownFailure").getMessage();
        if (REALM_TEST_SUCCEEDED.equals(statusCode)) {
            statusMessage = new MessageData("VAL.adiCliTestSucceeded").getMessage();
        } else if (REALM_TEST_FAILED.equals(statusCode)) {
            statusMessage = new MessageData("VAL.adiCliTestFailed").getMessage();
        } else if (REALM_TEST_TIMEOUT.equals(statusCode)) {
            statusMessage = new MessageData("VAL.adiCliTestTimedout").getMessage();
        } else if (REALM_TEST_CANNOT_REACHMQ.equals(statusCode)) {
            statusMessage = new MessageData("VAL.adiCliTestCannotReachMQ").getMessage();
        }
        return statusMessage;
    }

    /**
     * Returns null when the Lina test may proceed, or otherwise the validation message that
     * becomes the Lina status. The protocol must not be null, because toString is called on it.
     */
    private String validateLinaConnectivityPrerequisites(TestDirectory testDirectoryEntity) {
        // STARTTLS is rejected outright for the Lina test, although the ADI bind still tries it.
        if (EncryptionProtocol.STARTTLS.toString().equalsIgnoreCase(testDirectoryEntity.getProtocol().toString())) {
            return new MessageData("VAL.AnyConnRealmEncryptionTypeNotSupported").getMessage();
        }

        if (EncryptionProtocol.LDAPS.toString().equalsIgnoreCase(testDirectoryEntity.getProtocol().toString())
                && StringUtils.isBlank(testDirectoryEntity.getSslCertUUID())) {
            return new MessageData("VAL.identityRealmNullEncryptionCert").getMessage();
        }
        String hostname = testDirectoryEntity.getHostname();
        // The field is reset first so that a value from an earlier call is never used for this
        // hostname.
        resolvedIP = null;
        try {
            // Only a non-IP hostname is resolved through DNS. A null result is turned into
            // UnknownHostException so that it follows the same error path as a failed lookup.
            if (!IPAddress.isLegalIPAddress(hostname)) {
                resolvedIP = IPAddressRangeAndPoolUtils.resolveHostnameToIP(hostname);
                if (null == resolvedIP) {
                    LOGGER.warn("Realm Test Button : resolvedIP is null");
                    throw new UnknownHostException("Unknown error");
                }
                LOGGER.info("Realm Test Button : DNS resolved the hostname to IP (hostname:IP) -- (" + hostname + ":" + resolvedIP + ")");
            } else {
                LOGGER.info("Realm Test Button : hostname is a legal IP address");
                resolvedIP = null;
            }
        } catch (UnknownHostException | SecurityException ex) {
            LOGGER.error("VAL.linaUnableToResolveHostname", hostname, ex.getMessage());
            return new MessageData("VAL.linaUnableToResolveHostname", new String[]{hostname}).getMessage();
        }

        return null;
    }

    /**
     * Sends all CLI lines in one Lina call, then scans each response line by line. It returns at
     * the first line matching a known success, rejection or not-responding text.
     */
    private String testConnectionWithLina(TestDirectory testDirectory) {
        List<String> cliLines = generateCliLines(testDirectory);

        try {
            // The STOP error action halts at the first failing command. The lines are run as SHOW
            // commands with MERGE.
            List<LinaCommandResponse> linaCommandResponseList = configDispatcherCommunicator.runLinaCommand(
                    ConfigDispatcherCommunicator.LinaCommandType.SHOW, ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                    ConfigDispatcherCommunicator.LinaCommandErrorAction.STOP, cliLines, LINA_COMMANDS_TIMEOUT);
            LOGGER.debug("Response from lina after deploying test realm cli");
            for (LinaCommandResponse cmdRes : linaCommandResponseList) {
                LOGGER.info(cmdRes.getResponse());

                try (Scanner scanner = new Scanner(cmdRes.getResponse())) {
                    // looking for one of the success/failure output messages from lina
                    String line = null;
                    while (scanner.hasNext()) {
                        line = scanner.nextLine();
                        LOGGER.debug(line);
                        if (line.contains(TEST_COMMAND_OUTPUT_AUTHENTICATION_SUCCESSFUL)
                                || line.contains(TEST_COMMAND_OUTPUT_AUTHENTICATION_REJECTED_INVALID_PASSWORD)
                                || line.contains(TEST_COMMAND_OUTPUT_AUTHENTICATION_REJECTED_UNSPECIFIED)
                                ) {
                            if (line.contains(TEST_COMMAND_OUTPUT_AUTHENTICATION_SUCCESSFUL)) {
                                LOGGER.info("Response from Lina-AD Server connectivity: " + line);
                            } else {
                                LOGGER.error("Response from Lina-AD Server connectivity: " + line);
                            }
                            // Rejections still count as connected, because Lina reached the server
                            // and got an answer. Only credential checking failed.
                            return LINA_CONNECTION_SUCCESSFUL;
                        } else if(line.contains(TEST_COMMAND_OUTPUT_AAA_SERVER_NOT_RESPONDING)) {
                           LOGGER.error("Response from Lina-AD Server connectivity: " + line);
                           return TEST_COMMAND_OUTPUT_AAA_SERVER_NOT_RESPONDING;
                        }
                    }
                } catch (IllegalStateException ie) {
                    LOGGER.error("Error in parsing lina aaa-server test command response: " + ie.getLocalizedMessage());
                    return new MessageData("VAL.linaAAAServerTestConnectionInternalError").getMessage();
                }
            }
        } catch (TimeoutException e) {
            LOGGER.error("Response timed out while testing AAA server connection on lina.");
            return new MessageData("VAL.linaResponseTimedOut").getMessage();
        }

        // Looping over response list from multiple calls, no success response from Lina found i.e. something went wrong
        LOGGER.error("Something went wrong, look back for more logs");
        return new MessageData("VAL.linaAAAServerTestConnectionInternalError").getMessage();
    }

    /**
     * The format arguments, in order, are the group name, the host, the quoted username and the
     * quoted password.
     */
    private static final String TEST_AAA_SERVER_CONNECTIVITY_CLI = "test aaa-server authentication %s host %s username %s password %s";

    private void logDeployingCli(List<String> cliLines) {
        LOGGER.info("Deploying following lines to lina for testing realm server connectivity with Lina");
        for (String cliLine : cliLines) {
            // To avoid password and username to be printed on console
            if (cliLine.contains("ldap-login-password %s")) {
                LOGGER.info(String.format("ldap-login-password %s*********"));
            } else if (cliLine.contains("ldap-login-dn %s")) {
                LOGGER.info(String.format("ldap-login-dn %s*********"));
            } else if (cliLine.contains("ldap-base-dn %s")) {
                LOGGER.info(String.format("ldap-base-dn %s*********"));
            } else if (cliLine.contains(TEST_AAA_SERVER_CONNECTIVITY_CLI)) {
                String tempStr = cliLine;
                tempStr = tempStr.substring(0, tempStr.indexOf("username ") + "username ".length());
                LOGGER.info(tempStr + "*********" + " password " + "*********");
            } else {
                LOGGER.info(cliLine);
            }
        }
    }

    /**
     * Builds a temporary LDAP aaa-server group, runs the authentication test against it and then
     * removes the group, all in one command list. validateLinaConnectivityPrerequisites must run
     * first so that resolvedIP matches this hostname.
     */
    public List<String> generateCliLines(TestDirectory testDirectory) {
        List<String> cliLines = new ArrayList<>();

        String hostname = testDirectory.getHostname();
        String dirUName = testDirectory.getDirectoryUsername();
        // Example: at epoch millisecond 5000 the group would be named "test5000". A fresh name is
        // made on each call.
        serverGroup = calculateTempServerGrpName();
        cliLines.add(String.format("aaa-server %s protocol ldap", serverGroup));
        cliLines.add(String.format("aaa-server %s host %s", serverGroup, null != resolvedIP ? resolvedIP : hostname));
        cliLines.add(String.format("server-port %s", testDirectory.getPort()));
        cliLines.add(String.format("ldap-base-dn %s", RealmServerUtils.addDoubleQuotes(testDirectory.getBaseDN())));
        cliLines.add(String.format("ldap-scope subtree"));
        cliLines.add(String.format("ldap-login-password %s", RealmServerUtils.addDoubleQuotes(testDirectory.getDirectoryPassword())));
        cliLines.add(String.format("ldap-login-dn %s", RealmServerUtils.addDoubleQuotes(dirUName)));
        // LDAPS adds an SSL line before the test command. The protocol must not be null here.
        if (testDirectory.getProtocol().equals(EncryptionProtocol.LDAPS)) {
            cliLines.add("ldap-over-ssl enable");
        }

        // For the test command the username is passed through parseDirUserName, while the
        // ldap-login-dn line uses the full value.
        cliLines.add(String.format(TEST_AAA_SERVER_CONNECTIVITY_CLI, serverGroup, null != resolvedIP ? resolvedIP : hostname, RealmServerUtils.addDoubleQuotes(RealmServerUtils.parseDirUserName(dirUName)), RealmServerUtils.addDoubleQuotes(testDirectory.getDirectoryPassword())));
        // Removing the group last leaves no test server group in the Lina configuration.
        cliLines.add(String.format("no aaa-server %s protocol ldap", serverGroup));
        return cliLines;
    }

    /**
     * The name is "test" followed by the current epoch milliseconds.
     */
    private static String calculateTempServerGrpName() {
        return TEST + System.currentTimeMillis();
    }

    @Transactional(propagation = Propagation.MANDATORY)
    private void updateChecksumOnNeo4j() {
        try {
            String checksumFromLina = ConfigDispatcherCommunicatorUtil.getConfigChecksumFromLina(
                    configDispatcherCommunicator, LINA_COMMANDS_TIMEOUT);
            DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
            deploymentInfo.setLastDeployedConfigChecksum(checksumFromLina);
            deploymentRepository.updateDeploymentInfo(deploymentInfo);
            LOGGER.info("Neo4j DeploymentInfo object successfully updated to latest checksum from Lina");
        } catch (TimeoutException e) {
            LOGGER.error("Timeout exception occured while getting checksum from Lina, " +
                    "could not sync Neo4j checksum with the latest checksum from Lina");
        }
    }

    @Transactional(propagation = Propagation.MANDATORY)
    private boolean compareChecksumUpdateNeeded() {
        String checksumFromLina = null;
        try {
            checksumFromLina = ConfigDispatcherCommunicatorUtil.getConfigChecksumFromLina(
                    configDispatcherCommunicator, LINA_COMMANDS_TIMEOUT);
        } catch (TimeoutException e) {
            LOGGER.error("Failed to get config checksum from config-dispatcher", e);
        }
        LOGGER.debug("Checksum from lina : " + checksumFromLina);

        boolean updateNeeded = false;
        // get the DeploymentInfo object and compare the checksum
        final String checksumFromNeo4j = deploymentRepository.getDeploymentInfo().getLastDeployedConfigChecksum();
        LOGGER.debug("Checksum from neo4j : " + checksumFromNeo4j);

        if (null != checksumFromLina) {
            updateNeeded = checksumFromLina.equals(checksumFromNeo4j);
        }
        LOGGER.info("Update of checksum between lina and neo4j needed : " + updateNeeded);
        return updateNeeded;
    }

}
