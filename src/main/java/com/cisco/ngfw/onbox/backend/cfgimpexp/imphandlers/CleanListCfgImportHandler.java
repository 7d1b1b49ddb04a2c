/*
 * Spring bean importing CleanList records via the shared file-list handler, which copies in their
 * files.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.filepolicy.CleanList;

import org.springframework.stereotype.Component;

@Component
public class CleanListCfgImportHandler extends FileListImportHandlerBase<CleanList> {
}
