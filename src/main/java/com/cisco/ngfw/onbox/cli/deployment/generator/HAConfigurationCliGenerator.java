/*
 * Turns an HA configuration into failover CLI commands, with every command owned by the
 * configuration's UUID. An update emits the full join sequence built from the pending object
 * alone. A delete emits the break sequence, and a create emits nothing. The join sequence resolves
 * interface references through the DeltaGenContext to get hardware names. It brings the failover
 * interface up, then sets the unit role, link name, addresses and HTTP replication. It then sets
 * the stateful link on its own interface or on the shared one, adds the optional key, and enables
 * failover last.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.OnDemandCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HAConfigurationCliGenerator implements OnDemandCliGenerator<HAConfiguration> {

  private static Logger logger = LoggerFactory.getLogger(HAConfigurationCliGenerator.class);

  static final String HA_JOIN_CLI_LINE_1 = "failover lan unit %s";
  static final String HA_JOIN_CLI_LINE_2 = "failover lan interface %s %s";
  static final String HA_JOIN_CLI_LINE_3 = "failover interface ip %s %s standby %s";
  static final String HA_JOIN_CLI_LINE_5 = "failover replication http";
  static final String HA_JOIN_OPTIONAL_CLI_LINE_1 = "failover link %s %s";
  static final String HA_JOIN_OPTIONAL_CLI_LINE_1_1 = "failover link %s";
  static final String HA_JOIN_OPTIONAL_CLI_LINE_2 = "failover ipsec pre-shared-key %s";
  static final String HA_JOIN_CLI_LINE_6 = "failover";
  static final String HA_JOIN_INTERFACE_CLI_LINE_1 = "interface %s";
  static final String HA_JOIN_INTERFACE_CLI_LINE_2 = "no shutdown";
  static final String HA_JOIN_CLI_LINE_EXIT = "exit";
  public static final String HA_JOIN_CLI_LINE_NO = "no ";
  private static final String NO_FAILOVER = "no failover";
  private static final String CLEAR_CONFIGURE_FAILOVER = "clear configure failover";
  private static final String CLEAR_CONFIGURE_INTF = "clear configure interface";
  private static final String CLEAR_CONFIGURE_MONITOR_INTF = "clear configure monitor-interface";

  @Override
  public List<CliCommand> generateCreateCliCommands(
      HAConfiguration pendingObject, DeltaGenContext context) {
    // Create produces no commands, so joining happens only through the update path.
    return Collections.emptyList();
  }

  @Override
  public List<CliCommand> generateUpdateCliCommands(
      HAConfiguration pendingObject, HAConfiguration deployedObject, DeltaGenContext context) {
    logger.info("Generating CLI for HA Join");
    // The deployed object is not compared, so every update re-emits the whole join sequence.
    return generateHaJoinLines(pendingObject, context);
  }

  @Override
  public List<CliCommand> generateDeleteCliCommands(
      HAConfiguration deployedObject, DeltaGenContext context) {
    logger.info("Generating CLI for HA Break");
    // The deployed object is passed as the entity to break, and the break builder reads only its
    // UUID.
    return generateHABreakLines(deployedObject, context);
  }

  private List<CliCommand> generateHaJoinLines(
      HAConfiguration pendingEntity, DeltaGenContext context) {
    List<CliCommand> commands = new ArrayList<>();

    // With no failover interface set, no join lines are produced and an empty mutable list is
    // returned.
    if (null == pendingEntity.getFailoverInterface()) {
      return commands;
    }
    logger.info("haConfig failover intf: {}", pendingEntity.getFailoverInterface().toString());
    final String failoverLinkName = pendingEntity.getFailoverName();
    // The HA model holds only a reference, so the interface is resolved by UUID to get the
    // hardware name that the CLI lines need.
    InterfaceBase failoverIntf =
        context.fetchOriginalEntity(
            InterfaceBase.class, pendingEntity.getFailoverInterface().getUuid());
    final String failoverIntfName = failoverIntf.getHardwareName();
    final String ownerUuid = pendingEntity.getUuid();

    // Set desired state to up. In case pending command has no shutdown as enabled or disabled
    commands.add(
        CliCommand.newCommand(
            ownerUuid, CommandType.EDIT_OBJECT, String.format(HA_JOIN_INTERFACE_CLI_LINE_1, failoverIntfName)));
    commands.add(
        CliCommand.newCommand(ownerUuid, CommandType.EDIT_OBJECT, HA_JOIN_INTERFACE_CLI_LINE_2));
    commands.add(
        CliCommand.newCommand(ownerUuid, CommandType.EDIT_OBJECT, HA_JOIN_CLI_LINE_EXIT));
    // The node role's value fills the unit line, so a value of primary gives "failover lan unit
    // primary".
    commands.add(
        CliCommand.newCommand(
            ownerUuid,
            CommandType.EDIT_OBJECT,
            String.format(HA_JOIN_CLI_LINE_1, pendingEntity.getNodeRole().getValue())));

    commands.add(
        CliCommand.newCommand(
            ownerUuid,
            CommandType.EDIT_OBJECT,
            String.format(HA_JOIN_CLI_LINE_2, failoverLinkName, failoverIntfName)));

    // IPv4 wins whenever it has a non-empty address, and IPv6 is used only otherwise. If neither
    // has an address, no "failover interface ip" line is emitted.
    IPv4Address ipv4 = pendingEntity.getPrimaryFailoverIPv4();
    IPv6Address ipv6 = pendingEntity.getPrimaryFailoverIPv6();
    if (null != ipv4 && !StringUtils.isEmpty(ipv4.getIpAddress())) {
      commands.add(
          CliCommand.newCommand(
              ownerUuid,
              CommandType.EDIT_OBJECT,
              String.format(
                  HA_JOIN_CLI_LINE_3,
                  failoverLinkName,
                  ipv4.getIpAddress() + " " + getIpv4Netmask(ipv4),
                  pendingEntity.getSecondaryFailoverIPv4().getIpAddress())));
    } else if (null != ipv6 && !StringUtils.isEmpty(ipv6.getIpAddress())) {
      // The secondary IPv6 is stored with a prefix, and only the text before "/" is kept. For
      // example, "2001:db8::2/64" becomes "2001:db8::2", while the primary address is passed
      // unchanged.
      String secondaryIpv6 = pendingEntity.getSecondaryFailoverIPv6().getIpAddress();
      commands.add(
          CliCommand.newCommand(
              ownerUuid,
              CommandType.EDIT_OBJECT,
              String.format(
                  HA_JOIN_CLI_LINE_3,
                  failoverLinkName,
                  ipv6.getIpAddress(),
                  secondaryIpv6.substring(0, secondaryIpv6.indexOf("/")))));
    }

    // Replication is enabled whichever address branch was taken.
    commands.add(
        CliCommand.newCommand(ownerUuid, CommandType.EDIT_OBJECT, HA_JOIN_CLI_LINE_5));

    // The stateful interface is resolved the same way. Comparing hardware names decides whether
    // the stateful link gets an interface of its own.
    InterfaceBase stateLinkIntf =
        context.fetchOriginalEntity(
            InterfaceBase.class, pendingEntity.getStatefulFailoverInterface().getUuid());
    // On a separate interface, that interface is brought up and named as the stateful link, then
    // given addresses under the same IPv4-first rule.
    if (!failoverIntf.getHardwareName().equals(stateLinkIntf.getHardwareName())) {
      final String stateLinkIntfName = stateLinkIntf.getHardwareName();
      commands.add(
          CliCommand.newCommand(
              ownerUuid,
              CommandType.EDIT_OBJECT,
              String.format(HA_JOIN_INTERFACE_CLI_LINE_1, stateLinkIntfName)));
      commands.add(
          CliCommand.newCommand(ownerUuid, CommandType.EDIT_OBJECT, HA_JOIN_INTERFACE_CLI_LINE_2));
      commands.add(
          CliCommand.newCommand(ownerUuid, CommandType.EDIT_OBJECT, HA_JOIN_CLI_LINE_EXIT));

      final String statefulFailoverName = pendingEntity.getStatefulFailoverName();
      commands.add(
          CliCommand.newCommand(
              ownerUuid,
              CommandType.EDIT_OBJECT,
              String.format(HA_JOIN_OPTIONAL_CLI_LINE_1, statefulFailoverName, stateLinkIntfName)));

      ipv4 = pendingEntity.getPrimaryStatefulFailoverIPv4();
      ipv6 = pendingEntity.getPrimaryStatefulFailoverIPv6();
      if (null != ipv4 && !StringUtils.isEmpty(ipv4.getIpAddress())) {
        commands.add(
            CliCommand.newCommand(
                ownerUuid,
                CommandType.EDIT_OBJECT,
                String.format(
                    HA_JOIN_CLI_LINE_3,
                    statefulFailoverName,
                    ipv4.getIpAddress() + " " + getIpv4Netmask(ipv4),
                    pendingEntity.getSecondaryStatefulFailoverIPv4().getIpAddress())));
      } else if (null != ipv6 && !StringUtils.isEmpty(ipv6.getIpAddress())) {
        String secondaryIpv6 = pendingEntity.getSecondaryStatefulFailoverIPv6().getIpAddress();
        commands.add(
            CliCommand.newCommand(
                ownerUuid,
                CommandType.EDIT_OBJECT,
                String.format(
                    HA_JOIN_CLI_LINE_3,
                    statefulFailoverName,
                    ipv6.getIpAddress(),
                    secondaryIpv6.substring(0, secondaryIpv6.indexOf("/")))));
      }
    } else {
      // When both links share one interface, the stateful link reuses the LAN failover link name.
      commands.add(
          CliCommand.newCommand(
              ownerUuid,
              CommandType.EDIT_OBJECT,
              String.format(HA_JOIN_OPTIONAL_CLI_LINE_1_1, failoverLinkName)));
    }

    EncryptedString encryptedKey = pendingEntity.getSharedKey();
    // The key line is added only for a non-empty key, and the key text is marked secret on the
    // command.
    if (null != encryptedKey && !StringUtils.isEmpty(encryptedKey.getEncryptedString())) {
      final String keyLine =
          String.format(HA_JOIN_OPTIONAL_CLI_LINE_2, encryptedKey.getEncryptedString());
      commands.add(
          new CliCommand.Builder()
              .ownerUuid(ownerUuid)
              .type(CommandType.EDIT_OBJECT)
              .command(keyLine)
              .markSecret(encryptedKey.getEncryptedString())
              .build());
    }
    // Failover is switched on only after every link, address and key line has been queued.
    commands.add(
        CliCommand.newCommand(ownerUuid, CommandType.EDIT_OBJECT, HA_JOIN_CLI_LINE_6));

    return commands;
  }

  private List<CliCommand> generateHABreakLines(
      HAConfiguration pendingEntity, DeltaGenContext context) {
    List<CliCommand> commands = new ArrayList<>();
    // A forced operation also clears interface configuration, and that command goes first.
    boolean clearInterfaces = context.getParam().isForceOperation();
    if (clearInterfaces)
      commands.add(
          CliCommand.newCommand(
              pendingEntity.getUuid(), CommandType.GENERAL_NEGATE, CLEAR_CONFIGURE_INTF));
    // Failover is disabled before its configuration and monitor-interface settings are cleared.
    commands.add(
        CliCommand.newCommand(
            pendingEntity.getUuid(), CommandType.GENERAL_NEGATE, NO_FAILOVER));
    commands.add(
        CliCommand.newCommand(
            pendingEntity.getUuid(), CommandType.GENERAL_NEGATE, CLEAR_CONFIGURE_FAILOVER));
    commands.add(
        CliCommand.newCommand(
            pendingEntity.getUuid(), CommandType.GENERAL_NEGATE, CLEAR_CONFIGURE_MONITOR_INTF));
    return commands;
  }

  /**
   * The netmask may be dotted or a prefix length. Text without a dot is parsed as an integer and
   * converted by IPMask, so non-numeric text throws NumberFormatException.
   */
  private String getIpv4Netmask(IPv4Address iPv4Address) {
    String netmask = iPv4Address.getNetmask();
    if (!netmask.contains(".")) {
      netmask = IPMask.getMaskString(Integer.parseInt(netmask));
    }
    return netmask;
  }
}
