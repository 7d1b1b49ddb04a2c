/*
 * Runs FeedsUpdateHelper.handleFeedsUpdate on one domain name feed whose file time is fixed. The
 * repository and audit service are reflective proxies, and every persist call is recorded so the
 * test can tell whether the feed was stored again. The stored last update is produced by the
 * helper's own formatLastUpdateTime, so the feed differs from its file only by what that format
 * drops.
 */
package com.cisco.ngfw.onbox.backend.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameFeed;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeedsUpdateHelperTest {

    /**
     * A feed whose file has not changed since its last update is not stored again, also when the
     * file time has a millisecond part that the stored time (in seconds) cannot hold.
     */
    @Test
    void unchangedFeedFileIsNotStoredAgain() {
        // The value ends in 500 milliseconds, so it and its seconds-only stored form differ by
        // half a second.
        Date fileTime = new Date(1700000000500L);
        List<Object> persisted = new ArrayList<>();
        // Every repository method returns null; only persist calls are noted.
        ConfigurationEntityRepository repository = (ConfigurationEntityRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConfigurationEntityRepository.class}, (p, method, args) -> {
                    if (method.getName().equals("persist")) {
                        // Records the second argument of each persist call.
                        persisted.add(args[1]);
                    }
                    return null;
                });
        AuditService auditService = (AuditService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AuditService.class}, (p, method, args) -> null);
        // Anonymous subclass returns the fixed time instead of looking up a feed file; the first
        // constructor argument is null.
        FeedsUpdateHelper helper = new FeedsUpdateHelper(null, repository, auditService) {
            @Override
            public Date getFileLastModifiedDate(FeedObject feed) {
                return fileTime;
            }
        };
        DomainNameFeed feed = new DomainNameFeed();
        // Uses the helper's own formatting, so the stored value is exactly what the helper would
        // have written for this file time.
        feed.setLastUpdate(helper.formatLastUpdateTime(fileTime));

        helper.handleFeedsUpdate(Collections.singletonList(feed));

        // Any recorded persist would mean the half-second gap was treated as a changed file.
        assertEquals(Collections.emptyList(), persisted);
    }
}
