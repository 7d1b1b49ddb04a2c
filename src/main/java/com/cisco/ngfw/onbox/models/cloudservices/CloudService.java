package com.cisco.ngfw.onbox.models.cloudservices;

import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Base for each cloud service node; every subclass has one fixed UUID, so there is at most one
 * node per kind.
 */
@NodeEntity
public abstract class CloudService extends ManagementEntity {

    /**
     * Whether the service should exists on a device. If absent or false,
     * the service cannot exist on the device it belongs to.
     *
     * <p>
     * While absence or falsity prevents the service from existing on a device,
     * the service may not currently exist on the device nonetheless.
     * </p>
     */
    private Boolean enableService;

    /**
     * Constructs a disabled cloud service.
     */
    CloudService() {
        this(false);
    }

    /**
     * Constructs a CloudService value with the indicated "exists-ness".
     *
     * @param enableService whether the cloud service should exist in a management center or not.
     */
    CloudService(Boolean enableService) {
        this.enableService = enableService;
        // Calls an abstract method from the constructor; subclass defaultUuid must return a
        // constant and must not read subclass fields, which are not yet set at this point.
        this.setUuid(this.defaultUuid());
    }

    /**
     * @return whether this service should exist on its device
     */
    public Boolean getEnableService() {
        return enableService;
    }

    /**
     * Sets whether the service should exists.
     *
     * @param enableService whether the service should exists
     */
    public void setEnableService(Boolean enableService) {
        this.enableService = enableService;
    }

    /**
     * Resets the service to a default state.
     */
    public void toDefaultState() {
        // Only resets the flag; subclasses with more state override this and call super.
        this.enableService = false;
    }

    /**
     * Changes the state of the cloud service model based on the provided cloud settings.
     *
     * @param cloudSettings now-current cloud settings
     */
    public abstract void apply(CloudCommunicationSettings cloudSettings);

    /**
     * @return the Uuid that every cloud service in a management center must have
     */
    abstract String defaultUuid();
}
