/*
 * Declares the storage operations for User entities: listing with optional sort, skip and limit;
 * lookup by uuid, by name, by name plus identity source, and optionally by service types; and
 * create, update and delete. Each operation takes a RepositoryParam. UserServiceDelegate forwards
 * its calls here after encrypting or clearing password fields.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;

import java.util.Collection;
import java.util.Set;

import javax.validation.constraints.NotNull;

public interface UserRepository {
    EntityList<User> getAll(RepositoryParam<?> repositoryParam);

    EntityList<User> getAll(final Collection<String> sortBy,
                            final Long skip,
                            final Long limit,
                            final RepositoryParam repositoryParam);

    User getObjectByUuid(@NotNull String uuid,
                               @NotNull RepositoryParam repositoryParam);

    User getObjectByName(@NotNull String name,
                               @NotNull RepositoryParam repositoryParam);

    User getObjectByNameAndIdentitySourceId(@NotNull String name,
                                                  @NotNull String identitySourceId,
                                                  @NotNull RepositoryParam repositoryParam);

    User getObjectByNameAndIdentitySourceIdAndUserServiceType(
            @NotNull String name,
            @NotNull String identitySourceId,
            Set<UserServiceType> userServiceTypes,
            @NotNull RepositoryParam repositoryParam);

    /**
     * UserServiceDelegate.update calls this to copy the stored password onto an incoming user
     * whose password arrives masked. The user is found by name and identity source.
     */
    User getExistingUser(String name, String identitySourceId, RepositoryParam<?> repositoryParam);

    TrafficEntry getActiveLocalTrafficEntry(User user, RepositoryParam repositoryParam);

    User create(User user, RepositoryParam repositoryParam, boolean checkDuplicates);
    /**
     * Two-argument form used by UserServiceDelegate.create. The three-argument form above adds the
     * checkDuplicates flag.
     */
    User create(User user, RepositoryParam repositoryParam);

    User update(User user, RepositoryParam repositoryParam) throws ApplicationException;

    User delete(String uuid, RepositoryParam repositoryParam);
}
