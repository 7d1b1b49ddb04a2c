/*
 * Looks up a captured file by name, zips it and returns the archive wrapped in a captured file
 * entity. Both folders come from configuration and pass through Utils.relocateFile before use. The
 * file is compressed again on every lookup.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.filepolicy.CapturedFile;
import com.cisco.ngfw.onbox.utils.ExportImportUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Captured files (the files the file policy stores) offered for download by name: each is packed
 * into a zip archive below the archive location, which the download deletes once sent.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CapturedFileRepository extends FileDownloadRepository<CapturedFile> {

    @Value("${capturedFile.location}")
    private String capturedFileLocation;

    @Value("${archiveList.location}")
    private String archiveFileLocation;

    @Autowired
    private ExportImportUtils exportImportUtils;

    @Override
    public CapturedFile getEntity(String fileName, RepositoryParam<?> hierarchyRepoParam) {
        File dir = new File(Utils.relocateFile(capturedFileLocation));
        File file = new File(dir, fileName);
        // Only a plain file right in the captured file folder is offered, so no name leads out of it.
        if (!dir.equals(file.getParentFile()) || !file.isFile()) {
            throw new ApplicationException(new MessageData("VAL.invalidFileName", new String[0]));
        }
        // The archive name is appended straight to the relocated location string, so for "a.pcap"
        // the path is that string followed by "a.pcap.zip", with no separator added.
        File archive = new File(Utils.relocateFile(archiveFileLocation) + file.getName() + ".zip");
        compressCapturedFile(archive, file);
        CapturedFile capturedFile = new CapturedFile();
        capturedFile.setFile(archive);
        return capturedFile;
    }

    /**
     * Packs the file into the zip archive as its single entry, under the file's own name.
     */
    public void compressCapturedFile(File archive, File file) {
        // Creates the archive's folder first, so a download works even before that folder exists;
        // mkdirs leaves an existing folder as it is.
        archive.getParentFile().mkdirs();
        exportImportUtils.compressFile(file, archive, file.getName());
    }
}
