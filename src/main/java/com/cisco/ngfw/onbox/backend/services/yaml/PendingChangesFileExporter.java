/*
 * Writes all pending changes since the last deployment to a new timestamped YAML file under the
 * configured download directory and returns that file. export first creates the directory if
 * needed and deletes files in it older than one day. It then fetches changes in pages of 500 and
 * writes each page through the same writer until a page comes back short. No item limit applies
 * here.
 */
package com.cisco.ngfw.onbox.backend.services.yaml;

import com.cisco.ngfw.onbox.backend.services.Exporter;
import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Component for exporting Pending Changes to YAML.
 * Format is intended to be downloaded as a file.
 */
@Component
public class PendingChangesFileExporter extends BasePendingChangesExporter implements Exporter<File> {

    public static final String FILE_NAME_PREFIX = "pending-changes";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    /**
     * Produces "<workDir>/pending-changes-<timestamp>-<uuid>.yml"; the random UUID keeps two
     * exports in the same second from sharing a name.
     */
    private static final String FILE_FORMAT = "%s/%s-%s-%s.%s";
    private static final String FILE_EXTENSION = "yml";

    @Autowired
    private PendingChangesAnalyser pendingChangesAnalyser;

    @Value("${pendingChanges.download.location}")
    private String workDir;

    @Override
    public File export(boolean decrypted) throws NGFWApplicationException {
        preparePendingChangesDirectory();

        cleanWorkingDir();

        final String fileName = String.format(FILE_FORMAT, workDir, FILE_NAME_PREFIX, DATE_FORMAT.format(new Date()),
                UUID.randomUUID(), FILE_EXTENSION);
        final File file = new File(fileName);

        // Example: 1200 changes give pages of 500, 500 and 200, stopping at the short page;
        // exactly 1000 changes need a third call that returns none.
        long bulkSize = 500;
        long start = 0;

        // try-with-resources closes the writer, flushing the file, even when a page fails.
        try(Writer writer = new FileWriter(file)) {
            Collection<BaseEntityDiff> pendingChanges;

            // Fetch and write the changes in bulks until a partial bulk is returned
            do {
                pendingChanges = pendingChangesAnalyser.analyzeChangesSinceLastDeployment(PendingChangesAnalyser.DEFAULT_SORT, start,
                        bulkSize, PendingChangesAnalyser.NO_FILTERS).getEntities();
                exportViaWriter(pendingChanges, writer);
                // start advances by the rows actually returned, so the next call skips what is
                // already written.
                start += pendingChanges.size();

            } while (pendingChanges.size() == bulkSize);

        } catch (IOException e) {
            // I/O failures become an ApplicationException with a message key; a partly written
            // file stays on disk.
            throw new ApplicationException("VAL.failedToExportPendingChangesToFile", e);
        }

        return file;
    }

    @Override
    protected Collection<BaseEntityDiff> prepareObjectForExport(Collection<BaseEntityDiff> itemToExport) {
        // Passes changes through unchanged, since file export has no size limit.
        return itemToExport;
    }

    private void preparePendingChangesDirectory() {
        final File directory = new File(workDir);

        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    private void cleanWorkingDir() {
        // AgeFileFilter with a Date accepts files last modified at or before that cutoff.
        final AgeFileFilter olderThanOneDay = new AgeFileFilter(yesterday());
        // TrueFileFilter as the directory filter makes the listing recurse into subdirectories;
        // only files are returned and deleted, and directories stay.
        final Collection<File> filesToDelete = FileUtils.listFiles(new File(workDir), olderThanOneDay, TrueFileFilter.TRUE);
        for (File file : filesToDelete) {
            file.delete();
        }
    }

    private Date yesterday() {
        final Calendar cal = Calendar.getInstance();
        // Gives the same clock time one calendar day earlier, in the default time zone.
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

}
