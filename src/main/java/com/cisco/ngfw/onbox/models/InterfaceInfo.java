/*
 * Keeps one InterfaceInfoEntry per interface in an insertion-ordered set, filled through addEntry
 * and searched by interface id or hardware name. Both lookups scan in insertion order and return
 * the first match or null, so the earliest added entry wins when two entries share a key.
 */
package com.cisco.ngfw.onbox.models;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Info collected about the interfaces on device
 */
public class InterfaceInfo extends OperationalEntity {

    LinkedHashSet<InterfaceInfoEntry> interfaceInfoList = new LinkedHashSet<InterfaceInfoEntry>();

    /**
     * Copies each argument into a new entry; currentlyExists replaces the entry's TRUE default
     * even when it is null.
     */
    public void addEntry(String interfaceId, String hardwareName, List<InterfaceSpeedType> speedCapability,
                         List<InterfaceDuplexType> duplexCapability, Boolean currentlyExists){
        InterfaceInfoEntry entry = new InterfaceInfoEntry();
        entry.setInterfacePresent(currentlyExists);
        entry.setDuplexCapability(duplexCapability);
        entry.setHardwareName(hardwareName);
        entry.setInterfaceId(interfaceId);
        entry.setSpeedCapability(speedCapability);
        interfaceInfoList.add(entry);
    }

    /**
     * Every entry scanned before a match must have a non-null interface id, and a null id argument
     * finds nothing.
     */
    public InterfaceInfoEntry getEntryById(String id){
        for(InterfaceInfoEntry entry : interfaceInfoList){
            if(entry.getInterfaceId().equals(id)){
                return entry;
            }
        }
        return null;
    }

    public InterfaceInfoEntry getEntryByHardwareName(String hardwareName){
        for(InterfaceInfoEntry entry : interfaceInfoList){
            if(entry.getHardwareName().equals(hardwareName)){
                return entry;
            }
        }
        return null;
    }

    /**
     * @return the interfaceInfoList
     */
    public LinkedHashSet<InterfaceInfoEntry> getInterfaceInfoList() {
        // Returns the live set, so changes made through it change this object.
        return interfaceInfoList;
    }

    /**
     * @param interfaceInfoList the interfaceInfoList to set
     */
    public void setInterfaceInfoList(LinkedHashSet<InterfaceInfoEntry> interfaceInfoList) {
        this.interfaceInfoList = interfaceInfoList;
    }
}
