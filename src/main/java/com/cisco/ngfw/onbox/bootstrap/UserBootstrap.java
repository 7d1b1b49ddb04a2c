/*
 * Creates the default management users once the local identity source bootstrap has run, as the
 * requires attribute declares. It always includes admin; it adds reader and writer only when a
 * configuration flag is true. Role names come from configuration properties. For each user it
 * looks up a stored user by name and creates one only if none exists. Existing users are left
 * untouched.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@BootstrapComponent(
        name = "UserBootstrap",
        description = "Setting up default Users",
        requires = "LocalIdentitySourceBootstrap")
public class UserBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(UserBootstrap.class);
    private static final String DEFAULT_USER = "admin";
    private static final String DEFAULT_READER = "reader";
    private static final String DEFAULT_WRITER = "writer";
    private String roleAdmin;

    @Value("${fdm.authority.userrole.name.read.only}")
    private String roleRead;

    @Value("${fdm.authority.userrole.name.read.write}")
    private String roleWrite;

    /**
     * Defaults to false when the property is absent, so by default only the admin user is created.
     */
    @Value("${ngfw.user.bootstrap.non.admin.users:false}")
    private boolean bootstrapNonAdminUsers;

    /**
     * The admin role name arrives through setter injection, while the other two role names are
     * injected straight into their fields.
     */
    @Value("${fdm.authority.userrole.name.admin}")
    public void setRoleAdmin(String roleAdmin) {
        this.roleAdmin = roleAdmin;
    }

    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public UserBootstrap(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // The same param is reused for every lookup and create; the empty user name and INTERNAL
        // source mark these as system requests.
        RepositoryParam param = new RepositoryParam()
                .userName("")
                .numRefLevels(-1)
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        List<User> requiredUsers = new ArrayList<>();
        requiredUsers.add(buildMgmtUserWithNameAndRole(DEFAULT_USER, roleAdmin));

        // With the flag true and only admin already stored, the loop below creates reader and
        // writer and logs two lines.
        if (bootstrapNonAdminUsers) {
            requiredUsers.add(buildMgmtUserWithNameAndRole(DEFAULT_READER, roleRead));
            requiredUsers.add(buildMgmtUserWithNameAndRole(DEFAULT_WRITER, roleWrite));
        }

        // Matching is by name only. A stored admin with a different role or identity source is
        // kept as it is, not updated.
        for (User requiredUser : requiredUsers) {
            User user = configurationEntityRepository.getObjectByName(User.class, requiredUser.getName(), param);
            if (user == null) {
                configurationEntityRepository.create(User.class, requiredUser, param);
                logger.info("Created user: {}", requiredUser.getName());
            }
        }
    }

    /**
     * helper method for creating a mgmt user with simple, known properties
     * note hard-codes the identity source, this uuid must match the value set in
     * {@link com.cisco.ngfw.onbox.bootstrap.LocalIdentitySourceBootstrap LocalIdentitySourceBootstrap}
     * @param name - the user name
     * @param role - the role
     * @return the mgmt user built according to the parameters
     */
    private User buildMgmtUserWithNameAndRole(String name, String role) {
        // Each call returns a new User object; nothing is persisted until the loop calls create.
        return UserUtils.mgmtUserBuilder()
                .withName(name)
                .withUserRole(role)
                .withIdentitySourceId("e3e74c32-3c03-11e8-983b-95c21a1b6da9")
                .build();
    }
}
