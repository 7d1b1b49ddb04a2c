package com.cisco.ngfw.onbox.models;

/**
 * Sub-type implementations of this interface along with {@link KeyEntity} will be sent to SSP via
 * {@link File} entity
 */
public interface DeployToSSP {
}
