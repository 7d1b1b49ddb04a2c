/*
 * Declares operations that export or remove per-signature Snort 3 action states and shading under
 * an export id and name, or by gid and sid, plus lifecycle calls for a backing table.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.models.deployment.SignatureDataSnort3;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;

import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

public interface OverriddenRuleDbOperations {

    void exportOverrides(
            final Map<SignatureDataSnort3, IntrusionRuleState> signaturesDataOverriddenActionStateMap,
            final Set<SignatureDataSnort3> signaturesDataWithShading,
            @NotNull final String exportId,
            @NotNull final String exportName
    );

    void removeExportedOverrides(final String exportId);

    void removeAllOverridesForGidSid(final int gid, final int sid);

    void createRuleTable();

    void dropRuleTable();

    void cleanTable();

    void initTableWithDeployedSchema();
}
