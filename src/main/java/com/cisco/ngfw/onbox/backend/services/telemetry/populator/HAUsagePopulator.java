/*
 * Builds a high-availability usage summary from configuration data and appends it to the message
 * builder under "haUsageStats". getHATelemetry reads the single HAConfiguration and
 * HAFailoverConfiguration entities and every InterfaceBase from the repository, and fills a tree
 * of HAUsage, FailoverThreshold and InterfaceConfiguration beans. populateObject then has Jackson
 * turn that tree into nested maps, with keys taken from the getter property names. The interface
 * checks use the same steps whether or not a role is set. Only when a node role is set are the
 * failover and stateful interface UUIDs gathered, and those interfaces are left out of the
 * interface counts.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.HaBreakUtils;
import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HAFailoverConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name, so anything that looks this populator up by name depends
 * on "hAUsagePopulator".
 */
@Component("hAUsagePopulator")
public class HAUsagePopulator implements TelemetryPopulator {

  ConfigurationEntityRepository configurationEntityRepository;

  @Autowired
  HAUsagePopulator(ConfigurationEntityRepository configurationEntityRepository) {
    this.configurationEntityRepository = configurationEntityRepository;
  }

  /**
   * A new ObjectMapper is created on each call. convertValue reads HAUsage through its public
   * getters, so nested beans become nested maps, and fields left unset, such as the interface
   * types when no role is set, appear with null values under Jackson's default inclusion.
   */
  @Override
  public void populateObject(SseMessage.Builder messageBuilder) {
    ObjectMapper objectMapper = new ObjectMapper();
    // Map.class is a raw type, so the result is cast without checking and the warning is
    // suppressed.
    @SuppressWarnings("unchecked")
    Map<String, Object> map =
        objectMapper.convertValue(getHATelemetry(), Map.class);
    messageBuilder.append("haUsageStats", map);
  }

  /**
   * Each section depends on haIntfs being complete before the interface loop runs. Both singleton
   * lookups assume the repository returns at least one entity, because iterator().next() on an
   * empty list throws NoSuchElementException.
   */
  private HAUsage getHATelemetry() {
    HAUsage haUsage = new HAUsage();
    RepositoryParam param = RepositoryParam.internal();
    // This set stays empty when no node role is set, so every enabled interface is then counted.
    Set<String>haIntfs = new HashSet<>();
    // get HA single Configuration Object
    HAConfiguration haConfiguration =
        configurationEntityRepository.getAll(HAConfiguration.class, param).getEntities().iterator().next();
    // HA is configured when a node role is set
    haUsage.setHaConfigured(haConfiguration.getNodeRole() != null);

    // shared key Configured or not
    haUsage.setSharedKeyConfigured(null != haConfiguration.getSharedKey());

    // Set values only when primary or secondary is selected
    if (null != haConfiguration.getNodeRole()) {
      // failover and Stateful Interface are same or not
      haUsage.setFailoverAndStatefulShareInterface(haConfiguration.getFailoverInterface()
          .getHardwareName().equals(haConfiguration.getStatefulFailoverInterface().getHardwareName()));
      // failover interface type
      haUsage.setFailoverInterfaceType(haConfiguration.getFailoverInterface().getClass().getSimpleName());
      // Stateful interface type
      haUsage.setStatefulInterfaceType(haConfiguration.getStatefulFailoverInterface().getClass().getSimpleName());
      // failover and Stateful interfaces are excluded from the interface counts
      haIntfs.add(haConfiguration.getFailoverInterface().getUuid());
      // When the failover and stateful interfaces are the same entity, the set keeps a single
      // UUID.
      haIntfs.add(haConfiguration.getStatefulFailoverInterface().getUuid());
    }

    // failover threshold section can be set even before setting role
    FailoverThreshold failoverThreshold = new FailoverThreshold();
    // Get Failover Configuration
    HAFailoverConfiguration haFailoverConfiguration =
        configurationEntityRepository.getAll(HAFailoverConfiguration.class, param).getEntities().iterator().next();

    // Each time value is scaled to milliseconds by its unit's toMillis. For a seconds unit, a
    // value of 3 becomes 3000. A null time leaves the field null instead of defaulting it.
    if (null != haFailoverConfiguration.getPeerPollTime()) {
      // Peer Poll Time
      failoverThreshold.setPeerPollTimeMSecs(haFailoverConfiguration.getPeerPollTime().getTimeUnit()
          .toMillis(haFailoverConfiguration.getPeerPollTime().getValue()));
    }

    if (null != haFailoverConfiguration.getPeerHoldTime()) {
      // Peer Hold Time
      failoverThreshold.setPeerHoldTimeMSecs(haFailoverConfiguration.getPeerHoldTime().getTimeUnit()
          .toMillis(haFailoverConfiguration.getPeerHoldTime().getValue()));
    }

    // Interface poll time uses the same null-guarded millisecond conversion as the peer times.
    if (null != haFailoverConfiguration.getInterfacePollTime()) {
      failoverThreshold.setInterfacePollTimeMSecs(haFailoverConfiguration.getInterfacePollTime().getTimeUnit()
          .toMillis(haFailoverConfiguration.getInterfacePollTime().getValue()));
    }

    if (null != haFailoverConfiguration.getInterfaceHoldTime()) {
      failoverThreshold.setInterfaceHoldTimeMSecs(haFailoverConfiguration.getInterfaceHoldTime().getTimeUnit()
          .toMillis(haFailoverConfiguration.getInterfaceHoldTime().getValue()));
    }

    // The failure threshold is copied as is, with no unit conversion and no null guard, so a
    // missing value is reported as null.
    failoverThreshold.setInterfaceFailureThreshold(haFailoverConfiguration.getInterfaceFailureThreshold());

    haUsage.setFailoverThreshold(failoverThreshold);

    // Check For Interface Details
    EntityList<InterfaceBase> interfaceList = configurationEntityRepository.getAll(InterfaceBase.class, param);
    // The counters are boxed Integers starting at zero, so an interface set with nothing enabled
    // reports 0 and not null.
    Integer interfaceEnabled = Integer.valueOf(0);
    Integer monitoringEnabled = Integer.valueOf(0);
    Integer standbyIpConfigured = Integer.valueOf(0);
    Integer activeAndStandbyMacConfigured = Integer.valueOf(0);


    for (InterfaceBase intf : interfaceList.getEntities()) {
      // getEnabled and getMonitorInterface are unboxed here, so each interface must return
      // non-null values. The haIntfs check drops the failover and stateful interfaces collected
      // above.
      if(intf.getEnabled() && !haIntfs.contains(intf.getUuid())) {
        interfaceEnabled = Integer.valueOf(interfaceEnabled.intValue() + 1);
        if (intf.getMonitorInterface()) {
          monitoringEnabled = Integer.valueOf(monitoringEnabled.intValue() + 1);
        }

        // An interface counts toward standbyIpConfigured at most once. The IPv6 link-local standby
        // address is only checked when HaBreakUtils finds no standby IP, so an interface with both
        // still adds 1.
        if (HaBreakUtils.interfaceHasStandbyIP(intf)) {
          standbyIpConfigured = Integer.valueOf(standbyIpConfigured.intValue() + 1);
        } else {
          // A null IPv6 block or a null link-local entry both end in a null address, which skips
          // the increment.
          HAIPv6Address linkLocalAddress = null != intf.getIpv6() ? intf.getIpv6().getLinkLocalAddress() : null;
          if (null != linkLocalAddress && StringUtils.isNotBlank(linkLocalAddress.getStandbyIpAddress())) {
            standbyIpConfigured = Integer.valueOf(standbyIpConfigured.intValue() + 1);
          }
        }

        // isNotBlank treats null, empty and whitespace-only strings as absent, and both the active
        // and the standby MAC must be present for the interface to count.
        if (StringUtils.isNotBlank(intf.getMacAddress()) && StringUtils.isNotBlank(intf.getStandbyMacAddress())) {
          activeAndStandbyMacConfigured = Integer.valueOf(activeAndStandbyMacConfigured.intValue() + 1);
        }
      }
    }

    // The InterfaceConfiguration is created before its setters are called. Reversing the order
    // would call setters on a null enabledInterfaces.
    haUsage.setEnabledInterfaces(new InterfaceConfiguration());
    haUsage.getEnabledInterfaces().setCount(interfaceEnabled);
    haUsage.getEnabledInterfaces().setMonitored(monitoringEnabled);
    haUsage.getEnabledInterfaces().setStandbyIpConfigured(standbyIpConfigured);
    haUsage.getEnabledInterfaces().setActiveAndStandbyMacConfigured(activeAndStandbyMacConfigured);

    return haUsage;
  }

  /**
   * HAUsage is a non-static inner bean. Its getter names become the keys of the "haUsageStats"
   * map, so renaming a getter changes the emitted key.
   */
  class HAUsage {
    Boolean haConfigured;
    Boolean failoverAndStatefulShareInterface;
    String failoverInterfaceType;
    String statefulInterfaceType;
    Boolean sharedKeyConfigured;
    FailoverThreshold failoverThreshold;
    InterfaceConfiguration enabledInterfaces;

    public Boolean getHaConfigured() {
      return haConfigured;
    }

    public void setHaConfigured(Boolean haConfigured) {
      this.haConfigured = haConfigured;
    }

    public Boolean getFailoverAndStatefulShareInterface() {
      return failoverAndStatefulShareInterface;
    }

    public void setFailoverAndStatefulShareInterface(Boolean failoverAndStatefulShareInterface) {
      this.failoverAndStatefulShareInterface = failoverAndStatefulShareInterface;
    }

    public String getFailoverInterfaceType() {
      return failoverInterfaceType;
    }

    public void setFailoverInterfaceType(String failoverInterfaceType) {
      this.failoverInterfaceType = failoverInterfaceType;
    }

    public String getStatefulInterfaceType() {
      return statefulInterfaceType;
    }

    public void setStatefulInterfaceType(String statefulInterfaceType) {
      this.statefulInterfaceType = statefulInterfaceType;
    }

    public Boolean getSharedKeyConfigured() {
      return sharedKeyConfigured;
    }

    public void setSharedKeyConfigured(Boolean sharedKeyConfigured) {
      this.sharedKeyConfigured = sharedKeyConfigured;
    }

    public FailoverThreshold getFailoverThreshold() {
      return failoverThreshold;
    }

    public void setFailoverThreshold(FailoverThreshold failoverThreshold) {
      this.failoverThreshold = failoverThreshold;
    }

    public InterfaceConfiguration getEnabledInterfaces() {
      return enabledInterfaces;
    }

    public void setEnabledInterfaces(InterfaceConfiguration enabledInterfaces) {
      this.enabledInterfaces = enabledInterfaces;
    }
  }

  /**
   * FailoverThreshold holds the converted millisecond times and the raw failure threshold. Each
   * field stays null when the matching configuration value is absent.
   */
  class FailoverThreshold {
    Long peerPollTimeMSecs;
    Long peerHoldTimeMSecs;
    Long interfacePollTimeMSecs;
    Long interfaceHoldTimeMSecs;
    Integer interfaceFailureThreshold;

    public Long getPeerPollTimeMSecs() {
      return peerPollTimeMSecs;
    }

    public void setPeerPollTimeMSecs(Long peerPollTimeMSecs) {
      this.peerPollTimeMSecs = peerPollTimeMSecs;
    }

    public Long getPeerHoldTimeMSecs() {
      return peerHoldTimeMSecs;
    }

    public void setPeerHoldTimeMSecs(Long peerHoldTimeMSecs) {
      this.peerHoldTimeMSecs = peerHoldTimeMSecs;
    }

    public Long getInterfacePollTimeMSecs() {
      return interfacePollTimeMSecs;
    }

    public void setInterfacePollTimeMSecs(Long interfacePollTimeMSecs) {
      this.interfacePollTimeMSecs = interfacePollTimeMSecs;
    }

    public Long getInterfaceHoldTimeMSecs() {
      return interfaceHoldTimeMSecs;
    }

    public void setInterfaceHoldTimeMSecs(Long interfaceHoldTimeMSecs) {
      this.interfaceHoldTimeMSecs = interfaceHoldTimeMSecs;
    }

    public Integer getInterfaceFailureThreshold() {
      return interfaceFailureThreshold;
    }

    public void setInterfaceFailureThreshold(Integer interfaceFailureThreshold) {
      this.interfaceFailureThreshold = interfaceFailureThreshold;
    }
  }

  /**
   * InterfaceConfiguration holds counts over enabled interfaces that are not failover or stateful
   * interfaces. monitored, standbyIpConfigured and activeAndStandbyMacConfigured are each a subset
   * of count.
   */
  class InterfaceConfiguration {
    Integer count;
    Integer monitored;
    Integer standbyIpConfigured;
    Integer activeAndStandbyMacConfigured;

    public Integer getCount() {
      return count;
    }

    public void setCount(Integer count) {
      this.count = count;
    }

    public Integer getMonitored() {
      return monitored;
    }

    public void setMonitored(Integer monitored) {
      this.monitored = monitored;
    }

    public Integer getStandbyIpConfigured() {
      return standbyIpConfigured;
    }

    public void setStandbyIpConfigured(Integer standbyIpConfigured) {
      this.standbyIpConfigured = standbyIpConfigured;
    }

    public Integer getActiveAndStandbyMacConfigured() {
      return activeAndStandbyMacConfigured;
    }

    public void setActiveAndStandbyMacConfigured(Integer activeAndStandbyMacConfigured) {
      this.activeAndStandbyMacConfigured = activeAndStandbyMacConfigured;
    }
  }
}
