/*
 * Reads the global BGP settings block from CLI data into a BGPGeneralSettings model. Every read is
 * gated on the "/bgpgeneralsettings" entry, so when that entry is absent the returned model
 * carries only its constructor defaults. Scalar values and enable/disable flags are read directly.
 * A loop over "/pseudoAdvanceOptions" entries then dispatches each option to the best-path, timers
 * or graceful-restart encoder, all sharing this reader. Next-hop trigger settings are read last.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgpgeneralsettings;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.backend.encoders.bgp.BGPBestPathEncoder;
import com.cisco.ngfw.onbox.backend.encoders.bgp.BGPGracefulRestartEncoder;
import com.cisco.ngfw.onbox.backend.encoders.bgp.BGPTimersEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BGPGeneralSettingsEncoder extends BaseEncoder<BGPGeneralSettings> {

    /**
     * Encoder for BGP End User Models
     */
    private BGPBestPathEncoder      bestpathEncoder;
    /**
     * Sub-encoders for the option sections named by "/pseudoAdvanceOptions"; each is handed the
     * same reader when its option appears.
     */
    private BGPTimersEncoder        timersEncoder;
    private BGPGracefulRestartEncoder gracefulRestartEncoder;

    @Autowired
    public BGPGeneralSettingsEncoder(BGPBestPathEncoder bestpathEncoder, BGPTimersEncoder timersEncoder, BGPGracefulRestartEncoder gracefulRestartEncoder) {
        this.bestpathEncoder        = bestpathEncoder;
        this.timersEncoder          = timersEncoder;
        this.gracefulRestartEncoder = gracefulRestartEncoder;
    }

    @Override
    public BGPGeneralSettings encode(SmartCLIReader reader) {
        BGPGeneralSettings bgpGeneralSettings = new BGPGeneralSettings();

        if (reader.hasNext("/bgpgeneralsettings")) {
            bgpGeneralSettings.setAsNumber(reader.getValue("/bgpgeneralsettings", "as-number"));
            bgpGeneralSettings.setRouterId(reader.getValue("/bgpGeneralSettingsRouterId", "router-id"));
            // Scan time and aggregate timer fall back to the values the new model already holds,
            // so a missing value keeps the model default.
            bgpGeneralSettings.setScanTime(reader.getIntegerValue("/bgpGeneralSettingsScanTime", "scanner-interval", bgpGeneralSettings.getScanTime()));
            bgpGeneralSettings.setAggregateTimer(reader.getIntegerValue("/bgpGeneralSettingsAggregateTimer", "aggregate-timer-interval", bgpGeneralSettings.getAggregateTimer()));
            // Unlike the two timers above, maxas-limit is read with no fallback value.
            bgpGeneralSettings.setMaxasLimit(reader.getIntegerValue("/bgpMaxasLimit", "value"));
            // These four flags are true only when the "state" attribute equals exactly "enable".
            // StringUtils.equals treats null as unequal, so a missing value gives false.
            bgpGeneralSettings
                    .setLogNeighborChanges(StringUtils.equals(reader.getValue("/pseudoBgpLogNeighborChanges", "state"), "enable"));
            bgpGeneralSettings.setTransportPathMtuDiscovery(StringUtils.equals(reader.getValue("/pseudoBgpTransport", "state"), "enable"));
            bgpGeneralSettings
                    .setFastExternalFallOver(StringUtils.equals(reader.getValue("/pseudoBgpFastExternalFallOver", "state"), "enable"));
            bgpGeneralSettings.setEnforceFirstAs(StringUtils.equals(reader.getValue("/pseudoBgpEnforceFirstAs", "state"), "enable"));
            // AS dot notation is a presence flag, set from whether the entry exists.
            bgpGeneralSettings.setAsnotationDot(reader.hasNext("/bgpAsnotationDot"));

            // One pass per advanced-option entry. A later entry for the same option replaces the
            // model's earlier value. Option names other than the three cases below are passed over
            // without calling any encoder.
            while (reader.hasNext("/pseudoAdvanceOptions")) {
                String advancedOption = reader.getValue("/pseudoAdvanceOptions", "advanced-option");

                switch (advancedOption) {
                    case "bestpath":
                        bgpGeneralSettings.setBgpBestPath(bestpathEncoder.encode(reader));
                        break;

                    case "timers":
                        bgpGeneralSettings.setBgpTimers(timersEncoder.encode(reader));
                        break;

                    case "graceful-restart":
                        bgpGeneralSettings.setBgpGracefulRestart(gracefulRestartEncoder.encode(reader));
                        break;
                }
            }

            // The delay is read only when the trigger state is "enable"; otherwise it keeps the
            // model default. With no trigger entry at all, neither field is set.
            if (reader.hasNext("/pseudoBgpGeneralSettingsNexthopTrigger")) {
                boolean nextHopTriggerEnabled = StringUtils.equals(reader.getValue("/pseudoBgpGeneralSettingsNexthopTrigger", "state"), "enable");
                bgpGeneralSettings.setBgpNextHopTriggerEnable(nextHopTriggerEnabled);

                if (nextHopTriggerEnabled) {
                    bgpGeneralSettings.setBgpNextHopTriggerDelay(reader.getIntegerValue("/bgpGSNexthopTriggerDelay", "delay-value", bgpGeneralSettings.getBgpNextHopTriggerDelay()));
                }
            }
        }

        return bgpGeneralSettings;
    }
}
