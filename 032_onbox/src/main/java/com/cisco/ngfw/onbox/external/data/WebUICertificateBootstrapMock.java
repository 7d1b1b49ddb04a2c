package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.utils.WebUICertificateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dev mock of the Web UI certificate bootstrap: there is no device certificate to read, so the
 * super class creates its self-signed placeholder. All the other work is done in the super class.
 */
public class WebUICertificateBootstrapMock extends WebUICertificateBootstrap {

    private static final Logger logger = LoggerFactory.getLogger(WebUICertificateBootstrapMock.class);

    @Override
    public WebUICertificateUtils getWebUICertificateUtils() {
        return new WebUICertificateUtils() {
            @Override
            public InternalCertificate getCertFromDevice(final ProcessTaskHelper processTaskHelper) {
                logger.info("Get WebUICertificate from device Mock invoked.");
                return null;
            }
        };
    }
}
