/*
 * Spring bean exporting CustomDetectionList entities via the shared file-list handler, which
 * queues their backing files.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.filepolicy.CustomDetectionList;

import org.springframework.stereotype.Component;

@Component
public class CustomDetectionListCfgExportHandler extends FileListExportHandlerBase<CustomDetectionList> {

}
