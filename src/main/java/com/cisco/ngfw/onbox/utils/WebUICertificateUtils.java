/*
 * Keeps the web UI certificate stored in the configuration in step with the certificate and key
 * files under /ngfw/etc/ssl. getCertFromDevice runs openssl and a sudo cat through
 * ProcessTaskHelper to build an InternalCertificate from those files, and does so only when the
 * certificate text contains "CA:TRUE". getWebUICert and update reach the stored certificate
 * through the first WebUICertificate entity. update copies the device certificate's fields into
 * the stored one and saves it. It then polls a local HTTP page until it answers 200 and finally
 * deletes the marker file that certChangeFileExists checks.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.InternalCertificateType;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class WebUICertificateUtils {
    /**
     * update deletes this marker file only after a successful save and the wait that follows it,
     * so a failed update leaves the file in place.
     */
    private static final String ONBOX_CERT_CHANGE_FILE = "/ngfw/var/cisco/ngfwWebUi/.onboxCertChange";
    /**
     * This is the sleep in milliseconds between polls, read from configuration. With 150 polls, a
     * value of 2000 gives a wait of up to about 300 seconds, plus the time each connection attempt
     * takes.
     */
    @Value("${webuicertbootstrap.apache.polling.time}")
    public int apachePollingTime;

    /**
     * Only the connect timeout is set from this value; no read timeout is set.
     */
    private static final int HTTP_TIMEOUT_MSECS = 5000;
    private static final int NUMBER_OF_TIMES_TO_CHECK_IF_APACHE_IS_UP = 150;
    public static final String urlVisore = "http://127.0.0.1:5985/platform/visore.html";
    public static final int CMD_TIMEOUT_MSECS = 60000;

    private static final String PERM_PATH =    "/ngfw/etc/ssl/";
    public static final String PERM_KEY_PATH =  PERM_PATH + "server.key";
    public static final String PERM_CERT_PATH = PERM_PATH + "server.crt";

    // Logger for this class
    public Logger logger = LoggerFactory.getLogger(com.cisco.ngfw.onbox.utils.WebUICertificateUtils.class);

    //Wait for Apache to comeback
    public void waitTillApacheIsBack()
    {
        // After each failed poll, status is reset to 1, so it can hold 200 after the loop only
        // when the break was taken.
        int status = 1;
        
    	for (int i=0; i<NUMBER_OF_TIMES_TO_CHECK_IF_APACHE_IS_UP; i++)
    	{
            status = isApacheUp();
            if (status == 200)
            {
                break;
            }
            logger.info("waiting for Apache to comeback");
            status = 1;
            try
            {
                // If the sleep is interrupted, the interruption is logged and the loop goes on to
                // its next poll.
                Thread.sleep(apachePollingTime);
            } 
            catch (InterruptedException e)
            {
                logger.error("Interruption occurred while waiting for Apache to comeback: ", e);
            }
        }
        // This check catches both non-200 replies and connection failures, because both leave
        // status at 1.
        if (status != 200)
        {
            logger.error("Apache has not come back up after creating a WebUICertificate");
        }
    }

    /**
     * Returns null when the certificate lacks "CA:TRUE", or when openssl exits non-zero, since
     * isCASigned then throws an ApplicationException that is caught below. readFile returns "" on
     * failure, so the certificate or key can be an empty string.
     */
    public InternalCertificate getCertFromDevice(final ProcessTaskHelper processTaskHelper) {
        try {
            if (!isCASigned(PERM_CERT_PATH, processTaskHelper)) {
                return null;
            }
            final EncryptedString cert = new EncryptedString(readFile(PERM_CERT_PATH, processTaskHelper));
            final EncryptedString key = new EncryptedString(readFile(PERM_KEY_PATH, processTaskHelper));
            final InternalCertificate internalCertificate = new InternalCertificate();
            internalCertificate.setName("DefaultWebserverCertificate");
            internalCertificate.setCert(cert);
            internalCertificate.setPrivateKey(key);
            internalCertificate.setCertType(InternalCertificateType.UPLOAD);
            return internalCertificate;
        } catch (final ApplicationException ae) {
            logger.error("Unable to verify if internal CA cert is signed", ae);
            return null;
        }
    }

    /**
     * Returns null when no WebUICertificate exists or when any lookup throws. If several exist,
     * the collection's iteration order decides which one is used.
     */
    public InternalCertificate getWebUICert(ConfigurationEntityService configurationEntityService) {
        InternalCertificate internalCertificate=null;
        final ServiceParam param = new ServiceParam();
        try {
            final EntityList<WebUICertificate> entityList = configurationEntityService.getAll(WebUICertificate.class, param);
            final Collection<WebUICertificate> webUICertCollection = entityList.getEntities();
            if (webUICertCollection.size() > 0) {
                final WebUICertificate webUICert = webUICertCollection.iterator().next();
                internalCertificate = configurationEntityService.getObjectByUuid(InternalCertificate.class, webUICert.getCertificate().getUuid(), new ServiceParam());
            }
        } catch (Exception e) {
            logger.error("Unable to retrieve and compare WebUICert and device cert", e);
        }
    return internalCertificate;
    }

    /**
     * check if the file /ngfw/var/cisco/ngfwWebUi/.onboxCertChange exists
     */
    public boolean certChangeFileExists() {
        // The path is checked again on every call, so no result is cached.
        File changeCertFile = new File(ONBOX_CERT_CHANGE_FILE);
        return changeCertFile.exists();
    }

    /**
     * delete the cert change file
     */
    public void deleteCertChangeFile() {
        File changeCertFile = new File(ONBOX_CERT_CHANGE_FILE);
        // The result of delete is ignored, so a file that is already missing causes no error.
        changeCertFile.delete();
    }

    /**
     * update WebUICertificate with device internal cert
     * @param configEntityService
     */
    public void update(ConfigurationEntityService configEntityService, InternalCertificate deviceInternalCert) {
        // An empty WebUICertificate collection makes next() throw. That exception, like any
        // failure in the lookup, save or wait, is caught below, and deleteCertChangeFile is then
        // never reached.
        try {
            final EntityList<WebUICertificate> entityList = configEntityService.getAll(WebUICertificate.class, new ServiceParam());
            final Collection<WebUICertificate> webUICertCollection = entityList.getEntities();
            final WebUICertificate webUICert = webUICertCollection.iterator().next();
            final ServiceParam param = new ServiceParam();
            InternalCertificate webInternalCert = configEntityService.getObjectByUuid(InternalCertificate.class, webUICert.getCertificate().getUuid(), param);
            // Only the fields copied below change; the stored certificate keeps its own name, type
            // and UUID.
            webInternalCert.setCert(deviceInternalCert.getCert());
            webInternalCert.setIndexString(deviceInternalCert.getIndexString());
            webInternalCert.setIssuerCommonName(deviceInternalCert.getIssuerCommonName());
            webInternalCert.setIssuerCountry(deviceInternalCert.getIssuerCountry());
            webInternalCert.setIssuerLocality(deviceInternalCert.getIssuerLocality());
            webInternalCert.setIssuerOrganization(deviceInternalCert.getIssuerOrganization());
            webInternalCert.setIssuerOrganizationUnit(deviceInternalCert.getIssuerOrganizationUnit());
            webInternalCert.setIssuerState(deviceInternalCert.getIssuerState());
            webInternalCert.setPassPhrase(deviceInternalCert.getPassPhrase());
            webInternalCert.setPrivateKey(deviceInternalCert.getPrivateKey());
            webInternalCert.setSubjectCommonName(deviceInternalCert.getSubjectCommonName());
            webInternalCert.setSubjectCountry(deviceInternalCert.getSubjectCountry());
            webInternalCert.setSubjectDistinguishedName(deviceInternalCert.getSubjectDistinguishedName());
            webInternalCert.setSubjectLocality(deviceInternalCert.getSubjectLocality());
            webInternalCert.setSubjectOrganization(deviceInternalCert.getSubjectOrganization());
            webInternalCert.setSubjectOrganizationUnit(deviceInternalCert.getSubjectOrganizationUnit());
            webInternalCert.setSubjectState(deviceInternalCert.getSubjectState());
            webInternalCert.setValidityEndDate(deviceInternalCert.getValidityEndDate());
            webInternalCert.setValidityStartDate(deviceInternalCert.getValidityStartDate());
            webInternalCert = configEntityService.update(InternalCertificate.class, webInternalCert, param);
            logger.info("WebUICert updated");

            //once the webcert is updated we wait till apache comes backup
            waitTillApacheIsBack();

            //once apache is back the certchange file needs to be removed
            deleteCertChangeFile();
        } catch(Exception e) {
            logger.error("Unable to update WebUICert at SSP startup, will try again on next startup", e);
        }
    }

    //Check to see if the connection is up
    public int isApacheUp()
    {
        try
        {
            URL	url = new URL(urlVisore);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(HTTP_TIMEOUT_MSECS);
            // getResponseCode sends the GET and returns the status code. A connection failure
            // raises an IOException, which makes this method return 0.
            int status = con.getResponseCode();
            return status;
        }
        catch (IOException  e)
        {
            logger.error("errored while checking if connection is up " + e.getMessage());
        }
        return 0;
    }
    
    //Check if a pem file is signed by a CA
    public boolean isCASigned(final String path, final ProcessTaskHelper processTaskHelper)
    {
        // openssl prints the certificate as text, and each output line is checked for the
        // substring "CA:TRUE"; the first match ends the scan.
        boolean issued = false;

        final String[] cmd = { "/usr/bin/openssl", "x509", "-inform", "PEM", "-noout", "-text", "-in", path };
        // A non-zero exit code throws an ApplicationException instead of returning false, so
        // callers can tell a failed command from a certificate without that flag.
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, CMD_TIMEOUT_MSECS, true);
        if (response.getExitCode() != 0)
        {
            logger.error("Unable to analyze certificate");
            throw new ApplicationException("GENERAL.unknownError");
        }
        for (final String output : response.getResult())
        {
            if (output.contains("CA:TRUE"))
            {
                issued = true;
                break;
            }
        }
        return issued;
    }

    //read the contents of a file
    public String readFile(final String path, final ProcessTaskHelper processTaskHelper)
    {
        // The file is read with sudo cat, and the output lines are joined with "\n", so any
        // trailing newline is lost. On failure, each output line is logged and "" is returned.
        final String[] cmd = { "/usr/bin/sudo", "/bin/cat", path };
        final ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, CMD_TIMEOUT_MSECS, true);

        if (response.getExitCode() == 0)
        {
            logger.info(String.format("Successfully executed: %s", String.join(" ", cmd)));
            return String.join("\n", response.getResult());
        }
        else
        {
            logger.error(String.format("Failed execute: %s", String.join(" ", cmd)));

            for (final String line : response.getResult())
            {
                logger.error("Failure output: " + line);
            }

            return "";
        }
    }
}
