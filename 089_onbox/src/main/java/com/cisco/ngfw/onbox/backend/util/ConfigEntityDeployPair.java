package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.models.ConfigEntity;

/**
 * ConfigEntityDeployPair helps to keep a pair of ConfigEntity for the same ID. One of which is the deploying entity
 * the other is the deployed one
 */
public class ConfigEntityDeployPair {
    //The config entity we are trying to deploy
    private ConfigEntity deployingEntity = null;
    //The config entity corresponds to its deployingEntity now on the box
    private ConfigEntity deployedEntity = null;

    /**
     * At least one side must be non-null; either may be null alone, for example when nothing is on
     * the box yet or the entity is being removed.
     */
    public ConfigEntityDeployPair(ConfigEntity deployingEntity, ConfigEntity deployedEntity) {
        // Rejecting the both-null pair here lets callers rely on at least one getter returning an
        // entity.
        if(deployingEntity == null && deployedEntity == null) {
            throw new IllegalArgumentException("Both deployingEntity and deployedEntity are null!");
        }
        this.deployingEntity = deployingEntity;
        this.deployedEntity = deployedEntity;
    }

    public ConfigEntity getDeployingEntity() {
        return deployingEntity;
    }

    public ConfigEntity getDeployedEntity() {
        return deployedEntity;
    }
}
