package com.cisco.ngfw.onbox.ssp;

import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.PlatformSyncer;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.ssp.service.APIService;
import com.cisco.ngfw.onbox.ssp.service.BaseService;
import com.cisco.ngfw.onbox.ssp.service.ServiceFactory;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * SSP platform implementation of syncer class. Platform based syncer is required to sync model changes from NGFW
 * to platform. Update, delete and create events are sent to this class which generate appropriate call to ssp api services.
 */
@Component
@Profile("ssp-platform")
public class SSPPlatformSyncer extends PlatformSyncer {

    @Autowired
    APIService apiService;

    @Autowired
    ServiceFactory serviceFactory;

    //below objects are not pushed to the platform on create
    private static Set<Class> doNotSyncOnCreate = new HashSet<Class>() {{
        // Membership is checked by exact class equality, so a subclass of any of these classes is
        // still synced on create.
        add(ManagementIP.class);
        add(DeviceDNSSettings.class);
        add(DeviceHostname.class);
        add(AAASetting.class);
    }};

    /**
     * Create operation
     * @param entityClass 		Class of entity to sync with device
     * @param createdObject 		Entity to sync with the device
     * @param args 			Not needed for platform based side effect operation
     * @param <T>				Entity subclass
     */
    @Override
    public <T extends Entity> void create(@NotNull final Class<T> entityClass, @NotNull final T createdObject, final Object... args) {
        // Entities of these classes return here without any platform call, so a create of them
        // never reaches the SSP service; later update and delete events still push them through
        // modify.
        if (doNotSyncOnCreate.contains(entityClass)) {
            return;
        }
        modify(entityClass, createdObject);
    }

    /**
     * Update operation
     */
    @Override
    public <T extends Entity> void update(@NotNull final Class<T> entityClass, @NotNull final T updatedObject, final Object... args) {
        // Updates are never filtered, unlike creates, so the skipped classes in doNotSyncOnCreate
        // still reach the platform here.
        modify(entityClass, updatedObject);
    }

    /**
     * Delete operation
     */
    @Override
    public <T extends Entity> void delete(@NotNull final Class<T> entityClass, @NotNull final T deletedObject, final Object... args) {
        // Delete reuses the replace path; the platform receives the object's state as JSON, not a
        // delete request.
        modify(entityClass, deletedObject);
    }

    /**
     * generate and push json object to ssp platform service
     * @param entityClass 	        Class of the device setting entity to push changes
     * @param entity 		        Device setting object to push changes to
     * @param args 			        Not needed for platform based side effect operation
     */
    private <T extends Entity> void modify(@NotNull final Class<T> entityClass, @NotNull final T entity, final Object... args) {
        // The service is chosen by the entity class alone, so every synced entity class needs a
        // matching service in the factory.
        BaseService sspService = serviceFactory.get(entityClass);
        String json = sspService.objectToJson(entity);
        // Create, update and delete all end in this same replace call, so a delete pushes the
        // deleted entity's JSON rather than issuing a separate removal.
        sspService.replaceObjects(json);
    }

}
