package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Specific implementation for the FeedObject.
 * <p>
 * 
 * This class is responsible for handling database operation performed for entities which derive from
 * FeedObject.
 */
public abstract class FeedObjectDbEventHandler<T extends FeedObject> extends FeedObjectBaseDbEventHandler<FeedObject> {

    private static Logger logger = LoggerFactory.getLogger(FeedObjectDbEventHandler.class);

    private static final String HTTPS = "https://";
    private static final String HTTP  = "http://";

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public void beforeDbWriteEvent(FeedObject feedObject, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        logger.debug("Entering beforeDbWrite of FeedObjectDbEventHandler");
        // The parent hook calls its own two-argument beforeCreate or beforeEdit. The one-argument
        // calls below then do the URL formatting.
        super.beforeDbWriteEvent(feedObject, dbEventParams, repositoryParam);
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if (dbEvent == DbEventParams.DbEventType.CREATE) {
            beforeCreate(feedObject);
        } else if (dbEvent == DbEventParams.DbEventType.EDIT) {
            beforeEdit(feedObject);
        }
        logger.debug("Exiting beforeDbWrite of FeedObjectDbEventHandler");
    }

    public void beforeCreate(FeedObject feedObject) {
        formatFeedURL(feedObject);
        formatChecksumURL(feedObject);
    }

    public void beforeEdit(FeedObject feedObject) {
        formatFeedURL(feedObject);
        formatChecksumURL(feedObject);
    }

    private void formatFeedURL(FeedObject feedObject) {
        // Null, empty or whitespace-only URLs are left exactly as they are.
        if (!StringUtils.isBlank(feedObject.getFeedURL())) {
            feedObject.setFeedURL(formatURL((feedObject.getFeedURL())));
        }
    }

    private void formatChecksumURL(FeedObject feedObject) {
        if (!StringUtils.isBlank(feedObject.getChecksumURL())) {
            feedObject.setChecksumURL(formatURL(feedObject.getChecksumURL()));
        }
    }

    private String formatURL(String url) {
        if (StringUtils.isNotBlank(url) && !url.startsWith(HTTP) && !url.startsWith(HTTPS)) {
            return HTTP + url;
        }
        return url;
    }
}
