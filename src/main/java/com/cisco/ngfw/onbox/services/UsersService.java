/*
 * Write operations for local users, called by UserResource after its management-user checks; each
 * returns the User that was created, updated or deleted.
 */
package com.cisco.ngfw.onbox.services;

import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.User;

public interface UsersService {

    User create(User entity, ServiceParam serviceParam) throws NGFWApplicationException;

    User update(User entity, ServiceParam serviceParam) throws NGFWApplicationException;

    User delete(String uuid, ServiceParam serviceParam) throws NGFWApplicationException;
}
