package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.google.common.collect.Iterables;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Queries on file policies that the generic configuration repository does not offer.
 */
@Component
public class FilePolicyRepository {

    /**
     * Access rules in their current version (no newer version points to them) that refer to the
     * file policy node.
     */
    private static final String ACCESS_RULES_COUNT_FOR_FILE_POLICY =
            "MATCH (r:AccessRule)-->(f:FilePolicy) WHERE id(f) = { nodeId } AND NOT (r)<-[:PREDECESSOR]-() "
                    + "RETURN count(r)";

    @Autowired
    private NgfwTemplate template;

    public Long getAccessRulesCountForFilePolicy(Long nodeId, RepositoryParam repositoryParam) {
        return Iterables.getOnlyElement(template.query(Long.class, ACCESS_RULES_COUNT_FOR_FILE_POLICY,
                Collections.singletonMap("nodeId", nodeId)));
    }
}
