/*
 * Binds the shared diff workflow to the audit classification rules by injecting the bean named
 * auditEntityDiffTypeAnalyser, which is the default Spring bean name of
 * AuditEntityDiffTypeAnalyser.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("auditEntityDifferenceAnalyser")
public class AuditEntityDifferenceAnalyser extends AbstractEntityDifferenceAnalyser {

    public AuditEntityDifferenceAnalyser(
            @Qualifier("auditEntityDiffTypeAnalyser") EntityDiffTypeAnalyser entityDiffTypeAnalyser) {
        super(entityDiffTypeAnalyser);
    }
}
