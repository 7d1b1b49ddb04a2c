/*
 * Builds JSON payloads for domain-name feed objects, tagged with a DNS list type, for create, edit
 * and delete requests. The constructor tags the inherited objWrapper, buildObjectData converts the
 * model into the inherited objData, and the build methods serialize objWrapper into the inherited
 * postParams. Create and edit yield the same pretty-printed one-element array. Delete nests that
 * array inside an outer one and uses the delete-view writer.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.DomainNameFeedData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameFeed;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class DomainNameFeedSyncer extends BaseObjectSyncer<DomainNameFeed, DomainNameFeedData> {

    /**
     * Serves both as the wrapper's type tag and as the type parameter returned to the base class.
     */
    private static final String EOType = "DNSListObject";
    private static Logger logger = LoggerFactory.getLogger(DomainNameFeedSyncer.class);

    public DomainNameFeedSyncer() {
        // Set at construction, so every payload from this instance carries the same type.
        objWrapper = new ObjectWrapper(EOType);
    }

    @Override
    protected void buildObjectData(DomainNameFeed object) {
        objData = objMapper.convertValue(object, DomainNameFeedData.class);
    }

    @Override
    protected void buildEditPostParameters(Object... args) throws PerlSyncException {
        // Edit sends exactly the create payload, and its args are not forwarded.
        buildCreatePostParameters();
    }

    @Override
    protected void buildCreatePostParameters(Object... args) throws PerlSyncException {
        ArrayList<ObjectWrapper> domainNameFeeds = new ArrayList<>();
        domainNameFeeds.add(objWrapper);
        try {
            postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(domainNameFeeds);
        } catch (Exception ex) {
            logger.error("An error occured while creating the Create/Edit postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[] {});
        }
    }

    @Override
    protected void buildDeletePostParameters(Object... args) throws PerlSyncException {
        List<ObjectWrapper> domainNameFeeds = new ArrayList<>();
        domainNameFeeds.add(objWrapper);

        List<List<ObjectWrapper>> perlDomainNameFeeds = new ArrayList<>();
        // Gives a doubly nested array, so one feed is sent as [[wrapper]].
        perlDomainNameFeeds.add(domainNameFeeds);
        try {
            // The delete-view writer lets the Jackson view decide which wrapper fields are
            // written.
            postParams = objMapperWriterWithDeleteView.writeValueAsString(perlDomainNameFeeds);
        } catch (Exception ex) {
            logger.error("An error occured while creating the Delete postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[] {});
        }
    }

    @Override
    protected DomainNameFeedData convertJsonStrToObject(String json) {
        // Returns null for every input.
        return null;
    }

    @Override
    protected List<DomainNameFeedData> convertJsonStrToList(String json) {
        // Returns null for every input.
        return null;
    }

    @Override
    protected String getPerlTypeParameter() {
        return EOType;
    }


}
