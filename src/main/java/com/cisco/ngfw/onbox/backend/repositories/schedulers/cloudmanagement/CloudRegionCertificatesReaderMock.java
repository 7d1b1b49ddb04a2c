/*
 * Test and development variant of the certificate reader that treats the configured certificate
 * path as a classpath resource name instead of a file path. The inherited code still does the
 * splitting and parsing.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement;

import com.cisco.ngfw.onbox.external.sse.configuration.ConnectorTomlEditor;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"dev", "cloudmgr", "test"})
@VisibleForTesting
class CloudRegionCertificatesReaderMock extends CloudRegionCertificatesReaderImpl {

    @Autowired
    public CloudRegionCertificatesReaderMock(ConnectorTomlEditor connectorTomlEditor) {
        super(connectorTomlEditor);
    }

    @Override
    String getCertFileContent(String cloudCertsPath) throws IOException {
        //Reading the certificates file from the classpath resources.
        InputStream connectorFileStream =
                this.getClass().getClassLoader().getResourceAsStream(cloudCertsPath);
        // A resource that cannot be found gives a null stream, which requireNonNull turns into a
        // NullPointerException rather than an IOException.
        return IOUtils.toString(Objects.requireNonNull(connectorFileStream));
    }
}
