/*
 * Runs the shared access-control rule handling for SSL rules and takes rule ids from the
 * SSL-specific calls of the policy rule id manager.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ssl.CertificateStatus;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;

import org.springframework.stereotype.Component;

@Component
public class SSLRuleDbEventHandler extends AccessControlRuleDbHandlerBase<SSLRule> {

    @Override
    public void beforeDbWriteEvent(SSLRule entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // The base handling runs first. Then a missing certificate status is replaced with an
        // empty CertificateStatus, so the entity leaves this step with a non-null status.
        super.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);
        if (entity.getCertificateStatus() == null) {
            entity.setCertificateStatus(new CertificateStatus());
        }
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
