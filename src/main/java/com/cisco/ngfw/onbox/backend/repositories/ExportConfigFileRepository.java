/*
 * Resolves the downloadable export configuration file for a requested name and refuses creation.
 * The name is joined to the relocated directory and a fixed suffix, and resolveFile then rejects
 * any result that falls outside that directory. The entity only points at the file; nothing is
 * written here.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ExportConfigFile;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ExportConfigFileRepository extends FileDownloadRepository<ExportConfigFile> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportConfigFileRepository.class);

    @Value("${exportConfig.download.location}")
    private String exportConfigFileDir;

    /**
     * Creation is not supported for export config files; always throws.
     *
     * @param entityClass
     * @param nwObject
     * @param serviceParam
     */
    @Override
    public ExportConfigFile createEntity(@NotNull Class<ExportConfigFile> entityClass,
                                         @NotNull ExportConfigFile nwObject, @NotNull RepositoryParam serviceParam) {
        // The base class rejects creation as an invalid action, but this override logs the entity
        // class name and throws the general unknown error.
        LOGGER.error("Invalid operation. Attempting create on :" + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }

    @Override
    public ExportConfigFile getEntity(String fileName, RepositoryParam<?> hierarchyRepoParam) {
        ExportConfigFile exportConfigFile = new ExportConfigFile();

        String path = Utils.relocateFile(getExportConfigFileDir());

        // appending TXT file format with the file name
        File file = resolveFile(path, fileName + "export-config.txt");
        exportConfigFile.setFile(file);
        return exportConfigFile;

    }

    private static File resolveFile(String prefix, String name) {
        File file = new File(prefix + name);
        try {
            // The canonical parent of prefix plus a dummy name is the directory the prefix sits
            // in, whether or not the prefix ends in a separator. For example, /data/exp/ gives
            // /data/exp, and /data/exp/pre also gives /data/exp.
            String base = new File(prefix + "x").getCanonicalFile().getParent();
            if (base != null) {
                String baseDir = base.endsWith(File.separator) ? base : base + File.separator;
                // The trailing separator stops a sibling such as /data/exp2 from passing as
                // /data/exp. A name like ../x canonicalises outside the base and is rejected.
                if (file.getCanonicalPath().startsWith(baseDir)) {
                    return file;
                }
            }
        } catch (IOException e) {
            // An I/O failure is logged and falls through to the same invalid file name error.
            LOGGER.error("Unable to resolve file path", e);
        }
        throw new ApplicationException(new MessageData("VAL.invalidFileName", new String[0]));
    }

    private String getExportConfigFileDir() {
        return exportConfigFileDir;
    }
}
