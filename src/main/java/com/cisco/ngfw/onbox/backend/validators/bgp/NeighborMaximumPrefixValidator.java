/*
 * Checks that the maximum-prefix settings of each BGP neighbor in the IPv4 and IPv6 address
 * families fit together: a RESTART option needs a restart interval, and a restart interval needs
 * some option. Both rules read the same neighbor maximum-prefix tracer and attach their violations
 * to it.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EnumTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.IntegerTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborBase;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborMaximumPrefix;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborMaximumPrefixOption;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class NeighborMaximumPrefixValidator extends NestedEntityValidator<BGP> {
    private static final Logger LOGGER = Logger.getLogger(NeighborMaximumPrefixValidator.class);

    /**
     * A neighbor can fail at most one of the two rules, because the first needs the option to be
     * RESTART and the second needs it to be null.
     */
    private void validateMaximumPrefixList(List<MessageData> violations, TracerList< ? extends NeighborBase>
            neighborBaseTracer) {
        neighborBaseTracer.forEach(neighborBase -> {
            Tracer<NeighborMaximumPrefix> neighborMaximumPrefixTracer = neighborBase.get(NeighborBase::getNeighborMaximumPrefix);
            EnumTracer neighborMaximumPrefixOption = neighborMaximumPrefixTracer
                    .getEnum(NeighborMaximumPrefix::getNeighborMaximumPrefixOption);
            IntegerTracer restartInterval = neighborMaximumPrefixTracer.getInteger(NeighborMaximumPrefix::getRestartInterval);

            // Enum constants are compared by identity, so == is enough here. Any option other than
            // RESTART with no interval passes.
            if (neighborMaximumPrefixOption.value() == NeighborMaximumPrefixOption.RESTART && restartInterval.value() == null) {
                LOGGER.error("Restart Interval can not be null");
                addViolation(violations, "VAL.nullBgpNeighborFilteringMaximumPrefixLimitRestartInterval",
                        neighborMaximumPrefixTracer);
            }

            // An interval set together with any option, including one other than RESTART, passes
            // this rule. Only a missing option combined with an interval is flagged.
            if (neighborMaximumPrefixOption.value() == null && restartInterval.value() != null) {
                LOGGER.error("NeighborMaximumPrefixOption can not be null");
                addViolation(violations, "VAL.nullBgpNeighborFilteringMaximumPrefixLimitOption",
                        neighborMaximumPrefixTracer);
            }
        });
    }

    @Override
    public void validate(List<MessageData> violations,
                         Tracer<BGP> bgpTracer,
                         ValidationContext context) {
        // IPv4 neighbors are checked before IPv6 neighbors, so their violations come first in the
        // list.
        validateMaximumPrefixList(violations, bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFIPv4::getNeighbors));
        validateMaximumPrefixList(violations, bgpTracer.get(BGP::getAddressFamilyIPv6).getList(AFIPv6::getNeighbors));
    }
}
