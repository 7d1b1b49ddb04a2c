/*
 * A single-connection data source whose database file path joins two injected properties: the
 * snort3.signatures.db.destination directory and the snort3.signatures.db.file name.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LspDbDataSource extends SingleConnectionDbDataSource {

    @Value("${snort3.signatures.db.destination}")
    private String sruDBLocation;
    @Value("${snort3.signatures.db.file}")
    private String sruDBFileName;

    public String getDbFileLocation() {
        // File inserts the platform separator; for example, destination /data and file sigs.db
        // give /data/sigs.db on Unix-style systems.
        File dbFile = new File(sruDBLocation, sruDBFileName);
        return dbFile.getPath();
    }
}
