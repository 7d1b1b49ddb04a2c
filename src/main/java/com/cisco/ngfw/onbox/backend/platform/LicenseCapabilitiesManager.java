/*
 * Runs the platform's Perl enable and disable functions for a named capability. Both public
 * methods build a one-line Perl expression and run it as an external process with a timeout. They
 * report success only when the exit code is zero.
 */
package com.cisco.ngfw.onbox.backend.platform;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Enables and disables device licensing capabilities using the platform perl API.
 */
@Component
public class LicenseCapabilitiesManager {
  private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
  private static final int TIMEOUT = 30_000;

  // perl APIs for enabling/disabling capabilities.
  private static final String ENABLE_CAPABILITY_FUNCTION
      = "SF::LicenseCaps::enableCapabilitiesForNGFWOnbox";
  private static final String DISABLE_CAPABILITY_FUNCTION
      = "SF::LicenseCaps::disableCapabilitiesForNGFWOnbox";

  private final ProcessTaskHelper processTaskHelper;

  @Autowired
  public LicenseCapabilitiesManager(ProcessTaskHelper processTaskHelper) {
    this.processTaskHelper = processTaskHelper;
  }

  public boolean enableCapability(String capability, boolean enabled) {
    return updateCapability(ENABLE_CAPABILITY_FUNCTION, capability, enabled);
  }

  public boolean disableCapability(String capability, boolean enabled) {
    return updateCapability(DISABLE_CAPABILITY_FUNCTION, capability, enabled);
  }

  private boolean updateCapability(String function,
                                   String capability,
                                   boolean enabled) {

    LOGGER.info("Capability to be updated: " + capability + ", enabled: " + enabled);

    // For example, capability "URLFilter" with enabled false gives
    // enableCapabilitiesForNGFWOnbox('URLFilter','false') on the SF::LicenseCaps package. A null
    // capability would be formatted as the text null inside the quotes.
    String cmd = String.format("%s('%s','%b')", function, escapePerlLiteral(capability), enabled);
    // The -M option loads the FlyLoader module before the -e expression is evaluated.
    String[] perlCmd = new String[]{"perl", "-MFlyLoader", "-e", cmd};
    ProcessResponse response
        = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT, true);

    if (response.getExitCode() != 0) {
      LOGGER.error("Capability update not successful.");
      return false;
    }

    LOGGER.info("Capability update successful.");
    return true;
  }

  // escapes a value for use inside a single-quoted perl string
  private static String escapePerlLiteral(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled first, so the backslashes added before quotes are not doubled again.
    // For example, a'b becomes a\'b.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }
}
