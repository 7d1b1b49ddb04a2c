/*
 * Reports error-level configuration issues for the security intelligence network policy.
 * getMessages loads the policy under a fixed UUID, then checks its block blacklist and its
 * whitelist for entries that are, or contain, an "any IP" network. Each such entry yields one
 * ERROR message from addConfigIssue, carrying the entry's name and the security intelligence
 * network policy resolution. One validation context, built from the repository at construction, is
 * reused to expand groups.
 */
package com.cisco.ngfw.onbox.backend.repositories.configanalyzers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.SecurityIntelligenceNetworkPolicyValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.ConfigResolution;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceNetwork;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceNetworkPolicy;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityIntelligenceNetworkPolicyConfigAnalyzer implements ConfigAnalyzer {
   private ConfigurationEntityRepository configurationEntityRepository;
   private ValidationContext context;
   private SecurityIntelligenceNetworkPolicyValidator validator;


   @Autowired
   public SecurityIntelligenceNetworkPolicyConfigAnalyzer(ConfigurationEntityRepository configurationEntityRepository,SecurityIntelligenceNetworkPolicyValidator validator) {
      this.configurationEntityRepository = configurationEntityRepository;
      // Built once here and shared by every later getMessages call; it lets nested groups be
      // resolved through the same repository.
      this.context = new ValidationContext(configurationEntityRepository);
      this.validator = validator;
   }


   @Override
   public List<ConfigIssueMessage> getMessages() {
      List<ConfigIssueMessage> configIssueMessagesList = new ArrayList<>();
      SecurityIntelligenceNetworkPolicy policy = configurationEntityRepository.getObjectByUuid(
           SecurityIntelligenceNetworkPolicy.class, "7f9228c9-3678-11e7-a2d7-f33c933cac39", RepositoryParam.internal());

      // If no policy is stored under that UUID, no check runs and the returned list is empty.
      if (null != policy) {
         // Blacklist issues are added before whitelist issues, so the list keeps that order.
         validateAnyIP(policy.getBlacklistForBlock(), configIssueMessagesList, "VAL.securityIntelligenceBlacklistPolicyUnsupportedNetwork");
         validateAnyIP(policy.getWhitelist(), configIssueMessagesList, "VAL.securityIntelligenceWhitelistPolicyUnsupportedNetwork");
      }
      return configIssueMessagesList;
   }


   private void validateAnyIP(SortedSet<SecurityIntelligenceNetwork> list, List<ConfigIssueMessage> configIssueMessages, String errorMessage) {
      for (SecurityIntelligenceNetwork item : list) {
         // The two type checks are independent; an item matching neither type adds no message.
         if (NetworkObject.class.isAssignableFrom(item.getClass())) {
            if (NetworkObjectUtils.isAnyIP((NetworkObject) item)) {
               addConfigIssue(configIssueMessages, errorMessage, ((NetworkObject) item).getName());
            }
         }
         if (NetworkObjectGroup.class.isAssignableFrom(item.getClass())) {
            List<NetworkObject> allNetworks = new ArrayList<>();
            // Nested groups are flattened into allNetworks, so an any-IP object deep inside a
            // subgroup still counts against the top-level group.
            ValidationUtils.extractNetworkObjectsFromNestedNetworkGroups(allNetworks, (NetworkObjectGroup) item, context, validator);
            // A group gets one message even when several of its networks are any-IP, and the
            // message names the top-level group, not the matching object.
            if (allNetworks.stream().anyMatch(o -> NetworkObjectUtils.isAnyIP(o))) {
               addConfigIssue(configIssueMessages, errorMessage, ((NetworkObjectGroup) item).getName());
            }
         }
      }
   }

   private void addConfigIssue(List<ConfigIssueMessage> configIssueMessages, String errorMessage, String objectName) {
      ConfigIssueMessage configIssueMessage = new ConfigIssueMessage();
      configIssueMessage.setErrorType(ConfigIssueMessageType.ERROR);
      // The message key is resolved with the offending entry's name as its expression variable.
      configIssueMessage.setDescription(MessageData.forKeyWithExpressionVariables(errorMessage, objectName).getMessage());
      configIssueMessage.setConfigResolution(ConfigResolution.SECURITY_INTELLIGENCE_NETWORK_POLICY);
      configIssueMessages.add(configIssueMessage);
   }
}
