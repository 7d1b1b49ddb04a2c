package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.Platform;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlatformFeaturesUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(PlatformFeaturesUtils.class);

  /* 0 or more platforms on which a particular feature is supported can be added here */
  public static final List<Class> L2_SWITCH_PLATFORMS =
      Collections.singletonList(Platform.WestminsterDesktop.class);

  /**
   * To enable a feature on another platform, add its Platform model class to the matching list.
   */
  public static final List<Class> POWER_OVER_ETHERNET_PLATFORMS =
      Collections.singletonList(Platform.WestminsterDesktop.class);

  private final PlatformUtils platformUtils;

  @Autowired
  public PlatformFeaturesUtils(PlatformUtils platformUtils) {
    this.platformUtils = platformUtils;
  }

  /**
   * Method to return if the L2 switch feature is supported on the current platform.
   *
   * @return true if L2 switches are supported on the tested platform.
   */
  public boolean isL2SwitchSupported() {
    // This throws ApplicationException when the model number maps to no Platform, so callers on
    // unknown hardware get an exception, not false.
    Class<?> platformClass = platformUtils.getPlatformModelClass();
    // The match is by exact Class equality, so a subclass of a listed platform class does not
    // count as supported.
    return L2_SWITCH_PLATFORMS.contains(platformClass);
  }

  /**
   *  Method to return if POE is supported on the current platform
   *
   * @return true if POE is supported on the tested platform
   */
  public Boolean isPOESupported() {
    Class<?> platformClass = platformUtils.getPlatformModelClass();
    return POWER_OVER_ETHERNET_PLATFORMS.contains(platformClass);
  }
}
