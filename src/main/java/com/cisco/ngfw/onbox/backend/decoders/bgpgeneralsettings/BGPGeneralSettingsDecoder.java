/*
 * Writes a BGP general-settings model into CLI template paths through a SmartCLIWriter: AS number,
 * router id and timer intervals as plain values, and each on/off option both as an enable/disable
 * state on a pseudo path and as an enable call on one of a paired positive or negative path. The
 * nested timers, graceful-restart and best-path objects go to three injected decoders after the
 * flat settings, and all of them share the same writer.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgpgeneralsettings;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.backend.decoders.bgp.BGPBestPathDecoder;
import com.cisco.ngfw.onbox.backend.decoders.bgp.BGPGracefulRestartDecoder;
import com.cisco.ngfw.onbox.backend.decoders.bgp.BGPTimersDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BGPGeneralSettingsDecoder extends BaseDecoder<BGPGeneralSettings> {

  /**
   * Sub-decoders for the nested BGP objects; the constructor sets them once, and decode calls them
   * at its end in timers, graceful-restart, best-path order.
   */
  private BGPBestPathDecoder bestPathDecoder;
  private BGPGracefulRestartDecoder gracefulRestartDecoder;
  private BGPTimersDecoder timersDecoder;

  @Autowired
  public BGPGeneralSettingsDecoder(BGPBestPathDecoder bestPathDecoder,
                                   BGPGracefulRestartDecoder gracefulRestartDecoder,
                                   BGPTimersDecoder timersDecoder) {
    this.bestPathDecoder = bestPathDecoder;
    this.gracefulRestartDecoder = gracefulRestartDecoder;
    this.timersDecoder = timersDecoder;
  }

  @Override
  public void decode(BGPGeneralSettings bgpGeneralSettings, SmartCLIWriter writer) {
    writer.setValue("/bgpgeneralsettings", "as-number", bgpGeneralSettings.getAsNumber());
    writer.enableIfTrue(bgpGeneralSettings.getAsnotationDot(), "/bgpAsnotationDot");
    writer.setValue("/bgpGeneralSettingsRouterId", "router-id", bgpGeneralSettings.getRouterId());
    writer.setValue("/bgpGeneralSettingsScanTime", "scanner-interval", bgpGeneralSettings.getScanTime());
    // Each boolean option is written twice: as the text enable or disable on a pseudo path, and
    // through a call that receives both a positive and a negative path. For example, a true
    // trigger flag gives state enable, and enableMutual receives true with both trigger paths.
    writer.setValue("/pseudoBgpGeneralSettingsNexthopTrigger", "state", bgpGeneralSettings.getBgpNextHopTriggerEnable() ? "enable" : "disable");
    writer.enableMutual(bgpGeneralSettings.getBgpNextHopTriggerEnable(), "/bgpGSNexthopTriggerEnable", "/nobgpGSNexthopTriggerEnable");
    // The delay is written only when the trigger is enabled, so a disabled trigger leaves the
    // delay path unset whatever delay the model holds.
    if(bgpGeneralSettings.getBgpNextHopTriggerEnable()) {
      writer.setValue("/bgpGSNexthopTriggerDelay", "delay-value", bgpGeneralSettings.getBgpNextHopTriggerDelay());
    }
    writer.setValue("/bgpGeneralSettingsAggregateTimer", "aggregate-timer-interval", bgpGeneralSettings.getAggregateTimer());
    writer.setValue("/bgpMaxasLimit", "value", bgpGeneralSettings.getMaxasLimit());
    writer.setValue("/pseudoBgpLogNeighborChanges", "state", bgpGeneralSettings.getLogNeighborChanges() ? "enable" : "disable");
    writer.enable(bgpGeneralSettings.getLogNeighborChanges() ? "/bgpLogNeighborChanges" : "/noBgpLogNeighborChanges");
    writer.enable(bgpGeneralSettings.getTransportPathMtuDiscovery() ? "/bgpTransport" : "/noBgpTransport");
    writer.setValue("/pseudoBgpTransport", "state", bgpGeneralSettings.getTransportPathMtuDiscovery() ? "enable" : "disable");
    writer.enable(bgpGeneralSettings.getFastExternalFallOver() ? "/bgpFastExternalFallOver" : "/noBgpFastExternalFallOver");
    writer.setValue("/pseudoBgpFastExternalFallOver", "state", bgpGeneralSettings.getFastExternalFallOver() ? "enable" : "disable");
    writer.enable(bgpGeneralSettings.getEnforceFirstAs() ? "/bgpEnforceFirstAs" : "/noBgpEnforceFirstAs");
    writer.setValue("/pseudoBgpEnforceFirstAs", "state", bgpGeneralSettings.getEnforceFirstAs() ? "enable" : "disable");

    this.timersDecoder.decode(bgpGeneralSettings.getBgpTimers(), writer);
    this.gracefulRestartDecoder.decode(bgpGeneralSettings.getBgpGracefulRestart(), writer);
    this.bestPathDecoder.decode(bgpGeneralSettings.getBgpBestPath(), writer);
  }

}
