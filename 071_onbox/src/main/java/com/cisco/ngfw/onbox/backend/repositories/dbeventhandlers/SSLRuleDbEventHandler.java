/*
 * Sets up SSL rules before they are written to the database. The inherited rule logic runs first,
 * and then a missing certificate status is filled with a new default object. Rule ids come from
 * the SSL-specific counters of the shared rule id manager and are returned there. Read events
 * leave loaded rules unchanged.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ssl.CertificateStatus;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class SSLRuleDbEventHandler extends AccessControlRuleDbHandlerBase<SSLPolicy, SSLRule> {

    @Override
    public void beforeDbWriteEvent(SSLRule entity,
                                   DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // The base step runs before the default is filled, so it sees the certificate status
        // exactly as submitted.
        super.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);
        // set the default values if not set
        if (entity.getCertificateStatus() == null) {
            entity.setCertificateStatus(new CertificateStatus());
        }
    }

    @Override
    public void afterDbReadEvent(Collection<SSLRule> entities,
                                 DbEventParams dbEventParams, RepositoryParam repositoryParam) {
    }

    @Override
    protected long assignNextRuleId(RepositoryParam repositoryParam) {
        return policyRuleIdManager.assignNextSSLRuleId(repositoryParam);
    }

    @Override
    protected boolean recycleRuleId(long ruleId, RepositoryParam repositoryParam) {
        return policyRuleIdManager.recycleSSLRuleId(ruleId, repositoryParam);
    }
}
