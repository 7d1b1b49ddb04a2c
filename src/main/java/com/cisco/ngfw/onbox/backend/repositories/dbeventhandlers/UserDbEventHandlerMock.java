/*
 * Replaces both database hooks with empty methods, so users are read and written without
 * time-zone, password or event processing.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.User;

import java.util.Collection;

public class UserDbEventHandlerMock extends UserDbEventHandler {
    @Override
    public void afterDbReadEvent(Collection<User> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
    }
    @Override
    public void beforeDbWriteEvent(User user, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
    }
}
