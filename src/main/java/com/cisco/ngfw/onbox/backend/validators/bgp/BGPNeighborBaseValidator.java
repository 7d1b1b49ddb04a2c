/*
 * Runs all BGP neighbor checks by passing the same BGP tracer, context and violation list to nine
 * injected validators in a fixed order. It has no rules of its own. Each delegate adds its own
 * messages to the shared list, so the order of the messages follows the order of the calls. Spring
 * supplies the delegates through the constructor.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * BGP neighbor validator, delegating to the individual neighbor validators.
 */
@Component
public class BGPNeighborBaseValidator extends NestedEntityValidator<BGP> {

    /**
     * Delegates are set once by the constructor and are not reassigned here. Each one receives the
     * whole BGP tracer, not a single neighbor.
     */
    private BGPNeighborIPv4Validator neighborIPv4Validator;
    private BGPNeighborIPv6Validator neighborIPv6Validator;
    private NeighborAdvancedValidator neighborAdvancedValidator;
    private NeighborLocalAsValidator neighborLocalAsValidator;
    private NeighborRoutesValidator neighborRoutesValidator;
    private NeighborRouteMapValidator neighborRouteMapValidator;
    private NeighborFilterListValidator neighborFilterListValidator;
    private NeighborMaximumPrefixValidator maximumPrefixValidator;
    /**
     * A shared timer validator. Only its neighbor-timer entry point is called from this class.
     */
    private BGPTimersValidator bgpTimersValidator;

    /**
     * BGP neigborhood validator.
     * 
     * @param neighborIPv4Validator ipv4 neighbor validator.
     * @param neighborIPv6Validator ipv6 neighbor validator.
     * @param neighborAdvancedValidator advanced setting of neighbor ipv4-vpn network
     * @param neighborLocalAsValidator local-as validations
     * @param neighborRoutesValidator next-hop-self, soft-reconfiguration and as-override validations.
     */
    @Autowired
    public BGPNeighborBaseValidator(BGPNeighborIPv4Validator neighborIPv4Validator,
                                    BGPNeighborIPv6Validator neighborIPv6Validator,
                                    NeighborAdvancedValidator neighborAdvancedValidator,
                                    NeighborLocalAsValidator neighborLocalAsValidator,
                                    NeighborRoutesValidator neighborRoutesValidator,
                                    NeighborRouteMapValidator neighborRouteMapValidator,
                                    NeighborFilterListValidator neighborFilterListValidator,
                                    NeighborMaximumPrefixValidator maximumPrefixValidator,
                                    BGPTimersValidator bgpTimersValidator) {
        this.neighborIPv4Validator = neighborIPv4Validator;
        this.neighborIPv6Validator = neighborIPv6Validator;
        this.neighborAdvancedValidator = neighborAdvancedValidator;
        this.neighborLocalAsValidator = neighborLocalAsValidator;
        this.neighborRoutesValidator = neighborRoutesValidator;
        this.neighborRouteMapValidator = neighborRouteMapValidator;
        this.neighborFilterListValidator = neighborFilterListValidator;
        this.maximumPrefixValidator  = maximumPrefixValidator;
        this.bgpTimersValidator = bgpTimersValidator;
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // IPv4 runs first. That delegate runs its HA-mode neighbor check before its own address
        // and filter rules, so HA-mode messages lead the list.
        neighborIPv4Validator.validate(violations, bgpTracer, context);
        neighborIPv6Validator.validate(violations, bgpTracer, context);
        neighborAdvancedValidator.validate(violations, bgpTracer, context);
        neighborRoutesValidator.validate(violations, bgpTracer, context);
        neighborRouteMapValidator.validate(violations, bgpTracer, context);
        neighborFilterListValidator.validate(violations, bgpTracer, context);
        maximumPrefixValidator.validate(violations, bgpTracer, context);
        // Calls validateNeighborTimers, not the general validate method, so only that method of
        // the timer validator runs here.
        bgpTimersValidator.validateNeighborTimers(violations, bgpTracer, context);
        // Local-as runs last. This method reads no result from any delegate, so reordering the
        // calls changes the order of the messages in the list.
        neighborLocalAsValidator.validate(violations, bgpTracer, context);
    }
}
