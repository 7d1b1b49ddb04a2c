/*
 * Before access or prefilter rules are written, gives each one a rule id, and after a client read
 * attaches hit counts to the rules that were read. A write is routed by event type to one of three
 * hooks that take an id from a pool, keep an id, or return an id to the pool. Subclasses supply
 * the pool through the two abstract methods. On read, the includeHitCounts and fetchZeroHitCount
 * filter criteria decide whether hit counts are loaded at all. They also decide which rules stay
 * in the collection the caller gets back.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.HitCountRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.util.PolicyRuleIdManager;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.FTDRuleBase;
import com.cisco.ngfw.onbox.models.HitCount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * C is the container entity and T is the contained rule type. Subclasses bind these types and
 * choose which rule id pool is used.
 */
public abstract class AccessControlRuleDbHandlerBase<C extends ConfigEntity & ContainerObject, T extends FTDRuleBase> 
                                            extends ContainedObjectDbEventHandlerBase<C,T> {
    
    @Autowired
    PolicyRuleIdManager policyRuleIdManager;
    
    @Autowired
    HitCountRepository hitCountRepository;
    
    @Override
    public void afterDbReadEvent(Collection<T> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // update rule objects with HitCount Payload only for client requests and not for local
        // requests.
        if (!repositoryParam.isFromClientRequest() || repositoryParam.getHttpServletRequest() == null) {
            return;
        }
        updateAfterDbReadEvent(entities, repositoryParam);
        
    }
    
    /**
     * Changes the passed collection in place, so it must be mutable. When hit counts are not
     * requested, the collection is left as it was.
     */
    public void updateAfterDbReadEvent(Collection<T> entities, RepositoryParam repositoryParam) {
        Iterator itr = entities.iterator();
        // The ids are gathered first so that hit counts for all access rules come back in one
        // repository call rather than one call per rule.
        Set<Long> ruleIdSet = new HashSet();
        while (itr.hasNext() == true) {
            AccessRule acRule;
            FTDRuleBase nextElement = (FTDRuleBase)itr.next();
            if(nextElement instanceof AccessRule) {
                acRule = (AccessRule)nextElement;
                ruleIdSet.add(acRule.getRuleId());
            }
        }
        //create a new response list..If the rule is not found in rulebase for a qualifying hit count..it should not be added to response list 
        Collection<T> resList = new ArrayList();
        
        // All three flags stay false when repositoryParam or its criteria are null, so no hit
        // count work is done in that case.
        Boolean hitCountsNeeded = false;
        Boolean fetchZeroHitCount = false;
        Boolean fetchZeroHitParameterPassed = false;
        
        if (repositoryParam != null && repositoryParam.getFilterCriterias() != null) {
            // this can be pre-parsed at once and cached, to save time for further processing if required.
            List<FilterCriteria> filterCriterias = repositoryParam.getFilterCriterias();
            for (FilterCriteria filterCriteria : filterCriterias) {
                // Keys must match exactly, but values are compared ignoring case, so "TRUE" also
                // counts. Any other value for fetchZeroHitCount still marks the parameter as
                // passed, which means only rules with nonzero hit counts are returned.
                if ("includeHitCounts".equals( filterCriteria.getKey())) {
                    if ("true".equalsIgnoreCase(filterCriteria.getValue())) {
                        hitCountsNeeded = true;
                    }
                }
                else if ("fetchZeroHitCount".equals(filterCriteria.getKey())) {
                    if ("true".equalsIgnoreCase(filterCriteria.getValue())) {
                        fetchZeroHitCount = true;
                    }
                    fetchZeroHitParameterPassed = true;
                }
            }
        }
        
        if (hitCountsNeeded) {
            // Get HitCount for all rule-Ids.
            EntityList<HitCount> hcEntities = null;
            // Elements that are not AccessRule instances are never added to resList. When hit
            // counts are requested, they are removed from the caller's collection.
            hcEntities = hitCountRepository.getHitCountsFromDB(ruleIdSet );
            
            Iterator<T> iter = entities.iterator();
            while (iter.hasNext() == true){
                T nextElement = iter.next();
                if(nextElement instanceof AccessRule){
                    boolean ruleFoundforHitCount = false;
                    if (hcEntities != null)
                    {
                        for (HitCount hc1: hcEntities.getEntities())
                        {
                            // Matches on the rule's device rule id. If the rule on a hit count is
                            // null, that hit count is skipped.
                            if((hc1.getRule()!=null) && nextElement.getRuleId().equals(hc1.getRule().getDeviceRuleId())){
                                ruleFoundforHitCount = true;
                                long hitCountForThisRule = hc1.getHitCount();
                                // The rule reference is cleared on the payload before it is
                                // attached to the access rule.
                                hc1.setRule(null);
                                // Example with fetchZeroHitCount=false passed: a count of 0 fits
                                // no branch, so the rule is left out, and so is a rule with no hit
                                // count record. A count of 5 is kept. With the parameter absent,
                                // every match is kept whatever its count.
                                if( ! fetchZeroHitParameterPassed )
                                {
                                    //normal case: zero and nonzero both..
                                    ((AccessRule) nextElement).setHitCount(hc1);
                                    resList.add(nextElement);
                                    break;
                                }
                                else if( fetchZeroHitCount && (hitCountForThisRule == 0) )
                                {
                                    //second case only zero ones want : 
                                    ((AccessRule) nextElement).setHitCount(hc1);
                                    resList.add(nextElement);
                                    break;
                                }
                                else if( (! fetchZeroHitCount) && (hitCountForThisRule > 0))
                                {
                                    //third case only Nonzero ones want : 
                                    ((AccessRule) nextElement).setHitCount(hc1);
                                    resList.add(nextElement);
                                    break;
                                }
                            }
                            
                        }
                    }
                                        
                    //no hit count found -> add rule with hit count = 0 and the last fetch time.
                    if(!ruleFoundforHitCount && (!fetchZeroHitParameterPassed))
                    {
                        HitCount zeroHc =hitCountRepository.createZeroHitCountPayload(null, false);
                        zeroHc.setLastFetchTimeStamp(hitCountRepository.getLastFetchTime());
                        ((AccessRule) nextElement).setHitCount(zeroHc);
                        resList.add(nextElement);   
                    }
                    else if(!ruleFoundforHitCount && fetchZeroHitParameterPassed && fetchZeroHitCount && ((AccessRule) nextElement).getHitCount() == null )
                    {
                        HitCount zeroHc =hitCountRepository.createZeroHitCountPayload(null, false);
                        ((AccessRule) nextElement).setHitCount(zeroHc);
                        zeroHc.setLastFetchTimeStamp(hitCountRepository.getLastFetchTime());
                        resList.add(nextElement);
                    }   
                }
            }
            // Add the response list to the response entities set
            entities.clear();
            entities.addAll(resList);
        }
            
    }
    
    @Override
    public void beforeDbWriteEvent(T entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // The parent hook runs before the rule id work. Event types other than CREATE, EDIT and
        // DEL get only the parent's handling.
        super.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if (dbEvent == DbEventParams.DbEventType.CREATE) {
            beforeCreateRule(entity, repositoryParam);
        } else if (dbEvent == DbEventParams.DbEventType.EDIT) {
            beforeEditRule(entity, repositoryParam);
        } else if (dbEvent == DbEventParams.DbEventType.DEL) {
            beforeDeleteRule(entity, repositoryParam);
        }
    }
    
    /**
     * Client creates always draw a fresh id. A local create keeps a positive id, for example 7
     * stays 7, and draws a new one only when the id is null or 0 or less.
     */
    protected void beforeCreateRule(T acRule, RepositoryParam repositoryParam) {
        
        boolean assignRuleId = true;
        // local requests may retain the rule-id that was already assigned
        if (!repositoryParam.isFromClientRequest()) {
            if (acRule.getRuleId() != null && acRule.getRuleId() > 0) {
                assignRuleId = false;
            }
        }
        if (assignRuleId == true) {
            long nextId = assignNextRuleId(repositoryParam);
            acRule.setRuleId(new Long(nextId));
        }
    }
    
    protected void beforeEditRule(T acRule, RepositoryParam repositoryParam) {
        // Unlike create, a positive id is kept here whether the edit came from a client or from a
        // local caller.
        if (acRule.getRuleId() != null && acRule.getRuleId() > 0) {
            return;
        }
        // if client did not send the rule id during edit, then assign a new one
        long nextId = assignNextRuleId(repositoryParam);
        acRule.setRuleId(new Long(nextId));
    }
    
    protected void beforeDeleteRule(T acRule, RepositoryParam repositoryParam) {
        if (acRule.getRuleId() == null) {
            return;
        }
        // only when client sends the request to delete a rule, do we recycle the ruleid to the pool.
        if (repositoryParam.isFromClientRequest()) {
            recycleRuleId(acRule.getRuleId(), repositoryParam);
        }
    }
    
    /**
     * Subclasses connect these two methods to the pool for their own rule type. The boolean result
     * of recycleRuleId is ignored here.
     */
    protected abstract long assignNextRuleId(RepositoryParam repositoryParam);
    protected abstract boolean recycleRuleId(long ruleId, RepositoryParam repositoryParam);
    
}
