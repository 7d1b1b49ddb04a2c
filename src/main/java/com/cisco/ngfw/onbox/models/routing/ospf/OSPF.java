/*
 * Top-level OSPF process model, registered as a template in the Routing category. It gathers the
 * process id, the logging choice, the advanced settings and five lists of sub-objects. Every
 * nested object and list is marked @Valid, so validating one OSPF instance cascades into its
 * areas, neighbors, summary addresses, filter rules and redistributed protocols. The lists start
 * as empty ArrayLists and processConfiguration starts as a new instance, so processId is the only
 * field that must be supplied for the null checks to pass.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.Template;
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.cisco.ngfw.onbox.models.routing.distributelist.DistributeList;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

@Template(name = "OSPF", category = "Routing")
public class OSPF extends RoutingProtocol {
  /**
   * Pattern and Range work together on the string. "\d|[1-9]\d+" allows a single digit or a
   * multi-digit value with no leading zero, and Range then bounds the numeric value. For example,
   * "0" matches the pattern but fails min 1, "0100" fails the pattern, and "65536" matches but
   * fails max 65535.
   */
  @NotNull
  @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
  @Pattern(regexp = "\\d|[1-9]\\d+", message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
  @Range(min = 1, max = 65535)
  @JsonPropertyDescription("An identifier for the OSPF Process. Must be in the range 1 - 65535 inclusive.")
  private String processId;

  @Valid
  @JsonPropertyDescription("Represents the way adjacency changes must be logged. If null, disables logging for this " +
          "process")
  private LogAdjacencyChanges logAdjacencyChanges;

  @Valid
  @NotNull
  @JsonPropertyDescription("Represents the advanced configuration for this process")
  private ProcessConfiguration processConfiguration = new ProcessConfiguration();

  @Valid
  @NotNull(message = "VAL.nullValue")
  @JsonPropertyDescription("Represents the areas to be configured for this process")
  private List<Area> areas = new ArrayList<>();

  @Valid
  @NotNull(message = "VAL.nullValue")
  @JsonPropertyDescription("Represents the neighbors to be configured for this process")
  private List<Neighbor> neighbors = new ArrayList<>();

  @Valid
  @NotNull(message = "VAL.nullValue")
  @JsonPropertyDescription("Represents the summary addresses configured for route summarization when redistributing " +
          "routes into this process. Each object represents the configuration of the advertisement on one summary " +
          "route for all redistributed routes included for a network address and mask. Use AreaRange under Area to " +
          "configure route summarization between OSPF areas")
  private List<SummaryAddress> summaryAddresses = new ArrayList<>();

  @Valid
  @NotNull(message = "VAL.nullValue")
  @JsonPropertyDescription("Represents the configuration of filtering incoming or outgoing routes using access control lists")
  private List<DistributeList> filterRules = new ArrayList<>();

  @Valid
  @NotNull(message = "VAL.nullValue")
  @JsonPropertyDescription("Represents the configuration of a list of protocols whose routes are redistributed into this process")
  private List<RedistributeProtocol> redistributeProtocols = new ArrayList<>();

  public String getProcessId() {
    return processId;
  }

  public void setProcessId(String processId) {
    this.processId = processId;
  }

  public LogAdjacencyChanges getLogAdjacencyChanges() {
    return logAdjacencyChanges;
  }

  public void setLogAdjacencyChanges(LogAdjacencyChanges logAdjacencyChanges) {
    this.logAdjacencyChanges = logAdjacencyChanges;
  }

  public ProcessConfiguration getProcessConfiguration() {
    return processConfiguration;
  }

  public void setProcessConfiguration(ProcessConfiguration processConfiguration) {
    this.processConfiguration = processConfiguration;
  }

  /**
   * Returns the stored list itself, so a caller that adds or removes elements changes this process
   * directly.
   */
  public List<Area> getAreas() {
    return areas;
  }

  public void setAreas(List<Area> areas) {
    this.areas = areas;
  }

  public List<Neighbor> getNeighbors() {
    return neighbors;
  }

  public void setNeighbors(List<Neighbor> neighbors) {
    this.neighbors = neighbors;
  }

  public List<SummaryAddress> getSummaryAddresses() {
    return summaryAddresses;
  }

  public void setSummaryAddresses(List<SummaryAddress> summaryAddresses) {
    this.summaryAddresses = summaryAddresses;
  }

  public List<RedistributeProtocol> getRedistributeProtocols() {
    return redistributeProtocols;
  }

  public void setRedistributeProtocols(List<RedistributeProtocol> redistributeProtocols) {
    this.redistributeProtocols = redistributeProtocols;
  }

  public List<DistributeList> getFilterRules() {
    return filterRules;
  }

  public void setFilterRules(List<DistributeList> filterRules) {
    this.filterRules = filterRules;
  }
}
