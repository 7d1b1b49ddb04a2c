/*
 * Runs a connectivity test from this device to a primary and, when one is given, a secondary ISE
 * server, and returns the status codes, messages and raw test output. createEntity loads the
 * device's internal certificate and two external CA certificates by UUID, decrypts them and writes
 * them to temporary files. It then protects the key file with a random passphrase through openssl,
 * derives a username, and runs the test command once per server. Each run reads the shared results
 * file into the log message. A finally block blanks the request's input fields and deletes the
 * results file and the temporary files even when a step throws. Reads of this entity are rejected.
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
import com.cisco.ngfw.onbox.utils.security.CertificateToolBox;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.cisco.ngfw.onbox.utils.security.RandomKeyGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.util.Strings;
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
public class TestIdentityServicesEngineConnectivityRepository
        extends OperationalEntityRepository<TestIdentityServicesEngineConnectivity> {

    private static Logger LOGGER = LoggerFactory.
            getLogger(TestIdentityServicesEngineConnectivityRepository.class);

    /**
     * The key file is both the input and the output, so the DES3-protected PEM key replaces the
     * plain key in place; -passout stdin makes openssl read the passphrase from standard input.
     */
    private static final String CONVERT_PRIVATE_KEY_TO_PEM_FORMAT
            = "/usr/bin/openssl rsa -des3 -in %s -outform pem -out %s -passout stdin";
    /**
     * Fixed prefix and version digit of the generated username, and its maximum length in
     * characters.
     */
    private static final String ISE_CONFIG_TEST_USERNAME = "FT";
    private static final String ISE_CONFIG_TEST_VERSION = "2";
    private static final int ISE_CHARACTER_LIMIT = 50;

    private static final String ISE_CONFIG_TEST_PRIMARY = "Primary";
    private static final String ISE_CONFIG_TEST_SECONDARY = "Secondary";
    /**
     * Codes the test command prints as the first line of its output; getResponseStatus maps each
     * one to a message key, and any other value to the unknown-failure message.
     */
    private static final String ISE_CONFIG_TEST_SUCCEEDED = String.valueOf(0);
    private static final String ISE_CONFIG_TEST_FAILED = String.valueOf(1);
    private static final String ISE_CONFIG_TEST_TIMEOUT = String.valueOf(2);
    private static final String ISE_CONFIG_TEST_CANNOT_REACHMQ = String.valueOf(3);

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

    /**
     * Timeout in seconds for the openssl key conversion only, read from the certificate.timeout
     * property; the test runs use adiUtils.realmTestConnectionTimeout instead.
     */
    @Value("${certificate.timeout}")
    private long TIMEOUT_IN_SECONDS;

    /**
     * This entity only supports create, so every get logs and throws GENERAL.unknownError.
     */
    @Override
    public TestIdentityServicesEngineConnectivity getEntity(String uuid, RepositoryParam<?> param) {
        LOGGER.error("Invalid operation. Attempting get on TestIdentityServicesEngineConnectivity");
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    public TestIdentityServicesEngineConnectivity createEntity(
            @NotNull Class<TestIdentityServicesEngineConnectivity> entityClass,
            @NotNull TestIdentityServicesEngineConnectivity newObject, @NotNull RepositoryParam param) {
        TestIdentityServicesEngineConnectivity testIdentityServicesEngineConnectivityEntity = newObject;

        // Declared outside the try so the finally block can delete whichever files were written; a
        // file whose step was never reached is still null here.
        File ftdCertificateFile = null;
        File ftdKeyFile = null;
        File pxGridCertificateFile = null;
        File mntCertificateFile = null;
        try {
            // Each of the three lookups throws its own VAL key when its UUID resolves to nothing,
            // so the caller can tell which certificate is missing.
            InternalCertificate ftdCert = configurationEntityRepository
                    .getObjectByUuid(InternalCertificate.class, testIdentityServicesEngineConnectivityEntity
                            .getFtdCertificateUUID(), param);
            if (ftdCert == null) {
                LOGGER.error("The ftd certificate was not found");
                throw new ApplicationException("VAL.ftdCertNotFound");
            }
            String ftdUnencryptedKey = EncryptionUtil.decrypt(ftdCert.getPrivateKey().getEncryptedString());
            String ftdCertString = EncryptionUtil.decrypt(ftdCert.getCert().getEncryptedString());
            // The decrypted certificate must pass internal verification before the key or
            // certificate is written to disk.
            if (!CertificateToolBox.verifyInternalCertificate(ftdCertString)) {
                throw new ApplicationException("VAL.internalCertValidationError");
            }

            ftdKeyFile = (adiUtils.writeCertificateToFile(ftdUnencryptedKey, "ftd_key"));
            ftdCertificateFile = adiUtils.writeCertificateToFile(ftdCertString, "ftd_cert");

            ExternalCACertificate pxGridCert = configurationEntityRepository
                    .getObjectByUuid(ExternalCACertificate.class, testIdentityServicesEngineConnectivityEntity
                    .getPxGridCertificateUUID(), param);
            if (pxGridCert == null) {
                LOGGER.error("The pxGrid certificate was not found");
                throw new ApplicationException("VAL.pxGridCertNotFound");
            }
            String pxGridCertString = EncryptionUtil.decrypt(pxGridCert.getCert().getEncryptedString());
            pxGridCertificateFile = adiUtils.writeCertificateToFile(pxGridCertString, "pxGrid_cert");

            ExternalCACertificate mntCert = configurationEntityRepository
                    .getObjectByUuid(ExternalCACertificate.class, testIdentityServicesEngineConnectivityEntity
                    .getMntCertificateUUID(), param);
            if (mntCert == null) {
                LOGGER.error("The MNT certificate was not found");
                throw new ApplicationException("VAL.mntCertNotFound");
            }
            String mntCertString = EncryptionUtil.decrypt(mntCert.getCert().getEncryptedString());
            mntCertificateFile = adiUtils.writeCertificateToFile(mntCertString, "mnt_cert");

            // randomly generate the password
            String ftdKeyFilePass = RandomKeyGenerator.generateKey(20);

            // encrypt the file with the password generated
            String ftdEncryptPrivateKeyCommand = String.format(
                    CONVERT_PRIVATE_KEY_TO_PEM_FORMAT,
                    ftdKeyFile.getPath(),
                    ftdKeyFile.getPath()
            );
            // The command is split on single spaces, so neither file path may contain a space; the
            // passphrase is written to stdin and is not part of the argument list.
            ProcessResponse prFtdEncryptedPrivateKey = processTaskHelper
                    .executeWithTimeoutAndStdin(
                            ftdEncryptPrivateKeyCommand.split(" "),
                            TIMEOUT_IN_SECONDS, true, ftdKeyFilePass
                    );

            // A non-zero exit logs the process output and aborts with CRYPTO.cryptoFtdKeyFailure;
            // the finally block still removes the files written so far.
            if (prFtdEncryptedPrivateKey.getExitCode() != 0) {
                LOGGER.error("There was an error encrypting the ftd certificate, {}",
                        Arrays.toString(
                                prFtdEncryptedPrivateKey.getResult().toArray()
                        )
                );
                throw new ApplicationException("CRYPTO.cryptoFtdKeyFailure");
            }

            // Computed once and shared by both server runs; it throws when no hostname entity
            // exists, before any test command runs.
            String username = createUsernameForISEConfigTest(ftdCertString, param);
            // The command receives the protected key file's path, and the matching passphrase is
            // passed on stdin when it runs.
            String[] testIseConnection = adiUtils.createAdiCliIseConfigTestCommand(
                    username,
                    testIdentityServicesEngineConnectivityEntity
                            .getPrimaryIseServer(),
                    ftdCertificateFile.getPath(),
                    ftdKeyFile.getPath(),
                    mntCertificateFile.getPath(),
                    pxGridCertificateFile.getPath());

            // The same object is updated and returned; the primary run must come first because the
            // secondary run appends to the log message it sets.
            testIdentityServicesEngineConnectivityEntity = this.
                    testIseConnectivityPrimary(testIdentityServicesEngineConnectivityEntity,
                    testIseConnection, ftdKeyFilePass);

            // only test the secondary ISE when one is given
            if (testIdentityServicesEngineConnectivityEntity.getSecondaryIseServer() != null) {
                // create command using secondary Ise server
                String[] testIseConnectionSecondary = adiUtils.createAdiCliIseConfigTestCommand(
                        username,
                        testIdentityServicesEngineConnectivityEntity
                                .getSecondaryIseServer(),
                        ftdCertificateFile.getPath(),
                        ftdKeyFile.getPath(),
                        mntCertificateFile.getPath(),
                        pxGridCertificateFile.getPath());

                // Only called when a secondary server is set, so the secondary status fields are
                // left as they were when it is absent.
                testIdentityServicesEngineConnectivityEntity = this
                        .testIseConnectivitySecondary(testIdentityServicesEngineConnectivityEntity,
                        testIseConnectionSecondary, ftdKeyFilePass);
            }
        } finally {
            // Runs on success and on failure: the returned entity keeps only the status and log
            // fields, and the results file is removed along with the temporary files.
            clearAllFieldsFromObject(testIdentityServicesEngineConnectivityEntity);
            List<File> cleanFiles = new ArrayList<File>();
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

    /**
     * Runs the test against the primary server and records its code, the mapped message and the
     * results file, prefixed with "Primary:".
     */
    private TestIdentityServicesEngineConnectivity
            testIseConnectivityPrimary(@NotNull TestIdentityServicesEngineConnectivity 
            testIdentityServicesEngineConnectivityEntity, String[] testIseConnection,
            String ftdKeyFilePass) {

        ProcessResponse processResponse = processTaskHelper.executeWithTimeoutAndStdin(
                testIseConnection,
                adiUtils.realmTestConnectionTimeout, true, ftdKeyFilePass
        );
        // The first line of process output is the status code, so the command must print at least
        // one line.
        String statusCode = processResponse.getResult().get(0);
        testIdentityServicesEngineConnectivityEntity.setStatusCode(statusCode);
        testIdentityServicesEngineConnectivityEntity.setStatusMessage(this.getResponseStatus(statusCode));
        String iseLogMessage = "Primary:\n";
        testIdentityServicesEngineConnectivityEntity.setIseLogMessage(
                iseLogMessage + this.getIseConfigTestResultsFile());

        return testIdentityServicesEngineConnectivityEntity;
    }

    private TestIdentityServicesEngineConnectivity
            testIseConnectivitySecondary(@NotNull TestIdentityServicesEngineConnectivity 
                    testIdentityServicesEngineConnectivityEntity, String[] testIseConnectionSecondary,
                    String ftdKeyFilePass) {

        // Same steps as the primary run, but results go into the secondary status fields.
        ProcessResponse processResponseSecondary = processTaskHelper.executeWithTimeoutAndStdin(
                testIseConnectionSecondary,
                adiUtils.realmTestConnectionTimeout, true, ftdKeyFilePass
        );

        String statusCodeSecondary = processResponseSecondary.getResult().get(0);

        testIdentityServicesEngineConnectivityEntity
                .setSecondaryStatusCode(statusCodeSecondary);

        testIdentityServicesEngineConnectivityEntity
                .setSecondaryStatusMessage(this.getResponseStatus(statusCodeSecondary));

        // Appends to the primary text, giving "Primary:\n<output>\nSecondary:\n<output>".
        String iseLogMessage = testIdentityServicesEngineConnectivityEntity.getIseLogMessage();
        iseLogMessage += "\nSecondary:\n";
        testIdentityServicesEngineConnectivityEntity.setIseLogMessage(
                iseLogMessage + this.getIseConfigTestResultsFile());

        return testIdentityServicesEngineConnectivityEntity;
    }

    /**
     * Reads the whole results file the test command leaves behind, in the platform default
     * charset; any IOException is turned into VAL.unableToParseIseConfigTestOutput.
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
     * Builds "FT-<hostname>-2<serial><hash>", capped at 50 characters. The fixed parts take 13
     * characters plus the serial, so the hostname is shortened first. If no hostname entity
     * exists, it logs and throws.
     */
    private String createUsernameForISEConfigTest(String ftdCert, RepositoryParam param) {
        // format:
        // FT-[hostname]-[version][serialNumber][MD5hash]
        // max chars are 50, so then use [hostname] to fill in space
        // populate each field:
        // version
        // serial
        String serialNumber = serialNumberRepository.getSerialNumber();

        // calculate md5 hash
        byte[] byteBuffer = Strings.toByteArray(ftdCert);
        // MD5 of the certificate text as lowercase hex; only the first 8 characters are used.
        String md5Hex = DigestUtils.md5DigestAsHex(byteBuffer);
        String subMd5Hex = md5Hex.substring(0, 8);
        // get hostname from the device settings
        String hostname = "";

        EntityList<DeviceHostname> deviceList = configurationEntityRepository.getAll(
                DeviceHostname.class,
                ConfigurationEntityRepository.NO_SORT,
                Long.valueOf(-1), Long.valueOf(-1), param);
        if (null != deviceList) {
            if (deviceList.getCount() > 0) {
                // If several hostname entities are returned, the last one wins.
                for (DeviceHostname d : deviceList.getEntities()) {
                    hostname = d.getHostname();
                }

                // concatenate the fields
                String username = ISE_CONFIG_TEST_USERNAME
                        + "-" + hostname + "-"
                        + ISE_CONFIG_TEST_VERSION
                        + serialNumber + subMd5Hex;

                // Example: a 40-character hostname and an 11-character serial give 64 characters,
                // 14 over, so the hostname is cut to 26 and the result is exactly 50.
                int usernameLength = username.length();

                // check length
                // fill in hostname if needed
                if (usernameLength > ISE_CHARACTER_LIMIT) {
                    // find out how many extra letters
                    int index = usernameLength - ISE_CHARACTER_LIMIT;

                    // determine how much room we have to fill with hostname
                    if (hostname.length() > index) {
                        // if more room, then truncate
                        hostname = hostname.substring(0, hostname.length() - index);
                    }
                }

                // then update username
                username = ISE_CONFIG_TEST_USERNAME
                        + "-" + hostname + "-"
                        + ISE_CONFIG_TEST_VERSION
                        + serialNumber + subMd5Hex;

                // When the hostname is not longer than the excess, it is kept whole and this cut
                // removes the overflow from the end instead. Example: hostname 5 and serial 40
                // give 58, and the last 8 hash characters are dropped.
                return username.substring(0, Math.min(username.length(), ISE_CHARACTER_LIMIT));
            }
        }

        LOGGER.error("No valid hostname found!");
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * Blanks the server addresses and certificate UUIDs so the returned entity does not echo the
     * request's inputs.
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
     * Compares the constant against the code, so a null code falls through to the unknown-failure
     * message.
     */
    private String getResponseStatus(String statusCode) {
        String statusMessage = new MessageData(
                "VAL.adiCliTestUnknownFailure").getMessage();
        if (ISE_CONFIG_TEST_SUCCEEDED.equals(statusCode)) {
            statusMessage = new MessageData("VAL.adiCliTestSucceeded").getMessage();
        } else if (ISE_CONFIG_TEST_FAILED.equals(statusCode)) {
            statusMessage = new MessageData("VAL.adiCliTestFailed").getMessage();
        } else if (ISE_CONFIG_TEST_TIMEOUT.equals(statusCode)) {
            statusMessage = new MessageData("VAL.adiCliTestTimedout").getMessage();
        } else if (ISE_CONFIG_TEST_CANNOT_REACHMQ.equals(statusCode)) {
            statusMessage = new MessageData("VAL.adiCliTestCannotReachMQ").getMessage();
        }
        return statusMessage;
    }

}
