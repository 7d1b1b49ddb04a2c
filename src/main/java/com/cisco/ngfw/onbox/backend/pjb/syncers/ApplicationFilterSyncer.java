/*
 * Syncs application filters with the perl object functions on top of BaseObjectSyncer.
 * buildObjectData turns an ApplicationFilter into ApplicationFilterData held in objData. The build
 * methods serialize the objWrapper created in the constructor into postParams, and the convert
 * methods read the JSON replies back into ApplicationFilterData. Create and edit send the same
 * one-element list, while delete sends a list nested one level deeper through the delete-view
 * writer.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ApplicationFilterData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ApplicationFilterSyncer extends BaseObjectSyncer <ApplicationFilter,ApplicationFilterData> {

    private final static String APPLICATION_FILTER = "ApplicationFilter";
    private static Logger logger = LoggerFactory.getLogger(ApplicationFilterSyncer.class);

    public ApplicationFilterSyncer() {
        super();
        // The wrapper is tagged with the ApplicationFilter type name once, here. The same instance
        // is then serialized by every build call of this syncer.
        this.objWrapper = new ObjectWrapper(APPLICATION_FILTER);
    }

    @Override
    protected void buildCreatePostParameters(Object ...args) {
        ArrayList<ObjectWrapper> perlAppFilterList= new ArrayList<>();
        perlAppFilterList.add(objWrapper);
        try {
            postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlAppFilterList);
        } catch (Exception ex) {
            logger.error("An error occured while creating the Create/Edit postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }
    
    @Override
    protected void buildObjectData(ApplicationFilter appFilter) {
        // Only the name, uuid, filter conditions and applications are copied into the perl data
        // object.
        ApplicationFilterData appFilterData = new ApplicationFilterData(appFilter.getName(), appFilter.getUuid(), 
                appFilter.getApplicationFilterConditions(), appFilter.getApplications());
        this.objData = appFilterData;
    }
    
    @Override
    protected void buildEditPostParameters(Object ...args) {
        buildCreatePostParameters();
    }

    @Override
    protected void buildDeletePostParameters(Object ...args) {
        // Delete adds one more level of nesting than create, sending [[wrapper]] instead of
        // [wrapper].
        ArrayList<ObjectWrapper> perlNOList = new ArrayList<>();
        perlNOList.add(objWrapper);
        ArrayList<ArrayList<ObjectWrapper>> perlNOListOfList = new ArrayList<>();
        perlNOListOfList.add(perlNOList);
        try {
            postParams = objMapperWriterWithDeleteView.writeValueAsString(perlNOListOfList);
        } catch (Exception ex) {
            logger.error("An error occured while creating the Delete postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }
    
    @Override
    protected ApplicationFilterData convertJsonStrToObject(String appFilterStr) {
        // A single-object reply carries the object under data.object.
        @SuppressWarnings("unchecked")
        Map <String, Object> appFilterMap = JsonPath.using(conf).parse(appFilterStr).read("$.data.object");
        ApplicationFilterData appFilterData = new ApplicationFilterData(appFilterMap);
        return appFilterData;
    }

    @Override
    protected List<ApplicationFilterData> convertJsonStrToList(String json) {
        List <ApplicationFilterData> applicationFilterDatas = new ArrayList<>();
        // List replies key the objects by type name, so the path here is $.data.ApplicationFilter.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> appFilterListOfMaps = JsonPath.using(conf).parse(json).read("$.data."+APPLICATION_FILTER);
        for(Map<String, Object> appFilterEntries : appFilterListOfMaps) {
            ApplicationFilterData appFilterData = new ApplicationFilterData(appFilterEntries);                
            applicationFilterDatas.add(appFilterData);
        }
        return applicationFilterDatas;
    }
    
    @Override
    protected String getPerlTypeParameter() {
        // The same type name that tags objWrapper and keys list replies.
        return APPLICATION_FILTER;
    }
}
