package com.cisco.ngfw.onbox.ssp.models;

/**
 * Common base type for SSP model objects.
 */
public class SSPEntity {
}
