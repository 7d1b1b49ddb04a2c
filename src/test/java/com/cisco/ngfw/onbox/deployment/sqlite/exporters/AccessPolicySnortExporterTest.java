/*
 * Checks that shouldExportOnDependencyChange answers true for a fresh access rule when every other
 * argument is null.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.models.AccessRule;

import org.junit.jupiter.api.Test;

class AccessPolicySnortExporterTest {

    /** An edited access rule that was never deployed has no deployed copy to compare with. */
    @Test
    void editOfANeverDeployedRuleCountsAsChanged() {
        // All five constructor arguments are null, so the check must run without any of them.
        AccessPolicySnortExporter exporter = new AccessPolicySnortExporter(null, null, null, null, null);

        assertTrue(exporter.shouldExportOnDependencyChange(null, new AccessRule(), null, null));
    }
}
