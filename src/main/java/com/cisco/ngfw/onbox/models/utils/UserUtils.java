/*
 * Checks whether a user's set of service types holds a given type, returning false for a null user
 * or a missing set.
 */
package com.cisco.ngfw.onbox.models.utils;

import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class UserUtils {
    public static boolean containsUserServiceType(User user, UserServiceType ust) {
        boolean compatible = false;
        if (user == null) {
            return compatible;
        }
        Set<UserServiceType> userServiceType = user.getUserServiceTypes();
        if (userServiceType != null) {
            for (UserServiceType nextust : userServiceType) {
                // Reference comparison, so only the identical instance matches; a null ust matches
                // only a null element in the set.
                if (nextust == ust) {
                    compatible = true;
                    break;
                }
            }
        }
        return compatible;
    }

}
