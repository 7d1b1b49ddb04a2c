/*
 * Fetches a rule-update package; download then searches downloadDir for it.
 */
package com.cisco.ngfw.onbox.lsp.service;

public interface LSPPackageDownload {
    void downloadLspPackage();
}
