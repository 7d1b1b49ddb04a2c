package com.cisco.ngfw.onbox.exceptions.messages;

/**
 * A collection of constants which reference message template-IDs for config import/export.
 */

public interface ConfigImpExpMessageTemplateNames {
    //Entity validation
    String VAL_CONFIG_IMPEXP_UNSUPPORTED_VERSION = "VAL.configImpExpUnsupportedVersion";
}
