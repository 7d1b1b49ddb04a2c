package com.cisco.ngfw.onbox.backend.models.deployment;

/**
 * The trusted CA certificates of an SSL policy: single certificates and certificate groups.
 */
public class TrustedCAsData extends DefaultEntry {
}
