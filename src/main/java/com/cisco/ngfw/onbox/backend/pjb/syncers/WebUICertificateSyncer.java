/*
 * Installs the certificate and private key from an edited WebUICertificate onto the device and
 * restarts the httpsd process so it serves them. syncEdit calls applyChangesToDevice, which
 * decrypts both PEM strings, writes each to its own temp file under /tmp, sets its mode with sudo
 * chmod, moves it into the permanent ssl directory with sudo mv, and then restarts httpsd. Every
 * shell step goes through executeCommand, which turns a nonzero exit code into an
 * ApplicationException. Temp files are removed in a finally block whether or not the steps
 * succeed, and create only delegates to the base syncer.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.WebUICertificateData;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.onbox.utils.security.CertificateToolBox;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class WebUICertificateSyncer extends BaseUpdateOnlySyncer<WebUICertificate, WebUICertificateData>
{
    /**
     * Runs every external command in this class, so applyChangesToDevice depends on it being
     * injected.
     */
    @Autowired public ProcessTaskHelper processTaskHelper;
    /**
     * Passed to executeWithTimeout for each command: 60000 ms, or 60 seconds per command.
     */
    public static final int CMD_TIMEOUT_MSECS = 60000;
    public static final String[] RESTART_APACHE = {"/usr/bin/sudo", Utils.relocateFile("/usr/local/sf/bin/pmtool"), "restartbyid", "httpsd"};
    private static final String CERT_FILENAME = "server.crt";
    private static final String KEY_FILENAME = "server.key";
    /**
     * The permanent paths are plain concatenations, so this directory string must keep its
     * trailing slash.
     */
    private static final String PERM_DIR = Utils.relocateFile("/ngfw/etc/ssl/");
    public static final String PERM_CERT_PATH = PERM_DIR + CERT_FILENAME;
    public static final String PERM_KEY_PATH = PERM_DIR + KEY_FILENAME;
    private static final String TEMP_DIR = "/tmp/";
    public static final String TEMP_CERT_PATH = TEMP_DIR + CERT_FILENAME;
    public static final String TEMP_KEY_PATH = TEMP_DIR + KEY_FILENAME;
    Logger logger = LoggerFactory.getLogger(WebUICertificateSyncer.class);

    @Override
    public String syncCreate(WebUICertificate newObject, Object... args) throws PerlSyncException
    {
        // No device files are written on create; only edits push the certificate to the device.
        return super.syncCreate(newObject, args);
    }

    @Override
    public String syncEdit(WebUICertificate object, Object... args) throws ApplicationException, PerlSyncException
    {
        // The device is updated first, so if this throws, super.syncEdit is never reached.
        applyChangesToDevice(object.getCertificate());
        return super.syncEdit(object, args);
    }

    public void applyChangesToDevice(InternalCertificate internalCertificate) throws ApplicationException
    {
        // With no certificate attached there is nothing to install, so the sync fails before any
        // file is touched.
        if (internalCertificate == null)
        {
            logger.error("Cannot Sync the WebUICertificate with the device because the WebUICertificate has no " +
                         "associated InternalCertificate.");
            throw new ApplicationException("GENERAL.failedToSyncWebUiCertificateToDevice");
        }
        // Declared outside the try so the finally block can clean up; each stays null if its
        // createTempFile call was never reached.
        Path tempKeyPath = null;
        Path tempCertPath = null;
        try
        {
            String certificateString = CertificateToolBox.ensureCertIsDecrypted
                    (internalCertificate.getCert().getEncryptedString());
            String privateKeyString = CertificateToolBox.ensureKeyIsDecrypted(internalCertificate
                                                                             .getPrivateKey().getEncryptedString());

            // Set the key permissions
            tempKeyPath = Files.createTempFile(Paths.get(TEMP_DIR), null, KEY_FILENAME);
            // The temp name is random with a server.key suffix, so runs never reuse one fixed /tmp
            // path.
            writeToFile(tempKeyPath.toString(), privateKeyString);
            // Mode u=rw,g=r,o= (640) is set before the move, so the key never sits in the ssl
            // directory readable by others.
            restrictKeyPermissions(tempKeyPath.toString());

            // Set the certificate permissions
            tempCertPath = Files.createTempFile(Paths.get(TEMP_DIR), null, CERT_FILENAME);
            writeToFile(tempCertPath.toString(), certificateString);
            // The certificate gets u=rw,g=r,o=r (644) and stays world-readable.
            restrictPermissions(tempCertPath.toString());

            // Write the files to permanent location
            moveFileAsSudo(tempKeyPath.toString(), PERM_KEY_PATH);
            // The key is moved first, so if this move fails the new key is already in place beside
            // the old certificate.
            moveFileAsSudo(tempCertPath.toString(), PERM_CERT_PATH);

            // Update Apache
            executeCommand(RESTART_APACHE);

        }
        catch (IOException | ApplicationException e)
        {
            logger.error("failed to sync WebUICertificate", e);
            // IO and command failures both surface as the same message key, and the cause appears
            // only in the log.
            throw new ApplicationException("GENERAL.failedToSyncWebUiCertificateToDevice");
        }
        finally
        {
            // After a successful mv the temp path is gone and deleteIfExists does nothing; after a
            // failure it removes leftover decrypted material.
            deleteTempFile(tempKeyPath);
            deleteTempFile(tempCertPath);
        }
    }

    private void deleteTempFile(Path path)
    {
        if (path == null)
        {
            return;
        }
        try
        {
            Files.deleteIfExists(path);
        }
        catch (IOException e)
        {
            // A failed delete is only logged, so cleanup never hides the original outcome.
            logger.warn(String.format("Failed to delete %s", path), e);
        }
    }

    private void restrictKeyPermissions(String path) throws ApplicationException
    {
        String[] cmd = {"/usr/bin/sudo", "/bin/chmod", "u=rw,g=r,o=", path};
        try
        {
            executeCommand(cmd);
        }
        catch (ApplicationException e)
        {
            logger.error("Failed to restrict permissions on a file.", e);
            throw new ApplicationException("Failed to restrict permissions on a file.", e);
        }
    }

    public void moveFileAsSudo(String source, String dest) throws ApplicationException
    {
        // -f lets mv replace an existing destination without prompting.
        String[] cmd = {"/usr/bin/sudo", "/bin/mv", "-f", source, dest};
        try
        {
            executeCommand(cmd);
        }
        catch (ApplicationException e)
        {
            logger.error("Failed to move a file.", e);
            throw new ApplicationException("Failed to move a file.", e);
        }
    }

    public void restrictPermissions(String path) throws ApplicationException
    {
        String[] cmd = {"/usr/bin/sudo", "/bin/chmod", "u=rw,g=r,o=r", path};
        try
        {
            executeCommand(cmd);
        }
        catch (ApplicationException e)
        {
            String errMsg = "Failed to restrict permissions on a file.";
            logger.error(errMsg, e);
            throw new ApplicationException("Failed to restrict permissions on a file.", e);
        }
    }

    public void executeCommand(String[] cmd) throws ApplicationException
    {
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, CMD_TIMEOUT_MSECS, true);
        // Only exit code 0 counts as success; any other code throws after logging.
        if (response.getExitCode() == 0)
        {
            logger.info(String.format("Successfully executed: %s", String.join(" ", cmd)));
        }
        else
        {
            String errMsg = String.format("ProcessTaskHelper failed with exitCode: %d, Failed to execute: \"%s\"",
                                          response.getExitCode(), String.join(" ", cmd));
            logger.error(errMsg);
            // Each output line is logged separately so the whole failure output lands in the log.
            if (response.getResult() != null)
            {
                for (String line : response.getResult())
                {
                    logger.error("Failure output: " + line);
                }
            }
            throw new ApplicationException(errMsg);
        }
    }

    public void writeToFile(String path, String contents) throws IOException
    {
        try (FileWriter fileWriter = new FileWriter(path);
             PrintWriter printWriter = new PrintWriter(fileWriter))
        {
            printWriter.print(contents);
            // PrintWriter suppresses IOExceptions, so checkError, which also flushes, is the only
            // way to detect a failed write here.
            if (printWriter.checkError())
            {
                throw new IOException(String.format("Error while writing to %s", path));
            }
        }
        catch (IOException e)
        {
            String errMsg = String.format("Failed to write to %s", path);
            logger.error("Exception occurred", e);
            logger.error(errMsg);
            logger.error(e.getMessage());
            // The rethrown exception carries only the path message; the cause is logged above but
            // not chained.
            throw new IOException(errMsg);
        }
    }
}
