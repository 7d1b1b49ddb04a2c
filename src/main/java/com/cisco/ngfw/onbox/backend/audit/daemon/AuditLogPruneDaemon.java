/*
 * Every 15 minutes, starting 15 minutes after startup, trims the audit store back to a configured
 * maximum row count. Nothing runs while auditing is disabled. Because of fixedDelay, each run
 * starts only after the previous one has finished.
 */
package com.cisco.ngfw.onbox.backend.audit.daemon;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.audit.AuditEntityRepository;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AuditLogPruneDaemon {
    private static final Logger logger = LoggerFactory.getLogger(AuditLogPruneDaemon.class);
    private static final int MINUTE_IN_MILLS = 60000;

    /**
     * Maximum number of audit rows kept, read from the auditEvents.maxEventsCount property.
     */
    @Value("${auditEvents.maxEventsCount}")
    private Integer PRUNE_AUDIT_COUNT;

    @Autowired
    private AuditEntityRepository repository;

    @Autowired
    private AuditService auditService;

    @Scheduled(initialDelay=15*MINUTE_IN_MILLS, fixedDelay=15*MINUTE_IN_MILLS)
    public void pruneOldEventsIfDBIsLarge() {
        if (!auditService.isEnabled()) {
            return;
        }

        logger.info("Checking whether audit database should be pruned.");
        long count = repository.getTotalAuditEventsCount();
        // A count equal to the limit is not pruned; only strictly larger counts are.
        if (count > PRUNE_AUDIT_COUNT) {
            logger.info(String.format("Pruning is required, rows: %s", count));
            // For example, 12000 rows with a limit of 10000 gives a prune count of 2000.
            long pruneCount = count - PRUNE_AUDIT_COUNT;
            pruneAudit(pruneCount);
        } else {
            logger.info("Audit log pruning is not required");
        }

    }

    private void pruneAudit(long pruneCount) {
        logger.info("Starting audit log prune");
        int removedCount = repository.removeAuditEventsFromEnd(pruneCount);
        // Logs the count the repository reports, which can differ from the requested count.
        logger.info(String.format("Pruned %s items from Audit Log", removedCount));
    }
}
