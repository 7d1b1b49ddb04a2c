/*
 * Writes one redistribution entry for each protocol that OSPF redistributes. typedDecode picks the
 * branch for the runtime type of the protocol. After the shared duplicateLast step, that branch
 * writes the protocol name and identifier, and then the classful or classless helper writes the
 * tag, subnets, route-map and metric settings. Connected, static, RIP and IS-IS take the classful
 * path, with CSR qualifiers and identifier "none". EIGRP, BGP and OSPF take the classless path,
 * with EOB qualifiers and the AS number or process id as identifier. The qualifier getters and the
 * two metric decoders are the hooks the inherited flag-based decode uses for each path.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.common.RedistributeProtocolDecoder;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeBGP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeConnected;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeEIGRP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeISIS;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeOSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeRIP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeStatic;

import org.springframework.stereotype.Component;

@Component
public class OSPFRedistributeProtocolDecoder extends RedistributeProtocolDecoder {

    //The route metric is classless for EIGRP, BGP and OSPF
    private RouteMetricDecoder classlessRouteMetricDecoder = new RouteMetricDecoder("/redistributeEOBMetric","/redistributeEOBMetric");
    /**
     * Like the classless decoder above, it uses one qualifier for both the metric value and the
     * metric type; here that is /redistributeCSRMetric.
     */
    private RouteMetricDecoder classfulRouteMetricDecoder  = new RouteMetricDecoder("/redistributeCSRMetric","/redistributeCSRMetric");

    @Override
    public void decode(RedistributeProtocol redistributeProtocol, SmartCLIWriter writer){

        // The apply step duplicates the last pseudo-redistribute entry before any protocol branch
        // sets its values, so the protocol and identifier below are written after that call.
        typedDecode(redistributeProtocol, writer)
                .apply(() -> writer.duplicateLast("/pseudoRedistribute"))
                .when(RedistributeConnected.class,
                      () -> {
                                // Connected, static and RIP have no instance identifier, so the
                                // fixed string "none" fills the identifier slot.
                                writer.setValue("/pseudoRedistribute","protocol","connected");
                                writer.setValue("/pseudoRedistribute","identifier","none");    // anything is fine.
                                writer.enable("/redistributeCSR");},
                      this::decodeClassfulProtocol
                     )
                .when(RedistributeStatic.class,
                      () -> {
                                writer.setValue("/pseudoRedistribute","protocol","static");
                                writer.setValue("/pseudoRedistribute","identifier","none");    // anything is fine.
                                writer.enable("/redistributeCSR");},
                      this::decodeClassfulProtocol
                     )
                .when(RedistributeRIP.class,
                      () -> {
                                writer.setValue("/pseudoRedistribute","protocol","rip");
                                writer.setValue("/pseudoRedistribute","identifier","none");    // anything is fine.
                                writer.enable("/redistributeCSR");},
                      this::decodeClassfulProtocol
                    )
               .when(RedistributeISIS.class,
                     (isis) -> {
                                  // Unlike the other classful branches, IS-IS does not enable
                                  // /redistributeCSR; it writes the route level under
                                  // /redistributeIsisLevel instead.
                                  writer.setValue("/pseudoRedistribute","protocol","isis");
                                  writer.setValue("/pseudoRedistribute","identifier","none");    // anything is fine.
                                  writer.setValue("/redistributeIsisLevel","route-level", isis.getRouteLevel());},
                     this::decodeClassfulProtocol
                   )
               .when(RedistributeEIGRP.class,
                     (eigrp) -> {
                                  writer.setValue("/pseudoRedistribute","protocol","eigrp");
                                  // The EIGRP AS number becomes the identifier. BGP does the same
                                  // with its AS number, and OSPF uses its process id.
                                  writer.setValue("/pseudoRedistribute","identifier", eigrp.getAsNumber());
                                  writer.enable("/redistributeEOB");},
                     this::decodeClasslessProtocol
                    )
               .when(RedistributeBGP.class,
                     (bgp) -> {
                                  writer.setValue("/pseudoRedistribute","protocol","bgp");
                                  writer.setValue("/pseudoRedistribute","identifier", bgp.getAsNumber());
                                  writer.enable("/redistributeEOB");},
                     this::decodeClasslessProtocol
                   )
               .when(RedistributeOSPF.class,
                     (ospf) -> {
                                  writer.setValue("/pseudoRedistribute","protocol","ospf");
                                  writer.setValue("/pseudoRedistribute","identifier", ospf.getProcessId());
                                  writer.enable("/redistributeEOB");
                                  // Each OSPF route-type match flag enables its own qualifier only
                                  // when the flag is true, so any mix of the five can be written
                                  // for one entry.
                                  writer.enableIfTrue(ospf.getMatchExternal1(),"/redistributeOspfMatchExternal1");
                                  writer.enableIfTrue(ospf.getMatchExternal2(),"/redistributeOspfMatchExternal2");
                                  writer.enableIfTrue(ospf.getMatchInternal(),"/redistributeOspfMatchInternal");
                                  writer.enableIfTrue(ospf.getMatchNssaExternal1(),"/redistributeOspfMatchNssaExternal1");
                                  writer.enableIfTrue(ospf.getMatchNssaExternal2(),"/redistributeOspfMatchNssaExternal2");},
                     this::decodeClasslessProtocol
                    );
    }

    //We support this as an alias as 'typedDecode' decodes based on the type of the argument
    //(a difference between base and deriving class)
    @Override
    protected void decodeClassfulProtocol(RedistributeProtocol redistributeProtocol, SmartCLIWriter writer){
        // The true flag picks the CSR qualifiers and the classful metric decoder through the
        // getters below.
        decode(true,redistributeProtocol,writer);
    }

    @Override
    protected void decodeClasslessProtocol(RedistributeProtocol redistributeProtocol, SmartCLIWriter writer){
        // The false flag picks the EOB qualifiers and the classless metric decoder.
        decode(false,redistributeProtocol,writer);
    }

    @Override
    protected String getTagQualifier(boolean classfulProtocol){
        // For example, a RIP entry reaches this with true and gets /redistributeCSRTag, while a
        // BGP entry gets /redistributeEOBTag.
        return classfulProtocol ? "/redistributeCSRTag" : "/redistributeEOBTag";
    }

    @Override
    protected String getSubnetsQualifier(boolean classfulProtocol){
        return classfulProtocol ? "/redistributeCSRSubnets" : "/redistributeEOBSubnets";
    }

    @Override
    protected String getRouteMapQualifier(boolean classfulProtocol){
        return classfulProtocol ? "/redistributeCSRRoutemap" : "/redistributeEOBRoutemap";
    }

    @Override
    protected RouteMetricDecoder getRouteMetricDecoder(boolean classfulProtocol){
         return classfulProtocol ? classfulRouteMetricDecoder : classlessRouteMetricDecoder;
    }
}
