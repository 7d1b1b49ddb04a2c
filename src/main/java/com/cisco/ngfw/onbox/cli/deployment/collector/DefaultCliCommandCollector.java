/*
 * Produces the CLI lines for any command type that has no dedicated collector. Marker types get
 * one fixed delimiter line. Every other type is read from the deployment repository in pages of
 * maxPageSize, using the delta or the full queries according to the deltaDeployment flag. A count
 * query runs first and fixes the number of pages. A lazily evaluated stream then asks the
 * repository for each page as it is consumed, and turns each command into a decrypted deploy line
 * paired with its masked text.
 */
package com.cisco.ngfw.onbox.cli.deployment.collector;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.repositories.BaseCliCommandRepository;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DefaultCliCommandCollector extends AbstractCliCommandCollector {
    /**
     * Marker types never touch the repository; their line text is built once, when the collector
     * instance is created.
     */
    private final Map<CommandType, String> STATIC_LINES = ImmutableMap.of(
            CommandType.FDM_CLI_START_MARKER, LinaCliDelimiterUtils.getFdmCliStartLine(),
            CommandType.FDM_CLI_END_MARKER,   LinaCliDelimiterUtils.getFdmCliEndLine());

    /**
     * Commands of these types are fetched in descending repository order; every other type is
     * fetched ascending.
     */
    private List<CommandType> COMMAND_TYPE_TO_REVERSE = ImmutableList.of(
            CommandType.DELETE_MANUAL_NAT_RULE, CommandType.DELETE_OBJECT_GROUP_ON_EDIT);

    /**
     * Size of each repository query, and also the skip stride from one page to the next.
     */
    @Value("${cli.command.collector.max.page.size}")
    private int maxPageSize;

    @Autowired
    DefaultCliCommandCollector(DeploymentCliCommandRepository cliCommandRepository) {
        super(cliCommandRepository);
    }

    /**
     * An empty list means CliDependencyProcessor maps no type to this collector, so it is reached
     * only as that class's fallback.
     */
    @Override
    public List<CommandType> getDependentCommandTypes() {
        //Mark collector to be used to collect the commands of DefaultLine.
        return Collections.emptyList();
    }

    @Override
    public Stream<CommandWrapper> collectLines(CommandType type, Set<String> excludeUuids, boolean deltaDeployment) {
        // A marker type yields a one-line stream and skips the count query entirely.
        if (STATIC_LINES.containsKey(type)) {
            return Stream.of(STATIC_LINES.get(type)).map(CommandWrapper::new);
        }
        return collectCommandsAsStream(type, excludeUuids, deltaDeployment);
    }

    private Stream<CommandWrapper> collectCommandsAsStream(CommandType type, Set<String> excludeUuids, boolean deltaDeployment) {
        // The count is read once before any page is fetched, so the number of pages is fixed for
        // the life of this stream.
        int totalCommandNumber = getTotalCommandNumber(type, deltaDeployment);
        int maxPages = getNumberOfPages(totalCommandNumber);
        //Fetch the commands page by page.
        Function<Integer, List<CliCommand>> commandProvider = getCommandProvider(deltaDeployment, type, excludeUuids);
        // Page numbers 0 to maxPages-1 are mapped lazily, so each repository call happens only
        // when the consumer pulls past the previous page.
        return IntStream.range(0, maxPages).boxed()
                .map(commandProvider)
                .flatMap(Collection::stream)
                .map(this::wrapCommand);
    }

    private Function<Integer, List<CliCommand>> getCommandProvider(boolean deltaDeployment, CommandType type, Set<String> excludeUuids) {
        // The sort order is chosen once per type and captured by the lambda, so every page of that
        // type uses the same order.
        BaseCliCommandRepository.Order order = COMMAND_TYPE_TO_REVERSE.contains(type)
                ? BaseCliCommandRepository.Order.DESC : BaseCliCommandRepository.Order.ASC;
        return pageNumber -> {
            long commandsNumberToSkip = getCommandNumberToSkip(pageNumber);
            return deltaDeployment
                    ? cliCommandRepository.getDeployingDeltaCliCommands(type, excludeUuids, commandsNumberToSkip, maxPageSize, order)
                    : cliCommandRepository.getDeployingFullCliCommands(type, excludeUuids, commandsNumberToSkip, maxPageSize, order);
        };
    }

    private CommandWrapper wrapCommand(CliCommand command) {
        // Only commands flagged as having a secret go through decryptCommand; the masked text is
        // passed on as stored, for the masked output.
        String decryptedCommand = command.hasSecret() ? decryptCommand(command) : command.getCommand();
        return new CommandWrapper(decryptedCommand, command.getMaskedCommand());
    }

    private int getTotalCommandNumber(CommandType type, boolean deltaDeployment) {
        return deltaDeployment
                ? cliCommandRepository.getDeployingDeltaCliCommandCount(type)
                : cliCommandRepository.getDeployingFullCliCommandCount(type);
    }

    /**
     * Example with maxPageSize 100: 0 commands give 0 pages, 80 give 1 page, and 250 give 250/100
     * + 1 = 3 pages.
     */
    private int getNumberOfPages(int totalCommandNumber) {
        if (totalCommandNumber == 0) {
            return 0;
        }
        return  totalCommandNumber > maxPageSize
                ? ((totalCommandNumber / maxPageSize) + 1)
                : 1;
    }

    private long getCommandNumberToSkip(int pageNumber) {
        // Example: page 2 with maxPageSize 100 skips 200 commands.
        return  pageNumber * maxPageSize;
    }
}
