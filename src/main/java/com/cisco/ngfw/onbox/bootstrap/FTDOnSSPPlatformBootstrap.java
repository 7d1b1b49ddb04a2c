/*
 * Makes sure a web UI certificate record exists before the normal platform bootstrap runs. If the
 * stored certificate has no certificate content, the certificate service creates an empty
 * placeholder first, and only then does work pass to the parent bootstrap. An I/O failure while
 * creating it stops the bootstrap with an application error.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.ssp.service.WebUICertificateService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FTDOnSSPPlatformBootstrap extends PlatformBootstrap {

    private static Logger logger = LoggerFactory.getLogger(FTDOnSSPPlatformBootstrap.class);

    @Autowired
    WebUICertificateService webUICertificateService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // getObject must return a non-null object here, since getCertificate is called on the
        // result without a null check.
        WebUICertificate webCert = webUICertificateService.getObject();

        if (webCert.getCertificate() == null) {
            try {
                //Create shell object for Cert
                webUICertificateService.bootstrapObjects();
            }
            catch (IOException ioe) {
                logger.error("Unable to create shell object for certificate in fxos");
                // The parent bootstrap is skipped in this case.
                throw new ApplicationException("VAL.SSPServerUnavailable");
            }
        }
        // Now we have shell certificate object, go on with bootstrap like normal
        super.bootstrapEntities(deltaBootstrap);
    }
}
