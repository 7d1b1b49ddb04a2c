package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.mock;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.LspDbDataSource;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;

/**
 * Mock alternative for LspDbDataSource to parse a dedicated data source for Rule Updates from resources
 */
public class LspDbDataSourceMockForSru extends LspDbDataSource {

    private String ntdDbLocation;

    /**
     * Constructor which copies the ntd.db dedicated for Rule Updates from the path it is stored in resources to the
     * path it is being requested from
     */
    public LspDbDataSourceMockForSru() throws IOException {
        // A fresh temp directory per instance keeps concurrent instances from sharing one ntd.db
        // copy.
        Path ntdDbPath = Files.createTempDirectory("ntdDb");
        ntdDbLocation = ntdDbPath.toFile().getAbsolutePath() + File.separator +"ntd.db";
        // The packaged ntd.db is copied out so getDbFileLocation returns a plain filesystem path
        // rather than a classpath resource.
        String path = Resources.getResource(LspDbDataSourceMockForSru.class, "ntd.db").getPath();
        FileUtils.copyFile(new File(path), new File(ntdDbLocation));
    }

    @Override
    public String getDbFileLocation() {
        return ntdDbLocation;
    }

    /**
     * Only the copied file is deleted; the temp directory created in the constructor is left
     * behind.
     */
    @PreDestroy
    public void destroy() {
        FileUtils.deleteQuietly(new File(ntdDbLocation));
    }
}
