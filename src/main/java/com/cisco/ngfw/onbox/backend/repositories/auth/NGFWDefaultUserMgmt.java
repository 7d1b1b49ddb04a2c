/*
 * Authenticates management users for HTTPS access and changes local user passwords. authenticate
 * reads the HTTPS AAASetting and then, depending on its identity source and UseLocal value, tries
 * the local database, a RADIUS identity source group, or both in turn. Each attempt records its
 * status, identity source and error messages on the shared AuthenticationContext. A local check
 * first requires a local User model in the repository, then runs an external user-management
 * script through sudo and feeds it credentials on stdin; exit code 0 means success. If the
 * AAASetting cannot be read, all access tokens are purged and authentication ends in an exception.
 */
package com.cisco.ngfw.onbox.backend.repositories.auth;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.OAuthTokenRepository;
import com.cisco.ngfw.onbox.backend.repositories.RadiusIdentitySourceManager;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.backend.services.AAAIdentitySourceStatusManager;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.AAASettingNotFoundException;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;
import com.cisco.ngfw.onbox.models.auth.UseLocal;
import com.cisco.ngfw.onbox.utils.UserUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Default implementation: local checks and password changes both go through the external script
 * via execute, with each run bounded by the timeout below.
 */
public class NGFWDefaultUserMgmt implements NGFWUserMgmt {
    private static Logger logger = LoggerFactory.getLogger(NGFWDefaultUserMgmt.class);

    private final String SUDO_STR = "sudo";
    private final String USER_MGMT_CMD = "/var/cisco/ngfwWebUi/bin/pam-user-mgmt.pl";

    // 3 minutes
    private final long CMD_EXEC_TIMEOUT_MSECS = 3 * 60 * 1000L;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public AAAIdentitySourceStatusManager aaaIdentitySourceStatusManager;

    @Autowired
    public RadiusIdentitySourceManager radiusIdentitySourceManager;

    @Autowired
    UserRepository userRepository;

    @Autowired
    OAuthTokenRepository oAuthTokenRepository;

    @Autowired
    NGFWCache ngfwCache;

    /**
     * The value is passed as the script's single command-line argument and selects the operation
     * the script performs.
     */
    private enum NGFWUserMgmtAction {
        AUTHENTICATE("authenticate"),
        CHANGE_PASSWORD("change-password");

        private final String value;

        NGFWUserMgmtAction(final String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Authenticates given username and password depending on the AAASetting
     * configured for management access
     *
     * @param authenticationContext
     * @return
     */
    @Override
    public synchronized AuthenticationContext authenticate(AuthenticationContext authenticationContext) {
        // Carries the username into repository lookups.
        RepositoryParam param = new RepositoryParam().userName(authenticationContext.getUsername());

        // Retrieve HTTPS AAA Setting
        AAASetting aaaHttpsSetting = configurationEntityRepository.getObjectByUuid(AAASetting.class,
                "00000003-0000-0000-0000-000000000007", param);

        // Returns only when the setting is non-null and otherwise throws, so aaaHttpsSetting
        // cannot be null below.
        checkForDatabaseCorruption(aaaHttpsSetting, authenticationContext);

        IdentitySourceBase identitySource = aaaHttpsSetting.getIdentitySourceGroup();
        UseLocal useLocal = aaaHttpsSetting.getUseLocal();
        // Reflect the specified identity source
        authenticationContext.setIdentitySource(identitySource);

        // Local identity source is selected, authenticate against local only
        if (identitySource instanceof LocalIdentitySource) {
            // The result is decided by the local database alone; useLocal is not consulted in this
            // branch.
            logger.info("AAASetting for HTTPS connections is set to local identity source; authenticating against local database only");
            return authenticateLocally(authenticationContext);
            // When local is used before any identity source groups
        } else if (UseLocal.BEFORE.equals(useLocal)) {
            // authenticateLocally returns the same context object it was given, so authContext and
            // authenticationContext refer to one instance here.
            AuthenticationContext authContext = authenticateLocally(authenticationContext);
            if (AuthenticationStatus.SUCCESSFUL.equals(authContext.getAuthenticationStatus())) {
                return authenticationContext;
            }
            // authenticate with identity source group
            authenticationContext = authenticateAgainstIdentitySourceGroup(authenticationContext);
            // Success and failure both return the group result; the early return just mirrors the
            // other branch.
            if (!AuthenticationStatus.SUCCESSFUL.equals(authenticationContext.getAuthenticationStatus())) {
                return authenticationContext;
            }
        } else {
            // authenticate with identity source group
            authenticationContext = authenticateAgainstIdentitySourceGroup(authenticationContext);
            // If the group fails, local is tried only with UseLocal.AFTER; any other value, null
            // included, leaves the group failure as the final result.
            if (AuthenticationStatus.SUCCESSFUL.equals(authenticationContext.getAuthenticationStatus())) {
                return authenticationContext;
            }

            // when local is used after any identity source groups
            if (UseLocal.AFTER.equals(useLocal)) {
                authenticationContext = authenticateLocally(authenticationContext);
                if (!AuthenticationStatus.SUCCESSFUL.equals(authenticationContext.getAuthenticationStatus())) {
                    return authenticationContext;
                }
            }
        }

        // Reached after a group success in BEFORE mode, after a local success in AFTER mode, or
        // with the group failure when UseLocal is neither.
        return authenticationContext;
    }

    /**
     * Does nothing for a non-null setting; for a null one, every path throws
     * AAASettingNotFoundException after all access tokens have been purged.
     */
    protected void checkForDatabaseCorruption(AAASetting aaaHttpsSetting, AuthenticationContext authenticationContext) {
        if (aaaHttpsSetting == null) {
            logger.error(
                    "Due to possible neo4j database corruption, the HTTPS AAASetting configuration could not be retrieved. "
                            + "There is no management access configuration allowing HTTPS access. "
                            + "Users cannot be properly authenticated or authorized at this time.");

            // In order to limit access while the configuration cannot be
            // read, purge all active access tokens
            logger.info(
                    "In order to limit valid access during database corruption, system is purging active access tokens...");

            // Tokens are purged before any branch throws, so this happens whichever message the
            // caller ends up with.
            int activeSessionsPurged = oAuthTokenRepository.purgeAllEntries();
            logger.info(String.format(
                    "Completed active access token purge. Total number of active access tokens purged: %s tokens.",
                    activeSessionsPurged));

            // The key is null-checked before the Boolean cast so that a missing key does not unbox
            // null; when the flag is true, the HA-specific message is thrown and no credential
            // check runs.
            if (ngfwCache.getKey("HA_STANDBY_FULL_FDM_IMPORT_IN_PROGRESS") != null
                    && (Boolean) ngfwCache.getKey("HA_STANDBY_FULL_FDM_IMPORT_IN_PROGRESS")) {
                logger.error(
                        "Unable to retrieve AAASetting due to HA full import. Please try again after full import is complete.");
                throw new AAASettingNotFoundException(
                        new MessageData("AAA.cannotFindHTTPSAAASettingHA").getMessage());
            }

            // Attempt to successfully log in as a locally defined user in order
            // to give HTTPS user indication of a corruption and potential
            // workaround
            boolean isLocalUser = executeAuthenticateCmdLine(authenticationContext.getUsername(),
                    authenticationContext.getPassword().getEncryptedString());

            // The credentials went straight to the script, skipping the User lookup that
            // authenticateLocally does; both outcomes throw, and only the message key differs,
            // which gives a local user a more specific message.
            if (isLocalUser) {
                logger.info(
                        "Successfully authenticated local user required to display appropriate error message regarding possible database corruption and workarounds");
                throw new AAASettingNotFoundException(
                        new MessageData("AAA.cannotFindHTTPSAAASetting").getMessage());
            } else {
                logger.info(
                        "System is currently limiting authentication to local users. Local user authentication failure has occurred.");
                throw new AAASettingNotFoundException(new MessageData("AAA.cannotFindAAASetting").getMessage());
            }
        }
    }

    /**
     * Set the local user if the given username and password authenticates with
     * the local identity source
     *
     * @param authenticationContext
     *            The AuthenticaationContext
     * @return
     */
    public AuthenticationContext authenticateLocally(AuthenticationContext authenticationContext) {
        // Runs the boolean check on the context's username and encrypted password, then records
        // the outcome on the same context.
        return setAuthenticationContextLocalUser(authenticationContext,
                authenticateLocally(authenticationContext.getUsername(),
                        authenticationContext.getPassword().getEncryptedString()));
    }

    /**
     * Authenticates a given username and password against the local database
     *
     * @param username
     * @param password Encrypted password
     */
    public boolean authenticateLocally(String username, String password) {
        // Precondition: a User with this name must exist and UserUtils must class it as local;
        // otherwise the script is never run.
        if (!isLocalUserObjectInDatabase(username)) {
            logger.info("User is not a local user. Cannot authenticate locally.");
            return false;
        }

        return executeAuthenticateCmdLine(username, password);
    }

    /**
     * Only exit code 0 counts as success; -1 from a failed start or an interrupted wait, like any
     * nonzero code, yields false.
     */
    protected boolean executeAuthenticateCmdLine(String username, String password) {
        String[] cmdLineInput = new String[] { username, password };
        int exitCode = execute(NGFWUserMgmtAction.AUTHENTICATE, cmdLineInput, CMD_EXEC_TIMEOUT_MSECS);
        return 0 == exitCode;
    }

    /**
     * A missing User yields false rather than an exception.
     */
    public boolean isLocalUserObjectInDatabase(String username) {
        RepositoryParam param = new RepositoryParam().userName(username);
        User user = userRepository.getObjectByName(username, param);

        if (user == null) {
            logger.info("Unable to find any User model matching provided username");
            return false;
        }

        return UserUtils.isLocalUser(user);
    }

    /**
     * Set the AuthenticationContext object with local user details
     *
     * @param authenticationContext
     *            The AuthenticationContext object to use
     * @param authenticated
     *            Whether the user is successfully authenticated locally
     * @return The AuthenticationContext object passed in
     */
    private AuthenticationContext setAuthenticationContextLocalUser(AuthenticationContext authenticationContext,
            boolean authenticated) {
        // The param is used only by the success branch to look up the local identity source.
        RepositoryParam param = new RepositoryParam().userName(authenticationContext.getUsername());
        if (authenticated) {
            // Replaces the source taken from the AAASetting, so after a local success in BEFORE or
            // AFTER mode the context names the local source, not the group.
            authenticationContext.setIdentitySource(configurationEntityRepository
                    .getObjectByUuid(LocalIdentitySource.class, "e3e74c32-3c03-11e8-983b-95c21a1b6da9", param));
            authenticationContext.setAuthenticationStatus(AuthenticationStatus.SUCCESSFUL);
            logger.info(String.format("Authentication for user \"%s\" succeeded against the FDM local user database",
                    authenticationContext.getUsername()));
        } else {
            // The error message is added on each failure, so a later attempt on the same context
            // starts with it already present.
            authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
            logger.info("Authentication for user failed against the FDM local user database");
            authenticationContext.addErrorMessage(new MessageData("AAA.failedToAuthenticateAgainstLocal"));
        }

        return authenticationContext;
    }

    /**
     * Handle authentication against any identity source groups
     *
     * @param authenticationContext
     *            The AuthenticationContext object to use
     */
    protected AuthenticationContext authenticateAgainstIdentitySourceGroup(
            AuthenticationContext authenticationContext) {
        // The source here is the one authenticate copied from the AAASetting; anything other than
        // a RadiusIdentitySourceGroup throws, including in the UseLocal paths.
        IdentitySourceBase identitySource = authenticationContext.getIdentitySource();
        if (identitySource instanceof RadiusIdentitySourceGroup) {

            // Initialize the deadtime for the RadiusIdentitySourceGroup if not
            // found during user authentication
            aaaIdentitySourceStatusManager
                    .reinitializeDeadTimeCacheIfStatusNotPresent((RadiusIdentitySourceGroup) identitySource);

            // While the group is in dead time, the attempt fails at once with a dead-time message
            // and RADIUS is not contacted.
            if (aaaIdentitySourceStatusManager.isInDeadTime(identitySource.getUuid())) {
                authenticationContext.addErrorMessage(new MessageData("AAA.currentlyInDeadTime"));
                authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
                return authenticationContext;
            } else {
                // The RADIUS manager's returned context is passed back unchanged.
                return radiusIdentitySourceManager.authenticate(authenticationContext);
            }
        } else {
            throw new ApplicationException("VAL.aaaSpecifiedAuthIdentitySourceNotSupported");
        }
    }

    /**
     * The current password is verified through authenticateLocally first, so non-local or unknown
     * users fail without the change-password action running.
     */
    @Override
    public boolean changePassword(String username, String curPassword, String newPassword) {
        // authenticate with local users check
        if (!this.authenticateLocally(username, curPassword)) {
            logger.error("Failed to change password for user");
            return false;
        }

        // The order matches the lines written to the script's stdin: username, current password,
        // then the new password twice.
        String[] cmdLineInput = new String[] { username, curPassword, newPassword, newPassword };
        int exitCode = execute(NGFWUserMgmtAction.CHANGE_PASSWORD, cmdLineInput, CMD_EXEC_TIMEOUT_MSECS);
        return exitCode == 0;
    }

    private int execute(NGFWUserMgmtAction action, String[] cmdLineInput, long timeout) {
        // Builds "sudo <relocated script path> <action>"; usernames and passwords never appear in
        // the argument list and go only through stdin.
        ProcessBuilder processBuilder = new ProcessBuilder(SUDO_STR, Utils.relocateFile(USER_MGMT_CMD),
                action.getValue());
        processBuilder.redirectErrorStream();
        Process process = null;
        Timer timer = new Timer();
        // Stays -1 when the process cannot be started or the wait is interrupted, and callers
        // treat that as failure.
        int exitCode = -1;

        try {
            logger.debug("Executing external process w/ action: {}", action.getValue());
            process = processBuilder.start();

            // Output is drained on a separate thread so the script cannot stall on a full pipe
            // while this thread waits; that thread is not joined.
            ProcessOutput po = new ProcessOutput(process.getInputStream());
            new Thread(po).start();

            ProcessTimeoutTask processTimeoutTask = new ProcessTimeoutTask(process);
            // If the script is still running after the timeout (three minutes here), the task
            // destroys it; waitFor then returns once the process ends.
            timer.schedule(processTimeoutTask, timeout);
            OutputStreamWriter osw = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);
            // feed each input to the script on its own line
            for (String input : cmdLineInput) {
                bw.write(input + "\n");
                bw.flush();
            }
            // Closing stdin signals end of input after the last line.
            bw.close();

            try {
                // On InterruptedException, exitCode keeps -1.
                exitCode = process.waitFor();
            } catch (InterruptedException e) {
                logger.error("Interrupted waiting for process to finish");
            }

            // Cancelling stops any pending destroy and ends the timer's thread once the process
            // has already exited.
            timer.cancel();
            logger.debug("Exit code: {}", exitCode);
        } catch (IOException e) {
            logger.error("Unable to perform user management operation:" + e.getMessage());
        }

        return exitCode;
    }

    /**
     * Scheduled once per execute call; it holds the process only to destroy it.
     */
    class ProcessTimeoutTask extends TimerTask {
        private Process process;

        Logger logger = LoggerFactory.getLogger(ProcessTimeoutTask.class);

        public ProcessTimeoutTask(Process process) {
            this.process = process;
        }

        @Override
        public void run() {
            logger.debug("Timesup");
            process.destroy();
        }
    }

    /**
     * Logs each output line at debug level until end of stream.
     */
    class ProcessOutput implements Runnable {
        private InputStream is;

        ProcessOutput(InputStream is) {
            this.is = is;
        }

        @Override
        public void run() {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            // The log prefix is the last path segment of USER_MGMT_CMD as declared, not of the
            // relocated path.
            String[] tokens = USER_MGMT_CMD.split("/");
            // should return the command name
            String fileName = tokens[tokens.length - 1];
            String line;
            logger.debug("start capturing logs");

            try {
                // readLine returns null once the process closes its output, which ends the loop.
                while (null != (line = br.readLine())) {
                    logger.debug("[{}]: {}", fileName, line);
                }
                br.close();
            } catch (IOException e) {
                // not handling file not found error
                // or loss of resources for writing the logs, this is not fatal.
            }
            logger.debug("end capturing logs");
        }
    }
}
