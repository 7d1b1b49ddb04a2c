/*
 * Rejects BGP IPv4 neighbors that carry a neighbor HA mode when the device runs as a single node.
 * validate first skips requests marked as upgrade import/export. It then reads the HA status
 * stored under the id "default" through the injected repository, and only in the SINGLE_NODE state
 * does it flag each IPv4 neighbor whose HA mode is set.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborHAModeValidator extends NestedEntityValidator<BGP> {

    private static final Logger LOGGER = Logger.getLogger(NeighborHAModeValidator.class);
    private static final String DEFAULT = "default";
    /**
     * These are the shared read options for the status lookup: one level of references resolved,
     * with an empty user name.
     */
    private RepositoryParam repositoryParam = new RepositoryParam().numRefLevels(1).userName("");
    private HAStatusRepository haStatusRepository;
    @Autowired
    public NeighborHAModeValidator(HAStatusRepository haStatusRepository) {
        this.haStatusRepository = haStatusRepository;
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // The null check guards the isFromEitherOf call; with no request param, validation goes
        // ahead.
        if (context.getParam() != null && context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT)) {
            LOGGER.info("NeighborHAMode checking is skipped with request source UPGRADE_IMPORT_EXPORT");
            return;
        }
        HAStatus status = haStatusRepository.getEntity(DEFAULT, repositoryParam);
        // In any state other than SINGLE_NODE no neighbor is flagged, and IPv6 neighbors are not
        // inspected at all.
        if (HANodeState.SINGLE_NODE.equals(status.getNodeState())) {
            Tracer<AFIPv4> afIpv4Tracer = bgpTracer.get(BGP::getAddressFamilyIPv4);
            afIpv4Tracer.getList(AFIPv4::getNeighbors)
                .filterList(neighbor -> null != neighbor.getNeighborHAMode())
                .forEach(neighbor -> {
                    // Each offending neighbor gets its own violation, attached to that neighbor's
                    // tracer.
                    addViolation(violations, "VAL.bgpHaNotConfigured", neighbor);
                    LOGGER.error("HA is not configured on this box, it should not have any NeighborHAMode objects");
                });
        }
    }
}
