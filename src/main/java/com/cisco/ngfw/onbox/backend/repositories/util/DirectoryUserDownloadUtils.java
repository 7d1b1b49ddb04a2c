/*
 * For each LDAP realm in the repository, runs a Perl one-liner that refreshes that realm by UUID
 * and waits for it, logging and ignoring any failure. Afterwards it reads the users, and if there
 * is more than one it posts an import-complete ChangeEvent on the event bus. Both repository reads
 * use the same fixed internal parameter under the system-user name, so they do not depend on any
 * caller's request.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirectoryUserDownloadUtils {

    private static Logger logger = LoggerFactory.getLogger(DirectoryUserDownloadUtils.class);

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes. It applies to each realm's command on its own,
     * so three realms can block for up to 90 minutes in total.
     */
    private static final long TIMEOUT = 30 * 60 * 1000;  // Timeout in milliseconds

    @Autowired
    EntityRepository entityRepository;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Autowired
    protected NGFWEventBus eventBus;

    /**
     * Built once per instance and shared by the realm read and the user read.
     */
    final RepositoryParam serviceParam
            = new RepositoryParam().userName("system-user").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    public void triggerUserDownload() {
        // Get all realms, check if realms present trigger perl script to initiate user download.
        // Else, ignore.
        try {
            Collection<LDAPRealm> realmContainerList = entityRepository.getAllObjects(LDAPRealm.class, serviceParam);
            // An empty or null realm collection skips the download step but still falls through to
            // the user check below.
            if (realmContainerList != null && realmContainerList.size() > 0)  {
                Iterator<LDAPRealm> realmIterator = realmContainerList.iterator();
                while (realmIterator.hasNext()) {
                    LDAPRealm realm = realmIterator.next();
                    if (null == realm) {
                        logger.warn("Null realm returned in realm list, skipping");
                        continue;
                    }

                    // The realm UUID is placed inside a double-quoted Perl string literal within
                    // the -e expression.
                    String methodName = "print Dumper SF::IdentityRealm::IdentityRealm::refreshRealm(\""+realm.getUuid()+"\")";
                    // Passed as an argument array, so each element reaches perl as its own
                    // argument: two -M module loads, then -e with the expression.
                    String[] perlCmd = new String[] {"perl", "-MFlyLoader", "-MData::Dumper", "-e", methodName};
                    logger.info("Triggered Downloading of users and user groups from the realm server: " + realm.getName());
                    // Blocks the loop until this realm's command ends or the timeout passes; the
                    // realms run one after another.
                    ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT, true);

                    // A non-zero exit is only logged at info level, and the loop moves on to the
                    // next realm.
                    if (response.getExitCode() != 0) {
                        logger.info("Unable to trigger User Download: " + response.getExitCode() + ". Ignoring error.");
                    } else {
                        logger.info("User Download started successfully");
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop, so the remaining realms are not refreshed, but the user
            // check below still runs.
            logger.info("Unable to trigger User Download: " + ex.getMessage() + ". Ignoring error.");
            if (ex instanceof InterruptedException) {
                // Restores the interrupt flag, which catching InterruptedException clears, so
                // callers can still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }

        // This read sits outside the try, so an exception here reaches the caller.
        Collection<User> userList = entityRepository.getAllObjects(User.class, serviceParam);
        // The test is greater than one, so a single user does not post the event.
        if (userList != null && userList.size() > 1) {
            eventBus.post(new ChangeEvent("ngfw.users.import.complete"));
        }
    }
}
