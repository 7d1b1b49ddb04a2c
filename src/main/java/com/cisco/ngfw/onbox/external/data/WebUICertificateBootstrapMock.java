/*
 * Replaces the certificate helper of WebUICertificateBootstrap with one whose device read finds
 * nothing and whose wait returns at once, so the bootstrap runs without a device.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.utils.WebUICertificateUtils;

/**
 * Dev mock: there is no device certificate to read and no web server to wait for, so the Web UI
 * certificate is always the new self-signed one.
 */
public class WebUICertificateBootstrapMock extends WebUICertificateBootstrap {

    @Override
    public WebUICertificateUtils getWebUICertificateUtils() {
        // A fresh anonymous helper is made on each call, and only these two methods are changed.
        return new WebUICertificateUtils() {
            @Override
            public InternalCertificate getCertFromDevice(ProcessTaskHelper processTaskHelper) {
                return null;
            }

            @Override
            public void waitTillApacheIsBack() {
            }
        };
    }
}
