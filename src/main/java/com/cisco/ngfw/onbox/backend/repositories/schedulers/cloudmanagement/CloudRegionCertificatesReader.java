/*
 * Declares one operation that returns a list of X.509 certificates and may fail with an
 * IOException.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

public interface CloudRegionCertificatesReader {
    List<X509Certificate> getCertificates() throws IOException;
}
