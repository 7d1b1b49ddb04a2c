package com.cisco.ngfw.onbox.backend.repositories;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotEmpty;

public interface IntrusionRuleRepositorySnort3 {
    // Get Gid:Sid::Rev to Uuid Mapping for the specified list of
    // gid:sid:revs
    Map<String, String> getGidSidToUuidMappingFromGidSid(@NotEmpty Collection<String> gidSids);

    // Get Gid:Sid::Rev to Uuid Mapping from the specified list of
    // ruleUuids
    Map<String, String> getGidSidToUuidMappingFromUuid(@NotEmpty Collection<String> ruleUuids);

    // Get Uuid to Gid:Sid:Rev Mapping from the specified list of
    // ruleUuids
    Map<String, String> getUuidToGidSidRevMappingFromUuid(@NotEmpty Collection<String> ruleUuids);

    Map<String, String> getUuidToGidSidMappingFromUuid(@NotEmpty Collection<String> ruleUuids);

    // Get Snort2 to Snort3 rules mapping for snort 2 rules ids
    Map<String, Set<String>> getSnort2ToSnort3RuleMapping(
            @NotEmpty Collection<String> snort2RuleIds);

    // Get Snort3 to Snort2 rules mapping for snort 3 rule ids
    Map<String, Set<String>> getSnort3ToSnort2RuleMapping(
            @NotEmpty Collection<String> snort3RuleIds);

}
