/*
 * Production implementation that asks ConnectorTomlEditor for a certificate file path, reads the
 * file as text and parses each PEM certificate block into an X509Certificate. getCertFileContent
 * is the only step that touches storage, and the subclass in this package overrides it to read
 * from another source.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement;

import com.cisco.ngfw.onbox.external.sse.configuration.ConnectorTomlEditor;
import com.cisco.ngfw.onbox.utils.security.CertificateToolBox;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("production")
class CloudRegionCertificatesReaderImpl implements CloudRegionCertificatesReader {

    private final ConnectorTomlEditor connectorTomlEditor;

    @Autowired
    public CloudRegionCertificatesReaderImpl(ConnectorTomlEditor connectorTomlEditor) {
        this.connectorTomlEditor = connectorTomlEditor;
    }

    @Override
    public List<X509Certificate> getCertificates() throws IOException {
        String certsPath = connectorTomlEditor.getCertsPath();
        return readCertificatesFromFile(certsPath);
    }

    /**
     * Uses the platform default charset; a missing or unreadable file surfaces as an IOException
     * from getCertificates.
     */
    String getCertFileContent(String cloudCertsPath) throws IOException {
        return FileUtils.readFileToString(new File(cloudCertsPath));
    }

    private List<X509Certificate> readCertificatesFromFile(String cloudCertsPath) throws IOException {
        String certFileContent = getCertFileContent(cloudCertsPath);
        // Splitting removes the marker from every piece, and text before the first marker becomes
        // the first element. For example, two concatenated PEM blocks give ["", body1, body2].
        String [] certs = certFileContent.split("-----BEGIN CERTIFICATE-----");
        // Empty pieces are dropped, the marker is put back in front of each remaining piece, and
        // the pieces are parsed in file order, so an empty file yields an empty list.
        return Stream.of(certs)
                .filter(StringUtils::isNotEmpty)
                .map(cert -> "-----BEGIN CERTIFICATE-----" + cert)
                .map(CertificateToolBox::extractX509Certificate)
                .collect(Collectors.toList());
    }

}
