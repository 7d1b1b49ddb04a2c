/*
 * Spring bean importing CustomDetectionList records via the shared handler, which copies in their
 * list files.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.filepolicy.CustomDetectionList;

import org.springframework.stereotype.Component;

@Component
public class CustomDetectionListCfgImportHandler extends FileListImportHandlerBase<CustomDetectionList> {
}
