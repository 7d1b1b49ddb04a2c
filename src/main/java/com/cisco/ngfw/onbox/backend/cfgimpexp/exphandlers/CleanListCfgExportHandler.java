/*
 * Spring bean applying the shared file-list export handling, unchanged, to CleanList entities.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.filepolicy.CleanList;

import org.springframework.stereotype.Component;

@Component
public class CleanListCfgExportHandler extends FileListExportHandlerBase<CleanList> {
}
