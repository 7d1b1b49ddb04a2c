/*
 * Runs a connectivity test against one ISE server, or two when a secondary is given, through the
 * ADI test helper, and returns the test entity filled with status codes, messages and the helper's
 * log. createEntity loads the device certificate and key and the pxGrid and MNT CA certificates by
 * UUID, decrypts them and writes them to temporary files. It then re-encrypts the key file in
 * place with a random passphrase via openssl and builds a username from the hostname, serial
 * number and a certificate hash. Each helper run yields a 0/1 code parsed from its output, and its
 * results file is appended to the log. A finally block blanks the request's server and certificate
 * fields and deletes the results file and the temporary files, whether or not the test finished.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.TestIdentityServicesEngineConnectivity;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.utils.ADIUtils;
import com.cisco.ngfw.onbox.utils.security.CertificateSanityTools;
import com.cisco.ngfw.onbox.utils.security.CertificateToolBox;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.cisco.ngfw.onbox.utils.security.FileUtil;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class TestIdentityServicesEngineConnectivityRepository extends OperationalEntityRepository<TestIdentityServicesEngineConnectivity> {

    private static Logger LOGGER = LoggerFactory.getLogger(TestIdentityServicesEngineConnectivityRepository.class);
    /**
     * Input and output are the same path, so the plaintext key file is overwritten with a
     * DES3-encrypted PEM key; the passphrase is read from stdin rather than from the argument
     * list.
     */
    private static final String CONVERT_PRIVATE_KEY_TO_PEM_FORMAT = "/usr/bin/openssl rsa -des3 -in %s -outform pem -out %s -passout stdin";
    private static final String ISE_CONFIG_TEST_USERNAME = "FT";
    private static final String ISE_CONFIG_TEST_VERSION = "2";
    private static final int ISE_CHARACTER_LIMIT = 50;
    private static final String ISE_CONFIG_TEST_PRIMARY = "Primary";
    private static final String ISE_CONFIG_TEST_SECONDARY = "Secondary";
    /**
     * Matches the first 0 or 1 that starts a word, e.g. in an output line "Result: 1" it yields
     * "1"; no other digit can be returned.
     */
    private static final String ISE_RETURN_CODE_REGEX = "\\b[0-1]";
    /**
     * Codes are kept as strings because they are compared with text parsed from the helper's
     * output.
     */
    private static final String ISE_CONFIG_TEST_SUCCEEDED = String.valueOf(0);
    private static final String ISE_CONFIG_TEST_FAILED = String.valueOf(1);

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected ADIUtils adiUtils;

    @Autowired
    protected ProcessTaskHelper processTaskHelper;

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    SerialNumberRepository serialNumberRepository;

    @Autowired
    CertificateSanityTools certificateSanityTools;

    /**
     * Bounds only the openssl key conversion; the ISE test runs use the ADI realm test timeout
     * instead.
     */
    @Value("${certificate.timeout}")
    private long TIMEOUT_IN_SECONDS;


    /**
     * Reading a test result back is not supported: this always throws, and a test is run only
     * through createEntity.
     */
    @Override
    public TestIdentityServicesEngineConnectivity getEntity(String uuid, RepositoryParam<?> param) {
        LOGGER.error("Invalid operation. Attempting get on TestIdentityServicesEngineConnectivity");
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * All three certificates are looked up and staged before anything external runs, so a missing
     * certificate fails with its own message key before any command executes. The same entity
     * object is updated and returned, and on any exception the finally block still blanks its
     * inputs and removes the files.
     */
    @Override
    public TestIdentityServicesEngineConnectivity createEntity(@NotNull Class<TestIdentityServicesEngineConnectivity> entityClass, @NotNull TestIdentityServicesEngineConnectivity newObject, @NotNull RepositoryParam param) {

        TestIdentityServicesEngineConnectivity testIdentityServicesEngineConnectivityEntity = newObject;
        File ftdCertificateFile = null;
        File ftdKeyFile = null;
        File pxGridCertificateFile = null;
        File mntCertificateFile = null;

        try {

            InternalCertificate ftdCert = (InternalCertificate) configurationEntityRepository.getObjectByUuid(InternalCertificate.class, testIdentityServicesEngineConnectivityEntity.getFtdCertificateUUID(), param);
            if (ftdCert == null) {
                LOGGER.error("The ftd certificate was not found");
                throw new ApplicationException("VAL.ftdCertNotFound");
            }

            // Key and certificate are stored encrypted; they are decrypted here only to be written
            // to disk for the external tools.
            String ftdUnencryptedKey = EncryptionUtil.decrypt(ftdCert.getPrivateKey().getEncryptedString());
            String ftdCertString = EncryptionUtil.decrypt(ftdCert.getCert().getEncryptedString());

            // Checked before any file is written, so an invalid device certificate leaves no
            // temporary files behind.
            if (!CertificateToolBox.verifyInternalCertificate(ftdCertString)) {
                throw new ApplicationException("VAL.internalCertValidationError");
            }

            ftdKeyFile = adiUtils.writeCertificateToFile(ftdUnencryptedKey, "ftd_key");
            ftdCertificateFile = adiUtils.writeCertificateToFile(ftdCertString, "ftd_cert");

            //Get the PxGrid Cert
            ExternalCACertificate pxGridCert = (ExternalCACertificate) configurationEntityRepository.getObjectByUuid(ExternalCACertificate.class, testIdentityServicesEngineConnectivityEntity.getPxGridCertificateUUID(), param);
            if (pxGridCert == null) {
                LOGGER.error("The pxGrid certificate was not found");
                throw new ApplicationException("VAL.pxGridCertNotFound");
            }

            String pxGridCertString = EncryptionUtil.decrypt(pxGridCert.getCert().getEncryptedString());
            pxGridCertificateFile = adiUtils.writeCertificateToFile(pxGridCertString, "pxGrid_cert");

            //Get the MNT Cert
            ExternalCACertificate mntCert = (ExternalCACertificate) configurationEntityRepository.getObjectByUuid(ExternalCACertificate.class, testIdentityServicesEngineConnectivityEntity.getMntCertificateUUID(), param);
            if (mntCert == null) {
                LOGGER.error("The MNT certificate was not found");
                throw new ApplicationException("VAL.mntCertNotFound");
            }

            String mntCertString = EncryptionUtil.decrypt(mntCert.getCert().getEncryptedString());
            mntCertificateFile = adiUtils.writeCertificateToFile(mntCertString, "mnt_cert");

            // Twenty characters drawn from a SecureRandom, not limited to letters or digits; the
            // same value goes on stdin to openssl here and to each helper run, which needs it to
            // read the encrypted key.
            String ftdKeyFilePass = RandomStringUtils.random(20, 0, 0, false, false, null, new SecureRandom());
            //Convert private key to PEM format-encrypted
            String ftdEncryptPrivateKeyCommand = String.format(CONVERT_PRIVATE_KEY_TO_PEM_FORMAT, ftdKeyFile.getPath(), ftdKeyFile.getPath());
            // The command is split on spaces into an argument array, so no shell parses it.
            ProcessResponse prFtdEncryptedPrivateKey = processTaskHelper.executeWithTimeoutAndStdin(ftdEncryptPrivateKeyCommand.split(" "), TIMEOUT_IN_SECONDS, true, ftdKeyFilePass);
            if (prFtdEncryptedPrivateKey.getExitCode() != 0) {
                LOGGER.error("There was an error encrypting the ftd certificate, {}", Arrays.toString(prFtdEncryptedPrivateKey.getResult().toArray()));
                throw new ApplicationException("CRYPTO.cryptoFtdKeyFailure");
            }


            // Built once and reused for both servers, so both tests present the same identity.
            String username = createUsernameForISEConfigTest(ftdCertString, param);
            String[] testIseConnection = adiUtils.createAdiIseTestHelpCommand(username, testIdentityServicesEngineConnectivityEntity.getPrimaryIseServer(), ftdCertificateFile.getPath(), ftdKeyFile.getPath(), mntCertificateFile.getPath(), pxGridCertificateFile.getPath(), testIdentityServicesEngineConnectivityEntity.getSubscribeToSessionDirectoryTopic(), testIdentityServicesEngineConnectivityEntity.getSubscribeToSxpTopic());
            // The primary test must run before the secondary one, because the secondary step
            // appends to the log this call starts.
            testIdentityServicesEngineConnectivityEntity = testIseConnectivityPrimary(testIdentityServicesEngineConnectivityEntity, testIseConnection, ftdKeyFilePass);

            if (testIdentityServicesEngineConnectivityEntity.getSecondaryIseServer() != null) {
                String[] testIseConnectionSecondary = adiUtils.createAdiIseTestHelpCommand(username, testIdentityServicesEngineConnectivityEntity.getSecondaryIseServer(), ftdCertificateFile.getPath(), ftdKeyFile.getPath(), mntCertificateFile.getPath(), pxGridCertificateFile.getPath(), testIdentityServicesEngineConnectivityEntity.getSubscribeToSessionDirectoryTopic(), testIdentityServicesEngineConnectivityEntity.getSubscribeToSxpTopic());
                testIdentityServicesEngineConnectivityEntity = testIseConnectivitySecondary(testIdentityServicesEngineConnectivityEntity, testIseConnectionSecondary, ftdKeyFilePass);
            }

            // Overall status fails only when neither server returned "0": primary "1" with
            // secondary "0" gives "0", primary "0" with no secondary run gives "0", and both "1"
            // gives "1".
            testIdentityServicesEngineConnectivityEntity.setStatusCode((!ISE_CONFIG_TEST_SUCCEEDED.equals(testIdentityServicesEngineConnectivityEntity.getPrimaryStatusCode()) && !ISE_CONFIG_TEST_SUCCEEDED.equals(testIdentityServicesEngineConnectivityEntity.getSecondaryStatusCode())) ? ISE_CONFIG_TEST_FAILED : ISE_CONFIG_TEST_SUCCEEDED);
            // The message follows the secondary result when it succeeded and the primary's
            // otherwise, so a failed primary with a passing secondary reports the success text.
            testIdentityServicesEngineConnectivityEntity.setStatusMessage(ISE_CONFIG_TEST_SUCCEEDED.equals(testIdentityServicesEngineConnectivityEntity.getSecondaryStatusCode()) ? testIdentityServicesEngineConnectivityEntity.getSecondaryStatusMessage() : testIdentityServicesEngineConnectivityEntity.getPrimaryStatusMessage());
        } finally {
            // Runs on success and failure alike, so server addresses and certificate UUIDs are
            // blanked before the entity is returned.
            clearAllFieldsFromObject(testIdentityServicesEngineConnectivityEntity);
            // Files not yet written when an exception occurred are still null here and are passed
            // to safeDelete as they are.
            List<File> cleanFiles = new ArrayList<>();
            cleanFiles.add(ftdCertificateFile);
            cleanFiles.add(ftdKeyFile);
            cleanFiles.add(pxGridCertificateFile);
            cleanFiles.add(mntCertificateFile);
            adiUtils.deleteIseConfigTestResultsFile();

            for (int i = 0; i < cleanFiles.size(); i++) {
                FileUtil.safeDelete(cleanFiles.get(i));
            }
        }
        return testIdentityServicesEngineConnectivityEntity;
    }

    private TestIdentityServicesEngineConnectivity testIseConnectivityPrimary(@NotNull TestIdentityServicesEngineConnectivity testIdentityServicesEngineConnectivityEntity, String[] testIseConnection, String ftdKeyFilePass) {
        // The status is read from the second line of the helper's output (index 1); if the output
        // holds fewer than two lines, get throws.
        ProcessResponse processResponse = processTaskHelper.executeWithTimeoutAndStdin(testIseConnection, adiUtils.realmTestConnectionTimeout, true, ftdKeyFilePass);
        String statusCode = getResponseCode(processResponse.getResult().get(1));
        testIdentityServicesEngineConnectivityEntity.setPrimaryStatusCode(statusCode);
        testIdentityServicesEngineConnectivityEntity.setPrimaryStatusMessage(getResponseStatus(statusCode));
        String iseLogMessage = "Primary:\n";
        // Starts the log afresh, replacing any log text the request carried, with a "Primary:"
        // header followed by the results file from this run.
        testIdentityServicesEngineConnectivityEntity.setIseLogMessage(iseLogMessage + getIseConfigTestResultsFile());
        return testIdentityServicesEngineConnectivityEntity;
    }

    private TestIdentityServicesEngineConnectivity testIseConnectivitySecondary(@NotNull TestIdentityServicesEngineConnectivity testIdentityServicesEngineConnectivityEntity, String[] testIseConnectionSecondary, String ftdKeyFilePass) {
        ProcessResponse processResponseSecondary = processTaskHelper.executeWithTimeoutAndStdin(testIseConnectionSecondary, adiUtils.realmTestConnectionTimeout, true, ftdKeyFilePass);
        String statusCodeSecondary = getResponseCode(processResponseSecondary.getResult().get(1));
        testIdentityServicesEngineConnectivityEntity.setSecondaryStatusCode(statusCodeSecondary);
        testIdentityServicesEngineConnectivityEntity.setSecondaryStatusMessage(getResponseStatus(statusCodeSecondary));
        // Appends after the primary log, giving "Primary:\n<first results>\nSecondary:\n<second
        // results>".
        String iseLogMessage = testIdentityServicesEngineConnectivityEntity.getIseLogMessage();
        iseLogMessage += "\nSecondary:\n";
        testIdentityServicesEngineConnectivityEntity.setIseLogMessage(iseLogMessage + getIseConfigTestResultsFile());
        return testIdentityServicesEngineConnectivityEntity;
    }

    /**
     * Reads the results file the helper run just left; a read failure aborts the whole test with a
     * parse-error message key, while createEntity's cleanup still runs.
     */
    private String getIseConfigTestResultsFile() {
        String iseConfigTestResults = "";
        try {
            iseConfigTestResults = FileUtils.readFileToString(adiUtils.getIseConfigTestResultsFile());
            return iseConfigTestResults;
        } catch (IOException e) {
            LOGGER.error("Unable to parse test output from iseConfigTest!");
            throw new ApplicationException("VAL.unableToParseIseConfigTestOutput");
        }
    }

    /**
     * The username is "FT-<hostname>-2<serial><first 8 hex digits of the certificate's MD5>",
     * capped at 50 characters. With a 30-character hostname and an 11-character serial the length
     * is 3+30+1+1+11+8 = 54, so 4 characters are cut from the hostname's end, giving exactly 50.
     */
    private String createUsernameForISEConfigTest(String ftdCert, RepositoryParam param) {
        String serialNumber = serialNumberRepository.getSerialNumber();
        // The hash ties the username to this device certificate; eight hex digits are kept.
        String md5Hex = DigestUtils.md5DigestAsHex(ftdCert.getBytes()).substring(0 , 8);
        //Get hostname
        EntityList<DeviceHostname> deviceList = configurationEntityRepository.getAll(DeviceHostname.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, param);
        String hostname = "";

        // If several hostname entries are returned, the last one iterated wins; with none, the
        // test cannot start and fails with a general error.
        if (null != deviceList && deviceList.getCount() > 0) {
            for(DeviceHostname d : deviceList.getEntities()){
                hostname = d.getHostname();
            }
            // Shorten the hostname so the whole username fits the ISE character limit
            int usernameLength = (ISE_CONFIG_TEST_USERNAME + "-" + hostname + "-" + ISE_CONFIG_TEST_VERSION + serialNumber + md5Hex).length();
            if (usernameLength > ISE_CHARACTER_LIMIT) {
                int index = usernameLength - ISE_CHARACTER_LIMIT;
                // When the hostname is too short to absorb the overflow it is left whole, and the
                // cut in the next step trims the end of the hash instead.
                if (hostname.length() > index) {
                    hostname = hostname.substring(0, hostname.length() - index);
                }
            }

            String username = ISE_CONFIG_TEST_USERNAME + "-" + hostname + "-" + ISE_CONFIG_TEST_VERSION + serialNumber + md5Hex;
            username = username.substring(0, Math.min(username.length(), ISE_CHARACTER_LIMIT));
            return username;
        } else {
            LOGGER.error("No valid hostname found!");
            throw new ApplicationException("GENERAL.unknownError");
        }
    }


    /**
     * Blanks the server addresses and certificate UUIDs so they are not echoed back in the
     * response.
     */
    private void clearAllFieldsFromObject(TestIdentityServicesEngineConnectivity object) {
        object.setPrimaryIseServer("");
        object.setSecondaryIseServer("");
        object.setMntCertificateUUID("");
        object.setFtdCertificateUUID("");
        object.setPxGridCertificateUUID("");
        if (object.getSecondaryIseServer() == null) {
            object.setSecondaryStatusMessage("");
            object.setSecondaryStatusCode("");
        }
    }

    /**
     * Starts from "1", so output with no 0 or 1 counts as a failed test rather than raising an
     * error.
     */
    private String getResponseCode(String processResponse) {

        String statusCode = ISE_CONFIG_TEST_FAILED;
        Pattern pattern = Pattern.compile(ISE_RETURN_CODE_REGEX);
        Matcher matcher = pattern.matcher(processResponse);
        if (!matcher.find()) {
            LOGGER.error("Unable to parse response from adi_iseTestHelp correctly!");
        } else {
            statusCode = matcher.group();
        }

        return statusCode;
    }

    /**
     * Maps "0" and "1" to localized success and failure texts; any other code gets the
     * unknown-failure text.
     */
    private String getResponseStatus(String statusCode) {
        String statusMessage = new MessageData("VAL.adiCliTestUnknownFailure").getMessage();

        if (ISE_CONFIG_TEST_SUCCEEDED.equals(statusCode)) {
            statusMessage = new MessageData("VAL.adiCliTestSucceeded").getMessage();
        } else if (ISE_CONFIG_TEST_FAILED.equals(statusCode)) {
            statusMessage = new MessageData("VAL.adiCliTestFailed").getMessage();
        }

        return statusMessage;
    }
}
