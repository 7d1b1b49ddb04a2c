/*
 * Tracks, in the shared cache, which RADIUS identity sources of a group are usable and whether the
 * group is in dead time. Under the group uuid it keeps an insertion-ordered map from source uuid
 * to status, built with every source active. Under the group uuid plus DEAD_TIME_SUFFIX it keeps
 * an INACTIVE marker that expires after the group's dead time, so a group is in dead time exactly
 * while that key exists. Callers mark failed sources inactive, read back the active ones in group
 * order, and start dead time. Rebuilding the map also ends any running dead time.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.AAAIdentitySourceStatus;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * A class-based proxy is generated for this bean.
 */
@Scope ( proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component
public class AAAIdentitySourceStatusManager {

    @Autowired
    public NGFWCache cache;

    // Appended to a group uuid to form the cache key of that group's dead-time marker.
    public final String DEAD_TIME_SUFFIX = "-dead-time-status";

    private static Logger logger = LoggerFactory.getLogger(AAAIdentitySourceStatusManager.class);

    // The map is a LinkedHashMap, so the active list keeps the group's source order; the same
    // instance that is cached is also returned.
    public HashMap<String, AAAIdentitySourceStatus> initializeIdentitySourceStatusMap( RadiusIdentitySourceGroup radiusIdentitySourceGroup) {
        LinkedHashMap<String, AAAIdentitySourceStatus> identitySourceStatusMap = new LinkedHashMap<String, AAAIdentitySourceStatus>();

        Iterator iter = radiusIdentitySourceGroup.getRadiusIdentitySourceUuids().iterator();
        while ( iter.hasNext() ) {
            String radiusIdentitySourceUuid = (String) iter.next();

            identitySourceStatusMap.put(radiusIdentitySourceUuid, AAAIdentitySourceStatus.ACTIVE );
        }
        cache.setKey( radiusIdentitySourceGroup.getUuid(), identitySourceStatusMap);
        logger.info ( "Initializing the AAA Identity Source status map for Identity Source Group " + radiusIdentitySourceGroup.getUuid() );
        // Re-initializing a group clears its dead time, so all sources become usable immediately.
        if ( cache.getKey( radiusIdentitySourceGroup.getUuid() + DEAD_TIME_SUFFIX ) != null ) {
            cache.removeKey( radiusIdentitySourceGroup.getUuid() + DEAD_TIME_SUFFIX );
        }
        return identitySourceStatusMap;
    }

    public void removeIdentitySourceStatusMap( RadiusIdentitySourceGroup radiusIdentitySourceGroup) {
        if ( cache.getKey( radiusIdentitySourceGroup.getUuid() ) != null ) {
            cache.removeKey( radiusIdentitySourceGroup.getUuid() );
            logger.info ( "Removing the key for Identity Source Group id" + radiusIdentitySourceGroup.getUuid() );
        }
    }

    public void setIdentitySourceInactive ( String identitySourceGroupUuid , String identitySourceUuid ) {
        // The cast assumes only this class writes a LinkedHashMap under the group uuid.
        LinkedHashMap<String, AAAIdentitySourceStatus> serverStatusHashMap = (LinkedHashMap<String, AAAIdentitySourceStatus>) cache.getKey(identitySourceGroupUuid);
        if ( serverStatusHashMap!= null  ) {
            serverStatusHashMap.put( identitySourceUuid, AAAIdentitySourceStatus.INACTIVE );
            // The updated map is stored again under the same key.
            cache.setKey( identitySourceGroupUuid, serverStatusHashMap );

        }
        else
            logger.info( "Server Status Hash map for " + identitySourceGroupUuid + " is empty");
        // Logged even when no map existed and nothing was changed.
        logger.info("Setting AAA Identity Source " + identitySourceUuid + " in Identity Source Group " + identitySourceGroupUuid + " to inactive." );
    }

    public List<String> getActiveIdentitySources ( String identitySourceGroupUuid ) {
        LinkedHashMap<String, AAAIdentitySourceStatus> identitySourceStatusHashMap = (LinkedHashMap<String, AAAIdentitySourceStatus>) cache.getKey( identitySourceGroupUuid );
        if ( identitySourceStatusHashMap == null ) {
            logger.info( "There is no Server Status map in the cache for Identity Source Group: " + identitySourceGroupUuid  );
            // Null, not an empty list, signals that the group has no status map at all.
            return null;
        }
        List<String> activeIdentitySourceList = new ArrayList<String>(identitySourceStatusHashMap.size());
        Iterator iter = identitySourceStatusHashMap.entrySet().iterator();
        while ( iter.hasNext() ) {
            Map.Entry<String, AAAIdentitySourceStatus> entry = (Map.Entry<String, AAAIdentitySourceStatus>) iter.next();
            // Only ACTIVE entries are kept: sources A, B, C with B inactive give [A, C].
            if (AAAIdentitySourceStatus.ACTIVE.equals(entry.getValue())) {
                activeIdentitySourceList.add(entry.getKey());
            }
        }
        return activeIdentitySourceList;
    }

    public HashMap<String, AAAIdentitySourceStatus> getIdentitySourcesStatus ( String identitySourceGroupUuid) {
        LinkedHashMap<String, AAAIdentitySourceStatus> identitySourceGroupStatusMap = (LinkedHashMap<String, AAAIdentitySourceStatus>) cache.getKey( identitySourceGroupUuid );
        if ( identitySourceGroupStatusMap == null )
            logger.info ( "There is no Server Status map in the cache for Identity Source Group:" + identitySourceGroupUuid );

        // Reads the cache a second time instead of returning the map already fetched.
        return (LinkedHashMap<String, AAAIdentitySourceStatus>) cache.getKey(identitySourceGroupUuid);
    }

    public void startDeadTime ( RadiusIdentitySourceGroup identitySourceGroup ) {

        // Being already in dead time is only logged; the setKey below still restarts the expiry.
        if ( isInDeadTime(identitySourceGroup.getUuid()) ) {
            logger.info ( "Identity Source Group " + identitySourceGroup.getUuid() + " is already in dead state. Only local identity source is permitted at this time" );
        }

        // The marker expires after the group's dead time in minutes; e.g. a dead time of 10 makes
        // isInDeadTime true for ten minutes.
        cache.setKey(identitySourceGroup.getUuid() + DEAD_TIME_SUFFIX, AAAIdentitySourceStatus.INACTIVE, identitySourceGroup.getDeadTime().intValue(), TimeUnit.MINUTES );
        logger.info ( "Identity Source Group " + identitySourceGroup.getUuid() + " is now starting dead time for " + identitySourceGroup.getDeadTime() + " minutes"  );
    }

    public boolean isInDeadTime ( String identitySourceGroupUuid ) {
        if ( cache.getKey(identitySourceGroupUuid + DEAD_TIME_SUFFIX) != null) {
            logger.info ( "IdentitySourceGroup " + identitySourceGroupUuid + " is in dead time" );
            return true;
        }
        logger.info ( "IdentitySourceGroup " + identitySourceGroupUuid + " is not in dead time");
        return false;
    }

    // Rebuilds the status map only when it is missing from the cache, which also removes any
    // dead-time marker.
    public void reinitializeDeadTimeCacheIfStatusNotPresent (RadiusIdentitySourceGroup identitySource) {
        if (getIdentitySourcesStatus(identitySource.getUuid()) == null){
            initializeIdentitySourceStatusMap(identitySource);
        }
    }
}
