/*
 * Builds argument arrays for the adi_cli tool to test an LDAP bind or an ISE connection, and
 * manages the files those tests use. Certificate contents are written under the configured
 * temporary location, and a single results file is named by the ISE test command. That results
 * file is instance state: createAdiCliIseConfigTestCommand replaces it with a fresh temporary file
 * each time a command is built, getIseConfigTestResultsFile returns it, and
 * deleteIseConfigTestResultsFile removes it. Read the results before building the next ISE
 * command, because building replaces the file.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * This class contains utility methods for NGFW configuration using adi_cli.
 *
 */
@Component
public class ADIUtils {

    private static Logger logger = LoggerFactory.getLogger(ADIUtils.class);

    private static final String ADI_CLI = "adi_cli";
    private static final String TEST_LDAP_BIND = "testLdapBind";
    private static final String TEST_ISE_CONNECT = "iseConfigTest";
    private static final String QUIET = "quiet";
    private static final String PLAIN = "plain";
    /**
     * Null until the first ISE command or getter call. Afterwards it points to the latest
     * temporary file, and it keeps that reference even after the file is deleted.
     */
    private File iseConfigTestResultsFile = null;

    @Value("${temporary.location}")
    private String temporaryLocation;

    @Value("${realmTestConnection.timeout}")
    public long realmTestConnectionTimeout;

    /**
     * Writes content to file
     *
     * @param content  content of the file
     * @param location path of file where content should be written
     * @return File file
     * @throws IOException in case of failure.
     */
    public static File writeStringToFile(String content, String location) throws IOException {
        // Rejects null or empty content and path, so nothing is written for blank input.
        if (StringUtils.isEmpty(content) || StringUtils.isEmpty(location)) {
            throw new IllegalArgumentException("content and/or file location cannot be empty");
        }
        File file = new File(location);
        // Guava Files.write replaces any existing file at this path and encodes the text as UTF-8.
        // The parent directory must already exist, or an IOException is thrown.
        Files.write(content, file, Charsets.UTF_8);
        return file;
    }

    /**
     * Creates command to test an LDAP bind using adi_cli utility
     *
     * @param hostname           host name or ip
     * @param port               host port number
     * @param username           username
     * @param encryption         encryption mode; unless it is plain,
     *                           the certificateFile path is added when given
     * @param certificateFile path of certificate file.
     * @return String[] command.
     */
    public String[] createAdiCliTestLdapBindCmd(String hostname, String port, String username,
                                                String encryption, String certificateFile) {

        List<String> commandList = new ArrayList<>();
        commandList.add(ADI_CLI);
        commandList.add(TEST_LDAP_BIND);
        commandList.add(hostname);
        commandList.add(port);
        commandList.add(username);
        commandList.add(encryption);

        // A certificate path is appended only for non-plain modes. For example, encryption ssl
        // with /tmp/c gives adi_cli testLdapBind host 636 user ssl /tmp/c quiet, while plain
        // leaves out /tmp/c.
        if (!PLAIN.equals(encryption) && null != certificateFile) {
            commandList.add(certificateFile);
        }
        commandList.add(QUIET);
        return commandList.toArray(new String[0]);
    }

    /**
     * Writes certificate to cert_file in temporary location.
     *
     * @param certificate certificate content.
     */
    public File writeCertificateToFile(String certificate) {
        return writeCertificateToFile(certificate, "cert_file");
    }

    /**
     * Cleans all the temporary files written.
     */
    public void cleanAllTempFiles(List<File> files) {
        for(File file : files){
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Writes certificate to the given file name in temporary location.
     *
     * @param certificate certificate content.
     */
    public File writeCertificateToFile(String certificate, String filename) {
        File certificateFile = null;
        try {
            // Builds <temporaryLocation>/<filename>; for example, /var/tmp with cert_file gives
            // /var/tmp/cert_file. Reusing a name overwrites the earlier file.
            String directoryLocation =
                    String.format("%s%s%s", temporaryLocation, File.separator, filename);
            certificateFile = writeStringToFile(certificate, directoryLocation);
        }
        catch (IOException e) {
            logger.error("Failed to create certificate file for realm test connection ", e.getMessage());
            // Rethrows the IOException as the unchecked ApplicationException carrying only its
            // message, so callers need no throws clause.
            throw new ApplicationException(e.getMessage());
        }
        return certificateFile;
    }

    public String[] createAdiCliIseConfigTestCommand(String username,
            String primaryIp, String ftdCertPath, String ftdKeyPath,
            String mntCertPath, String pxGridCertPath) {

        // Must run before the list is built. It deletes the previous results file and creates a
        // new one, whose absolute path becomes the second-to-last argument.
        createIseConfigTestResultsFile();

        List<String> commandList = new ArrayList<>();
        commandList.add(ADI_CLI);
        commandList.add(TEST_ISE_CONNECT);
        commandList.add(username);
        commandList.add(primaryIp);
        commandList.add(ftdCertPath);
        commandList.add(ftdKeyPath);
        commandList.add(mntCertPath);
        commandList.add(pxGridCertPath);
        commandList.add(iseConfigTestResultsFile.getAbsolutePath());
        commandList.add(QUIET);
        return commandList.toArray(new String[0]);
    }

    public File getIseConfigTestResultsFile() {
        if (iseConfigTestResultsFile == null) {
            createIseConfigTestResultsFile();
        }
        return iseConfigTestResultsFile;
    }

    /**
     * Does nothing when no file has been created yet or the file is already gone.
     */
    public void deleteIseConfigTestResultsFile() {
        if (iseConfigTestResultsFile !=null) {
            if (iseConfigTestResultsFile.exists()) {
                FileUtil.safeDelete(iseConfigTestResultsFile);
            }
        }
    }

    public void createIseConfigTestResultsFile() {
        deleteIseConfigTestResultsFile();

        try {
            // File.createTempFile puts the file in the JVM default temporary directory
            // (java.io.tmpdir), not in temporaryLocation, under a unique iseConfigResults-…txt
            // name.
            iseConfigTestResultsFile = File.createTempFile("iseConfigResults-", ".txt");
        } catch (IOException e) {
            throw new ApplicationException(e.getMessage());
        }
    }

}
