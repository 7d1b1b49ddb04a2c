/*
 * Fetches one External CA certificate group, identified by a fixed UUID, from the configuration
 * repository. The request is marked as internal and carries an empty user name.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class SSLPolicyUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLPolicyUtils.class);

    public ExternalCACertificateGroup getDefaultGroup() {
        ServiceParam serviceParam = new ServiceParam().userName("");
        serviceParam = serviceParam.requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // The class is not a Spring component, so the repository bean is fetched from the static
        // application context on every call instead of being injected.
        ApplicationContext applicationContext = ApplicationContextUtils.getAppContext();
        ConfigurationEntityRepository configEntityRepository = applicationContext.getBean(ConfigurationEntityRepository.class);
        // The group comes back exactly as the repository returns it, without any check.
        ExternalCACertificateGroup extCaCertGrp =configEntityRepository.getObjectByUuid(ExternalCACertificateGroup.class,"49adf398-c01d-11e6-be59-51eddb69b996",serviceParam );
        return extCaCertGrp;
    }
}
