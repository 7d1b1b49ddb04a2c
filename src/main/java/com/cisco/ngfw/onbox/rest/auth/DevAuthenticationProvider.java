/*
 * Dev-mode authentication provider that checks passwords for the admin, reader and writer accounts
 * and records the outcome in the AuthenticationContext. The user must exist in the repository. An
 * admin with a stored password is checked against the decrypted stored value; every other case
 * hashes the supplied password with SHA-256 and looks it up in the fixed digest list for that
 * name. Success sets role, status and user, and anything else marks the context FAILED with a
 * message. It accepts every identity source and reports itself as the default provider.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * DevAuthenticationProvider makes it possible to sign in to the app in dev mode as the
 * admin, reader or writer user with one of a fixed set of default passwords, checked against
 * their SHA-256 hashes. The admin user is checked against the stored password when one is set.
 *
 */

public class DevAuthenticationProvider implements NgfwAuthenticationProvider{

    private static final Logger LOGGER = Logger.getLogger(DevAuthenticationProvider.class);

    /*
        hashes of default admin passwords
     */
    private static final List<String> DEFAULT_ADMIN_HASHES = Arrays.asList(
            "3b612c75a7b5048a435fb6ec81e52ff92d6d795a8b5a9c17070f6a63c97a53b2",
            "22b7dec7305d63e2c769b0c9141114e69a194cc853b444c73b7be3a0771b628a",
            "87285c98748de9eb28e479eb93753834a4fe78969a86aa6cfcc69d322035bbf7");

    /*
        hashes of default reader and writer passwords
     */
    private static final List<String> DEFAULT_READER_HASHES = Arrays.asList(
            "67f990abc31023dd7b3b1ce5fcb42700259a1c0b58e789cb2b9b11c6d8c66ccc",
            "38f3963a719b5d4ce948f6f13c90d628f4daf795a14fffe4073313d6405500a1");
    private static final List<String> DEFAULT_WRITER_HASHES = Arrays.asList(
            "42e7974de3ce2f369a50ce692f3665b4e42376b60e57416b57898dd94e322ec0",
            "fb010573148951fea21c748ea3c0379b56c7930ffad923cd31c65a220b6476d8");

    private static final String DEFAULT_READER_NAME = "reader";
    private static final String DEFAULT_WRITER_NAME = "writer";

    @Autowired
    private UserRepository userRepository;

    /**
     * Role names come from configuration and are written into the context on success.
     */
    @Value("${fdm.authority.userrole.name.admin}")
    private String roleAdmin;

    @Value("${fdm.authority.userrole.name.read.only}")
    private String roleRead;

    @Value("${fdm.authority.userrole.name.read.write}")
    private String roleWrite;

    @Override
    public void authenticate(AuthenticationContext authenticationContext) {
        LOGGER.info("Authenticating user in Dev Context");

        String username = authenticationContext.getUsername();
        // The value read through getEncryptedString is used directly both for the plain comparison
        // and for hashing.
        String password = authenticationContext.getPassword().getEncryptedString();

        User userFromDb = userRepository.getObjectByName(username, RepositoryParam.internal());

        // Unknown user names fail before any password check.
        if(userFromDb == null) {
            failedAuthentication(authenticationContext);
            return;
        }

        // Only admin with a stored password takes the stored-password route; admin without one,
        // reader and writer fall through to the digest lists.
        if("admin".equals(username) && userFromDb.getPassword() != null) {
            String passwordFromDb = EncryptionUtil.decrypt(userFromDb.getPassword().getEncryptedString());

            // Both the stored name and the decrypted password must equal the supplied values
            // exactly.
            if (StringUtils.equals(username, userFromDb.getName()) && StringUtils.equals(password, passwordFromDb)) {
                passedAuthentication(authenticationContext, roleAdmin, userFromDb);
            } else {
                failedAuthentication(authenticationContext);
            }
        } else {
            // The password is hashed once as UTF-8; names other than the three match no case and
            // fall through unmatched.
            String passwordHash = Hashing.sha256().hashString(password, StandardCharsets.UTF_8).toString();
            switch (username) {
                case "admin":
                    if(DEFAULT_ADMIN_HASHES.contains(passwordHash)) {
                        passedAuthentication(authenticationContext, roleAdmin, userFromDb);
                    }
                    break;
                case "reader":
                    if(DEFAULT_READER_HASHES.contains(passwordHash)) {
                        passedAuthentication(authenticationContext, roleRead, userFromDb);
                    }
                    break;
                case "writer":
                    if(DEFAULT_WRITER_HASHES.contains(passwordHash)) {
                        passedAuthentication(authenticationContext, roleWrite, userFromDb);
                    }
                    break;
            }
            // Runs on every path through the switch, even after a match; a context already marked
            // SUCCESSFUL is left untouched, so failure is recorded only when no list matched.
            failedAuthentication(authenticationContext);
        }
    }

    @Override
    public boolean isDefaultProvider() {
        return true;
    }

    @Override
    public boolean supports(IdentitySourceBase identitySourceBase) {
        // Accepts every identity source regardless of its type.
        return true;
    }

    private void passedAuthentication(AuthenticationContext authenticationContext, String role, User user) {
        authenticationContext.setUserRole(role);
        authenticationContext.setAuthenticationStatus(AuthenticationStatus.SUCCESSFUL);
        authenticationContext.setUser(user);
    }

    private void failedAuthentication(AuthenticationContext  authenticationContext) {
        // The guard keeps an earlier success from being overwritten, which the switch in
        // authenticate relies on.
        if (authenticationContext.getAuthenticationStatus() != AuthenticationStatus.SUCCESSFUL) {
            LOGGER.info("user authentication failed");

            authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
            authenticationContext.addErrorMessage(new MessageData("AAA.failedToAuthenticateAgainstLocal"));
        }
    }
}
