/*
 * Adjusts User entities on their way out of and into the database. After a read, each management
 * user's preferred time zone gets its current UTC offset as a prefix. Before a write, unless the
 * write comes from an HA import, that prefix is removed again. For edits of management users, a
 * pending new password is applied through ngfwUserMgmt and a change event is posted. For the
 * "admin" account the passwords are dropped and a marker file is created. Any password that
 * remains is encrypted, and the new-password field is always cleared.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.auth.NGFWUserMgmt;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.models.utils.UserUtils;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.ngfweventbus.data.ChangePasswordEventData;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * DB event handler for user related operations.
 */
@Component
public class UserDbEventHandler extends ConfigEntityDbEventHandlerBase<User> {
    private static Logger logger = LoggerFactory.getLogger(UserDbEventHandler.class);

    @Autowired
    protected NGFWUserMgmt ngfwUserMgmt;

    private static final String ADMIN = "admin";

    @Autowired
    NGFWEventBus ngfwEventBus;

    /**
     * Path of the marker file created after the admin account is edited; it is passed through
     * Utils.relocateFile before use.
     */
    @Value("${passwdChanged.file}")
    private String passwordFile ;

    /**
     * Only users carrying the MGMT service type are touched; other users in the collection are
     * returned unchanged.
     */
    public void afterDbReadEvent(Collection<User> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        Iterator<User> iter = entities.iterator();
        while(iter.hasNext()){
            User user = iter.next();
            if(UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
                includeTimeZoneOffset(user);
            }
        }
    }

    /**
     * Processes password encryption before writing to DB.
     *
     * @param user user which is being written to DB
     * @param dbEventParams {@link DbEventParams db event parameters}
     * @param repositoryParam {@link RepositoryParam repository parameters}
     */
    @Override
    public void beforeDbWriteEvent(User user, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Writes that carry HAImporterParam skip every step below, so time zone, passwords and
        // events are left exactly as imported.
        if ( !(repositoryParam instanceof HAImporterParam) ) {
            if(UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
                excludeTimeZoneOffset(user);
            }
            // For Edit only: Change the password using UserManagementAPI
            if (DbEventParams.DbEventType.EDIT.equals(dbEventParams.getDbEventType()) &&
                    UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
                // Resolved on every management-user edit, though it is only used for the admin
                // account.
                File changePasswordFile = getPasswordChangeFile();
                // A change is needed only when a new password was supplied and it is not the
                // masked placeholder.
                boolean requiresPwdChange = (null != user.getNewPassword() && !user.getNewPassword().isMasked());
                // Both the current and the new password are sent; a failed change throws, which
                // aborts the whole write before anything is stored.
                if (requiresPwdChange && !ngfwUserMgmt.changePassword(user.getName(), user.getPassword().getEncryptedString(),
                        user.getNewPassword().getEncryptedString())) {
                    logger.error("Unable to change the password");
                    throw new ApplicationException("USER.changePasswordFailed");
                }
                // The stored password is replaced only when a change was required.
                if (requiresPwdChange) {
                    user.setPassword(user.getNewPassword());
                }
                // Posted on every management-user edit, even when no password change happened.
                notifyPasswordChange(user.getName(), repositoryParam);
                // For admin both password fields are nulled, so no password is stored and the
                // encryption step below is skipped; the marker file is created only if it does not
                // exist yet.
                if (ADMIN.equals(user.getName())) {
                    user.setPassword(null);
                    user.setNewPassword(null);
                    if (!changePasswordFile.exists()) {
                        try {
                            FileUtils.touch(changePasswordFile);
                        } catch (IOException e) {
                            // A failure to create the marker file is only logged and does not stop
                            // the write.
                            logger.error(e.getMessage());
                        }
                    }
                }
            }
            // Re-encrypts the value held in the password's encrypted string; on an edit this is
            // the newly set password.
            if(null != user.getPassword()) {
                user.getPassword().setEncryptedString(EncryptionUtil.encrypt(user.getPassword().getEncryptedString()));
            }
            // The new password is never persisted.
            user.setNewPassword(null);
        }
    }


    /**
     * Inverse of includeTimeZoneOffset: "(UTC+05:30) Asia/Kolkata" matches the pattern and is
     * split at the first whitespace into two parts, leaving "Asia/Kolkata". Values without the
     * prefix are left alone.
     */
    private void excludeTimeZoneOffset(User user) {
        if ((user!=null)&& (user.getUserPreferences()!= null) && (user.getUserPreferences().getPreferredTimeZone()!=null) &&
                (user.getUserPreferences().getPreferredTimeZone().matches("\\(UTC[+-]\\d{2}:\\d{2}\\) .+"))) {
            String timeZone = user.getUserPreferences().getPreferredTimeZone();
            user.getUserPreferences().setPreferredTimeZone(timeZone.split("\\s",2)[1]);
        }
    }


    /**
     * Values that already carry the "(UTC±hh:mm) " prefix are skipped, so calling this twice gives
     * the same result.
     */
    public void includeTimeZoneOffset(User user){
        if (null != user &&  user.getUserPreferences()!= null && user.getUserPreferences().getPreferredTimeZone()!=null &&
                !user.getUserPreferences().getPreferredTimeZone().matches("\\(UTC[+-]\\d{2}:\\d{2}\\) .+")){
            DateTimeFormatter dft = DateTimeFormat.forPattern("ZZ");
            // Joda's forID throws IllegalArgumentException when the stored id is not a known zone.
            DateTimeZone dtz = DateTimeZone.forID(user.getUserPreferences().getPreferredTimeZone());
            long currentTime = System.currentTimeMillis();
            // Builds, for example, "(UTC+05:30) Asia/Kolkata", with the offset printed by the "ZZ"
            // pattern in the user's zone.
            String res = String.format("(UTC%s) %s",
                    dft.withZone(dtz).print(currentTime+dtz.getOffsetFromLocal(currentTime)), dtz.getID());
            user.getUserPreferences().setPreferredTimeZone(res);
        }
    }

    private File getPasswordChangeFile() {
        String filePath = Utils.relocateFile(passwordFile);
        File file =new File(filePath);
        return file;
    }


    private void notifyPasswordChange(String userName, RepositoryParam<?> repositoryParam) {
        // Authentication details are attached only when the edited user is the one making the
        // request; otherwise null is sent.
        Object details = (userName.equals(repositoryParam.getUserName())) ? repositoryParam.getHttpAuthenticationDetail() : null;
        ChangePasswordEventData eventData = new ChangePasswordEventData(userName, details);
        ngfwEventBus.post(eventData);
    }
}
