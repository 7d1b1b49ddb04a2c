/*
 * Builds BGP best-path settings from a SmartCLIReader. Most options are flags set by whether their
 * line is present, and only the default local preference carries a number.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPBestPath;

import org.springframework.stereotype.Component;

@Component
public class BGPBestPathEncoder extends BaseEncoder<BGPBestPath> {

    @Override
    public BGPBestPath encode(SmartCLIReader reader) {

        BGPBestPath bgpBestPath = new BGPBestPath();

        bgpBestPath.setAlwaysCompareMed(reader.hasNext("/bgpAlwaysCompareMed"));
        bgpBestPath.setBestPathCompareRouterId(reader.hasNext("/bgpBestpathRouterid"));
        bgpBestPath.setBestPathMedMissingAsWorst(reader.hasNext("/bgpBestpathMed"));
        // getLongValue is given the fresh object's initial local preference as its extra argument,
        // and unlike the flags this field is read as a long from the line.
        bgpBestPath.setDefaultLocalPreferenceValue(reader.getLongValue("/bgpDefaultLocalPreference", "value",
                bgpBestPath.getDefaultLocalPreferenceValue()));
        bgpBestPath.setDeterministicMed(reader.hasNext("/bgpDeterministicMed"));

        return bgpBestPath;
    }
}
