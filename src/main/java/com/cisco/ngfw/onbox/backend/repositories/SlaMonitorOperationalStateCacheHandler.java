/*
 * Keeps parsed SLA monitor statuses in the shared NGFWCache under keys built from an id, expiring
 * them after a configured number of seconds. As a deployment status listener it drops the
 * all-monitors entry when a deployment completes, so the next full read runs the device command
 * again.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.slamonitor.SLAMonitorStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SlaMonitorOperationalStateCacheHandler implements DeploymentStatusListener {

    private static final String SLA_OPERATIONAL_STATUS_PATTERN = "%s-%s";

    @Autowired
    private NGFWCache cache;

    @Value("${slamonitor.operationalstatehandler.expire.timeout.seconds}")
    private int cacheExpireTimeout;

    public void onDeploymentComplete() {
        // Only the empty-id key is removed; per-id entries stay until they expire.
        cache.removeKey(getCacheKey(""));
    }

    public boolean isNotValidCache(Collection<SLAMonitorStatus> statuses) {
        return statuses.isEmpty();
    }

    public void loadCache(Collection<SLAMonitorStatus> statuses, String uuid) {
        String cacheKey = getCacheKey(uuid);
        cache.setKey(cacheKey, statuses, cacheExpireTimeout , TimeUnit.SECONDS);
    }

    public String getCacheKey(String uuid) {
        // For example, "" gives "sla-operational-entities-" and "7" gives
        // "sla-operational-entities-7".
        return String.format(SLA_OPERATIONAL_STATUS_PATTERN,
                "sla-operational-entities",
                uuid);
    }

    public Collection<SLAMonitorStatus> getStatuses(String key) {
        Object cacheValue = cache.getKey(key);
        // A missing or expired key returns an empty list, which isNotValidCache treats as a miss.
        return  Objects.isNull(cacheValue)
                ? Collections.emptyList()
                : (Collection<SLAMonitorStatus>) cacheValue;
    }
}
