/*
 * Locates the objects directory inside an unpacked rule update by following two configured path
 * fragments around a single policy version directory.
 */
package com.cisco.ngfw.onbox.backend.Utils;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SRUUtils {

    private static Logger logger = LoggerFactory.getLogger(SRUUtils.class);

    @Value("${sruImporter.policyPathFirst.location}")
    public String policyPathFirst;

    @Value("${sruImporter.policyPathSecond.location}")
    public String policyPathSecond;

    /**
     * Find policy dir and object directory value inside it
     */
    public File findObjectsDirectory(File sruDirectory) {

        // Paths are joined by string concatenation, so policyPathFirst must carry its own leading
        // separator to form a child path.
        File policyVersionDir = new File(sruDirectory + policyPathFirst);

        // Exactly one version entry is allowed; zero entries, or two or more, both fail the
        // import.
        if (policyVersionDir.listFiles().length != 1) {
            logger.error("Rule Update import failed because multiple policy versions are present");
            throw new ApplicationException("VAL.sruImportError");
        }

        // The lone entry's name sits between the two fragments, giving
        // <sru><first>/<version><second>.
        File objectsPolicyDir = new File(policyVersionDir.getAbsolutePath() + "/" + policyVersionDir.listFiles()[0].getName() + policyPathSecond);

        if(!objectsPolicyDir.exists()){
            logger.error("Rule Update import cannot find objects directory for policy");
            throw new ApplicationException("VAL.sruImportError");
        }
        return objectsPolicyDir;
    }
}
