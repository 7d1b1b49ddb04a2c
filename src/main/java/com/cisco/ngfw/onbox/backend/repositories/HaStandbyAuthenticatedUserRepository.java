/*
 * Wraps another UserRepository so that, on a node whose HA status reports the standby state, reads
 * made by one particular caller also see a user that exists only in memory. That caller is
 * recognized when the request parameter's user name id equals AUTHENTICATED_USER_TEMP_UUID, and
 * the in-memory user is built from the parameter's user name and role. List reads merge this user
 * into the stored users by name and add one to the count, while lookups by uuid or name return it
 * directly. Writes and the other lookups go to the wrapped repository, except that new external
 * users are created through the system-defined entity repository.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserBase;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.utils.UserUtils;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

public class HaStandbyAuthenticatedUserRepository implements UserRepository {

    public static final String AUTHENTICATED_USER_TEMP_UUID = "00000022-0000-0000-0000-000000000022";
    /**
     * Generated once when the class loads, so every in-memory user built in this process carries
     * the same version.
     */
    private static final String AUTHENTICATED_USER_TEMP_VERSION = UUIDUtils.generateVersion();

    private UserRepository userRepository;
    private HAStatusRepository haStatusRepository;
    private SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;

    public HaStandbyAuthenticatedUserRepository(UserRepository userRepository,
                                                HAStatusRepository haStatusRepository,
                                                SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository) {
        this.userRepository = userRepository;
        this.haStatusRepository = haStatusRepository;
        this.systemDefinedConfigEntityRepository = systemDefinedConfigEntityRepository;
    }

    @Override
    public EntityList<User> getAll(RepositoryParam<?> repositoryParam) {

        EntityList<User> userList = userRepository.getAll(repositoryParam);

        // Both checks must hold: the caller is the in-memory user and this node is standby;
        // otherwise the stored list is returned untouched. When they hold, the stored entities are
        // copied (null is read as empty), the in-memory user is added, the count grows by one and
        // the list is sorted by name, so three stored users come back as four entries.
        if (isStandByOnlyUser(repositoryParam) && isStandByNode() ) {
            List<User> allUsers = new ArrayList<>(Optional.ofNullable(userList.getEntities())
                    .orElse(Collections.emptyList()));
            allUsers.add(getStandByOnlyUser(repositoryParam));
            userList.setCount(userList.getCount() + 1);
            allUsers.sort(Comparator.comparing(UserBase::getName));
            userList.setEntities(allUsers);
        }
        return userList;
    }

    @Override
    public EntityList<User> getAll(Collection<String> sortBy, Long skip, Long limit, RepositoryParam repositoryParam) {
        // Outside the standby case the paging arguments pass through unchanged. Below, sortBy is
        // not passed on and pages are always fetched ordered by name, so they line up with the
        // name sort used when merging.
        if (!isStandByOnlyUser(repositoryParam) || !isStandByNode()) {
            return userRepository.getAll(sortBy, skip, limit, repositoryParam);
        }

        // Built once and reused below, so the identity check against the last entry of the
        // previous window finds this exact instance.
        User standByOnlyUser = getStandByOnlyUser(repositoryParam);

        /* first try to see if user needs to be requested from previous page. */
        long prevSkip = Math.max(skip - limit, 0);
        List<User> prevUsers = Collections.emptyList();
        // The previous page covers the entries just before skip, starting at zero when skip is
        // smaller than limit.
        if (skip > 0) {
            // Reads the skip - prevSkip stored rows just before this page: skip 10 with limit 10
            // reads rows 0 to 9, and skip 4 with limit 10 reads rows 0 to 3.
            EntityList<User> prevPage = userRepository.getAll(Collections.singletonList("name"),
                    prevSkip, skip - prevSkip, repositoryParam);

            prevUsers = new ArrayList<>(Optional.ofNullable(prevPage.getEntities()).orElse(Collections.emptyList()));

            // The in-memory user is merged into the previous window. If it sorts last there, it
            // falls at or after the start of the current page and must be shown here; if it sorts
            // earlier, it already takes a slot on a prior page.
            if (!prevUsers.isEmpty()) {
                prevUsers.add(standByOnlyUser);
                prevUsers.sort(Comparator.comparing(UserBase::getName));
            }
        }

        /* check if user needs to included in current page */
        boolean includeUserInCurrentPage = skip == 0 ||   /* if skip is zero or */
                (!prevUsers.isEmpty() && prevUsers.get( prevUsers.size() - 1 )  == standByOnlyUser );

        /* get real users from db */
        long currentSkip = includeUserInCurrentPage? skip : skip - 1;
        currentSkip = Math.max(currentSkip, 0); // never pass a negative skip
        // When the in-memory user sits on an earlier page, every stored row moves one place later,
        // so one fewer stored row is skipped: skip 10 becomes 9. When it belongs on this page, the
        // stored rows start at skip itself.
        EntityList<User> currentPage = userRepository.getAll(Collections.singletonList("name"),
                                                             currentSkip, limit, repositoryParam);
        if (includeUserInCurrentPage) {

            List<User> currentUsers = new ArrayList<>(Optional.ofNullable(currentPage.getEntities()).orElse(Collections.emptyList()));

            currentUsers.add(standByOnlyUser);
            currentUsers.sort(Comparator.comparing(UserBase::getName));
            // Adding the in-memory user can make limit + 1 entries; the last by name is dropped so
            // the page never exceeds limit.
            if (currentUsers.size() > limit) {
                currentUsers.remove( currentUsers.size() - 1 );
            }
            currentPage.setEntities(currentUsers);
        }

        /* correct the count and return */
        // the stand-by only user is counted in addition to the stored users
        currentPage.setCount(currentPage.getCount() + 1);

        return currentPage;
    }

    @Override
    public User getObjectByUuid(@NotNull String uuid, @NotNull RepositoryParam repositoryParam) {
        // All three checks must pass: the requested uuid, the caller's user name id and the
        // standby state. A request for that uuid from any other caller, or on a node that is not
        // standby, reaches the wrapped repository.
        if (isRequestForStandByOnlyUser(uuid) && isStandByOnlyUser(repositoryParam) && isStandByNode() ) {
            return getStandByOnlyUser(repositoryParam);
        }
        return userRepository.getObjectByUuid(uuid, repositoryParam);
    }

    @Override
    public User getObjectByName(@NotNull String name, @NotNull RepositoryParam repositoryParam) {
        // Matches only the caller's own name, so another caller's name never finds the in-memory
        // user.
        if (isStandByOnlyUser(name, repositoryParam) && isStandByNode() ) {
            return getStandByOnlyUser(repositoryParam);
        }
        return userRepository.getObjectByName(name, repositoryParam);
    }

    /**
     * This lookup and the ones below delegate directly, so the in-memory user is never returned by
     * them.
     */
    @Override
    public User getObjectByNameAndIdentitySourceId(@NotNull String name, @NotNull String identitySourceId,
                                                   @NotNull RepositoryParam repositoryParam) {
        return userRepository.getObjectByNameAndIdentitySourceId(name, identitySourceId, repositoryParam);
    }


    @Override
    public User getObjectByNameAndIdentitySourceIdAndUserServiceType(@NotNull String name, @NotNull String identitySourceId,
                                                                     Set<UserServiceType> userServiceTypeSet,
                                                                     @NotNull RepositoryParam repositoryParam) {
        return userRepository.getObjectByNameAndIdentitySourceIdAndUserServiceType(name, identitySourceId,
                                                                                   userServiceTypeSet, repositoryParam);
    }

    @Override
    public User getExistingUser(String username, String identitySourceId, RepositoryParam<?> repositoryParam) {
        return userRepository.getExistingUser(username, identitySourceId, repositoryParam);
    }

    public TrafficEntry getActiveLocalTrafficEntry(User user, RepositoryParam param) {
        return null;
    }

    /**
     * A new external user is created through the system-defined entity repository; any other user
     * goes through the two-argument create and so reaches the wrapped repository.
     */
    public User create(User newObject, RepositoryParam repositoryParam, boolean isNewExternalUser){
        if(isNewExternalUser) {
            return systemDefinedConfigEntityRepository.create(User.class, newObject, repositoryParam);
        }
        return create(newObject, repositoryParam);
    }

    @Override
    public User create(User newObject, RepositoryParam repositoryParam) {
        return userRepository.create(newObject, repositoryParam);
    }

    @Override
    public User update(User object, RepositoryParam repositoryParam) throws ApplicationException {
        return userRepository.update(object, repositoryParam);
    }

    @Override
    public User delete(String uuidToDelete, RepositoryParam repositoryParam) {
        return userRepository.delete(uuidToDelete, repositoryParam);
    }

    private boolean isStandByNode() {
        // A missing HA status entity, read with internal parameters under the name default, counts
        // as not standby.
        return  Optional.ofNullable( haStatusRepository.getEntity("default",RepositoryParam.internal()) )
                        .filter(  haStatus -> haStatus.getNodeState() == HANodeState.HA_STANDBY_NODE )
                        .isPresent();
    }

    private boolean isStandByOnlyUser( RepositoryParam repositoryParam) {
        return StringUtils.equals( repositoryParam.getUserNameId(),  AUTHENTICATED_USER_TEMP_UUID );
    }

    private boolean isStandByOnlyUser(String name, RepositoryParam repositoryParam) {
        // Requires both the in-memory user's id and a name equal to the caller's own user name; by
        // StringUtils.equals, a null name matches only a null user name.
        return isStandByOnlyUser(repositoryParam) && StringUtils.equals( name,  repositoryParam.getUserName() );
    }

    private boolean isRequestForStandByOnlyUser(String uuid) {
        return StringUtils.equals(uuid, AUTHENTICATED_USER_TEMP_UUID);
    }

    /**
     * Returns a new instance on each call, with the fixed uuid and shared version plus the
     * caller's name and role.
     */
    private User getStandByOnlyUser(RepositoryParam repositoryParam) {
        return UserUtils.mgmtUserBuilder()
                        .withName(repositoryParam.getUserName())
                        .withUserRole(repositoryParam.getUserRoleId())
                        .withUuid(AUTHENTICATED_USER_TEMP_UUID)
                        .withVersion(AUTHENTICATED_USER_TEMP_VERSION)
                        .withIdentitySourceId("e3e74c32-3c03-11e8-983b-95c21a1b6da9").build();
    }
}
