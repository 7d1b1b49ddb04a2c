package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HAUtils {
    private static final Logger logger = LoggerFactory.getLogger(HAUtils.class);

    public static final String LSP_PREFIX = "lsp-";

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Util method which will determine if HA is configured on the device by checking
     * the existence of a deployed HAConfiguration with a node role in the database.
     *
     * @param haConfig This is an optional parameter.
     *                 Use it if we got hold of haConfig from getHAConfiguration() call earlier and then
     *                 pass it in here which saves one db call (configurationEntityRepository.getAll call)
     * @return boolean isHAConfigured or not
     */
    public boolean isHAConfigured(HAConfiguration haConfig) {
        // A null argument costs one repository read; a caller holding a configuration should pass
        // it to skip that read.
        if (null == haConfig) {
            haConfig = getHAConfiguration();
        }
        // A configuration that exists but is not yet deployed, or has no node role, counts as not
        // configured.
        if (null != haConfig && null != haConfig.getNodeRole() && ObjectState.DEPLOYED == haConfig.getObjectState()) {
            logger.debug("Current device's HA NodeRole is: " + haConfig.getNodeRole());
            return true;
        }

        return false;
    }

    /**
     * Fetches interfaceUuids of HA Failover and Stateful Interface links
     *
     * @param haConfig This is an optional parameter.
     *                 Use it if we got hold of haConfig from getHAConfiguration() call earlier and then
     *                 pass it in here which saves one db call (configurationEntityRepository.getAll call)
     * @return Set of InterfaceUuids, or null if HA is not configured
     */
    public Set<String> getInterfaceUuidsUsedInHA(HAConfiguration haConfig) {

        // With a null argument the configuration is fetched here and again below, so two reads
        // happen.
        if (!isHAConfigured(haConfig)) {
            return null;
        }
        if (null == haConfig) {
            haConfig = getHAConfiguration();
        }

        Set<String> haInterfaceUuids = null;

        if (null != haConfig) {
            haInterfaceUuids = new HashSet<>();
            // Both interfaces are assumed present once HA is deployed; a null interface would
            // throw here. Equal uuids collapse, so the set may hold one entry.
            haInterfaceUuids.add(haConfig.getFailoverInterface().getUuid());
            haInterfaceUuids.add(haConfig.getStatefulFailoverInterface().getUuid());

            logger.debug("Interfaces used in HA :" + haInterfaceUuids.size());
        }
        return haInterfaceUuids;
    }

    /**
     * Returns the first entity in the repository's order, or null when none exist.
     */
    public HAConfiguration getHAConfiguration() {
        EntityList<HAConfiguration> haConfigsCollection = configurationEntityRepository
                .getAll(HAConfiguration.class, new RepositoryParam());
        if (null != haConfigsCollection && haConfigsCollection.getCount() > 0L) {
            return haConfigsCollection.getEntities().iterator().next();
        }

        return null;
    }
}
