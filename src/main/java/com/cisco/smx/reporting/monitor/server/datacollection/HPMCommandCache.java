/*
 * Splits the command sets that the HPM inventory lists for a device's OS type, version and VPN
 * config type into two lists of command ids: sets with a poll skip value of zero or less, and lazy
 * sets with a value above zero. Both public getters share one private filter and keep no state
 * between calls.
 */
package com.cisco.smx.reporting.monitor.server.datacollection;

import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager;
import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager.HPMCommandSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The command ids to poll for a device kind, from the HPM inventory: commands polled every cycle,
 * and lazy commands (a poll skip value above zero) polled once in several cycles.
 */
public class HPMCommandCache {

    private static final HPMCommandCache instance = new HPMCommandCache();

    private HPMCommandCache() {
    }

    public static HPMCommandCache getInstance() {
        return instance;
    }

    public List<Integer> getCommandListFor(int osType, String deviceVersion, int vpnConfigType) {
        return getCommands(osType, deviceVersion, vpnConfigType, false);
    }

    public List<Integer> getLazyCommandListFor(int osType, String deviceVersion, int vpnConfigType) {
        return getCommands(osType, deviceVersion, vpnConfigType, true);
    }

    private List<Integer> getCommands(int osType, String deviceVersion, int vpnConfigType, boolean lazy) {
        List<Integer> commands = new ArrayList<Integer>();
        for (HPMCommandSet set : HpmInventoryManager.getInstance().getCommandSetList(osType, deviceVersion, vpnConfigType)) {
            // A set is picked when its laziness matches the flag, so a skip value of 3 lands only
            // in the lazy list, and 0 or -1 only in the regular one.
            if ((set.getPollSkipValue() > 0) == lazy) {
                commands.add(set.getCommandID(deviceVersion));
            }
        }
        return commands;
    }
}
