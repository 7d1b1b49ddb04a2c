/*
 * Builds a fixed InterfaceInfo from generated interface names, without asking lina or the db.
 * initializeInterfaceInfo walks the name list and lets specificInterfaceEntries add its own
 * entries for three names; every other name gets a random uuid, every speed and duplex value, and
 * is marked present. getInterfaceInfo hands back the stored field without rebuilding it, so
 * callers see whatever initializeInterfaceInfo or clearInterfaceInfo last left there.
 * getLinaOutput answers a single "show run interface" command with canned config and returns
 * nothing for anything else.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Mock repository for InterfaceInfo with its own init that builds a fixed set of interfaces.
 */
public class InterfaceInfoRepositoryMock extends InterfaceInfoRepositoryDefault {

    @Override
    public void initializeInterfaceInfo() {
        List<String> hardwareNames = getDefaultHardwareNames();
        InterfaceInfo tempInterfaceInfo = new InterfaceInfo();
        for (String hardwareName : hardwareNames) {
            // Special-cased interfaces get their own entries, all others support every capability
            if(!specificInterfaceEntries(hardwareName, tempInterfaceInfo)) {
                tempInterfaceInfo.addEntry(UUID.randomUUID().toString(), hardwareName, Arrays.asList(InterfaceSpeedType.values()),
                        Arrays.asList(InterfaceDuplexType.values()), true);
            }
        }
        // The new set replaces the stored one only after every name has been handled.
        interfaceInfo = tempInterfaceInfo;
    }

    /**
     * Returns true when it has added the entry itself, so the caller skips the default
     * all-capabilities entry. The enum values are copied into ArrayLists because the list from
     * Arrays.asList is fixed-size and would reject the remove calls below.
     */
    private boolean specificInterfaceEntries(String hardwareName, InterfaceInfo tempInterfaceInfo) {
        List<InterfaceSpeedType> speedCaps = new ArrayList<>(Arrays.asList(InterfaceSpeedType.values()));
        List<InterfaceDuplexType> duplexCaps = new ArrayList<>(Arrays.asList(InterfaceDuplexType.values()));

        // This uses contains rather than an exact match, so any name holding "GigabitEthernet1/7"
        // gets this entry.
        if (hardwareName.contains("GigabitEthernet1/7")) {
            // interface that doesn't support 10G speed
            speedCaps.remove(InterfaceSpeedType.TEN_THOUSAND);
            duplexCaps.remove(InterfaceDuplexType.IGNORE);
            tempInterfaceInfo.addEntry("", hardwareName, speedCaps, duplexCaps, true);
            return true;
        } else if (hardwareName.equalsIgnoreCase("Ethernet1/1")) {
            // Interface that doesn't support AUTO speed but requires to set one of the two DUPLEX
            // capability
            speedCaps.remove(InterfaceSpeedType.AUTO);
            duplexCaps.remove(InterfaceDuplexType.AUTO);
            duplexCaps.remove(InterfaceDuplexType.IGNORE);
            tempInterfaceInfo.addEntry("", hardwareName, speedCaps, duplexCaps, true);
            return true;
        } else if (hardwareName.equalsIgnoreCase("GigabitEthernet2/3")) {
            // missing interface
            tempInterfaceInfo.addEntry("", hardwareName, speedCaps, duplexCaps, false);
            return true;
        }
        return false;
    }

    /*
     * Creates a list of Hardware names to reference: [GigabitEthernet0/0, GigabitEthernet0/1,
     * ..., GigabitEthernet2/8, Management0/0, ...]
     */
    private List<String> getDefaultHardwareNames() {
        // 3 modules times 9 ports gives 27 names, GigabitEthernet0/0 through GigabitEthernet2/8,
        // and six more names are appended after them, 33 in all.
        List<String> hardwareNames = new ArrayList<>();
        int moduleNumber = 3;
        int portNumber = 9;

        for (int i = 0; i < moduleNumber; i++) {
            for (int j = 0; j < portNumber; j++) {
                hardwareNames.add("GigabitEthernet" + String.valueOf(i) + "/" + String.valueOf(j));
            }
        }
        hardwareNames.add("Management0/0");
        hardwareNames.add("changedName");
        hardwareNames.add("TestInterface2");
        hardwareNames.add("phyhardwareone");
        hardwareNames.add("phyhardwaretwo");
        hardwareNames.add("Ethernet1/1");
        return hardwareNames;
    }

    @Override
    public String[] getLinaOutput(final List<String> COMMAND) {
        // The interface name is whatever follows the whitespace-wrapped word "interface". For
        // example, "show run interface GigabitEthernet0/1" splits into "show run" and
        // "GigabitEthernet0/1", and the reply is that interface's block with four indented lines.
        if(COMMAND.size() == 1 && COMMAND.get(0).contains("show run interface")) {
            String interfaceName = COMMAND.get(0).split("\\s+interface\\s+")[1].trim();
            return new String[]{"interface " +  interfaceName, " shutdown", " no nameif", " no security-level", " no ip address"};
        }

        // Every other command list, such as the "speed ?" and "duplex ?" sequences, gets empty
        // output.
        return new String[0];
    }

    public void clearInterfaceInfo() {
        interfaceInfo = null;
    }

    @Override
    public InterfaceInfo getInterfaceInfo() {
        return interfaceInfo;
    }



}
