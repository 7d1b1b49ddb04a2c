/*
 * Test data source that copies the bundled ntd.db resource into a fresh temporary directory when
 * it is constructed, so tests read and write a throwaway copy instead of the packaged file.
 * getLspDbFileLocation exposes that copy's path, and destroy deletes it when the container tears
 * the bean down.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.mock;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbDataSourceMock;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;

public class SnortDbDataSourceMockForIPS extends SnortDbDataSourceMock {

    private String lspDbLocation;

    public SnortDbDataSourceMockForIPS() throws IOException {
        Path ntdDbPath = Files.createTempDirectory("ntdDb");
        lspDbLocation = ntdDbPath.toFile().getAbsolutePath() + File.separator + "ntd.db";
        // The resource name is relative, so it is looked up in this class's package.
        String path = Resources.getResource(SnortDbDataSourceMockForIPS.class, "ntd.db").getPath();
        FileUtils.copyFile(new File(path), new File(lspDbLocation));
    }

    public String getLspDbFileLocation() {
        return lspDbLocation;
    }

    @PreDestroy
    public void destroy() {
        // deleteQuietly swallows any failure, so a missing or locked file does not break shutdown.
        FileUtils.deleteQuietly(new File(lspDbLocation));
    }
}
