/*
 * Writes the OSPF process-level settings: it marks the configuration as advanced and writes the
 * router id, RFC 1583 compatibility and the ignore-MOSPF-LSA flag. It then passes administrative
 * distance, timers, default-information-originate and graceful restart to their own injected
 * decoders, in that order, on the same writer. A null process configuration writes nothing, not
 * even the advanced marker.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.ProcessConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProcessConfigurationDecoder extends BaseDecoder<ProcessConfiguration> {

    private AdministrativeDistanceDecoder    administrativeDistanceDecoder;
    private TimersDecoder                    timersDecoder;
    private DefaultInformationOriginateDecoder defaultInformationOriginateDecoder;
    private NsfGracefulRestartDecoder        nsfGracefulRestartDecoder;

    @Autowired
    public ProcessConfigurationDecoder(AdministrativeDistanceDecoder administrativeDistanceDecoder,
                                       TimersDecoder timersDecoder,
                                       DefaultInformationOriginateDecoder defaultInformationOriginateDecoder,
                                       NsfGracefulRestartDecoder nsfGracefulRestartDecoder){
        this.administrativeDistanceDecoder = administrativeDistanceDecoder;
        this.timersDecoder                 = timersDecoder;
        this.defaultInformationOriginateDecoder = defaultInformationOriginateDecoder;
        this.nsfGracefulRestartDecoder = nsfGracefulRestartDecoder;
    }

    @Override
    public void decode(ProcessConfiguration processConfiguration, SmartCLIWriter writer){
        if(processConfiguration != null) {
            // Written whenever a process configuration is present, before any of its individual
            // settings.
            writer.setValue("/pseudoOspfConfiguration","configuration","advanced");

            writer.setValue("/routerId","router-id", processConfiguration.getRouterId());

            // The null check is needed because the ternary below unboxes the Boolean and would
            // throw NullPointerException. When the value is null, neither the summary cost
            // calculation nor either compatibility qualifier is written.
            if(processConfiguration.getRfc1583Compatible() != null) {
                // For example, true writes "rfc1583" and false writes "any".
                writer.setValue("/pseudoSummaryCostCaluclation", "calculation",
                        processConfiguration.getRfc1583Compatible() ? "rfc1583" : "any");

                // The same flag goes to enableMutual with /compatible first and /noCompatible
                // second, so the pair always follows the calculation value chosen above.
                writer.enableMutual(processConfiguration.getRfc1583Compatible(), "/compatible", "/noCompatible");
            }

            writer.enableIfTrue(processConfiguration.getIgnoreLsaMospf(),"/ignoreLsaMospf");

            administrativeDistanceDecoder.decode(processConfiguration.getAdministrativeDistance(),writer);
            timersDecoder.decode(processConfiguration.getTimers(),writer);
            defaultInformationOriginateDecoder.decode(processConfiguration.getDefaultInformationOriginate(),writer);
            // The graceful-restart decoder skips a null value but throws NullPointerException if a
            // present object has no mechanism.
            nsfGracefulRestartDecoder.decode(processConfiguration.getNsfGracefulRestart(),writer);
        }
    }
}
