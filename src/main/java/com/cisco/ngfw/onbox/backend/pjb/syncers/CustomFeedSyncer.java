/*
 * Turns a feed object into the JSON that the Perl object functions take. The constructor fixes the
 * box type, creates the wrapper with it and returns it as the Perl type parameter. buildObjectData
 * maps the feed into domain name feed data with Jackson. Create and edit write the same body, a
 * pretty-printed array holding the one wrapper; delete nests that array in another array and
 * writes it in the delete view. Serialization failures are logged and rethrown as the generic
 * unknown-error sync exception.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.DomainNameFeedData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncer of a custom network or URL feed: sends the feed as DomainNameFeedSyncer sends a domain
 * name feed (its name, uuid, URL and the update flag), under the box's list type of the feed.
 */
public abstract class CustomFeedSyncer<T extends FeedObject> extends BaseObjectSyncer<T, DomainNameFeedData> {

    private static Logger logger = LoggerFactory.getLogger(CustomFeedSyncer.class);

    private final String eoType;

    protected CustomFeedSyncer(String eoType) {
        this.eoType = eoType;
        objWrapper = new ObjectWrapper(eoType);
    }

    @Override
    protected void buildObjectData(T object) {
        // Jackson converts the feed by its property names, so a feed property reaches Perl only if
        // the feed data has a property of the same name.
        objData = objMapper.convertValue(object, DomainNameFeedData.class);
    }

    @Override
    protected void buildEditPostParameters(Object... args) throws PerlSyncException {
        // An edit sends the same body as a create, so Perl receives the full object again; the
        // args are not passed on.
        buildCreatePostParameters();
    }

    @Override
    protected void buildCreatePostParameters(Object... args) throws PerlSyncException {
        List<ObjectWrapper> feeds = new ArrayList<>();
        feeds.add(objWrapper);
        try {
            // For one feed the body is a JSON array with a single wrapper object, e.g. [{"type":
            // ..., "uuid": ..., ...}].
            postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(feeds);
        } catch (Exception ex) {
            logger.error("An error occured while creating the Create/Edit postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[] {});
        }
    }

    @Override
    protected void buildDeletePostParameters(Object... args) throws PerlSyncException {
        List<ObjectWrapper> feeds = new ArrayList<>();
        feeds.add(objWrapper);
        List<List<ObjectWrapper>> perlFeeds = new ArrayList<>();
        // The extra level gives [[wrapper]] for one feed, unlike the flat array of a create.
        perlFeeds.add(feeds);
        try {
            postParams = objMapperWriterWithDeleteView.writeValueAsString(perlFeeds);
        } catch (Exception ex) {
            logger.error("An error occured while creating the Delete postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[] {});
        }
    }

    @Override
    protected DomainNameFeedData convertJsonStrToObject(String json) {
        return null;
    }

    @Override
    protected List<DomainNameFeedData> convertJsonStrToList(String json) {
        return null;
    }

    @Override
    protected String getPerlTypeParameter() {
        return eoType;
    }
}
