package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.utils.security.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * ExportImportUtils contains helper methods that provide some of the additional features
 * required for support export and import of the database content, such as
 * compressing and decompressing the exported file.
 *
 */
@Component
public class ExportImportUtils
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportImportUtils.class);

    /**
     * The filename extension to use for the database inside the compressed file.
     */
    public static final String ZIP_FILENAME_SUFFIX = ".unzip";

    /**
     * Extension used for backup compressed file. This suffix is added to the backup file
     * after compression.
     */
    public static final String COMPRESSION_FILE_SUFFIX = ".prezip";

    /**
     * Default zip buffer size to 2k. Used for zipping up any file.
     */
    public static final int ZIP_BUFFER_SIZE = 2048;

    /**
     * The default name to use for the database entry in the ZIP file.
     */
    public static final String CONFIG_FILE_ENTRY_NAME = "fdmConfigFile";

    /**
     * Constructs a new instance.
     */
    public ExportImportUtils()
    {

    }

    /**
     * This API unzips the default config entry of a zip file into another file.
     *
     * @param inputZipFile input compressed zip file
     * @param outputFile output file name which is uncompressed form of
     * input file.
     * @throws NGFWApplicationException
     */
    public void decompressZipFile(File inputZipFile, File outputFile) throws NGFWApplicationException
    {
        decompressZipFile(inputZipFile, outputFile, CONFIG_FILE_ENTRY_NAME);
    }

    /**
     * This API unzips an entry of a zip file into another file.
     *
     * @param inputZipFile input compressed zip file
     * @param outputFile output file name which is uncompressed form of
     *             input file.
     * @param entryName name of the zip-entry to be uncompressed. If null first entry is
     *             uncompressed.
     * @throws NGFWApplicationException
     */
    public void decompressZipFile(File inputZipFile, File outputFile, String entryName)
            throws NGFWApplicationException
    {

        LOGGER.info("Un-zipping file: {}", inputZipFile);
        ZipFile zipFile = null;
        boolean entryFound = false;

        try
        {
            BufferedOutputStream dest = null;
            BufferedInputStream is = null;
            // Only the first entry whose name matches is extracted, and a null entryName takes the
            // first entry in the archive. The outputFile is overwritten, not appended to.
            zipFile = new ZipFile(inputZipFile);
           	Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (entryName != null && !entryName.equals(entry.getName()))
                {
                    continue;
                }

                entryFound = true;
                LOGGER.info("Matching zip-entry name: {}", entry.getName());

                is = new BufferedInputStream(zipFile.getInputStream(entry));
                byte data[] = new byte[ZIP_BUFFER_SIZE];
                FileOutputStream fos = new FileOutputStream(outputFile);
                dest = new BufferedOutputStream(fos, ZIP_BUFFER_SIZE);
                int count;
                // The data is copied in ZIP_BUFFER_SIZE chunks, and only the count actually read
                // is written. For example, a 5000 byte entry is written as 2048, 2048 and then 904
                // bytes.
                while ((count = is.read(data, 0, ZIP_BUFFER_SIZE)) != -1)
                {
                    dest.write(data, 0, count);
                }
                dest.flush();
                // The streams are closed only on the success path; if the read or write throws,
                // these entry streams are left to the ZipFile close in the finally block.
                dest.close();
                is.close();
                break;
            }
        }
        catch (IOException e)
        {
            LOGGER.error("Error un-zipping file", e);
            // Every I/O failure is reported to the caller as the same import-failure error, and
            // the cause is kept only in the log.
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        }
        finally
        {
            if (zipFile != null)
            {
                try
                {
                    zipFile.close();
                }
                catch (IOException e)
                {
                    LOGGER.error("Error closing zip-file", e);
                }
            }
        }

        // This runs after the archive is closed, so a missing entry is reported only once the file
        // handle has been released.
        if (!entryFound)
        {
            LOGGER.error("Failed to find zip-entry with name: {}", entryName);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        }
    }

    /**
     * This API zip's file into another file which will have zip file extension.
     *
     * @param tmpFilename name of the file to compress
     * @param finalFilename the final name to use for the ZIP file (without the extension)
     * @return zip file name
     */
    public String compressZipFile(String tmpFilename, String finalFilename)
    {
        // The returned name is finalFilename with the suffix added. For example, "backup" becomes
        // "backup.prezip".
        String zipFilename = finalFilename + COMPRESSION_FILE_SUFFIX;
        File zipFile = new File(zipFilename);
        File inputFile = new File(tmpFilename);

        compressFile(inputFile, zipFile, CONFIG_FILE_ENTRY_NAME);

        return zipFilename;
    }

    /**
     * This API compresses file into another ZIP file.
     *
     * @param inputFile plain text config file
     * @param outputZipFile compressed file
     * @param entryName name to use for the single file entry in the ZIP file
     */
    public void compressFile(File inputFile, File outputZipFile, String entryName)
    {
        // Any earlier output file is removed first so that the new archive never mixes with stale
        // content.
        if (outputZipFile.exists())
        {
            FileUtil.safeDelete(outputZipFile);
        }
        // An empty or null entry name falls back to the default entry, so decompressZipFile(File,
        // File) can still find it.
        if (StringUtils.isEmpty(entryName))
        {
            entryName = CONFIG_FILE_ENTRY_NAME;
        }
        BufferedInputStream origIn = null;
        ZipOutputStream zipOut = null;
        try
        {
            zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputZipFile)));

            byte data[] = new byte[ZIP_BUFFER_SIZE];
            FileInputStream fi = new FileInputStream(inputFile);
            origIn = new BufferedInputStream(fi, ZIP_BUFFER_SIZE);

            ZipEntry entry = new ZipEntry(entryName);
            zipOut.putNextEntry(entry);
            int count;
            while ((count = origIn.read(data, 0, ZIP_BUFFER_SIZE)) != -1)
            {
                zipOut.write(data, 0, count);
            }
            zipOut.closeEntry();
        }
        catch (IOException e)
        {
            // Failures are logged and rethrown unchecked, so callers learn that compression
            // failed and that the output file may be partial.
            LOGGER.error("Error zipping file", e);
            throw new UncheckedIOException("Error zipping file", e);
        }
        finally
        {
            if (origIn != null)
            {
                try
                {
                    origIn.close();
                }
                catch (IOException e)
                {
                    LOGGER.error("Error closing input file", e);
                }
            }
            if (zipOut != null)
            {

                try
                {
                    // The zip output is flushed and closed even after an error, and each step has
                    // its own catch so that a flush failure does not skip the close.
                    zipOut.flush();
                }
                catch (IOException e)
                {
                    LOGGER.error("Error flushing output file", e);
                }
                try
                {
                    zipOut.close();
                }
                catch (IOException e)
                {
                    LOGGER.error("Error closing output file", e);
                }
            }
        }
    }
}
