/*
 * Builds one OSPF ProcessConfiguration from a SmartCLIReader, filling it only when the reader
 * finds the /pseudoOspfConfiguration node and otherwise returning it with nothing set. The router
 * ID, the RFC 1583 flag and the ignore-LSA-MOSPF flag are read here. The administrative-distance,
 * timers, default-information-originate and NSF graceful-restart parts are then handed, in that
 * order, to four injected sub-encoders that all read from the same reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.ProcessConfiguration;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProcessConfigurationEncoder extends BaseEncoder<ProcessConfiguration> {
    private AdministrativeDistanceEncoder administrativeDistanceEncoder;
    private TimersEncoder timersEncoder;
    private DefaultInformationOriginateEncoder defaultInformationOriginateEncoder;
    private NsfGracefulRestartEncoder nsfGracefulRestartEncoder;

    @Autowired
    public ProcessConfigurationEncoder(
            AdministrativeDistanceEncoder administrativeDistanceEncoder,
            TimersEncoder timersEncoder,
            DefaultInformationOriginateEncoder defaultInformationOriginateEncoder,
            NsfGracefulRestartEncoder nsfGracefulRestartEncoder) {
        this.administrativeDistanceEncoder = administrativeDistanceEncoder;
        this.timersEncoder = timersEncoder;
        this.defaultInformationOriginateEncoder = defaultInformationOriginateEncoder;
        this.nsfGracefulRestartEncoder = nsfGracefulRestartEncoder;
    }

    @Override
    public ProcessConfiguration encode(SmartCLIReader reader) {
        ProcessConfiguration processConfiguration = new ProcessConfiguration();
        // When this read fails, no fields are set and the caller still gets a non-null, empty
        // ProcessConfiguration.
        if(reader.read("/pseudoOspfConfiguration")) {
            processConfiguration.setRouterId(reader.getValue("/routerId","router-id"));
            // The flag is set only when a calculation value exists: "rfc1583" gives true, any
            // other value gives false, and a null value leaves the flag untouched rather than
            // forcing it to false.
            Optional.ofNullable(reader.getValue("/pseudoSummaryCostCaluclation","calculation")).ifPresent(
                    calculation -> processConfiguration.setRfc1583Compatible("rfc1583".equals(calculation))
                    );
            processConfiguration.setIgnoreLsaMospf(reader.hasNext("/ignoreLsaMospf"));

            processConfiguration.setAdministrativeDistance(administrativeDistanceEncoder.encode(reader));
            processConfiguration.setTimers(timersEncoder.encode(reader));
            processConfiguration.setDefaultInformationOriginate(defaultInformationOriginateEncoder.encode(reader));
            processConfiguration.setNsfGracefulRestart(nsfGracefulRestartEncoder.encode(reader));
        }
        return processConfiguration;
    }


}
