package com.cisco.ngfw.onbox.lsp.service;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.io.File;

/**
 * @apidoc.feature LSP
 * @apidoc.doc Service provided by application to handle update to LSP database.
 */

public interface LSPDBUpdateService {

    /**
     * Update lsp db from current location
     *
     * @param updateType Update type LSPUpdateType
     * @param rulesPkg LSP rules file
     */
    public void update(LSPUpdateType updateType, File rulesPkg) throws NGFWApplicationException;

    /**
     * Update LSP db from current location
     *
     * @param updateType Update type LSPUpdateType
     */
    public void update(LSPUpdateType updateType) throws NGFWApplicationException;

    /**
     * Download LSP files.
     */
    public void download() throws NGFWApplicationException;

    /**
     * Update post processing after an update is applied.
     */
    public void updateCleanUp();

    /**
     * Returns whether snort3 is in sync with currently applied snort3 rules.
     */
    public boolean isSnort3Updated();

}
