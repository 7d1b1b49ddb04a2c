/*
 * Syncs URL object groups: the model is wrapped under the ObjectGroup type, while Group:URLObject
 * is given as the type parameter. Create and edit post the wrapper inside a one-element array, and
 * delete nests that array one level deeper. Replies are read back either from one object's data
 * node or from the groups list, in which only name and uuid are filled.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.URLObjectGroupData;
import com.cisco.ngfw.onbox.models.URLObjectGroup;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class URLObjectGroupSyncer extends BaseObjectSyncer<URLObjectGroup, URLObjectGroupData> {
    private static final String URL_GROUP = "ObjectGroup";
    private static final String URL_OBJECT_GROUP = "Group:URLObject";

    public URLObjectGroupSyncer() {
        objWrapper = new ObjectWrapper(URL_GROUP);
    }

    @Override
    protected void buildObjectData(URLObjectGroup object) {
        objData = objMapper.convertValue(object, URLObjectGroupData.class);
    }

    @Override
    protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
        // Edit sends exactly the same payload as create.
        buildCreatePostParameters();
    }

    @Override
    protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {
        ArrayList<ObjectWrapper> urls = new ArrayList<>();
        urls.add(objWrapper);
        // E.g. [{...wrapper...}].
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(urls);
    }

    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
        ArrayList<ObjectWrapper> urls = new ArrayList<>();
        urls.add(objWrapper);
        List<ArrayList<ObjectWrapper>> perlUrls = new ArrayList<>();
        perlUrls.add(urls);
        // E.g. [[{...wrapper...}]]: the same single-wrapper array, nested inside one more array.
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlUrls);
    }

    @Override
    protected URLObjectGroupData convertJsonStrToObject(String json) {
        // Reads the data node as a map and builds the group data from it.
        Map<String, Object> urlObjectMap = JsonPath.using(conf).parse(json).read("$.data.object.data");
        return new URLObjectGroupData(urlObjectMap);
    }

    @Override
    protected List<URLObjectGroupData> convertJsonStrToList(String json) {
        List<URLObjectGroupData> objData = new ArrayList<>();
        JSONArray array = JsonPath.using(conf).parse(json).read("$.data.groups.URLObject");
        for(int i = 0; i < array.size(); i++ ) {
            Map<String, Object> urlObj = JsonPath.read(array.get(i), "$.data");
            String uuid = JsonPath.read(array.get(i), "$.uuid");
            // Only the name and uuid are filled from each entry. The other two constructor
            // arguments are passed as null.
            objData.add(new URLObjectGroupData((String) urlObj.get("name"), null, uuid, null));
        }
        return objData;
    }

    @Override
    protected String getPerlTypeParameter() {
        return URL_OBJECT_GROUP;
    }
}
