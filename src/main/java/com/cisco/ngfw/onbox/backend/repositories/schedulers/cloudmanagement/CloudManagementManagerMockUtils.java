package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement;

/**
 * Cloud management utilities of the dev profile: the connector commands run through the dev
 * profile's process helper.
 */
public class CloudManagementManagerMockUtils extends CloudManagementManagerUtils {
}
