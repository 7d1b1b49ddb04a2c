/*
 * Exports all pending changes since the last deployment as one YAML string in a Clipboard, and
 * throws an ApplicationException when there are more items than a configured count. export counts
 * the changes first, then fetches them all in one call and writes them into an in-memory writer
 * through the inherited exportViaWriter. prepareObjectForExport repeats the size check on the
 * collection itself. A post-process formatter adds a comment line after each document start
 * marker.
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Component for exporting Pending Changes to YAML.
 * Format is intended to be put on clipboard. Is limited in amount of items that may be exported
 */
@Component
public class PendingChangesClipboardExporter extends BasePendingChangesExporter implements Exporter<Clipboard> {

    @Autowired
    private PendingChangesAnalyser pendingChangesAnalyser;

    /**
     * Upper bound for clipboard exports; a count equal to it still passes.
     */
    @Value("${pendingChanges.max.size}")
    private int clipboardMaxItems;

    @Override
    public Clipboard export(boolean decrypted) throws NGFWApplicationException {
        // Counting before fetching lets an oversized export fail without loading every change.
        final int itemCount = pendingChangesAnalyser.countChangesSinceLastDeployment(PendingChangesAnalyser.NO_FILTERS);

        checkThatChangesDoNotExceedLimit(itemCount);

        // NO_SKIP with NO_LIMIT requests the full list in one page, which is why the size check
        // comes first.
        EntityList<BaseEntityDiff> entityList =
                pendingChangesAnalyser.analyzeChangesSinceLastDeployment(PendingChangesAnalyser.DEFAULT_SORT,
                        PendingChangesAnalyser.NO_SKIP, PendingChangesAnalyser.NO_LIMIT, PendingChangesAnalyser.NO_FILTERS);

        final Writer writer = new StringWriter();

        exportViaWriter(entityList.getEntities(), writer);

        return new Clipboard(writer.toString());
    }

    @Override
    protected Map<Predicate<YamlLine>, Function<YamlLine, String>> specifyPostProcessFormatters() {
        // Starts from the inherited formatters and adds one; the predicate is a new anonymous
        // object, so it forms a new map key.
        final Map<Predicate<YamlLine>, Function<YamlLine, String>> formatters = super.specifyPostProcessFormatters();

        addStartDocumentFormatter(formatters);

        return formatters;
    }

    @Override
    protected Collection<BaseEntityDiff> prepareObjectForExport(Collection<BaseEntityDiff> itemToExport) {
        // Checks the collection actually handed over, so the limit applies to it and not only to
        // the earlier count.
        checkThatChangesDoNotExceedLimit(itemToExport.size());

        return itemToExport;
    }

    private void checkThatChangesDoNotExceedLimit(int itemsToExportCount) {
        // Strictly greater: with a limit of 100, 100 items pass and 101 throw.
        if (itemsToExportCount > clipboardMaxItems) {
            throw new ApplicationException("VAL.failedToExportHugePendingChangesToClipboard");
        }
    }

    private static void addStartDocumentFormatter(Map<Predicate<YamlLine>, Function<YamlLine, String>> formatters) {
        final Predicate<YamlLine> predicate = new Predicate<YamlLine>() {
            @Override
            public boolean apply(YamlLine input) {
                return input.line.startsWith("---");
            }
        };
        final Function<YamlLine, String> formatter = new Function<YamlLine, String>() {
            @Override
            public String apply(YamlLine input) {
                final StringBuilder builder = new StringBuilder(input.line.length());
                // A line "---" becomes "---", a line break, the comment "# Pending Changes copied
                // to clipboard" and another line break; the starting capacity is only a hint.
                builder.append(input.line).append(newLine())
                       .append("# Pending Changes copied to clipboard").append(newLine());

                return builder.toString();
            }
        };

        formatters.put(predicate, formatter);
    }

}
