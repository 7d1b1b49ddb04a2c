/*
 * Abstract base for certificate bootstrappers, extending EntityBootstrap. It supplies the
 * configuration services, a shared internal ServiceParam, and a common-name generator that reads
 * the stored device hostname.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class InternalCertificateBootstrapBase<T extends CertificateBase> extends EntityBootstrap {

    private static final String DEFAULT_HOSTNAME = "firepower";
    @Autowired
    protected ConfigurationEntityService configurationEntityService;

    /**
     * Shared by subclasses: empty user name, reference level -1, and internal request source.
     */
    protected final ServiceParam serviceParam = new ServiceParam()
            .userName("")
            .numRefLevels(-1)
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    @Autowired
    ManagementEntityService managementEntityService;
    private static final String ISSUER_DN = "C=US";
    private static final String SUBJECT_DN = "C=US";
    private static Logger logger = LoggerFactory.getLogger(InternalCertificateBootstrapBase.class);

    /**
     * Generate the common name for a certificate from the device hostname,
     * falling back to the default hostname unless exactly one hostname exists.
     * @param certificate
     * @return common name that was generated
     * @throws NGFWApplicationException
     */
    protected String generateCommonName(final T certificate) throws NGFWApplicationException {
        if (certificate == null) {
            throw new IllegalArgumentException("Certificate cannot be null");
        }

        String commonName = null;
        // This local parameter shadows the field above; only its request source is set.
        ServiceParam serviceParam = new ServiceParam();
        serviceParam.requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        Collection<DeviceHostname> appDeviceHostnameCollection = this.configurationEntityService
                .getAll(DeviceHostname.class, serviceParam)
                .getEntities();
        // Example: zero or two stored hostnames give "firepower", while exactly one stored
        // hostname "fw1" gives "fw1". The certificate argument only guards against null.
        if (appDeviceHostnameCollection.size() != 1) {
            logger.info("Too many or too few hostnames. Certificate will use 'firepower' hostname");
            commonName = DEFAULT_HOSTNAME;
        } else {
            String hostname = appDeviceHostnameCollection.iterator().next().getHostname();
            commonName = hostname;
        }
        return commonName;
    }
}
