/*
 * Exposes time settings as one composite that joins an NTP entry from the management service with
 * the calling user's preferred time zone from the configuration service. A read takes the first
 * NTP entry whose uuid differs from a fixed uuid, and takes the time zone from the user named in
 * the request's param. An update writes both back, but only for the caller's own user name.
 * Create, delete, sanitize and listing always throw.
 */
package com.cisco.ngfw.onbox.backend.handlers;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.NTP;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserPreferences;
import com.cisco.ngfw.onbox.models.easysetup.TimeSettings;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TimeSettingsHandler implements CompositeEntityHandler<TimeSettings> {
    private static Logger logger = LoggerFactory.getLogger(TimeSettingsHandler.class);

    /**
     * NTP entries are read and written through this service, and users through the configuration
     * service.
     */
    @Autowired
    ManagementEntityService managementEntityService;

    @Autowired
    ConfigurationEntityService configEntityService;

    public TimeSettingsHandler() {

    }

    @Override
    public TimeSettings getEntity(String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        logger.info("Getting TimeSettings");
        TimeSettings ntpTimeSetting = new TimeSettings();
        // NTP is filled first. If every entry has the fixed uuid, the NTP field stays unset.
        setNTP(ntpTimeSetting, serviceParam);
        String username = serviceParam.getUserName();
        // The uuid is always "default"; the uuid argument is not read.
        ntpTimeSetting.setUuid("default");
        User user = configEntityService.getObjectByName(
                User.class, username, serviceParam);
        ntpTimeSetting.setUserName(username);
        // A user who is not found, or has no preferences, leaves the time zone unset rather than
        // failing.
        if (user != null && user.getUserPreferences() != null) {
            ntpTimeSetting.setPreferredTimeZone(user.getUserPreferences().getPreferredTimeZone());
        }
        return ntpTimeSetting;
    }

    /*
     * Uses the first NTP entry other than the preset default one
     */
    private void setNTP(TimeSettings ntpTimeSetting, ServiceParam serviceParam)
            throws NGFWApplicationException {
        logger.info("Setting NTP");

        EntityList<NTP> ntpList = managementEntityService.getAll(NTP.class, serviceParam);

        // The loop stops at the first match. With several other entries, only the one getAll lists
        // first is used.
        for (Iterator<NTP> it = ntpList.getEntities().iterator(); it.hasNext();) {
            NTP ntp = it.next();
            if (!ntp.getUuid().equals("954f490f-7e76-11e5-bfa4-bbacca2d71bc")) {
                ntpTimeSetting.setNtp(ntp);
                return;
            }
        }
    }

    @Override
    public TimeSettings deleteEntity(TimeSettings entityClass, ServiceParam param) {
        logger.error("This is currently not supported");
        // No repository call is made; delete always fails with the generic error.
        throw new ApplicationException("GENERAL.unknownError", new String[]{});
    }

    @Override
    public TimeSettings createEntity(TimeSettings entityClass, ServiceParam param) {
        logger.error("This is currently not supported");
        throw new ApplicationException("GENERAL.unknownError", new String[]{});
    }

    @Override
    public TimeSettings updateEntity(TimeSettings timeSettingEntity,
                    ServiceParam param) throws NGFWApplicationException {

        EntityList<NTP> ntpList = managementEntityService.getAll(NTP.class, param);
        // Fewer than two entries is rejected. For example, a list holding only the fixed-uuid
        // entry has count 1 and fails here.
        if (ntpList.getCount() < 2) {
            throw new ApplicationException(new MessageData("VAL.ntpNotFound",
                    new String[]{}));
        }
        NTP ntpObj = null;
        for (Iterator<NTP> it = ntpList.getEntities().iterator(); it.hasNext();) {
            NTP ntp = it.next();
            if (!ntp.getUuid().equals("954f490f-7e76-11e5-bfa4-bbacca2d71bc")) {
                ntpObj = ntp;
                break;
            }
        }
        // Only the requesting user's own settings can change. Any other or missing user name falls
        // through to VAL.cannotUpdateUnauthenticatedUser.
        if (timeSettingEntity.getUserName() != null
                        && timeSettingEntity.getUserName().equals(param.getUserName())) {
            // The stored entry's version and uuid are copied onto the incoming NTP, so the update
            // targets that stored entry at its current version.
            timeSettingEntity.getNtp().setVersion(ntpObj.getVersion());
            timeSettingEntity.getNtp().setUuid(ntpObj.getUuid());
            User user = configEntityService.getObjectByName(User.class,
                            timeSettingEntity.getUserName(), param);
            try {
                // On a no-changes rejection, ntpObj keeps the stored entry, so the response still
                // carries an NTP.
                ntpObj = managementEntityService.update(NTP.class, timeSettingEntity.getNtp(), param);
            } catch (NGFWApplicationException e) {
                // throw exp only if exception is not a 'VAL.updateEntityWithoutChanges' exception
                if ( isNotUpdateWithoutChangesException(e) ) {
                    logger.error("Couldn't update NTP entity due to an exception.", e);
                    throw e;
                } else {
                    logger.info ("NTP entity is not changed, so it wouldn't be updated.");
                }
            }
            // The time zone is stored per user, not on the NTP entry, so it is saved through a
            // separate User update; a user stored without preferences gets new ones to hold it.
            if (user.getUserPreferences() == null) {
                user.setUserPreferences(new UserPreferences());
            }
            user.getUserPreferences().setPreferredTimeZone(
                            timeSettingEntity.getPreferredTimeZone());
            try {
                user = configEntityService.update(User.class, user, param);
            } catch (NGFWApplicationException e) {
                // throw exp only if exception is not a 'VAL.updateEntityWithoutChanges' exception
                if ( isNotUpdateWithoutChangesException(e) ) {
                    logger.error("Couldn't update User entity due to an exception.", e);
                    throw e;
                } else {
                    logger.info ("User entity is not changed, so it wouldn't be updated.");
                }
            }
            // The response time zone comes from the user returned by the update, or from the local
            // copy when the update reported no changes.
            timeSettingEntity.setPreferredTimeZone(user.getUserPreferences().getPreferredTimeZone());
            timeSettingEntity.setNtp(ntpObj);
            return timeSettingEntity;
        }
        throw new ApplicationException("VAL.cannotUpdateUnauthenticatedUser",
                            new String[]{});
    }

    @Override
    public TimeSettings sanitizeCompositeEntity(
                    TimeSettings entity, ServiceParam param)
                    throws NGFWApplicationException {
        logger.error("Currently not supported for "
                        + entity.getClass().getSimpleName());
        // Sanitizing is refused for every entity; the message names only the entity's class.
        throw new ApplicationException("GENERAL.unknownError", new String[]{});
    }

    public EntityList getEntities() {
        logger.error("This is currently not supperted");
        throw new ApplicationException("GENERAL.unknownError", new String[]{});
    }

    /**
     * Tells whether the exception is something other than the
     * 'VAL.updateEntityWithoutChanges' error, which the repository raises
     * when an entity is updated without any changes.
     *
     * @param e
     *            is the exception thrown from repo layer
     * @return true if the exception is not a 'VAL.updateEntityWithoutChanges' error, else false.
     */
    private boolean isNotUpdateWithoutChangesException(NGFWApplicationException e) {
        return ! e.getApplicationException().contains("VAL.updateEntityWithoutChanges");
    }
}
