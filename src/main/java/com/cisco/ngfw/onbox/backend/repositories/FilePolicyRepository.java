/*
 * Answers usage and licensing questions about file policies, working from the access rules in the
 * configuration repository. The threat query collects the distinct file policies that access rules
 * point to. The malware query builds on it, so a file rule counts only when a used policy lists
 * its uuid.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.filepolicy.FileRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Queries on file policies: which of them access rules use, and what they need licensed.
 */
@Component
public class FilePolicyRepository {

    private final ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public FilePolicyRepository(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * The number of access rules that use the file policy with the given node id.
     */
    public Long getAccessRulesCountForFilePolicy(Long filePolicyNodeId, RepositoryParam repositoryParam) {
        // Counts the access rules found as depending on that one node; the list size is widened to
        // a long.
        return (long) configurationEntityRepository.getAllDependingObjectsOfType(AccessRule.class,
                Collections.singletonList(filePolicyNodeId), repositoryParam).size();
    }

    /**
     * The file policies that access rules use; each of them needs the threat license.
     */
    public List<FilePolicy> getFilePoliciesForThreatLicense(RepositoryParam repositoryParam) {
        // Keyed by uuid so that a policy shared by several rules appears once; the linked map
        // keeps first-seen order. Example: rules pointing to P1, none, P1 and P2 give [P1, P2].
        Map<String, FilePolicy> policies = new LinkedHashMap<>();
        for (AccessRule accessRule : configurationEntityRepository.getAllObjectsOfType(AccessRule.class, repositoryParam)) {
            if (accessRule.getFilePolicy() != null) {
                policies.putIfAbsent(accessRule.getFilePolicy().getUuid(), accessRule.getFilePolicy());
            }
        }
        return new ArrayList<>(policies.values());
    }

    /**
     * The file rules that need the malware license, in the file policies that access rules use.
     */
    public List<FileRule> getFileRulesForMalwareLicense(RepositoryParam repositoryParam) {
        // A set, so a rule uuid listed by two policies is counted once.
        Set<String> ruleUuids = new HashSet<>();
        for (FilePolicy filePolicy : getFilePoliciesForThreatLicense(repositoryParam)) {
            if (filePolicy.getMalwareLicenseCapableRules() != null) {
                ruleUuids.addAll(filePolicy.getMalwareLicenseCapableRules());
            }
        }
        // Returns early, so the file rules are not loaded at all when no used policy lists a
        // capable rule.
        if (ruleUuids.isEmpty()) {
            return Collections.emptyList();
        }
        // The result follows the repository's order of file rules; a listed uuid with no matching
        // rule is simply absent.
        return configurationEntityRepository.getAllObjectsOfType(FileRule.class, repositoryParam).stream()
                .filter(fileRule -> ruleUuids.contains(fileRule.getUuid()))
                .collect(Collectors.toList());
    }
}
