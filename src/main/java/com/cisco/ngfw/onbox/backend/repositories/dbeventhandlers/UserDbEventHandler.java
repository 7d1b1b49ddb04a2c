/*
 * Adjusts User entities around database access. Before a write, MGMT users have the UTC offset
 * prefix stripped from their preferred time zone, and any pending new password is moved into the
 * password field. Every user then has newPassword cleared. After reads and writes, MGMT users are
 * passed to UserUtils.includeTimeZoneOffset.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.utils.UserUtils;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserDbEventHandler implements ConfigEntityDbEventHandler<User> {

    private static Logger logger = LoggerFactory.getLogger(UserDbEventHandler.class);

    public void afterDbReadEvent(Collection<User> entities, DbEventParams dbEventParams,
        RepositoryParam repositoryParam) {
        // Users are changed in place while iterating; the collection itself is not altered, and
        // non-MGMT users are skipped.
        Iterator<User> iter = entities.iterator();
        while (iter.hasNext()) {
            User user = iter.next();
            if (UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
                UserUtils.includeTimeZoneOffset(user);
            }
        }
    }

    @Override
    public void afterDbWriteEvent(User entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        if (UserUtils.containsUserServiceType(entity, UserServiceType.MGMT)) {
            UserUtils.includeTimeZoneOffset(entity);
        }
    }

    @Override
    public void beforeDbWriteEvent(User user, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Only MGMT users get the time zone trimmed and a non-null newPassword copied over
        // password. A null newPassword leaves the existing password untouched.
        if (UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
            excludeTimeZoneOffset(user);
            if (user.getNewPassword() != null) {
                user.setPassword(user.getNewPassword());
            }
        }
        // This runs for every service type, so newPassword is never part of what is written. For
        // MGMT users its value has already been copied into password above.
        user.setNewPassword(null);
    }

    private void excludeTimeZoneOffset(User user) {
        if (user != null && user.getUserPreferences() != null) {
            if (user.getUserPreferences().getPreferredTimeZone() != null
                && user.getUserPreferences().getPreferredTimeZone().matches("\\(UTC[+-]\\d{2}:\\d{2}\\) .+")) {
                String timeZone = user.getUserPreferences().getPreferredTimeZone();
                // Splitting on the first whitespace with a limit of 2 keeps the rest intact. For
                // example, "(UTC+05:30) Asia/Kolkata" becomes "Asia/Kolkata".
                user.getUserPreferences().setPreferredTimeZone(timeZone.split("\\s", 2)[1]);
            }
        }
    }
}
