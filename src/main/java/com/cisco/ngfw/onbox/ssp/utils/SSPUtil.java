/*
 * Spring component with helpers for port data: it parses a comma-separated speed string into speed
 * types, judges whether a speed list marks an SFP port, and fetches the chassis fabric Ethernet
 * ports through the service factory.
 */
package com.cisco.ngfw.onbox.ssp.utils;

import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.ssp.models.PortTypes;
import com.cisco.ngfw.onbox.ssp.models.Ports;
import com.cisco.ngfw.onbox.ssp.service.InterfaceBaseService;
import com.cisco.ngfw.onbox.ssp.service.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SSPUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(SSPUtil.class);

  @Autowired private ServiceFactory serviceFactory;

  /**
   * True only for a non-empty list holding neither HUNDRED nor TEN, so null or empty gives false.
   */
  public boolean isSFPInterface(List<InterfaceSpeedType> speedCaps) {
    return CollectionUtils.isNotEmpty(speedCaps)
        && !speedCaps.contains(InterfaceSpeedType.HUNDRED)
        && !speedCaps.contains(InterfaceSpeedType.TEN);
  }

  public List<InterfaceSpeedType> parseSpeedsFromString(String speeds) {
    List<InterfaceSpeedType> speedCaps = new ArrayList<>();
    if (StringUtils.isNotBlank(speeds)) {
      // Trimming, then splitting on commas with any surrounding whitespace, turns " a , b " into
      // "a" and "b".
      String[] speedStrings = speeds.trim().split("\\s*,\\s*");

      for (String speedString : speedStrings) {
        InterfaceSpeedType foundSpeed = InterfaceSpeedType.getMatchByPlatformText(speedString);
        if (foundSpeed != null) {
          LOGGER.info("found speed {}", foundSpeed.getCliText());
          speedCaps.add(foundSpeed);
        } else {
          LOGGER.warn(
              "found unexpected speed, {}, new speed capabilities or REST API change?",
              speedString);
        }
      }
    }

    // Falls back to IGNORE so callers never get an empty list, and isSFPInterface then returns
    // true for that result.
    if (speedCaps.isEmpty()) {
      speedCaps.add(InterfaceSpeedType.IGNORE);
    }

    return speedCaps;
  }

  public List<PortTypes> getPhysicalInterfacesFromREST() {
    // The cast relies on the factory returning an InterfaceBaseService for InterfaceBase.
    Ports ports =
        ((InterfaceBaseService) serviceFactory.get(InterfaceBase.class)).getSSPObjectFromChassis();
    return ports.getFabricEthLan();
  }
}
