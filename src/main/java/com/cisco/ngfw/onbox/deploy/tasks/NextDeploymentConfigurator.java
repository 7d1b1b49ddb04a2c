/*
 * Keeps three deployment flags in the shared NGFWCache under fixed keys: object export, deployment
 * required, and a three-state policy status. The constructor resets them to true, true and
 * UNRESOLVED each time the bean is built. The public methods write the flags, and package-private
 * getters read them back for code in the same package. Every write logs only when the value
 * actually changes, and every read fails when the key holds null.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A @Component that holds configuration for the next Snort deployment,
 * such as deployment requirements or policy enable/disable.
 */
@Component
public class NextDeploymentConfigurator {

  private static final Logger LOGGER = LoggerFactory.getLogger(NextDeploymentConfigurator.class);

  private static final String SNORT_OBJECT_EXPORTED = "snort_object_exported";
  private static final String SNORT_DEPLOYMENT_REQUIRED = "snort_deployment_required";
  private static final String SNORT_FIREWALL_STATUS_UPDATED = "snort_firewall_status_updated";

  private final NGFWCache cache;

  @Autowired
  public NextDeploymentConfigurator(NGFWCache cache) {
    this.cache = cache;
    LOGGER.info("Setting Default values to the cached Snort Flags");
    // These defaults overwrite whatever the cache held for these keys when the bean was built.
    cache(SNORT_OBJECT_EXPORTED, true);
    cache(SNORT_DEPLOYMENT_REQUIRED, true);
    cache(SNORT_FIREWALL_STATUS_UPDATED, PolicyDeploymentStatus.UNRESOLVED);
  }

  public void enableSnortDeployment() {
    cache(SNORT_DEPLOYMENT_REQUIRED, true);
  }

  public void enableSnortObjectsDeployment() {
    cache(SNORT_OBJECT_EXPORTED, true);
    cache(SNORT_DEPLOYMENT_REQUIRED, true);
  }

  /**
   * Mark the state so that Snort objects will be exported on the next deployment.
   * This method manipulates export-only state, while {@link #enableSnortObjectsDeployment()}
   * also manipulates 'deployment-required' state.
   */
  public void enableSnortObjectExport() {
    cache(SNORT_OBJECT_EXPORTED, true);
  }

  /**
   * Both flags are cleared together; no method clears only one of them.
   */
  public void disableSnortObjectsDeployment() {
    cache(SNORT_OBJECT_EXPORTED, false);
    cache(SNORT_DEPLOYMENT_REQUIRED, false);
  }

  public void enablePolicyDeployment() {
    cache(SNORT_FIREWALL_STATUS_UPDATED, PolicyDeploymentStatus.ENABLED);
  }

  public void disablePolicyDeployment() {
    cache(SNORT_FIREWALL_STATUS_UPDATED, PolicyDeploymentStatus.DISABLED);
  }

  /**
   * Returns the policy status to the constructor's default.
   */
  public void resetPolicyConfiguration() {
    cache(SNORT_FIREWALL_STATUS_UPDATED, PolicyDeploymentStatus.UNRESOLVED);
  }

  boolean isSnortDeploymentRequired() {
    // T is inferred as Boolean and unboxed here, so a cached value of another type fails with
    // ClassCastException.
    boolean isSnortDeploymentRequired = getCachedValue(SNORT_DEPLOYMENT_REQUIRED);
    return isSnortDeploymentRequired;
  }

  boolean isSnortObjectExported() {
    boolean isSnortObjectExported = getCachedValue(SNORT_OBJECT_EXPORTED);
    return isSnortObjectExported;
  }

  PolicyDeploymentStatus getPolicyDeploymentStatus() {
    PolicyDeploymentStatus status = getCachedValue(SNORT_FIREWALL_STATUS_UPDATED);
    return status;
  }

  private <T> void cache(String key, T value) {
    T prevValue = cache.getKey(key);
    // Objects.equals accepts a null previous value, so the first write of a key logs a change from
    // null. Writing true over true logs nothing.
    if (!Objects.equals(value, prevValue)) {
      LOGGER.info("Cached value for key '{}' changed: '{}' -> '{}'", new Object[]{key, prevValue, value});
    }
    // The write happens whether or not the value changed.
    cache.setKey(key, value);
  }

  private <T> T getCachedValue(String key) throws IllegalStateException{
    T value = cache.getKey(key);
    // Guava's checkNotNull throws NullPointerException with a message that names the key, so a
    // missing flag fails the read instead of returning null.
    Preconditions.checkNotNull(value, String.format("'%s' key has 'null' cached value", key));
    LOGGER.info("Key '{}' has cached value: '{}'", key, value);
    return value;
  }

  /**
   * UNRESOLVED is the state before either enablePolicyDeployment or disablePolicyDeployment has
   * run, and after resetPolicyConfiguration.
   */
  enum PolicyDeploymentStatus {
    ENABLED, DISABLED, UNRESOLVED
  }
}
