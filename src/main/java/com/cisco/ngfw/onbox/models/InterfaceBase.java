package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.NotImplementedException;
import org.hibernate.validator.constraints.Range;
import org.neo4j.ogm.annotation.NodeEntity;
import org.neo4j.ogm.annotation.Transient;

/**
 * Abstract base class for all NGFW interfaces
 *
 */
@EOTypeInfo(eoType = "NGFWInterface")
@NodeEntity
public abstract class InterfaceBase extends AddressableNetworkInterface {

    /**
     * Default MTU value if not specified
     */
    public static final int MTU_DEFAULT = 1500;

    /**
     * True if this interface is restricted to management only.
     */
    private boolean managementOnly;

    /**
     * True if this interface is the management interface, otherwise false.
     */
    private boolean managementInterface;

    @NotNull
    private InterfaceModeType mode;

    /**
     * Current state of the interface. It is never persisted,
     * only held in memory.
     */
    @Transient
    private LinkState linkState;

    /**
     * MTU must lie between 64 and 9198; new interfaces start at 1500.
     */
    @NotNull
    @Range(min=64, max=9198, message="VAL.invalidRange")
    private int mtu;

    /**
     * User enabled/disabled NGFW interface
     */
    @NotNull
    private Boolean enabled;

    /**
     * MAC address of the interface
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp="^((?!;).)*$")
    private String macAddress;

    /**
     * MAC address used when this is the standby interface.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp="^((?!;).)*$")
    private String standbyMacAddress;

    /**
     * PPPoE information
     */
    @Valid
    private PPPOverEthernet pppoe = null;

    /**
     * A new interface is routed, link down, disabled, with the default MTU.
     */
    public InterfaceBase() {
        super();
        this.mode = InterfaceModeType.ROUTED;
        this.linkState = LinkState.DOWN;
        this.mtu = MTU_DEFAULT;
        this.enabled = false;
    }

    /**
     * Subclasses that can join a security zone must override this; the base version always throws.
     */
    public boolean acceptSecurityZoneMode(InterfaceModeType zoneMode) throws NotImplementedException{
        throw new NotImplementedException("Method is not implemented");
    }
    /**
     * @return the pppoe
     */
    public PPPOverEthernet getPppoe() {
        return pppoe;
    }

    /**
     * @param pppoe the pppoe to set
     */
    public void setPppoe(PPPOverEthernet pppoe) {
        this.pppoe = pppoe;
    }

    /**
     * Gets the interface mode.
     *
     * @return the mode
     */
    public InterfaceModeType getMode() {
        return mode;
    }

    /**
     * Sets the interface mode.
     *
     * @param mode the mode to set
     */
    public void setMode(InterfaceModeType mode) {
        this.mode = mode;
    }

    /**
     * Gets the value that determines if the interface is enabled or not.
     *
     * @return the enabled flag
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Sets the value that determines if the interface is enabled or not.
     *
     * @param enabled the enabled flag to set
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isManagementOnly() {
        return managementOnly;
    }

    public void setManagementOnly(boolean managementOnly) {
        this.managementOnly = managementOnly;
    }

    /**
     * Gets the admin state of the interface. If {@code true}, the interface
     * administration state is {@code up}.
     *
     * @return {@code true} if the admin state is {@code up}.
     */
    public boolean isEnabled() {
        return getEnabled();
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /**
     * @return the managementInterface
     */
    public boolean isManagementInterface() {
        return managementInterface;
    }

    /**
     * @param managementInterface the managementInterface to set
     */
    public void setManagementInterface(boolean managementInterface) {
        this.managementInterface = managementInterface;
    }

    /**
     * Detection relies only on the hardware name prefix; a null name means false.
     */
    public boolean isTenGigabitInterface() {
        return getHardwareName() != null && getHardwareName().startsWith("TenGigabit");
    }
    
    public boolean isGigabitInterface(){
        return getHardwareName()!= null && getHardwareName().startsWith("Gigabit");
    }

    /**
     * @return the linkState
     */
    public LinkState getLinkState() {
        return linkState;
    }

    /**
     * @param linkState the linkState to set
     */
    public void setLinkState(LinkState linkState) {
        this.linkState = linkState;
    }

    /**
     * @return the macAddress
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * @param macAddress the macAddress to set
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * @return the standbyMacAddress
     */
    public String getStandbyMacAddress() {
        return standbyMacAddress;
    }

    /**
     * @param standbyMacAddress the standbyMacAddress to set
     */
    public void setStandbyMacAddress(String standbyMacAddress) {
        this.standbyMacAddress = standbyMacAddress;
    }

    /**
     * Only physical and sub interfaces can be missing, and only when they report not present;
     * every other type counts as present.
     */
    public static boolean isMissingInterface(InterfaceBase interfaceBase) {
        // getPresent is unboxed, so a null present flag throws here.
        return interfaceBase instanceof PhysicalInterface && !((PhysicalInterface) interfaceBase).getPresent()
                || interfaceBase instanceof SubInterface && !((SubInterface) interfaceBase).getPresent();
    }

    /**
     * Returns true only if 'interfaceBase' interface is not missing
     * @param interfaceBase a reference to a Physical or Logical (sub)interface.
     * @return true if the interface is not missing (@see InterfaceBase.isMissingInterface)
     */
    public static boolean isPresentInterface(InterfaceBase interfaceBase) {
        return !isMissingInterface(interfaceBase);
    }

}
