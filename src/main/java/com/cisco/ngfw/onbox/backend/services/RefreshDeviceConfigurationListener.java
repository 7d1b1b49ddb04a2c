/*
 * Refreshes the device context held by the SSE connector and reconfigures the cloud events
 * handler. It does this when an HA config import succeeds or when a ManagementIP or DeviceHostname
 * entity is synced. Import events arrive through the NGFW event bus, which the listener joins
 * after construction. Sync events arrive through onSyncEdit for the two types listed by
 * acceptsEntityTypes.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.services.cloudevents.CloudEventsCli;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.messaging.models.pubsub.ConfigImportStatus;
import com.cisco.ngfw.onbox.messaging.models.pubsub.ImportStatus;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listener responsible for sync operations on the device's context on successful HA config import
 * or successful HA sync of {@link com.cisco.ngfw.onbox.models.ManagementIP} or
 * {@link com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname} entity
 */
@Component
class RefreshDeviceConfigurationListener implements EntitySyncListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final SseConnector sseConnector;
    private final NGFWEventBus eventBus;
    private final CloudEventsCli cloudEventsCli;

    @Autowired
    RefreshDeviceConfigurationListener(SseConnector sseConnector, NGFWEventBus eventBus,
                                       CloudEventsCli cloudEventsCli) {
        this.sseConnector = sseConnector;
        this.eventBus = eventBus;
        this.cloudEventsCli = cloudEventsCli;
    }

    /**
     * Subscribe this listener to {@link NGFWEventBus} after creation
     */
    @PostConstruct
    private void subscribe() {
        // Without this registration the @Subscribe method would never receive ConfigImportStatus
        // events.
        eventBus.register(this);
    }

    @Subscribe
    public void handleConfigImportStatusEvent(ConfigImportStatus event) {
        // Only SUCCEEDED triggers a refresh; other import statuses are ignored.
        if (event.getImportStatus() == ImportStatus.SUCCEEDED) {
            LOGGER.info("Refreshing SSE context on success HA Import");
            refreshDeviceConfiguration();
        }
    }

    /**
     * The entity's contents are not used; any accepted sync edit causes the same full refresh.
     */
    public <T extends Entity> void onSyncEdit(T entity) {
        LOGGER.info("Refreshing SSE context on sync of '{}' entity", entity.getClass().getSimpleName());
        refreshDeviceConfiguration();
    }

    /**
     * The two steps run in this order, and each catches its own failure, so a failed SSE refresh
     * still lets the event handler be reconfigured.
     */
    private void refreshDeviceConfiguration() {
        refreshDeviceConfigForSse();
        reconfigureEventHandler();
    }

    /**
     * Every exception is logged and swallowed, so neither an event-bus dispatch nor a sync
     * callback fails because of this refresh.
     */
    private void refreshDeviceConfigForSse() {
        try {
            sseConnector.refreshDeviceConfiguration();
        } catch (Exception ex) {
            LOGGER.error("SSE Context refresh failed", ex);
        }
    }

    private void reconfigureEventHandler() {
        try {
            cloudEventsCli.reconfigureEventHandler();
        } catch (Exception ex) {
            LOGGER.error("Reconfiguration of EventHandler failed", ex);
        }
    }

    /**
     * Restricts onSyncEdit to management IP and hostname changes.
     */
    public List<Class<? extends Entity>> acceptsEntityTypes() {
        return ImmutableList.of(ManagementIP.class, DeviceHostname.class);
    }
}
