/*
 * Turns two versions of an entity into device CLI commands. getUpdateCli diffs the versions in
 * both directions through the EntityDiffGenerator and asks the subclass for option Cli templates
 * for each difference. It then resolves their values, attaches them as children of the caller's
 * CliProcessor, and formats the processor's ordered output into CliCommand objects owned by the
 * given UUID. The deployingEntity and deployedEntity fields are overwritten on each getUpdateCli
 * call, so an instance holds the state of one update at a time.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.CliProcessor.Cli;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.CliProcessor.CommandSpec;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class CliBuilder<T extends Entity> {

    private final EntityDiffGenerator<T> diffGenerator;
    /**
     * Template of the form "no %s" that is wrapped around an option template to build its negated
     * form; its spec is also used for negated options that carry no negatedBy Cli.
     */
    private final Cli removeCli;
    protected T deployingEntity, deployedEntity;
    private static Logger LOGGER = LoggerFactory.getLogger(CliBuilder.class);

    CliBuilder(EntityDiffGenerator<T> diffGenerator, Cli removeCli) {
        this.diffGenerator = diffGenerator;
        this.removeCli = removeCli;
    }

    protected abstract List<Cli> getCliList(T entity, boolean remove);

    /**
     * The list from diff(deploying, deployed) is passed with the flag true, so getCliWithValues
     * rewrites it into negated commands. The list from diff(deployed, deploying) keeps the plain
     * option strings. Both lists go under the processor's root before getClis hoists and groups
     * them.
     */
    List<CliCommand> getUpdateCli(String deployingEntityUuid, T deploying, T deployed, CliProcessor builder) {
        deployingEntity = deploying;
        deployedEntity = deployed;
        List<Cli> createCliList = getCliForEntity(diffGenerator.diff(deploying, deployed), true);
        List<Cli> removeCliList = getCliForEntity(diffGenerator.diff(deployed, deploying), false);
        builder.addAll(getCliWithValues(createCliList, true));
        builder.addAll(getCliWithValues(removeCliList, false));
        return getCliLines(deployingEntityUuid, builder.getClis());
    }

    /**
     * Formats the target template first, then feeds that text into the negation template. For
     * example, "no %s" around "dynamic-access-policy-record %s" with R1 gives "no
     * dynamic-access-policy-record R1". The level and command type come from noCommand.
     */
    public CliCommand generateRemoveCli(String deployingEntityUuid, Cli noCommand, Cli cli, Object attribute) {
        return generateCliLine(deployingEntityUuid, noCommand, String.format(cli.getCliString(), attribute));
    }

    /**
     * Templates without a %s placeholder, such as the generated "exit" line, come out unchanged
     * even though a value argument is passed.
     */
    public CliCommand generateCliLine(String deployingEntityUuid, Cli cli, Object value) {
        String cliLine = String.format(cli.getCliString(), value);
        LOGGER.debug(cliLine);
        return new CliCommand.Builder().
                modeLevel(cli.getLevel()).
                command(cliLine).
                type(cli.getCommandType()).
                ownerUuid(deployingEntityUuid).
                build();
    }

    /**
     * Sends the template text as it is, with no formatting, for fixed commands.
     */
    public CliCommand generateCliLine(String deployingEntityUuid, Cli cli) {
        LOGGER.debug(cli.getCliString());
        return new CliCommand.Builder().
                modeLevel(cli.getLevel()).
                command(cli.getCliString()).
                type(cli.getCommandType()).
                ownerUuid(deployingEntityUuid).
                build();
    }

    /**
     * A null diff entity, or a null or empty subclass list, yields an empty list, so that
     * direction adds no children.
     */
    private List<Cli> getCliForEntity(T entity, boolean remove) {
        List<Cli> cliList = new ArrayList<>();
        if (entity != null) {
            List<Cli> cliListWithValues = getCliList(entity, remove);
            if (cliListWithValues != null && !cliListWithValues.isEmpty()) {
                cliList.addAll(cliListWithValues);
            }
        }
        return cliList;
    }

    /**
     * Entries whose resolved value is null are dropped. For negation, the template becomes
     * removeCli's string around the option string, so "no %s" and "network-acl %s" give "no
     * network-acl %s". The spec comes from the option's negatedBy Cli when one is set, else from
     * removeCli. The level stays the option's own.
     */
    private List<Cli> getCliWithValues(List<Cli> cliList, boolean remove) {
        List<Cli> cliWithValues = new ArrayList<>();
        for (Cli cli : cliList) {
            Object val = getAttributeValue(cli.getValue());
            if (val != null) {
                if (remove) {
                    CommandSpec negateSpec = cli.getNegatedBy() != null ? cli.getNegatedBy().getCommandSpec()
                            : removeCli.getCommandSpec();
                    cliWithValues.add(Cli.of(cli.getLevel(),
                            String.format(removeCli.getCliString(), cli.getCliString()), negateSpec).withValue(val));
                } else {
                    cliWithValues.add(Cli.of(cli.getLevel(), cli.getCliString(), cli.getCommandSpec()).withValue(val));
                }
            }
        }
        return cliWithValues;
    }

    private List<CliCommand> getCliLines(String deployingEntityUuid, List<Cli> cliList) {
        List<CliCommand> cliLines = new ArrayList<>();
        for (Cli cli : cliList) {
            cliLines.add(generateCliLine(deployingEntityUuid, cli, cli.getValue()));
        }
        return cliLines;
    }

    /**
     * Config entities are written by their name and enum constants by their lower-cased constant
     * name, so a constant FOO becomes "foo". Anything else is used as given. Null stays null,
     * which makes the caller drop the entry.
     */
    private Object getAttributeValue(Object attribute) {
        if (attribute != null) {
            Object val;
            if (attribute instanceof ConfigEntity) {
                val = ((ConfigEntity)attribute).getName();
            } else if (attribute instanceof Enum) {
                val = ((Enum)attribute).name().toLowerCase();
            } else {
                val = attribute;
            }
            return val;
        }
        return null;
    }
}
