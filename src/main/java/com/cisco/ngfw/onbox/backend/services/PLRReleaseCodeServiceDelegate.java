/*
 * Turns a create request for a PLR release object into a release code worked out from the stored
 * smart agent registration status, and refuses listing. create reads the singleton
 * SmartAgentStatus from the repository. It passes that registration status, the request's
 * authorization code and the current smart agent delegate to getReleaseCodeBasedOnStatus, then
 * stores the result on the same object it returns. In the activation-in-progress case the status
 * is read again after the cancel, and if it has not moved on, a reservation-canceled notification
 * is handed to the smart agent manager.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.PLRReleaseCode;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * REST implementation to generate Release Code for Permanent License Reservations.
 */
@Component
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)
public class PLRReleaseCodeServiceDelegate implements EntityServiceDelegate<PLRReleaseCode> {

    /**
     * Repository from which the singleton SmartAgentStatus is read, both before the release path
     * is chosen and again after an activation-in-progress cancel.
     */
    @Autowired
    ManagementEntityRepository managementEntityRepository;

    /**
     * Supplies the current smart agent delegate and receives the notification built after an
     * activation-in-progress cancel.
     */
    @Autowired
    SmartAgentManager smartAgentManager;

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Listing is not supported: every call logs and throws the invalidMethod ApplicationException
     * without touching the repository or the agent.
     */
    public EntityList<PLRReleaseCode> getAll(@NotNull Class<PLRReleaseCode> entityClass, Collection<String> sortBy, Long skip, Long limit,
                                             @NotNull ServiceParam serviceParam, NgfwCallable<EntityList<PLRReleaseCode>> entityService) throws NGFWApplicationException {
        String message = "Invalid operation. Attempting create on " + entityClass.getSimpleName();
        LOGGER.error(message);
        throw new ApplicationException("VAL.invalidMethod");
    }

    @Override
    public PLRReleaseCode create(@NotNull Class<PLRReleaseCode> entityClass, @NotNull PLRReleaseCode object, @NotNull ServiceParam serviceParam, NgfwCallable<PLRReleaseCode> entityService) throws NGFWApplicationException {
        // A null result means no status entity is stored, which is reported below as a
        // noConnection error.
        SmartAgentStatus smartAgentStatus = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);

        if(smartAgentStatus!=null) {
            RegistrationStatus currRegistrationStatus = smartAgentStatus.getRegistrationStatus();
            // May be null; in the UNIVERSAL_PLR case null selects returnReservation instead of
            // cancelReservation.
            String releaseObjAuthCode = object.getAuthorizationCode();
            // The input object is mutated and returned, so the caller gets back its own
            // authorization code together with the computed code, which is null for any status the
            // switch does not handle.
            object.setCode(getReleaseCodeBasedOnStatus(smartAgentManager.getCurrentSmartAgentDelegate(),
                                                       currRegistrationStatus,releaseObjAuthCode));
            LOGGER.info(String.format("Universal PLR Return Code: %s", object.getCode()));
            return object;
        }

        LOGGER.error("No SmartAgentStatus objects found");
        throw new NGFWApplicationException(new ApplicationException("VAL.noConnection"));
    }

    /**
     * Based on current Registration Status, an API in SmartAgent is invoked to cancel the reservation
     * if status is PLR_ACTIVATION_IN_PROGRESS or PLR_DEACTIVATION_IN_PROGRESS, or, in UNIVERSAL_PLR,
     * to return the reservation when no authorization code is given.
     */
    private String getReleaseCodeBasedOnStatus(SmartAgentDelegate smartAgentDelegate, RegistrationStatus currRegistrationStatus, String authCode) throws NGFWApplicationException {
        String returnCode= null;
        // Only three statuses produce a code; for example REGISTERED falls to default and yields
        // null without any call to the agent.
        switch (currRegistrationStatus){
            case PLR_ACTIVATION_IN_PROGRESS:
                LOGGER.info("Calling Cancel Reservation since we are in PLR Activation is in Progress");
                returnCode = smartAgentDelegate.cancelReservation(authCode);
                // The status is read again after the cancel; if it still reads
                // PLR_ACTIVATION_IN_PROGRESS, a NotifyReservationCanceled notification is passed
                // to the manager's onNotify as if the agent had raised it.
                SmartAgentStatus status = Entities.getSingleton(managementEntityRepository,SmartAgentStatus.class);
                if(status.getRegistrationStatus().equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS)){
                    GlobalNotification notification=new GlobalNotification();
                    notification.setNotificationType(SmartAgentNotification.NotificationType.NotifyReservationCanceled);
                    smartAgentManager.onNotify(notification);
                }
                break;
            case PLR_DEACTIVATION_IN_PROGRESS:
                LOGGER.info("Calling Cancel or Return Reservation since we are in PLRDIP ");
                // Both branches call cancelReservation, one with null and one with the given code,
                // so the result equals cancelReservation(authCode).
                returnCode = authCode==null?smartAgentDelegate.cancelReservation(null):
                        smartAgentDelegate.cancelReservation(authCode);
                break;
            case UNIVERSAL_PLR:
                LOGGER.info("Calling Cancel or Return Reservation since we are in UPLR");
                // With no authorization code the reservation is returned; with one, it is canceled
                // using that code.
                returnCode = authCode==null?smartAgentDelegate.returnReservation():
                        smartAgentDelegate.cancelReservation(authCode);
                break;
            default:
                returnCode = null;
        }
        return returnCode;
    }
}
