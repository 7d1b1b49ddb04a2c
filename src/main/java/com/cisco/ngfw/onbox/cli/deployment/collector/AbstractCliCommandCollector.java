/*
 * Base class for collectors that turn stored CliCommand objects into output lines. resolveCommands
 * renders each command's Mustache template against a scope map and stores the result as the
 * command text. getCommandsAsStream then keeps the commands of one type, fails on any whose text
 * was never resolved, and wraps the real and masked text. decryptCommand renders a command's text
 * again with its secret values decrypted. hasNoCommandsOfType asks the repository for a count from
 * either the delta or the full set.
 */
package com.cisco.ngfw.onbox.cli.deployment.collector;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.google.common.annotations.VisibleForTesting;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCliCommandCollector implements CliCommandCollector {
    protected final DeploymentCliCommandRepository cliCommandRepository;

    /**
     * One factory is shared by every render this collector performs.
     */
    private final DefaultMustacheFactory defaultMustacheFactory = new DefaultMustacheFactory();

    protected AbstractCliCommandCollector(DeploymentCliCommandRepository cliCommandRepository) {
        this.cliCommandRepository = cliCommandRepository;
    }

    /**
     * The stream is lazy, so UnresolvedTemplateException is raised only when a command of the
     * requested type is consumed; commands of other types are never checked.
     */
    protected Stream<CommandWrapper> getCommandsAsStream(CommandType type, List<CliCommand> srcCommands) {
        return srcCommands
                .stream()
                .filter(command -> command.getType() == type)
                .map(AbstractCliCommandCollector::verifyTemplateResolved)
                .map(cmd -> new CommandWrapper(cmd.getCommand(), cmd.getMaskedCommand()));
    }

    private static CliCommand verifyTemplateResolved(CliCommand cliCommand) {
        String command = cliCommand.getCommand();
        // A null command means resolveCommands never rendered it, for example because its template
        // was empty.
        if (Objects.isNull(command)) {
            throw new UnresolvedTemplateException(cliCommand);
        }
        return cliCommand;
    }

    /**
     * Each secret scope entry keeps its key and gets its value decrypted with EncryptionUtil. The
     * already rendered command text is then treated as a template again and rendered against those
     * plain values.
     */
    protected String decryptCommand(CliCommand command) {
        Map<String, String> secretScope = command.getSecretScopeMetadata();
        Map<String, Object> decryptedScope = secretScope
                .keySet()
                .stream()
                .collect(
                        Collectors.toMap(
                                key -> key,
                                key -> EncryptionUtil.decrypt(secretScope.get(key))
                        )
                );

        return renderCommand(command.getCommand(), decryptedScope);
    }


    protected List<CliCommand> resolveCommands(List<CliCommand> cliCommands, Map<String, Object> scope) {

        if (CollectionUtils.isEmpty(cliCommands)) {
            return Collections.emptyList();
        }

        // Commands are changed in place, and those with a null or empty template keep whatever
        // command text they already had.
        cliCommands
                .stream()
                .filter(cliCommand -> StringUtils.isNotEmpty(cliCommand.getTemplate()))
                .forEach(cliCommand -> cliCommand.setCommand(renderCommand(cliCommand.getTemplate(), scope)));

        // The returned list is a new list, but it holds the same command objects that were just
        // changed.
        return new ArrayList<>(cliCommands);
    }

    protected String renderCommand(String line, Map<String, Object> scope) {

        // Null or empty input is returned unchanged, without compiling anything.
        if (StringUtils.isEmpty(line)) {
            return line;
        }

        Mustache mustache = defaultMustacheFactory.compile(new StringReader(line), "string-template");

        StringWriter writer = new StringWriter();
        mustache.execute(writer, scope);

        return writer.toString();
    }

    protected boolean hasNoCommandsOfType(CommandType type, boolean deltaDeployment) {
        // deltaDeployment chooses whether the delta count or the full count is read; only a count
        // of zero gives true.
        int commandsCount = deltaDeployment
                ? cliCommandRepository.getDeployingDeltaCliCommandCount(type)
                : cliCommandRepository.getDeployingFullCliCommandCount(type);

        return commandsCount == 0;
    }

    @VisibleForTesting
    static class UnresolvedTemplateException extends RuntimeException {
        private UnresolvedTemplateException(CliCommand command) {
            super(getErrorMessage(command));
        }

        private static String getErrorMessage(CliCommand command) {
            // The message names the command type, the owner uuid and the raw template that failed
            // to resolve.
            String template = "'%s' CLI command template wasn't resolved for '%s' entity: '%s'";
            return String.format(template, command.getType(), command.getOwnerUuid(), command.getTemplate());
        }
    }
}
