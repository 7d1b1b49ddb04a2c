/*
 * Makes sure a CloudConfig entity exists and, on delta bootstraps, sets its URL cache reload TTL
 * from the threat conf file. On a full bootstrap an existing CloudConfig is left unchanged; on a
 * delta bootstrap it is updated. When none exists, a new one is created with both constructor
 * flags false, and it gets the file's TTL only on a delta bootstrap. The TTL lookup falls back to
 * NEVER when the file, its url_cache section or its timeout_in_hours field is missing, or when the
 * file can't be read.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CloudConfig;
import com.cisco.ngfw.onbox.models.URLCacheReloadTTL;
import com.cisco.ngfw.onbox.utils.SFConfFileReader;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CloudConfigBootstrap extends EntityBootstrap {

    @Autowired
    ManagementEntityService service;

    @Autowired
    NgfwTemplate template;

    @Autowired
    SFConfFileReader sfConfFileReader;

    @Value("${threatConfFile.location}")
    private String threatConfFileLocation;

    private static Logger logger = LoggerFactory.getLogger(CloudConfigBootstrap.class);

    private static final String URL_CACHE_FIELD = "url_cache";
    private static final String TIMEOUT_IN_HOURS = "timeout_in_hours";

    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        EntityList<CloudConfig> el = service.getAll(CloudConfig.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
        // A null list and a zero count both lead to creating a new instance.
        if (null != el && 0 < el.getCount()) {
            logger.info("Existing CloudConfig instance found");
            // Only the first entity is used; any others are left untouched.
            CloudConfig cloudConfig = el.getEntities().iterator().next();
            if (deltaBootstrap) {
                URLCacheReloadTTL ttl = this.getInitialTTLValueFromThreadConfFile();
                logger.info("Setting URL Cache TTL value to {}", ttl.getValue());
                cloudConfig.setUrlCacheReloadTTL(ttl);
                service.update(CloudConfig.class, cloudConfig, serviceParam);
            }
        } else {
            logger.info("Creating new CloudConfig instance");
            CloudConfig cloudConfig = new CloudConfig(false, false);
            if (deltaBootstrap) {
                URLCacheReloadTTL ttl = this.getInitialTTLValueFromThreadConfFile();
                logger.info("Setting URL Cache TTL value to {}", ttl.getValue());
                cloudConfig.setUrlCacheReloadTTL(ttl);
            }
            service.create(CloudConfig.class, cloudConfig, serviceParam);
        }
        // Logged on both paths, including when the existing instance was kept or updated.
        logger.info("CloudConfig object was created successfully");
    }

    public URLCacheReloadTTL getInitialTTLValueFromThreadConfFile() {
        File threadConfFile = new File(this.threatConfFileLocation);
        if (!threadConfFile.exists()) {
            return URLCacheReloadTTL.NEVER;
        }
        try {
            // Uses FileUtils' overload that reads with the platform's default charset.
            String threatConfStringContent = FileUtils.readFileToString(threadConfFile);
            ObjectNode threatConfTree = sfConfFileReader.readConfFile(threatConfStringContent);
            if (threatConfTree == null || threatConfTree.get(URL_CACHE_FIELD) == null || threatConfTree.get(URL_CACHE_FIELD).get(TIMEOUT_IN_HOURS) == null) {
                return URLCacheReloadTTL.NEVER;
            }
            // Example: a timeout_in_hours of 24 is read as the text "24", parsed to 24 and passed
            // to getUrlCacheReloadTTLByValue. A non-numeric value throws NumberFormatException,
            // which the IOException handler below does not catch.
            String timeoutInHours = threatConfTree.get(URL_CACHE_FIELD).get(TIMEOUT_IN_HOURS).asText();
            return URLCacheReloadTTL.getUrlCacheReloadTTLByValue(Integer.valueOf(timeoutInHours));
        } catch (IOException e) {
            logger.warn("Could not read thread.conf file", e);
            return URLCacheReloadTTL.NEVER;
        }
    }
}
