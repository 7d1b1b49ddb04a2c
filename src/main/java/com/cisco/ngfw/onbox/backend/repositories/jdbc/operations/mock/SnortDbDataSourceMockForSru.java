/*
 * Test data source that copies the classpath resource ntd.db into a fresh temporary directory, so
 * each instance works on its own copy. The copied file is deleted when the container calls the
 * @PreDestroy method.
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

public class SnortDbDataSourceMockForSru extends SnortDbDataSourceMock {
    private String lspDbLocation;

    public SnortDbDataSourceMockForSru() throws IOException {
        Path ntdDbPath = Files.createTempDirectory("ntdDb");
        lspDbLocation = ntdDbPath.toFile().getAbsolutePath() + File.separator + "ntd.db";
        // Guava's getResource throws if the resource is absent, and the path it yields is only
        // usable as a File when the resource is not packed in an archive.
        String path = Resources.getResource(SnortDbDataSourceMockForSru.class, "ntd.db").getPath();
        FileUtils.copyFile(new File(path), new File(lspDbLocation));
    }

    public String getLspDbFileLocation() {
        return lspDbLocation;
    }

    @PreDestroy
    public void destroy() {
        FileUtils.deleteQuietly(new File(lspDbLocation));
    }
}
