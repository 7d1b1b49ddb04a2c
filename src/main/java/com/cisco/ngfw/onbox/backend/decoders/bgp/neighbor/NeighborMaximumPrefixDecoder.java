/*
 * Writes a neighbor's maximum-prefix settings, choosing paths by the model's option. With an
 * option set, it writes that option as the limit choice and then the limit, plus the restart
 * interval for RESTART, under that option's own path. With no option, it writes 'none' as the
 * limit choice and puts the threshold and limit under the threshold path.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborMaximumPrefix;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborMaximumPrefixDecoder extends BGPBaseDecoder<NeighborMaximumPrefix> {

    @Override
    public void decode(Map<String, String> qualifierContext, NeighborMaximumPrefix neighborMaximumPrefix, SmartCLIWriter smartCLIWriter) {
        if (neighborMaximumPrefix != null) {
            // A null model writes nothing; a null option selects the threshold branch below.
            if (neighborMaximumPrefix.getNeighborMaximumPrefixOption() != null) {
                smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborMaximumPrefixRestartWarningOnly"), "limit-options", neighborMaximumPrefix.getNeighborMaximumPrefixOption());

                // Example: RESTART with limit 1000 and interval 30 writes both values under the
                // restart path; WARNING_ONLY writes only the limit under its own path, with no
                // interval.
                switch (neighborMaximumPrefix.getNeighborMaximumPrefixOption()) {
                    case WARNING_ONLY:
                        smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborMaximumPrefixWarningOnlyQualifier"), "max-prefix-limit", neighborMaximumPrefix.getMaxPrefixLimit());
                        break;
                    case RESTART:
                        smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborMaximumPrefixRestartQualifier"), "max-prefix-limit", neighborMaximumPrefix.getMaxPrefixLimit());
                        smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborMaximumPrefixRestartQualifier"), "restart-interval", neighborMaximumPrefix.getRestartInterval());
                        break;
                }

            } else {
                // The threshold value is written only in this no-option branch, never with
                // WARNING_ONLY or RESTART.
                smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseNeighborMaximumPrefixRestartWarningOnly"), "limit-options", "none");
                smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborMaximumPrefixThresholdQualifier"), "threshold-value", neighborMaximumPrefix.getThresholdValue());
                smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborMaximumPrefixThresholdQualifier"), "max-prefix-limit", neighborMaximumPrefix.getMaxPrefixLimit());
            }
        }
    }
}
