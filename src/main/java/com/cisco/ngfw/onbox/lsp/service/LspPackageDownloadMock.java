package com.cisco.ngfw.onbox.lsp.service;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Mock implementation of LSPPackageDownload for the test profile.
 */
@Component
@Profile({"test"})
public class LspPackageDownloadMock
        implements LSPPackageDownload {
    /**
     * Method to download latest LSP package.
     */
    @Override
    public void downloadLspPackage() {
    }
}
