/*
 * Checks that realm hostname resolution is all-or-nothing. When the second directory's hostname
 * fails to resolve, a DeploymentException is thrown and no write reaches the repository. The realm
 * is reached through an AnyConnect profile that the repository proxy returns from getAll. Any
 * other repository call is recorded as an update.
 */
package com.cisco.ngfw.onbox.deploy.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;

import java.lang.reflect.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeploymentUtilsTest {

    private static DirectoryConfiguration directory(String hostname, String resolvedIP) {
        DirectoryConfiguration directory = new DirectoryConfiguration();
        directory.setHostname(hostname);
        directory.setResolvedIP(resolvedIP);
        return directory;
    }

    @Test
    void realmIsNotSavedWithPartOfItsListWhenALaterHostnameFails() {
        LDAPRealm realm = new LDAPRealm();
        realm.setDirPassword(new EncryptedString(""));
        realm.setDirectoryConfigurations(Arrays.asList(directory("ad1.example.com", "192.0.2.1"),
                directory("ad2.example.com", "192.0.2.2")));
        AnyConnectProfile profile = new AnyConnectProfile();
        profile.setAuthenticationIdentitySource(realm);
        List<Object> updated = new ArrayList<>();
        // Names starting with "ad2" fail with UnknownHostException. The others resolve to an
        // address that differs from the stored one, so a saved partial result would show as a
        // changed directory.
        DeploymentUtils utils = new DeploymentUtils() {
            @Override
            public String resolveHostnameToIP(String hostname) throws Exception {
                if (hostname.startsWith("ad2")) {
                    throw new UnknownHostException(hostname);
                }
                return "192.0.2.9";
            }
        };
        // The handler records the second argument of every call except getAll, so any write is
        // counted whatever the method is called. Such a call needs at least two arguments.
        utils.configurationEntityRepository = (ConfigurationEntityRepository) Proxy.newProxyInstance(
                ConfigurationEntityRepository.class.getClassLoader(), new Class<?>[] {ConfigurationEntityRepository.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getAll")) {
                        return EntityList.from(Arrays.asList(profile));
                    }
                    updated.add(args[1]);
                    return null;
                });

        // The realm to resolve is reached through getAll on the proxy; the method's own arguments
        // are passed as null and false.
        assertThrows(DeploymentException.class, () -> utils.resolveHostnameForRealmDeployment(null, null, false));
        // No write at all: the first directory's successful resolution was not saved once the
        // second failed.
        assertEquals(0, updated.size());
    }
}
