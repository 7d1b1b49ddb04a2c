/*
 * Creates the system-defined, self-signed default internal CA certificate if no certificate with
 * its fixed UUID exists yet. The entity service, the request parameters and the common-name
 * generator all come from InternalCertificateBootstrapBase; this class only decides whether to
 * create and fills in the fields. Delta and full bootstraps behave the same.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.data.InternalCertificateBootstrapBase;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.models.InternalCertificateType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BootstrapComponent(name = "InternalCACertificateBootstrap", timeUnit = 2,
        description = "Installing default Internal CA Certificates")
@SuppressWarnings("unused")
public class InternalCACertificateBootstrap extends InternalCertificateBootstrapBase<InternalCACertificate> {
    private static Logger logger = LoggerFactory.getLogger(InternalCACertificateBootstrap.class);


    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Lookup and creation use the same fixed UUID, which is what lets a rerun of this step
        // leave an existing certificate untouched.
        InternalCACertificate cert = configurationEntityService.getObjectByUuid(InternalCACertificate.class,
                "b60f40b1-de7d-11e6-95cc-8df03525963b", serviceParam);

        if (cert != null) {
            logger.info("default internal ca certificate already exists");
            return;
        }

        logger.info("Default InternalCACertificate bootstrap -start");
        InternalCACertificate internalCACertificate = new InternalCACertificate();

        internalCACertificate.setIsSystemDefined(Boolean.TRUE);
        internalCACertificate.setUuid("b60f40b1-de7d-11e6-95cc-8df03525963b");
        internalCACertificate.setName("NGFW-Default-InternalCA");
        internalCACertificate.setCertType(InternalCertificateType.SELFSIGNED);
        // The common name is generated last because the generator receives the certificate itself,
        // after its type, name and UUID are already set.
        internalCACertificate.setSubjectCommonName(generateCommonName(internalCACertificate));

        configurationEntityService.create(InternalCACertificate.class, internalCACertificate, serviceParam);

        logger.info("Default InternalCACertificate bootstrap -end");
    }
}
