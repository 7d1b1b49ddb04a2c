/*
 * Gathers extra files and directory purge entries for Lina from every injected file collector and
 * appends them to the context's deployment lists. execute calls each collector's collect once, in
 * list order, and times the whole pass. The two static helpers then flatten the returned
 * containers into one list of file entries and one list of purge entries.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.cli.deltagen.LinaDirPurgeTableEntry;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.cli.deployment.LinaFileCollector;
import com.google.common.base.Stopwatch;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LinaFileExportTask extends FTDDeploymentTask
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LinaFileExportTask.class);

    private final List<LinaFileCollector> linaFileCollectors;

    @Autowired
    public LinaFileExportTask(List<LinaFileCollector> linaFileCollectors)
    {
        this.linaFileCollectors = linaFileCollectors;
    }

    @Override
    protected void execute()
    {
        Stopwatch stopwatch = Stopwatch.createStarted();
        List<LinaFileCollector.FileContainer> filesToDeploy = linaFileCollectors.stream()
                .map(LinaFileCollector::collect)
                .collect(Collectors.toList());
        stopwatch.stop();
        LOGGER.debug("Collecting files to deploy took" + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " milli seconds");

        // Entries are appended with addAll, so anything already on the context lists stays ahead
        // of them; with collectors A then B, A's files come before B's.
        context.getLinaFileDeploymentTableEntries().addAll(collectFilesToDeploy(filesToDeploy));
        context.getLinaDirPurgeTableEntries().addAll(collectDirectoriesToDeploy(filesToDeploy));
    }

    /**
     * Concatenates every container's file list in collector order; an empty collector list gives
     * an empty result.
     */
    private static List<LinaFileDeploymentTableEntry> collectFilesToDeploy(List<LinaFileCollector.FileContainer> filesToDeploy)
    {
        return filesToDeploy
                .stream()
                .map(LinaFileCollector.FileContainer::getFiles)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Applies the same flattening to each container's directory purge entries.
     */
    private static List<LinaDirPurgeTableEntry> collectDirectoriesToDeploy(List<LinaFileCollector.FileContainer> filesToDeploy)
    {
        return filesToDeploy
            .stream()
            .map(LinaFileCollector.FileContainer::getDirPurgeTableEntries)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }
}
