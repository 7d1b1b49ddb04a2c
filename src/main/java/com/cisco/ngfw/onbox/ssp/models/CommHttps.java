package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chassis HTTPS service entry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommHttps extends SSPEntity {
}
