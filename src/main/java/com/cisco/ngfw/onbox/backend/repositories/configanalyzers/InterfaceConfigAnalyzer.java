package com.cisco.ngfw.onbox.backend.repositories.configanalyzers;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.ConfigResolution;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * InterfaceConfigAnalyzer is responsible for analyzing and providing ConfigIssuesMessage
 * corresponding to the misconfiguration of the interface. It returns a warning when an interface
 * that is not present is still referenced by config that is not being deleted.
 */
@Component
public class InterfaceConfigAnalyzer implements ConfigAnalyzer {
  private static Logger logger = LoggerFactory.getLogger(InterfaceConfigAnalyzer.class);

  @Autowired
  NgfwTemplate template;

  /**
   * The pattern to search for the objects referring interface but interface not present and pick
   * the corresponding predecessor action. Referring objects of the exempted classes are skipped.
   */
  private static final String NOT_PRESENT_INTERFACE_HAS_CONFIG =
      "MATCH (n)-->(m) WHERE %s AND m.present=false AND NOT %s AND NOT ()-[:PREDECESSOR]->(n) "
          + "OPTIONAL MATCH (n)-[p:PREDECESSOR]-() RETURN m.uuid AS c, p.action AS a";

  /**
   * Interfaces classes for which the above rule is applicable.
   */
  private static final List<Class<?>> INTERFACE_SUBINTERFACE_CLASS =
      Lists.newArrayList(PhysicalInterface.class, SubInterface.class);

  /**
   * There are some exceptions for the interfaces, for these cases, if n has above classes, our
   * config analyzer must not look for m.present=false
   */
  private static final List<Class<?>> INTERFACE_DEPENDENCY_EXCEPTION =
      Lists.newArrayList(SecurityZone.class, EtherChannelInterface.class, SyslogServer.class);

  /**
   * Checks if the interface is deleted and still used by other config items
   *
   * @return The error if any.
   */
  @Override
  public List<ConfigIssueMessage> getMessages() {
    // For the two classes listed this builds "(m:PhysicalInterface OR m:SubInterface)", and the
    // exemption clause below builds the matching n-labelled form.
    String interfaceClause = INTERFACE_SUBINTERFACE_CLASS.stream()
        .map(aClass -> String.format("m:%s", aClass.getSimpleName()))
        .collect(Collectors.joining(" OR ", "(", ")"));
    String exemptionClause = INTERFACE_DEPENDENCY_EXCEPTION.stream()
        .map(aClass -> String.format("n:%s", aClass.getSimpleName()))
        .collect(Collectors.joining(" OR ", "(", ")"));
    // The interface clause fills the first %s and the exemption clause fills the second, so their
    // order must match the pattern.
    String query =
        String.format(NOT_PRESENT_INTERFACE_HAS_CONFIG, interfaceClause, exemptionClause);
    Iterator<Map<String, Object>> resultsIterator =
        template.query(query, Collections.EMPTY_MAP).iterator();
    // A single result that still refers to a missing interface is enough; the loop stops at the
    // first one.
    boolean isReferencingConfig = false;
    /**
     * Go over each result. If there is a deleted interface that is referencing some other config,
     * this method returns warning.
     */
    while (resultsIterator.hasNext()) {
      Map<String, Object> result = resultsIterator.next();
      String action = (String) result.get("a");
      /**
       * No predecessor action means the referencing config is not being deleted.
       */
      if (action == null) {
        isReferencingConfig = true;
        break;
      } else if (action.equals("DEL") || action.equals("DEL_CONTAINED")) {
        /**
         * The referencing config is being deleted, so it is not an issue.
         */
        continue;
      } else {
        isReferencingConfig = true;
        break;
      }
    }
    if (isReferencingConfig) {
      ConfigIssueMessage configIssueMessage = new ConfigIssueMessage();
      configIssueMessage.setConfigResolution(ConfigResolution.INTERFACE);
      configIssueMessage.setErrorType(ConfigIssueMessageType.WARNING);
      configIssueMessage
          .setDescription(new MessageData("VAL.interfaceNotPresentWithConfig", new String[0]).getMessage());
      return Lists.newArrayList(configIssueMessage);
    }
    // This returns null rather than an empty list when there is no issue; the factory skips the
    // null.
    return null;
  }
}
