/*
 * Syncs URL objects under the URLObject type, which serves both as the wrapper type and as the
 * type parameter. Create and edit post the wrapper inside a one-element array, and delete nests
 * that array one level deeper. Replies are read back either from one object's data node into
 * URLObjectData or from the URLObject list, in which each entry gives a name, url and uuid.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.URLObjectData;
import com.cisco.ngfw.onbox.models.URLObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class URLObjectSyncer extends BaseObjectSyncer<URLObject, URLObjectData> {

    private static final String URL_OBJECT = "URLObject";

    public URLObjectSyncer() {
        objWrapper = new ObjectWrapper(URL_OBJECT);
        // With Jackson, turning off default view inclusion drops properties that carry no
        // @JsonView whenever an active view is used. This changes the mapper field this syncer
        // holds.
        objMapper.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
    }

    @Override
    protected void buildObjectData(URLObject object) {
        objData = objMapper.convertValue(object, URLObjectData.class);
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
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(urls);
    }

    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
        ArrayList<ObjectWrapper> urls = new ArrayList<>();
        urls.add(objWrapper);
        List<ArrayList<ObjectWrapper>> perlUrls = new ArrayList<>();
        perlUrls.add(urls);
        // E.g. [[{...wrapper...}]]: delete wraps the single-wrapper array in one more array.
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlUrls);
    }

    @Override
    protected URLObjectData convertJsonStrToObject(String json) {
        URLObjectData urlData = JsonPath.using(conf).parse(json)
                .read("$.data.object.data", URLObjectData.class);
        return urlData;
    }

    @Override
    protected List<URLObjectData> convertJsonStrToList(String json) {
        List<URLObjectData> objData = new ArrayList<>();
        // The list key is built from URL_OBJECT, so it reads $.data.URLObject.
        JSONArray array = JsonPath.using(conf).parse(json).read("$.data." + URL_OBJECT);
        for(int i = 0; i < array.size(); i++ ) {
            Map<String, Object> urlObj = JsonPath.read(array.get(i), "$.data");
            String uuid = JsonPath.read(array.get(i), "$.uuid");
            // Each entry gives its name and url from the data node and its uuid from the entry
            // itself.
            objData.add(new URLObjectData((String) urlObj.get("name"), (String) urlObj.get("url"), uuid));
        }
        return objData;
    }

    @Override
    protected String getPerlTypeParameter() {
        return URL_OBJECT;
    }
}
