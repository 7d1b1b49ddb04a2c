/*
 * Hooks license reservation create and delete so that each one also requests or releases a
 * RESERVATION entitlement, and clears all reservations when the smart agent syncs. Every path
 * reads the single stored SmartAgentConnection and fails with VAL.noConnection when there is none.
 * Create asks for the entitlement before the wrapped service persists the object, so a failed
 * request leaves nothing stored. Delete and preSync release the entitlement first and then remove
 * the record.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.adapters.EntitlementInfo;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseReservation;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Collection;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)
public class LicenseReservationServiceDelegate implements EntityServiceDelegate<LicenseReservation>,
        SmartAgentLifecycleListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private final EntitlementStateManager entitlementStateManager;
    private final ManagementEntityRepository managementEntityRepository;


    @Autowired
    public LicenseReservationServiceDelegate(EntitlementStateManager entitlementStateManager,
                                             ManagementEntityRepository managementEntityRepository,
                                             SmartAgentManager smartAgentManager) {
        this.entitlementStateManager = entitlementStateManager;
        this.managementEntityRepository = managementEntityRepository;
        // Registers for smart agent lifecycle events at priority 3; preSync below is one of those
        // events.
        smartAgentManager.addListener(3, this);
    }

    @Override
    public LicenseReservation create(@NotNull Class<LicenseReservation> entityClass, @NotNull LicenseReservation object,
                                     @NotNull ServiceParam serviceParam, NgfwCallable<LicenseReservation> entityService)
            throws NGFWApplicationException {
        LOGGER.info("Request Entitlement Reservation. type:" + object.getType()
                + ", tier:" + object.getPerformanceTier());
        EntitlementInfo entitlementInfo = EntitlementInfo.get(object.getType(), object.getPerformanceTier());
        // An unregistered connection does not fail here: the manager skips the agent call and
        // still notifies its listeners.
        entitlementStateManager.requestEntitlement(EntitlementStateManager.EntitlementType.RESERVATION, entitlementInfo,
                getConnection());
        // The wrapped service call performs the actual create and supplies the returned entity.
        return entityService.call();
    }

    @Override
    public LicenseReservation delete(@NotNull Class<LicenseReservation> entityClass, @NotNull String uuid,
                                     @NotNull ServiceParam serviceParam, NgfwCallable<LicenseReservation> entityService)
            throws NGFWApplicationException {
        // serviceParam is cast to RepositoryParam, so callers must pass one. The same param is
        // reused for the delete.
        LicenseReservation reservation = managementEntityRepository.getObjectByUuid(LicenseReservation.class,
                uuid, (RepositoryParam) serviceParam);
        return releaseReservation(reservation, (RepositoryParam)serviceParam);
    }

    /**
     * Before a sync, releases every stored reservation one at a time. A failure is logged with
     * that reservation's type and tier, and the loop goes on to the next.
     */
    @Override
    public void preSync(SmartAgentDelegate delegate) {
        Collection<LicenseReservation> activeReservations = managementEntityRepository.getAllObjects(
                LicenseReservation.class, RepositoryParam.internal());
        activeReservations.forEach(reservation -> {
            try {
                releaseReservation(reservation, RepositoryParam.internal());
            } catch (Throwable e) {
                LOGGER.error("Failed to release reservation. type:" + reservation.getType()
                        + ", tier:" + reservation.getPerformanceTier(), e);
            }
        });
    }

    private LicenseReservation releaseReservation(LicenseReservation reservation, RepositoryParam<?> repositoryParam)
            throws NGFWApplicationException {
        LOGGER.info("Release Entitlement Reservations. type:" + reservation.getType()
                + ", tier:" + reservation.getPerformanceTier());
        EntitlementInfo entitlementInfo = EntitlementInfo.get(reservation.getType(), reservation.getPerformanceTier());
        // The entitlement is released before the record is deleted, so if the release throws, the
        // record stays.
        entitlementStateManager.releaseEntitlement(EntitlementStateManager.EntitlementType.RESERVATION, entitlementInfo,
                getConnection());
        managementEntityRepository.delete(LicenseReservation.class, reservation.getUuid(), repositoryParam);
        return reservation;
    }

    private SmartAgentConnection getConnection() throws NGFWApplicationException {
        SmartAgentConnection currentConnection = Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);

        // A missing connection becomes an NGFWApplicationException wrapping an
        // ApplicationException with the VAL.noConnection key.
        if (Objects.isNull(currentConnection))
        {
            throw new NGFWApplicationException(new ApplicationException("VAL.noConnection"));
        }
        return currentConnection;
    }
}
