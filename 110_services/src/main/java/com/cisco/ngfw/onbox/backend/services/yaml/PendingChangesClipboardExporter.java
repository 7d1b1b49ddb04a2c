/*
 * Turns the pending changes since the last deployment into YAML text and returns it wrapped in a
 * Clipboard. export counts the changes first and rejects the request if the count is over the
 * configured limit. It then loads every diff, unpaged and unfiltered, and writes them through the
 * inherited exportViaWriter into an in-memory writer. The formatter hook adds a comment line after
 * the YAML document start marker. The collection hook repeats the size check on the items it
 * receives.
 */
package com.cisco.ngfw.onbox.backend.services.yaml;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.Exporter;
import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Clipboard;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PendingChangesClipboardExporter extends BasePendingChangesExporter implements Exporter<Clipboard> {

    private static Logger logger = LoggerFactory.getLogger(PendingChangesClipboardExporter.class);

    @Autowired
    private PendingChangesAnalyser pendingChangesAnalyser;

    /**
     * Only a count strictly greater than this fails; with a limit of 500, 500 changes pass and 501
     * throw.
     */
    @Value("${pendingChanges.max.size}")
    private int clipboardMaxItems;

    @Override
    public Clipboard export(boolean decrypted) throws NGFWApplicationException {
        // Counting before loading rejects an oversized set without first building the full diff
        // list.
        int expectedChangesCount = pendingChangesAnalyser.countChangesSinceLastDeployment(PendingChangesAnalyser.NO_FILTERS);
        logger.info("Pending changes count: {}, clipboard max size: {}", expectedChangesCount, clipboardMaxItems);
        checkThatChangesDoNotExceedLimit(expectedChangesCount);

        // NO_SKIP and NO_LIMIT fetch the whole set, so the earlier count is the only bound on its
        // size.
        EntityList<BaseEntityDiff> changes = pendingChangesAnalyser.analyzeChangesSinceLastDeployment(
                PendingChangesAnalyser.DEFAULT_SORT, PendingChangesAnalyser.NO_SKIP, PendingChangesAnalyser.NO_LIMIT, PendingChangesAnalyser.NO_FILTERS);
        Writer stringWriter = new StringWriter();
        exportViaWriter(changes.getEntities(), stringWriter);
        return new Clipboard(stringWriter.toString());
    }

    @Override
    protected Map<Predicate<YamlLine>, Function<YamlLine, String>> specifyPostProcessFormatters() {
        // Starting from the base formatters keeps them and adds one more.
        Map<Predicate<YamlLine>, Function<YamlLine, String>> formatters = super.specifyPostProcessFormatters();
        addStartDocumentFormatter(formatters);
        return formatters;
    }

    @Override
    protected Collection<BaseEntityDiff> prepareObjectForExport(Collection<BaseEntityDiff> itemToExport) {
        // Checks the size of the collection actually being exported, whatever the earlier count
        // was.
        checkThatChangesDoNotExceedLimit(itemToExport.size());
        return itemToExport;
    }

    private void checkThatChangesDoNotExceedLimit(int itemsToExportCount) {
        if (itemsToExportCount > clipboardMaxItems) {
            throw new ApplicationException("VAL.failedToExportHugePendingChangesToClipboard", new String[0]);
        }
    }

    private static void addStartDocumentFormatter(Map<Predicate<YamlLine>, Function<YamlLine, String>> formatters) {
        Predicate<YamlLine> predicate = new Predicate<YamlLine>() {
            @Override
            public boolean apply(YamlLine input) {
                // Matches any line opening with the YAML document start marker "---".
                return input.line.startsWith("---");
            }
        };

        Function<YamlLine, String> formatter = new Function<YamlLine, String>() {
            @Override
            public String apply(YamlLine input) {
                // The capacity is only a starting size; the builder grows to fit the appended
                // text.
                StringBuilder builder = new StringBuilder(input.line.length());
                builder.append(input.line)
                        .append(BaseYamlExporter.newLine())
                        .append("# Pending Changes copied to clipboard")
                        .append(BaseYamlExporter.newLine());
                return builder.toString();
            }
        };

        formatters.put(predicate, formatter);
    }
}
