/*
 * Spring bean that is an AbstractEntityDifferenceAnalyser wired with the diff type analyser bean
 * named pendingChangesEntityDiffTypeAnalyser, adding no behaviour of its own.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("pendingChangesEntityDifferenceAnalyser")
public class PendingChangesEntityDifferenceAnalyser extends AbstractEntityDifferenceAnalyser {

    public PendingChangesEntityDifferenceAnalyser(@Qualifier("pendingChangesEntityDiffTypeAnalyser") final EntityDiffTypeAnalyser entityDiffTypeAnalyser) {
        super(entityDiffTypeAnalyser);
    }
}
