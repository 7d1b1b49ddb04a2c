/*
 * Builds process-level OSPF settings. Only when reader.read succeeds for /pseudoOspfConfiguration
 * does it read the router id, the rfc1583 flag and the ignoreLsaMospf flag, then fill distance,
 * timers, default-information-originate and NSF settings through four injected encoders in turn.
 * Otherwise it returns a default-constructed object, never null.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.ProcessConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProcessConfigurationEncoder extends BaseEncoder<ProcessConfiguration> {
    private AdministrativeDistanceEncoder administrativeDistanceEncoder;
    private TimersEncoder timersEncoder;
    private DefaultInformationOriginateEncoder defaultInformationOriginateEncoder;
    private NsfGracefulRestartEncoder nsfGracefulRestartEncoder;

    @Autowired
    public ProcessConfigurationEncoder(final AdministrativeDistanceEncoder administrativeDistanceEncoder,
                                       final TimersEncoder timersEncoder,
                                       final DefaultInformationOriginateEncoder defaultInformationOriginateEncoder,
                                       final NsfGracefulRestartEncoder nsfGracefulRestartEncoder) {
        this.administrativeDistanceEncoder = administrativeDistanceEncoder;
        this.timersEncoder = timersEncoder;
        this.defaultInformationOriginateEncoder = defaultInformationOriginateEncoder;
        this.nsfGracefulRestartEncoder = nsfGracefulRestartEncoder;
    }

    @Override
    public ProcessConfiguration encode(final SmartCLIReader reader) {
        final ProcessConfiguration processConfiguration = new ProcessConfiguration();
        // This single read gates the whole block; a false result skips every sub-encoder, so
        // timers, distance and the other nested fields keep their defaults.
        if (reader.read("/pseudoOspfConfiguration")) {
            processConfiguration.setRouterId(reader.getValue("/routerId", "router-id"));
            // True only for the exact string rfc1583; any other value, including null, gives
            // false, because equals is called on the literal.
            processConfiguration.setRfc1583Compatible(
                    "rfc1583".equals(reader.getValue("/pseudoSummaryCostCaluclation", "calculation")));
            processConfiguration.setIgnoreLsaMospf(reader.hasNext("/ignoreLsaMospf"));
            processConfiguration.setAdministrativeDistance(administrativeDistanceEncoder.encode(reader));
            processConfiguration.setTimers(timersEncoder.encode(reader));
            processConfiguration.setDefaultInformationOriginate(defaultInformationOriginateEncoder.encode(reader));
            // The NSF encoder returns null when no /pseudoNsfGracefulRestart entry exists, so
            // nsfGracefulRestart can be null even when the block runs.
            processConfiguration.setNsfGracefulRestart(nsfGracefulRestartEncoder.encode(reader));
        }
        return processConfiguration;
    }
}
