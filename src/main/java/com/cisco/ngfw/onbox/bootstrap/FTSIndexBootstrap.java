/*
 * Builds the full-text-search index for configuration entities during bootstrap by delegating to
 * the FTS index repository, and turns any failure into an NGFWApplicationException so the
 * bootstrap run sees it.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.FTSIndexRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "FTSIndexBootstrap", description = "Indexing system data", timeUnit = 5, phase = 50)
public class FTSIndexBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(FTSIndexBootstrap.class);

    @Autowired
    protected FTSIndexRepository ftsIndexRepository;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        try {
            ftsIndexRepository.addIndexForConfigEntity();
        } catch (Exception exception) {
            logger.error("FTS Index Bootstrap Failed ", exception);
            // The new ApplicationException takes the caught exception's message and its cause, not
            // the caught exception itself, so the full stack trace appears only in the log line
            // above.
            throw new NGFWApplicationException(new ApplicationException(exception.getMessage(), exception.getCause()));
        }
    }

}
