/*
 * Stores and reads text chunks of larger files as separate files under the configured root
 * directory, each named "<fileId>.<index>". getFileChunkContent parses such a name and
 * saveFileChunkContent builds one, and both pass it through resolveChunkFile before FileChunkUtils
 * reads or writes UTF-8 content. Bad input becomes IllegalArgumentException, and I/O failures
 * become ApplicationException with a generic error key.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.utils.FileChunkContent;
import com.cisco.ngfw.utils.FileChunkUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class FileChunksService {

    private static Logger logger = LoggerFactory.getLogger(FileChunksService.class);

    @Value("${FileChunks.location}")
    String rootDir;

    public FileChunkContent getFileChunkContent(String chunkFileName) {
        // Splitting at the last dot lets the fileId itself contain dots, so "report.v2.7" gives
        // fileId "report.v2" and index 7.
        int idx = chunkFileName.lastIndexOf('.');
        // -1 means there is no dot, and 0 means a leading dot such as ".3", which would leave an
        // empty fileId.
        if (idx <= 0) {
            String msg = "Invalid chunk-file objectId - . is not found or in the wrong position";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        String fileId = chunkFileName.substring(0, idx);
        String indexStr = chunkFileName.substring(idx + 1);
        // The -1 default makes an unparsable suffix, like the empty one in "abc.", fail the same
        // index < 0 check as an explicit negative.
        int index = -1;
        try {
            index = Integer.parseInt(indexStr);
        } catch (NumberFormatException e) {
            logger.trace("Invalid integer value " + indexStr);
        }
        if (index < 0) {
            String msg = "Invalid index value " + indexStr;
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        FileChunkContent obj = new FileChunkContent();
        obj.setFileId(fileId);
        obj.setChunkIndex(index);
        try {
            // The full name is resolved, not the parsed parts, and an IllegalArgumentException
            // from resolveChunkFile reaches the caller unchanged.
            String content = FileChunkUtils.readChunkFileAsUtf8String(resolveChunkFile(chunkFileName));
            obj.setChunkContent(content);
        } catch (IOException e) {
            logger.error("Error reading chunk-file content", e);
            throw new ApplicationException("GENERAL.unknownError");
        }

        return obj;
    }

    public FileChunkContent saveFileChunkContent(FileChunkContent object) {

        String fileId = object.getFileId();
        Integer idx = object.getChunkIndex();
        if (StringUtils.isEmpty(fileId) || idx == null || idx < 0) {
            String msg = "Invalid input, fileId=" + fileId + ", chunkIndex=" + idx;
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        String content = object.getChunkContent();
        if (StringUtils.isEmpty(content)) {
            String msg = "Chunk file content is empty";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        File root = new File(rootDir);
        if (!root.exists()) {
            root.mkdirs();
        }
        // Rebuilds the exact form that getFileChunkContent parses, so fileId "abc" and index 2
        // give "abc.2".
        String chunkFileName = fileId + "." + idx;

        try {
            FileChunkUtils.writeUtf8StrToChunkFile(resolveChunkFile(chunkFileName), content);
        } catch (IOException e) {
            logger.error("Error writing chunk-file content", e);
            throw new ApplicationException("GENERAL.unknownError");
        }

        // The response echoes only the identifiers, not the written content.
        FileChunkContent retVal = new FileChunkContent();
        retVal.setChunkIndex(object.getChunkIndex());
        retVal.setFileId(object.getFileId());

        return retVal;
    }

    public void deleteChunkFiles(String fileId) {
        logger.info("Deleting chunk-files with prefix: " + fileId);
        FileChunkUtils.clearChunkFiles(new File(rootDir), fileId);
    }

    /**
     * Returns the un-canonicalized File only after its canonical path proves to lie strictly
     * inside the canonical root, so names whose ".." segments or symlinks lead outside rootDir are
     * rejected.
     */
    private File resolveChunkFile(String chunkFileName) throws IOException {
        File file = new File(rootDir, chunkFileName);
        Path base = new File(rootDir, ".").getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        // Path.startsWith compares whole name elements, so a root of /data/c does not accept
        // /data/cx; the equality test rejects names like "." that resolve to the root itself.
        if (!target.startsWith(base) || target.equals(base)) {
            String msg = "Invalid chunk-file name " + chunkFileName;
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        return file;
    }
}
