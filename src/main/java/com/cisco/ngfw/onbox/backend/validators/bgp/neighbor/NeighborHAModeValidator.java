/*
 * Rejects BGP neighbor HA-mode settings when the device runs as a single node. Each validate call
 * reads the current HA status record from the repository under the key "default". Only when its
 * node state is SINGLE_NODE does it report every IPv4 neighbor with a non-null NeighborHAMode, one
 * violation each. IPv6 neighbors are not examined.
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

/**
 * Validator to check that there is no bgp HA mode configured on an NGFW box that is running in single node mode
 */
@Component
public class NeighborHAModeValidator extends NestedEntityValidator<BGP> {

    private static final Logger LOGGER = Logger.getLogger(NeighborHAModeValidator.class);
    /**
     * Key of the HA status record looked up on every validate call.
     */
    private static final String DEFAULT = "default";

    private HAStatusRepository haStatusRepository;
    /**
     * Shared by all calls: one reference level and an empty user name.
     */
    private RepositoryParam repositoryParam = new RepositoryParam().numRefLevels(1).userName("");

    @Autowired
    public NeighborHAModeValidator(HAStatusRepository haStatusRepository) {
        this.haStatusRepository = haStatusRepository;
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // Retrieve the current HAStatus
        HAStatus status = haStatusRepository.getEntity(DEFAULT, repositoryParam);

        // equals is called on the constant, so a null node state simply skips the check instead of
        // throwing.
        if (HANodeState.SINGLE_NODE.equals(status.getNodeState())) {


            // Should not have any BGP HA mode commands
            Tracer<AFIPv4> afIpv4Tracer = bgpTracer.get(BGP::getAddressFamilyIPv4);

            // filterList keeps only the neighbors that have a NeighborHAMode set, so neighbors
            // without one produce nothing.
            afIpv4Tracer.getList(AFIPv4::getNeighbors)
                    .filterList(neighbor -> null != neighbor.getNeighborHAMode())
                    .forEach(neighbor -> {
                        addViolation(violations, "VAL.bgpHaNotConfigured", neighbor);
                        LOGGER.error("HA is not configured on this box, it should not have any NeighborHAMode objects");
                    });
        }
    }
}
