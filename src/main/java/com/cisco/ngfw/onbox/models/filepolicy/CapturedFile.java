package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.models.FileEntity;

/**
 * A captured file that adds nothing to FileEntity.
 */
public class CapturedFile extends FileEntity {

}
