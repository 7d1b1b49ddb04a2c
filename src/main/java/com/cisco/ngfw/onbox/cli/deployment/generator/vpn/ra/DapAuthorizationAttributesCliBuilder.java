/*
 * Produces the device commands for a dynamic access policy record's authorization attributes:
 * action, network ACL, user message and priority. generateCli roots a CliProcessor at the record's
 * mode command and lets CliBuilder diff the two versions and emit option lines. Separate methods
 * give the fixed record delete, policy activate and clear-configure commands. The spec priorities
 * decide how lines are hoisted: a negated network ACL goes into its own block with its own type,
 * while other negated options stay with the update spec.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.CliProcessor.Cli;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.CliProcessor.CommandSpec;
import com.cisco.ngfw.onbox.models.vpn.ravpn.DAPXml;
import com.cisco.ngfw.onbox.models.vpn.ravpn.DapAuthorizationAttributes;

import java.util.ArrayList;
import java.util.List;

public class DapAuthorizationAttributesCliBuilder extends CliBuilder<DapAuthorizationAttributes> {

    /**
     * Smaller priority numbers dominate when CliProcessor hoists a parent's spec over its
     * children's.
     */
    private static final CommandSpec DAP_DELETE_SPEC = CommandSpec.of(CommandType.DAP_DELETE, 0);
    private static final CommandSpec DAP_RECORD_NEGATE_SPEC = CommandSpec.of(CommandType.DAP_RECORD_NEGATE, 1);
    private static final CommandSpec DAP_OPTION_NW_ACL_NEGATE_SPEC = CommandSpec.of(CommandType.DAP_OPTION_NW_ACL_NEGATE, 2);
    private static final CommandSpec DAP_UPDATE_SPEC = CommandSpec.of(CommandType.DAP_UPDATE, 3);

    private static final Cli ACTIVATE_DAP_CLI = Cli.of(0, "dynamic-access-policy-config activate", DAP_UPDATE_SPEC);
    private static final Cli DAP_RECORD_CLI = Cli.of(0, "dynamic-access-policy-record %s", DAP_UPDATE_SPEC);
    private static final Cli NO_DAP_RECORD_CLI = Cli.of(0, "no %s", DAP_RECORD_NEGATE_SPEC);
    private static final Cli DAP_RECORD_USER_MSG_OPTION = Cli.of(1, "user-message %s", DAP_UPDATE_SPEC);
    private static final Cli NO_DAP_OPTION_NW_ACL_CLI = Cli.of(1, "no %s", DAP_OPTION_NW_ACL_NEGATE_SPEC);
    /**
     * Negating this option takes the network ACL negate spec (priority 2), so the negation ends up
     * in a block separate from the priority 3 updates.
     */
    private static final Cli DAP_RECORD_NW_ACL_OPTION = Cli.of(1, "network-acl %s", DAP_UPDATE_SPEC).negatedBy(NO_DAP_OPTION_NW_ACL_CLI);
    private static final Cli DAP_RECORD_PRIORITY_OPTION = Cli.of(1, "priority %s", DAP_UPDATE_SPEC);
    /**
     * Passed to CliBuilder as removeCli, so negated options without negatedBy keep the update spec
     * and are grouped with plain updates.
     */
    private static final Cli NO_DAP_OPTION_CLI = Cli.of(1, "no %s", DAP_UPDATE_SPEC);
    private static final Cli DAP_RECORD_ACTION_OPTION = Cli.of(1, "action %s", DAP_UPDATE_SPEC);
    /**
     * Sent verbatim, trailing space included, because generateCliLine without a value does no
     * formatting.
     */
    private static final Cli CLEAR_CONFIG_DAP = Cli.of(0, "clear configure dynamic-access-policy-record ", DAP_DELETE_SPEC);
    public static final String DEFAULT_DAP_POLICY = "DfltAccessPolicy";

    public DapAuthorizationAttributesCliBuilder() {
        super(new DapAuthorizationAttributesDiffGenerator(), NO_DAP_OPTION_CLI);
    }

    /**
     * The record name comes from deploying, or from deployed when deploying is null, so a removal
     * still enters the right record mode.
     */
    public List<CliCommand> generateCli(DAPXml committedObject, DapAuthorizationAttributes deploying, DapAuthorizationAttributes deployed) {
        DapAuthorizationAttributes deployingOrDeployed = deploying != null ? deploying : deployed;
        CliProcessor builder = new CliProcessor(DAP_RECORD_CLI.withValue(deployingOrDeployed.getDapRecordName()));
        return new ArrayList<>(getUpdateCli(committedObject.getUuid(), deploying, deployed, builder));
    }

    /**
     * Yields "no dynamic-access-policy-record <name>" with the record negate type.
     */
    public CliCommand generateDeleteCli(DAPXml committedObject, DapAuthorizationAttributes deploying) {
        return generateRemoveCli(committedObject.getUuid(), NO_DAP_RECORD_CLI, DAP_RECORD_CLI,
                deploying.getDapRecordName());
    }

    public CliCommand reloadDapXml(DAPXml deployingObject) {
        return generateCliLine(deployingObject.getUuid(), ACTIVATE_DAP_CLI);
    }

    public CliCommand generateClearConfigCli(DAPXml deployingObject) {
        return generateCliLine(deployingObject.getUuid(), CLEAR_CONFIG_DAP);
    }

    @Override
    protected List<Cli> getCliList(DapAuthorizationAttributes entity, boolean remove) {
        List<Cli> values = new ArrayList<>();
        values.add(DAP_RECORD_ACTION_OPTION.withValue(entity.getAction()));
        values.add(DAP_RECORD_NW_ACL_OPTION.withValue(entity.getNetworkAcl()));
        String message = getEscapedMessageString(entity.getMessage());
        values.add(DAP_RECORD_USER_MSG_OPTION.withValue(message));
        values.add(DAP_RECORD_PRIORITY_OPTION.withValue(entity.getPriority()));
        return values;
    }

    /**
     * Escapes embedded double quotes and wraps the text in quotes, so Say "hi" becomes "Say
     * \"hi\"". Null passes through and later drops the option.
     */
    private String getEscapedMessageString(String message) {
        if (message != null) {
            message = message.replace("\"", "\\\"");
            message = "\"" + message + "\"";
        }
        return message;
    }
}
