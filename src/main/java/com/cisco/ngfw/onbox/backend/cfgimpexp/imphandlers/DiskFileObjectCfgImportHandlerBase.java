/*
 * Makes sure that, before a disk-backed file object is saved during import, a file whose MD5 fits
 * the entity sits in the staging directory. beforeSaveSanitizedEntity drives the work. It skips
 * rows marked for deletion and fills in a missing name and disk file name. It then tries three
 * candidate files in order, copying the first valid import file into staging and moving any file
 * already at the target aside into the temporary directory. Each copy is recorded in the import
 * context, and every candidate path first passes resolveInsideDir.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public abstract class DiskFileObjectCfgImportHandlerBase<T extends DiskFileObject>
    extends ConfigImportHandlerBase<T> {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(DiskFileObjectCfgImportHandlerBase.class);

    /**
     * Directory holding the disk files: copies land here under the entity's disk file name, and
     * the last lookup checks for an existing file here.
     */
    @Value("${DiskFileObject.location}")
    protected String stagingPath;

    /**
     * Receives a staging file that a new copy with the same disk file name would replace.
     */
    @Value("${DiskFileObject.import.tmpdir}")
    protected String tempDiskfileDir;


    @Override
    public boolean beforeSaveSanitizedEntity(T sanitizedEntity, CfgImportContext importContext, SqliteDbHandlerBase.EntityRow entityRow)
            throws ConfigImportFailedException {

        File tmpFilesDir = new File(importContext.getTempFilesDir(),
                                    "input");
        // A delete row returns true at once, so no file is checked or copied and the superclass
        // hook is not called.
        if (dealWithDeleteCase(sanitizedEntity, importContext)) {
            return true;
        }

        // The name is filled first because fillInDiskFileName takes its extension from the name.
        String origFilename = fillInEntityName(sanitizedEntity);
        String diskFileName = fillInDiskFileName(sanitizedEntity);
        if (!StringUtils.isEmpty(diskFileName)) {
            // Called only for its check: a disk file name resolving outside stagingPath aborts the
            // import before any lookup; the returned File is not kept.
            resolveInsideDir(stagingPath, diskFileName);
        }

        // first check the import file by name, then the import file by disk file name, then the staging file
        // -- first try to get the file
        File importFileToCopy = resolveInsideDir(tmpFilesDir + "/" + "fileobjects", origFilename);
        // checkImportFile may also store this file's MD5 on an entity that had none, so later
        // candidates are compared against it.
        boolean succeeded = checkImportFile(importFileToCopy, sanitizedEntity);
        if (succeeded) {
            copyFileToStaging(importFileToCopy, sanitizedEntity, importContext);
        }
        else {
            // without a disk file name there is nothing else to look for
            if (StringUtils.isEmpty(sanitizedEntity.getDiskFileName())) {
                throw new ConfigImportFailedException("could not resolve file for import entity " + sanitizedEntity);
            }
            // now try the uuid imported file
            File uuidFileToCopy = resolveInsideDir(tmpFilesDir + "/" + "fileobjects", diskFileName);
            // Same fileobjects directory, but looked up under the disk file name, such as one
            // generated by fillInDiskFileName.
            succeeded = checkImportFile(uuidFileToCopy, sanitizedEntity);
            if (succeeded) {
                copyFileToStaging(uuidFileToCopy, sanitizedEntity, importContext);
            }
            else {
                // finally check if we already have one
                File alreadyExistingFile = resolveInsideDir(stagingPath, diskFileName);
                // A file already in staging is accepted as is when its checksum fits; nothing is
                // copied and no import entry is added.
                succeeded = checkImportFile(alreadyExistingFile, sanitizedEntity);
                if (!succeeded) {
                    throw new ConfigImportFailedException("could not resolve file or diskfile" + " for import entity " + sanitizedEntity);
                }
                LOGGER.info("found an existing valid file at " + alreadyExistingFile.getAbsolutePath() + " for entity" + sanitizedEntity);
            }

        }


        // Reached only once a file was copied or found, so the superclass runs with name, disk
        // file name and checksum filled in.
        return super.beforeSaveSanitizedEntity(sanitizedEntity, importContext, entityRow);
    }

    /**
     * Compares the canonical path of parent/childName with the canonical parent plus a separator.
     * With parent /stage, "a.pkg" passes, while "../x" becomes /x and fails the prefix test. The
     * length test rejects a name that resolves to the directory itself when the base already ends
     * in a separator, e.g. parent / with child ".". A failure to canonicalize becomes
     * ConfigImportFailedException.
     */
    private static File resolveInsideDir(String parent, String childName) throws ConfigImportFailedException {
        File file = new File(parent, childName);
        try {
            String basePath = new File(parent, ".").getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!filePath.startsWith(prefix) || filePath.length() == prefix.length()) {
                throw new ConfigImportFailedException("file name " + childName + " does not resolve to a file inside " + basePath);
            }
        } catch (IOException e) {
            LOGGER.error("IOException caught trying to resolve file name " + childName, e);
            throw new ConfigImportFailedException("could not resolve file name " + childName);
        }
        return file;
    }

    /**
     * Copies the disk file name into an empty name when it has one; the returned name may still be
     * empty.
     */
    private String fillInEntityName(T sanitizedEntity) {
        if (StringUtils.isEmpty(sanitizedEntity.getName()) &&
                !StringUtils.isEmpty(sanitizedEntity.getDiskFileName())) {
            LOGGER.warn("no name in entity " + sanitizedEntity + ", using diskfilename as name");
            sanitizedEntity.setName(sanitizedEntity.getDiskFileName());
        }
        return sanitizedEntity.getName();
    }

    /**
     * Runs only when the disk file name is null (an empty one is kept) and a name exists. It
     * builds the uuid plus the name's last extension: uuid u1 with "a.b.tar" gives "u1.tar", while
     * "scan" or ".hidden" give "u1", since an index of -1 or 0 is not above zero. A missing uuid
     * throws IllegalStateException.
     */
    private String fillInDiskFileName(T sanitizedEntity) {
        if (sanitizedEntity.getDiskFileName() == null && null != sanitizedEntity.getName()) {
            String uuid = sanitizedEntity.getUuid();
            if (StringUtils.isEmpty(uuid)) {
                LOGGER.error("no uuid in entity " + sanitizedEntity +
                        ", entity should have been given one at conversion-to-sqlite time");
                throw new IllegalStateException("diskfileobject " + sanitizedEntity + " has no uuid this far in the import process");
            }

            //create a disk file name for it
            String extension = null;
            int extIndex = sanitizedEntity.getName().lastIndexOf(".");
            if (extIndex > 0) {
                extension = sanitizedEntity.getName().substring(extIndex);
            }

            String diskFileName = uuid + ((extension != null) ? extension : "");
            LOGGER.info("no diskfilename was found for entity " + sanitizedEntity + " , generated one -- " + diskFileName);
            sanitizedEntity.setDiskFileName(diskFileName);
        }
        return sanitizedEntity.getDiskFileName();
    }

    /**
     * True only for an entity with a uuid whose sqlite row is a delete action; a failed lookup is
     * rethrown as IllegalStateException.
     */
    private boolean dealWithDeleteCase(T sanitizedEntity, CfgImportContext importContext) {
        // check if deleted -- if so no diskfile work is done
        if (!StringUtils.isEmpty(sanitizedEntity.getUuid())) {
            SqliteDbHandlerBase.EntityRow row = null;
            try {
                row = importContext.getSqliteDbConverterWriter().getEntityRowByUuid(sanitizedEntity.getUuid());
            } catch (Exception e) {
                LOGGER.error("exception caught when trying to get entity row from sqlite -- ", e);
                LOGGER.error(ExceptionUtils.getStackTrace(e));
                throw new IllegalStateException(e);
            }

            if (row.isDeleteAction()) {
                LOGGER.debug("deleting entity " + sanitizedEntity + ", doing no diskfile work");
                return true;
            }
        }
        return false;
    }

    /**
     * False for a missing file or a differing checksum; an entity without a checksum takes this
     * file's MD5 and is accepted.
     */
    private boolean checkImportFile(File importFileToCopy, T sanitizedEntity) {
        boolean succeeded = false;
        if (importFileToCopy.exists()) {
            LOGGER.debug("import file " + importFileToCopy.getAbsolutePath() + " exists, checking md5 checksum");
            String md5Checksum = NGFWFileUtils.getMd5Checksum(importFileToCopy);
            if (StringUtils.isEmpty(sanitizedEntity.getMd5Checksum())) {
                // no md5, just fill it in
                LOGGER.info("md5 checksum left empty for "
                        + sanitizedEntity
                        + ", filling in correct md5 " + md5Checksum);
                sanitizedEntity.setMd5Checksum(md5Checksum);
                succeeded = true;
            }
            else if (md5Checksum.equals(sanitizedEntity.getMd5Checksum())) {
                LOGGER.debug("md5 matches, copying in the good file");
                succeeded = true;
            }
            else {
                LOGGER.error("md5 in object, " + sanitizedEntity.getMd5Checksum() + ", does not match file checksum, " + md5Checksum);
            }
        }
        return succeeded;
    }

    /**
     * Creates stagingPath if absent, moves an existing target aside instead of overwriting it,
     * then copies and records the import file's name with the target. Copy failures become
     * IllegalStateException.
     */
    private void copyFileToStaging(File importFileToCopy, T sanitizedEntity, CfgImportContext importContext) {
        File diskFilesDir = new File(stagingPath);
        if (!diskFilesDir.exists()) {
            LOGGER.warn("diskfile dir does not exist at " + stagingPath + ", creating...");
            diskFilesDir.mkdirs();
        }


        File targetFile = new File(stagingPath, sanitizedEntity.getDiskFileName());
        if (targetFile.exists()) {
            LOGGER.warn("target diskfile " + targetFile.getAbsolutePath() + " exists already, moving to a temporary folder " + tempDiskfileDir);
            moveFileToTemp(targetFile);
        }

        LOGGER.debug("copying file " + importFileToCopy.getAbsolutePath() + " to " + targetFile.getAbsolutePath());
        try {
            FileUtils.copyFile(importFileToCopy, targetFile);
        } catch (IOException e) {
            LOGGER.error("IOException caught trying to copy " + importFileToCopy.getAbsolutePath() + " to " + targetFile.getAbsolutePath(), e);
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new IllegalStateException(e);
        }

        importContext.addFileObjectImportEntry(
                new CfgImportContext.FileObjectImportEntry(importFileToCopy.getName(), targetFile));


    }

    /**
     * Creates tempDiskfileDir if needed and moves the file into it; failures become
     * IllegalStateException.
     */
    private void moveFileToTemp(File fileToMoveToTemp) {
        File tmpDir = new File(tempDiskfileDir);
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        try {
            FileUtils.moveFileToDirectory(fileToMoveToTemp, tmpDir, true);
        } catch (IOException e) {
            LOGGER.error("IOException caught trying to tmp copy " + fileToMoveToTemp.getAbsolutePath() + " to " + tmpDir.getAbsolutePath(), e);
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new IllegalStateException(e);
        }
    }

}
