/*
 * Runs the analysis of changes since the last deployment, with its collaborators built as proxies
 * and an overridden template. One fetched row pairs a deployed intrusion policy with no committed
 * version. The analyser answers with a delete, and the result list must hold exactly that delete.
 */
package com.cisco.ngfw.onbox.backend.services.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.PendingChangesFetcher;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.diff.entity.EntityDifferenceAnalyser;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.models.diff.EntityDelete;
import com.cisco.ngfw.onbox.models.diff.EntityDiffAnalyserResult;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Pending changes since the last deployment: an intrusion policy deleted since then is listed as
 * deleted.
 */
class PendingChangesAnalyzerUtilsTest {

    /**
     * Builds a proxy of the given interface whose every method returns the same answer, whatever
     * the arguments.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> answer);
    }

    @Test
    void intrusionPolicyDeletedSinceDeploymentIsListed() {
        IntrusionPolicy deployed = new IntrusionPolicy();
        deployed.setUuid("ips-1");
        // One fetched row maps each version name to an entity: the deployed policy and a null
        // committed version.
        Map<String, ConfigEntity> versions = new HashMap<>();
        versions.put("deployed", deployed);
        versions.put("committed", null);
        // load is overridden to return the deployed policy for any type and id, cast to the type
        // asked for.
        NgfwTemplate template = new NgfwTemplate(null, null) {
            @Override
            public <T> T load(Class<T> type, Long id, int depth) {
                return type.cast(deployed);
            }
        };
        // The analyser answers every comparison with this delete, built from the policy's uuid,
        // type name and display name.
        EntityDiffAnalyserResult deleted = new EntityDiffAnalyserResult(
                new EntityDelete("ips-1", "intrusionpolicy", "IPS", new ArrayList<>(), new ArrayList<>()));

        // The change list starts empty, the nulls are arguments left unset for this case, and the
        // fetcher proxy returns the single row for any call.
        List<BaseEntityDiff> changes = PendingChangesAnalyzerUtils.analyzeChangesSinceLastDeployment(
                new ArrayList<>(), null, null, null,
                proxy(PendingChangesFetcher.class, Collections.singletonList(versions)), template,
                proxy(EntityDifferenceAnalyser.class, deleted),
                null);

        // The result holds only the delete part of the analyser result.
        assertEquals(Collections.singletonList(deleted.getDeleted()), changes);
    }
}
