/*
 * Writes one EigrpRedistributeProtocol into SmartCLI values according to its subtype. Each when
 * pairs a step that writes protocol and identifier under /pseudoRedistribute with a step that
 * writes the route map and metric. The three helper methods differ only in the route-map qualifier
 * and the EigrpRouteMetricDecoder they use. The step passed to apply calls duplicateLast on
 * /pseudoRedistribute.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistrbuteBGP;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistrbuteConnected;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeISIS;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeOSPF;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeProtocol;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeRIP;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeStatic;

import org.springframework.stereotype.Component;

/**
 * Writes each redistributed protocol as its own redistribute entry, the reverse of
 * EigrpRedistributeProtocolEncoder: rip, static and connected use the "CSR" route-map and metric
 * qualifiers, IS-IS the "CSR" route map and its own metric, ospf and bgp the "BO" ones.
 */
@Component
public class EigrpRedistributeProtocolDecoder extends BaseDecoder<EigrpRedistributeProtocol> {
  /**
   * The metric decoders are built here rather than injected, because EigrpRouteMetricDecoder is
   * not a component and takes its qualifier through its constructor; this one serves rip, static
   * and connected.
   */
  private EigrpRouteMetricDecoder classfulRouteMetricDecoder = new EigrpRouteMetricDecoder("/redistributeCSRMetric");
  /**
   * Serves ospf and bgp.
   */
  private EigrpRouteMetricDecoder classlessRouteMetricDecoder = new EigrpRouteMetricDecoder("/redistributeBOMetric");
  /**
   * Serves only IS-IS.
   */
  private EigrpRouteMetricDecoder isisRouteMetricDecoder = new EigrpRouteMetricDecoder("/redistributeISISMetric");

  @Override
  public void decode(EigrpRedistributeProtocol redistributeProtocol, SmartCLIWriter writer) {
    typedDecode(redistributeProtocol, writer)
        .apply(() -> writer.duplicateLast("/pseudoRedistribute"))
        .when(EigrpRedistributeRIP.class,
              () -> writeProtocol(writer, "rip", "none"),
              this::decodeClassfulProtocol)
        .when(EigrpRedistributeStatic.class,
              () -> writeProtocol(writer, "static", "none"),
              this::decodeClassfulProtocol)
        .when(EigrpRedistrbuteConnected.class,
              () -> writeProtocol(writer, "connected", "none"),
              this::decodeClassfulProtocol)
        .when(EigrpRedistributeISIS.class,
              (isis) -> {
                writeProtocol(writer, "isis", "none");
                // IS-IS is the only protocol that also writes a route level, under
                // /pseudoIsisLevel.
                writer.setValue("/pseudoIsisLevel", "route-level", isis.getRouteLevel());
              },
              this::decodeProtocolIsis)
        .when(EigrpRedistributeOSPF.class,
              (ospf) -> writeProtocol(writer, "ospf", ospf.getProcessId()),
              (ospf, w) -> {
                // OSPF writes the shared BO route map and metric first, then hands each of its
                // five match flags to enableIfTrue under its own /redistributeOspfMatch qualifier.
                decodeClasslessProtocol(ospf, w);
                w.enableIfTrue(ospf.getMatchExternal1(), "/redistributeOspfMatchExternal1");
                w.enableIfTrue(ospf.getMatchExternal2(), "/redistributeOspfMatchExternal2");
                w.enableIfTrue(ospf.getMatchInternal(), "/redistributeOspfMatchInternal");
                w.enableIfTrue(ospf.getMatchNssaExternal1(), "/redistributeOspfMatchNssaExternal1");
                w.enableIfTrue(ospf.getMatchNssaExternal2(), "/redistributeOspfMatchNssaExternal2");
              })
        .when(EigrpRedistrbuteBGP.class,
              (bgp) -> writeProtocol(writer, "bgp", bgp.getAsNumber()),
              this::decodeClasslessProtocol);
  }

  /**
   * The identifier is "none" for rip, static, connected and isis, the process id for ospf and the
   * AS number for bgp.
   */
  private void writeProtocol(SmartCLIWriter writer, String protocol, String identifier) {
    writer.setValue("/pseudoRedistribute", "protocol", protocol);
    writer.setValue("/pseudoRedistribute", "identifier", identifier);
  }

  /**
   * Uses the same CSR route-map qualifier as the classful protocols, but writes the metric under
   * /redistributeISISMetric.
   */
  protected void decodeProtocolIsis(EigrpRedistributeProtocol redistributeProtocol, SmartCLIWriter writer) {
    writer.setValue("/redistributeCSRRoutemap", "route-map", redistributeProtocol.getRouteMap());
    isisRouteMetricDecoder.decode(redistributeProtocol.getRouteMetric(), writer);
  }

  /**
   * A null route metric writes no metric values, because EigrpRouteMetricDecoder skips null.
   */
  protected void decodeClassfulProtocol(EigrpRedistributeProtocol redistributeProtocol, SmartCLIWriter writer) {
    writer.setValue("/redistributeCSRRoutemap", "route-map", redistributeProtocol.getRouteMap());
    classfulRouteMetricDecoder.decode(redistributeProtocol.getRouteMetric(), writer);
  }

  /**
   * The same as the classful path, except that route map and metric go under the BO qualifiers.
   */
  protected void decodeClasslessProtocol(EigrpRedistributeProtocol redistributeProtocol, SmartCLIWriter writer) {
    writer.setValue("/redistributeBORoutemap", "route-map", redistributeProtocol.getRouteMap());
    classlessRouteMetricDecoder.decode(redistributeProtocol.getRouteMetric(), writer);
  }
}
