/*
 * Creates the web UI certificate record on the first bootstrap and does nothing once one is
 * stored. It tries to read the certificate from the device, otherwise builds a default self-signed
 * one, saves it as an InternalCertificate and then creates the WebUICertificate that references
 * it; a failure of that last create is logged and startup goes on. On an SSP hardware profile it
 * then waits for apache to come back. One lazily built WebUICertificateUtils instance serves every
 * method.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.InternalCertificateType;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.utils.WebUICertificateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

/**
 * requires names the bootstrap that must run before this one.
 */
@BootstrapComponent(name = "WebUICertificateBootstrap", description = "Installing the Web UI certificate",
        requires = "EncryptionKeyBootstrap")
public class WebUICertificateBootstrap extends EntityBootstrap {

    @Autowired
    public ConfigurationEntityService configurationEntityService;

    @Autowired
    public ProcessTaskHelper processTaskHelper;

    public static final int CMD_TIMEOUT_MSECS = 60000;

    private static final String PERM_PATH = "/ngfw/etc/ssl/";

    public final static String PERM_KEY_PATH = PERM_PATH + "server.key";
    public final static String PERM_CERT_PATH = PERM_PATH + "server.crt";

    public final static String urlVisore = "http://127.0.0.1:5985/platform/visore.html";

    @Value("${webuicertbootstrap.apache.polling.time}")
    public int apachePollingTime;

    public Logger logger = LoggerFactory.getLogger(WebUICertificateBootstrap.class);

    /**
     * Built on first use by getWebUICertificateUtils and reused afterwards.
     */
    private WebUICertificateUtils webUICertUtils = null;

    /**
     * Runs inside one Spring transaction; deltaBootstrap is not read.
     */
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam param = new ServiceParam();
        WebUICertificateUtils webUICertificateUtils = getWebUICertificateUtils();
        // if no WebUICertificate exists, will get cert from platform
        long numberOfWebCerts = configurationEntityService.getAll(WebUICertificate.class, param).getCount();
        if (numberOfWebCerts == 0) {
            logger.info("Creating original WebUICertificate");

            // Will attempt to get certificate from device
            InternalCertificate internalCertificate = webUICertificateUtils.getCertFromDevice(processTaskHelper);
            // A null from the device falls back to a default self-signed certificate with a fixed
            // name and subject.
            if (internalCertificate == null) {
                logger.info("Creating a new certificate for WebUICertificate");
                // If not successful then initialize the certificate
                internalCertificate = new InternalCertificate();
                internalCertificate.setSubjectCommonName("DefaultWebserverCertificate");
                internalCertificate.setName("DefaultWebserverCertificate");
                internalCertificate.setCertType(InternalCertificateType.SELFSIGNED);
            }
            // Saved before the WebUICertificate so the saved instance returned here is what it
            // references.
            internalCertificate = configurationEntityService.create(InternalCertificate.class, internalCertificate, param);

            WebUICertificate webUICertificate = new WebUICertificate();
            webUICertificate.setCertificate(internalCertificate);
            webUICertificate.setName("Web-UI-Certificate");
            try {
                configurationEntityService.create(WebUICertificate.class, webUICertificate, param);
            }
            catch (ApplicationException ae) {
                logger.error("Unable to apply certificate to platform, will continue using previous certificate");
            }

            // On SSP platforms, wait until apache is back up
            String profile = (String) System.getProperties().get("application.hwprofile");
            boolean isSSPPlatform = profile.contains("ssp-platform");

            if (isSSPPlatform) {
                webUICertificateUtils.waitTillApacheIsBack();
            }
        }
        else {
            logger.info("WebUICertificate already exists, skipping creation");
        }
    }

    /**
     * Delegates to the shared utils with this bean's process helper.
     */
    public String readFile(String path) {
        WebUICertificateUtils webUICertificateUtils = getWebUICertificateUtils();
        return webUICertificateUtils.readFile(path, processTaskHelper);
    }

    public InternalCertificate getCertFromDevice() {
        WebUICertificateUtils webUICertificateUtils = getWebUICertificateUtils();
        return webUICertificateUtils.getCertFromDevice(processTaskHelper);
    }

    /**
     * Lazy creation means the first caller builds the instance and later callers share it.
     */
    public WebUICertificateUtils getWebUICertificateUtils() {
        if (webUICertUtils == null) {
            webUICertUtils = new WebUICertificateUtils();
        }
        return webUICertUtils;
    }
}
