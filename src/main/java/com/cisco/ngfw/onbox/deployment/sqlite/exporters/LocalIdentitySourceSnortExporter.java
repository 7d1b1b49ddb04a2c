/*
 * Exports a local identity source through the inherited export path only, with
 * LocalIdentitySourceEOData as its data class.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.LocalIdentitySourceEOData;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;

public class LocalIdentitySourceSnortExporter extends BasePolicyObjectSnortExporter<LocalIdentitySource> {

    @Override
    protected Class<?> getEODataClass() {
        return LocalIdentitySourceEOData.class;
    }

}
