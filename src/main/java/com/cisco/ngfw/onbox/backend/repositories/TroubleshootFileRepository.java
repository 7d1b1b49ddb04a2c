/*
 * Resolves a downloadable troubleshoot archive for a requested name under the configured
 * troubleshoot prefix and refuses creation. getEntity relocates the prefix and appends the archive
 * suffix. resolveFile then rejects any name whose canonical path leaves the prefix's directory.
 * The returned entity only points at the file.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.TroubleshootFile;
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
public class TroubleshootFileRepository extends FileDownloadRepository<TroubleshootFile> {

    private static Logger logger = LoggerFactory.getLogger(TroubleshootFileRepository.class);

    @Value("${troubleshoot.prefix}")
    public String troubleshootPrefix;

    public static final String TROUBLESHOOT_POSTFIX = "-troubleshoot.tar.gz";

    @Override
    public TroubleshootFile createEntity(@NotNull Class<TroubleshootFile> entityClass,
            @NotNull TroubleshootFile nwObject, @NotNull RepositoryParam serviceParam) {
        // Overrides the base rejection: it logs the class name and throws the general unknown
        // error instead of the invalid action error.
        logger.error("Invalid operation. Attempting create on :" + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }

    @Override
    public TroubleshootFile getEntity(String fileName, RepositoryParam<?> hierarchyRepoParam) {
        TroubleshootFile troubleshootEntity = new TroubleshootFile();

        String troubleshootPath = Utils.relocateFile(troubleshootPrefix);

        // appending the troubleshoot archive suffix to the file name
        File file = resolveFile(troubleshootPath, fileName + TROUBLESHOOT_POSTFIX);
        troubleshootEntity.setFile(file);
        return troubleshootEntity;
    }

    private static File resolveFile(String prefix, String name) {
        File file = new File(prefix + name);
        try {
            // The canonical parent of prefix plus a dummy name gives the containing directory even
            // when the prefix ends in a partial file name rather than a separator.
            String base = new File(prefix + "x").getCanonicalFile().getParent();
            if (base != null) {
                String baseDir = base.endsWith(File.separator) ? base : base + File.separator;
                // Appending the separator to the base keeps a sibling directory whose name merely
                // starts with the base from passing.
                if (file.getCanonicalPath().startsWith(baseDir)) {
                    return file;
                }
            }
        } catch (IOException e) {
            // An I/O failure while canonicalising is logged and falls through to the same invalid
            // file name error as a path that escapes.
            logger.error("Unable to resolve file path", e);
        }
        throw new ApplicationException(new MessageData("VAL.invalidFileName", new String[0]));
    }
}
