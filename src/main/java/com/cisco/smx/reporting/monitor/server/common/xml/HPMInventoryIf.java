/*
 * Read-only view of the loaded inventory, queried by OS type together with a VPN flag or a VPN
 * configuration type. The parser, generator and value object generator class names it returns are
 * for the caller to instantiate.
 */
package com.cisco.smx.reporting.monitor.server.common.xml;

import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager.HPMCommand;
import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager.HPMCommandSet;
import com.cisco.xbow.hpm.server.common.xml.jaxb.AttributeType;

import java.util.Collection;
import java.util.List;

/**
 * Lookups into the loaded HPM inventory: monitored attributes, polled commands and their parsers,
 * value objects and their generators. The OS type is 5 for IPS and 6 for firewall devices.
 */
public interface HPMInventoryIf {

    String getInventoryVersion();

    Collection<String> getKeyList(Collection<AttributeType> attributeList);

    List<AttributeType> getMonitoringAttributes(int osType, boolean forVPN);

    List<String> getSupportedOSTypes();

    AttributeType getMonitoringAttributeFor(String key);

    List<AttributeType> getParentComplexDerivedAttributes(int osType, boolean forVPN);

    List<AttributeType> getChildComplexDerivedAttributes(int osType, boolean forVPN);

    /**
     * Parser class by command id, the same id that HPMDataCollectionObj carries.
     */
    String getParserClassName(int commandID);

    String getComplexAttributeGeneratorClassName(int osType, boolean forVPN);

    String getValeObjectGeneratorClass(int osType, boolean forVPN);

    List<AttributeType> getRowVallueObjectAttributesForTable(int osType, String tableValueKey, boolean forVPN);

    List<AttributeType> getSimpleValueObjectAttributes(int osType, String valueObjectKey, boolean forVPN);

    Collection<String> getAllValueObjectKeys(int osType, boolean forVPN);

    String getDAOBeanIdForValueObjectClass(String fullyQualifiedClassName);

    boolean hasAlertInfo(int deviceOSType, String key);

    boolean isVPNValueObject(String key);

    Collection<HPMCommandSet> getCommandSetList(int osType, String deviceVersion, int vpnConfigType);

    /**
     * With a device version this overload yields single commands; the one below, without a
     * version, yields command sets like getCommandSetList.
     */
    Collection<HPMCommand> getCommandList(int osType, String deviceVersion, int vpnConfigType);

    Collection<HPMCommandSet> getCommandList(int deviceOSType, int vpnConfigType);

    /**
     * Maps a command string, for a given device version, to its numeric id; getCommand and
     * getCommandSet go back from that id.
     */
    int getCommandID(String command, String deviceVersion);

    HPMCommand getCommand(int commandID);

    HPMCommandSet getCommandSet(int commandID);
}
