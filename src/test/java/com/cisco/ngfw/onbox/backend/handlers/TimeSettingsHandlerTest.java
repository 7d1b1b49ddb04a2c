/*
 * Checks that updating time settings for a user stored without a preferences object still records
 * the preferred time zone, both in the returned settings and on the user. The services are dynamic
 * proxies: lookups answer with a fixed object, and updates hand back what they receive.
 */
package com.cisco.ngfw.onbox.backend.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.NTP;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.easysetup.TimeSettings;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Time settings update by the logged-in user.
 */
class TimeSettingsHandlerTest {

    /**
     * One handler serves every call. getAll and getObjectByName return the given object, and
     * update returns its second argument unchanged. Any other method throws
     * UnsupportedOperationException, so an unexpected call fails the test at once.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object found) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            switch (method.getName()) {
                case "getAll":
                case "getObjectByName":
                    return found;
                case "update":
                    return args[1];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private static NTP ntp(String uuid) {
        NTP ntp = new NTP();
        ntp.setUuid(uuid);
        return ntp;
    }

    @Test
    void userStoredWithoutPreferencesGetsTheTimeZone() throws Exception {
        User user = new User();
        user.setName("admin");
        // With preferences null, the handler has to create them before it can set the time zone.
        // The last assertion reads the same User instance the proxy handed out.
        user.setUserPreferences(null);
        TimeSettingsHandler handler = new TimeSettingsHandler();
        handler.managementEntityService = proxy(ManagementEntityService.class,
                EntityList.from(Arrays.asList(ntp("954f490f-7e76-11e5-bfa4-bbacca2d71bc"), ntp("ntp-1"))));
        handler.configEntityService = proxy(ConfigurationEntityService.class, user);
        TimeSettings request = new TimeSettings();
        request.setUserName("admin");
        request.setNtp(ntp("ntp-1"));
        request.setPreferredTimeZone("Europe/Paris");

        // The request and the service parameter name the same user, admin.
        TimeSettings result = handler.updateEntity(request, new ServiceParam().userName("admin"));

        assertEquals("Europe/Paris", result.getPreferredTimeZone());
        assertEquals("Europe/Paris", user.getUserPreferences().getPreferredTimeZone());
    }
}
