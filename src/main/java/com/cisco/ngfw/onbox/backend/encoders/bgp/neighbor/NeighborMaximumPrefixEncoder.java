/*
 * Reads a BGP neighbor's maximum-prefix limit. A selector entry's limit-options value chooses
 * among three CLI entries, threshold, restart and warning-only, each at its own qualifier path,
 * and fills the limit plus the fields that belong to that variant. With no selector entry, it
 * returns null.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborMaximumPrefix;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborMaximumPrefixOption;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborMaximumPrefixEncoder extends BGPBaseEncoder<NeighborMaximumPrefix> {

    @Override
    public NeighborMaximumPrefix encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        // The selector entry decides which of the three qualifier paths is read next; only one of
        // them is consulted per call.
        if (reader.hasNext(qualifierContext.get("pseudoBgpAfBaseNeighborMaximumPrefixRestartWarningOnly"))) {
            final NeighborMaximumPrefix maximumPrefix = new NeighborMaximumPrefix();
            switch (reader.getValue(qualifierContext.get("pseudoBgpAfBaseNeighborMaximumPrefixRestartWarningOnly"),
                    "limit-options")) {
                // "none" sets no option, so the option stays at the model's default, and only the
                // limit and threshold are read.
                case "none":
                    maximumPrefix.setMaxPrefixLimit(reader.getLongValue(qualifierContext.get("bgpAfBaseNeighborMaximumPrefixThresholdQualifier"),
                            "max-prefix-limit"));
                    // The fallback is the threshold already held by the new object, so a missing
                    // threshold-value keeps the model's default.
                    maximumPrefix.setThresholdValue(reader.peekIntegerValue(qualifierContext.get("bgpAfBaseNeighborMaximumPrefixThresholdQualifier"), "threshold-value", maximumPrefix.getThresholdValue()));
                    break;
                // Example: limit-options "restart" sets RESTART and then reads max-prefix-limit
                // and restart-interval from the restart entry.
                case "restart":
                    maximumPrefix.setNeighborMaximumPrefixOption(NeighborMaximumPrefixOption.RESTART);
                    maximumPrefix.setMaxPrefixLimit(reader.getLongValue(qualifierContext.get("bgpAfBaseNeighborMaximumPrefixRestartQualifier"),
                            "max-prefix-limit"));
                    maximumPrefix.setRestartInterval(reader.peekIntegerValue(qualifierContext.get("bgpAfBaseNeighborMaximumPrefixRestartQualifier"),
                            "restart-interval"));
                    break;
                // The limit comes from the warning-only entry, and the option is set after it; the
                // order of these two setters does not matter.
                case "warning-only":
                    maximumPrefix.setMaxPrefixLimit(reader.getLongValue(qualifierContext.get("bgpAfBaseNeighborMaximumPrefixWarningOnlyQualifier"),
                            "max-prefix-limit"));
                    maximumPrefix.setNeighborMaximumPrefixOption(NeighborMaximumPrefixOption.WARNING_ONLY);
                    break;
            }
            // An unrecognised limit-options value matches no case and still returns the new
            // object, carrying only its defaults.
            return maximumPrefix;
        }
        return null;
    }
}
