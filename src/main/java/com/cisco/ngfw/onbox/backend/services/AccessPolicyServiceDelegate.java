/*
 * Wraps the generic entity service calls for access policies. Listing contained entities runs the
 * service first and then post-filters its result, attaching rule hit counts from the hit count
 * repository when the request's filter criteria ask for them. Updating replaces the incoming file
 * policy configuration with the stored one before the service call.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.HitCountRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.FilePolicyConfiguration;
import com.cisco.ngfw.onbox.models.HitCount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Service delegate for AccessPolicy
 *
 *
 */

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class AccessPolicyServiceDelegate implements EntityServiceDelegate<AccessPolicy> {

    private HitCountRepository hitCountRepository;

    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public AccessPolicyServiceDelegate(HitCountRepository hitCountRepository, ConfigurationEntityRepository configurationEntityRepository) {
        this.hitCountRepository = hitCountRepository;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    public <U extends ConfigEntity & ContainedObject> EntityList<U> getAllContained(
            @NotNull Class<AccessPolicy> entityClass, String uuid, Collection<String> containedEntities, Long offset, Long limit,
            @NotNull ServiceParam serviceParam, NgfwCallable<EntityList<U>> entityService) throws NGFWApplicationException {

        // The service result is post-processed, so any filtering on hit counts only narrows the
        // entities the service already returned.
        EntityList<U> entityList = entityService.call();

        return (getHitCount(entityList, serviceParam));

    }

    @Override
    public AccessPolicy update(@NotNull Class<AccessPolicy> entityClass, @NotNull AccessPolicy accessPolicy,
                               @NotNull ServiceParam serviceParam,
                               NgfwCallable<AccessPolicy> entityService) throws NGFWApplicationException {

        /* The file policy configuration is always taken from the stored one */
        FilePolicyConfiguration fpConfig = configurationEntityRepository.getObjectByUuid(FilePolicyConfiguration.class,
                "00000003-0000-0000-0000-000000000014", (RepositoryParam) serviceParam);
        accessPolicy.setFilePolicyConfiguration(fpConfig);

        return entityService.call();
    }

    /**
     * Attaches hit counts to the access rules when requested through the filter
     * criteria, optionally keeping only rules with zero or non-zero hit counts.
     *
     * @param entityList
     * @param serviceParam
     * @return the filtered entity list
     */
    private <U extends ConfigEntity & ContainedObject> EntityList<U> getHitCount(EntityList<U> entityList, ServiceParam serviceParam) {
        // Rule IDs are gathered first so that all hit counts can be read in one repository call.
        // Entities that are not access rules contribute nothing.
        Iterator<U> itr = entityList.getEntities().iterator();
        Set<Long> ruleIdSet = new HashSet<>();

        while (itr.hasNext()) {
            U nextElement = itr.next();
            if (nextElement instanceof AccessRule) {
                AccessRule acRule = (AccessRule) nextElement;
                ruleIdSet.add(acRule.getRuleId());
            }
        }

        Collection<U> resList = new ArrayList<>();
        boolean hitCountsNeeded = false;
        boolean fetchZeroHitCount = false;
        boolean fetchZeroHitParameterPassed = false;

        // Criteria keys are matched exactly and values case-insensitively. fetchZeroHitCount
        // counts as passed whatever its value, and only the value true switches to zero-hit mode.
        // With no criteria, or with includeHitCounts not true, the list is returned unchanged.
        if (serviceParam != null && serviceParam.getFilterCriterias() != null) {
            List<FilterCriteria> filterCriterias = serviceParam.getFilterCriterias();

            for (FilterCriteria filterCriteria : filterCriterias) {
                if ("includeHitCounts".equals(filterCriteria.getKey())) {
                    if ("true".equalsIgnoreCase(filterCriteria.getValue())) {
                        hitCountsNeeded = true;
                    }
                } else if ("fetchZeroHitCount".equals(filterCriteria.getKey())) {
                    if ("true".equalsIgnoreCase(filterCriteria.getValue()))
                        fetchZeroHitCount = true;
                    fetchZeroHitParameterPassed = true;
                }
            }
        }

        // From here on only access rules can reach the result, so any other entity type is
        // dropped. Take rules A (5 hits), B (0 hits) and C (no record). Without fetchZeroHitCount,
        // all three are returned and C gets a zero payload. With it set to true, only B and C are
        // returned; with it set to false, only A.
        if (hitCountsNeeded) {
            EntityList<HitCount> hcEntities = hitCountRepository.getHitCountsFromDB(ruleIdSet);
            Iterator<U> iter = entityList.getEntities().iterator();
            while (iter.hasNext()) {
                U nextElement = iter.next();

                if (nextElement instanceof AccessRule) {
                    boolean ruleFoundforHitCount = false;
                    if (hcEntities != null) {
                        for (HitCount hc : hcEntities.getEntities()) {
                            // A record matches when the rule's ID equals the device rule ID of the
                            // record's rule. A record with no rule is ignored.
                            if (hc.getRule() != null && ((AccessRule) nextElement).getRuleId().equals(hc.getRule().getDeviceRuleId())) {
                                ruleFoundforHitCount = true;
                                long hitCountForThisRule = hc.getHitCount();
                                // The rule is cleared on every match, even when the rule is then
                                // filtered out, so that record can never match a later rule.
                                hc.setRule(null);
                                if (!fetchZeroHitParameterPassed) {
                                    //fetchZerohitcount not Passed
                                    ((AccessRule) nextElement).setHitCount(hc);
                                    resList.add(nextElement);
                                    break;
                                } else {
                                    if (fetchZeroHitCount && hitCountForThisRule == 0) {
                                        //fetchZerohitcount is passed as true
                                        ((AccessRule) nextElement).setHitCount(hc);
                                        resList.add(nextElement);
                                        break;
                                    } else if (!fetchZeroHitCount && hitCountForThisRule > 0) {
                                        //fetchZerohitcount is passed as false
                                        ((AccessRule) nextElement).setHitCount(hc);
                                        resList.add(nextElement);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // When no zero-hit parameter was passed, an unmatched rule, or any rule when
                    // the repository returned null, gets a fresh zero payload stamped with the
                    // last fetch time. Every access rule is therefore kept in that mode.
                    if ((!ruleFoundforHitCount && !fetchZeroHitParameterPassed)) {    //fetchZerohitcount not Passed

                        HitCount hc = hitCountRepository.createZeroHitCountPayload(null, false);
                        hc.setLastFetchTimeStamp(hitCountRepository.getLastFetchTime());
                        ((AccessRule) nextElement).setHitCount(hc);

                        resList.add(nextElement);

                    } else if (!ruleFoundforHitCount && fetchZeroHitParameterPassed) {  //fetchZeroHitCount Passed
                        // In zero-hit mode, an unmatched rule counts as zero hits and is kept if
                        // it carries no hit count yet; in non-zero mode it is dropped. A matched
                        // rule whose count failed the filter is also dropped, because its found
                        // flag is already set.
                        if ((fetchZeroHitCount) && ((AccessRule) nextElement).getHitCount() == null) {    //fetchZerohitcount is passed as true
                            HitCount hc = hitCountRepository.createZeroHitCountPayload(null, false);
                            ((AccessRule) nextElement).setHitCount(hc);
                            hc.setLastFetchTimeStamp(hitCountRepository.getLastFetchTime());

                            resList.add(nextElement);
                        }
                    }
                }
            }

            // A new list holds only the kept rules, with the count reset to their number, so no
            // other property of the service's list is carried over.
            entityList = new EntityList<U>();
            entityList.setEntities(resList);
            entityList.setCount(resList.size());
        }

        return entityList;
    }
}
