package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A member port of a chassis port channel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FabricEthLanPcEp extends ExternalPort {
}
