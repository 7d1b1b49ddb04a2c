/*
 * Writes proxy settings into a file in a temporary folder and parses it with
 * CLISyncDefaultPlatformHttpProxyReader, checking the HTTPProxy it builds for an enabled proxy and
 * for a disabled one.
 */
package com.cisco.ngfw.onbox.external.watcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cisco.ngfw.onbox.models.HTTPProxy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CLISyncDefaultPlatformHttpProxyReaderTest {

    @TempDir
    Path dir;

    private HTTPProxy read(String content) throws IOException {
        Path file = dir.resolve("httpproxy.conf");
        Files.write(file, content.getBytes());
        return new CLISyncDefaultPlatformHttpProxyReader(file.toString()).getHttpProxyInfo();
    }

    @Test
    void enabledProxyFileBecomesTheProxySetting() throws IOException {
        // Each line ends in a semicolon here and the values come back without it; port becomes the
        // number 3128.
        HTTPProxy proxy = read("enabled 1;\nproxy proxy.example;\nport 3128;\nauthenticate 1;\nusername admin;\npassword s3cret;\n");

        assertEquals(Boolean.TRUE, proxy.getEnabled());
        assertEquals("proxy.example", proxy.getProxyServer());
        assertEquals(3128, proxy.getPort());
        assertEquals(Boolean.TRUE, proxy.getAuthenticate());
        assertEquals("admin", proxy.getUsername());
        // The password from the file comes back as given from the encrypted-string slot.
        assertEquals("s3cret", proxy.getPassword().getEncryptedString());
    }

    @Test
    void disabledProxyKeepsNoServerOrCredentials() throws IOException {
        // No semicolons this time; with enabled 0 the server, user name and password come back
        // null even though the file names a server and a user.
        HTTPProxy proxy = read("enabled 0\nproxy proxy.example\nport 3128\nauthenticate 1\nusername admin\n");

        assertEquals(Boolean.FALSE, proxy.getEnabled());
        assertNull(proxy.getProxyServer());
        assertNull(proxy.getUsername());
        assertNull(proxy.getPassword());
    }
}
