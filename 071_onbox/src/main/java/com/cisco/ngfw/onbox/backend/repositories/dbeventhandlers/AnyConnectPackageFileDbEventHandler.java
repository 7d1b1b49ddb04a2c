/*
 * Before an AnyConnect package file is created or edited, computes an MD5 checksum of its disk
 * file and sets it on the entity. The file is found by joining the configured location with the
 * entity's file name. The read hook is overridden to do nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;

import java.io.File;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AnyConnectPackageFileDbEventHandler extends ConfigEntityDbEventHandlerBase<AnyConnectPackageFile> {
    
    private static Logger logger = LoggerFactory.getLogger(AnyConnectPackageFileDbEventHandler.class);
    
    /**
     * The directory, taken from configuration, in which package files are looked up by their disk
     * file name.
     */
    @Value("${DiskFileObject.location}")
    String rootDir;
    
    @Override
    public void beforeDbWriteEvent(AnyConnectPackageFile entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        logger.debug("entering beforeDbWriteEvent for AnyConnectPackageFileDbEventHandler");
        updateMd5Checksum(entity, dbEventParams, repositoryParam);
        logger.debug("leaving beforeDbWriteEvent for AnyConnectPackageFileDbEventHandler");
    }
    
    @Override
    public void afterDbReadEvent(Collection<AnyConnectPackageFile> entities, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
       
        
    }
    
    private void updateMd5Checksum(AnyConnectPackageFile aCPF, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
        
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        // Only CREATE and EDIT compute a checksum, and any other event type leaves the entity
        // untouched.
        if (DbEventParams.DbEventType.CREATE == dbEvent || DbEventParams.DbEventType.EDIT == dbEvent) {
            
            // A null name becomes the empty string. Trimming means a name of only spaces also
            // skips the file lookup.
            String diskFileName = aCPF.getDiskFileName() == null ? "" : aCPF.getDiskFileName().trim();
            if (diskFileName.length() >  0) {
                File file = new File(rootDir, diskFileName);
                // The checksum is replaced only when a regular file exists at the path. Otherwise
                // the old value is kept.
                if (file.exists() && file.isFile()) {
                    String md5Checksum = NGFWFileUtils.getMd5Checksum(file);
                    aCPF.setMd5Checksum(md5Checksum);
                }
            }
        }
    }
    
}
