package com.cisco.ngfw.onbox.backend.pjb.syncers;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Writing the web server's key or certificate fails loudly when the disk is full, so a truncated
 * file is never moved into place.
 */
class WebUICertificateSyncerTest {

    @Test
    void writeToAFullDiskFails() {
        WebUICertificateSyncer syncer = new WebUICertificateSyncer();

        assertThrows(IOException.class, () -> syncer.writeToFile("/dev/full", "-----BEGIN PRIVATE KEY-----\n"));
    }
}
