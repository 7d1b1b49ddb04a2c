package com.cisco.ngfw.onbox.apiviewer.components;

import com.cisco.ngfw.onbox.apiviewer.ApiviewerFileType;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.PathInfo;
import com.cisco.ngfw.onbox.apiviewer.exceptions.ApiViewerException;
import com.cisco.ngfw.onbox.utils.NgfwResourceFinderXmlEntry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Class used to store information of models when the annotation processor is processing the resources
 */
public class PathEntry extends ApiEntry {
    // This is the path of the resource, i.e.  /api/config/admin/hosts/{objId}
    final String path;

    /**
     * List of tags assigned to this resource.
     */
    String[] tags;

    /**
     * List of HTTP methods supported by this resource.
     * It is called `http methods` rather than `operations` to reduce confusion to `PostscriptOperation`
     */
    String[] httpMethods;

    // This is the lookupbean from ngfw_resources.xml, i.e.  hostMgr
    final String resource;
    // The class that defined this resource. i.e. Hosts.class
    final Class<?> resourceClass;
    // The top-level model name. i.e. Host
    String simpleName;
    // This is the class object of the top-level model
    Class<?> modelClass;
    // This is the project name from ngfw_resources.xml
    final String projectName;
    // This is the metadata from ngfw_resources.xml
    final Map<String, String> metaMap;
    // Indicate if there is an "@Deprecated" annotation on a resource or not.
    final boolean isDeprecated;

    /**
     * Builds an entry that has only a path, with no resource lookup, class or metadata attached.
     */
    PathEntry(String path, String infoFilePath, @Nullable PathInfo pathInfo) {
        this.path = path;
        resource = null;
        resourceClass = null;
        modelClass = null;
        metaMap = null;
        simpleName = null;
        projectName = null;
        isDeprecated = false;

        this.infoFilePath = infoFilePath;
        if (pathInfo != null) {
            // Unlike in ModelEntry, the fields from pathInfo are not null-checked, so any of them
            // may be null.
            this.exclude = pathInfo.exclude;
            this.postscripts = pathInfo.postscripts;
            this.tags = pathInfo.tags;
            this.httpMethods = pathInfo.httpMethods;
            this.items = pathInfo.values;
        } else {
            this.exclude = new String[0];
            this.postscripts = new String[0];
            this.tags = new String[0];
            this.httpMethods = new String[0];
            this.items = null;
        }
    }

    /**
     * The model class and its simple name come from the response type in the XML entry and may be
     * null.
     */
    PathEntry(NgfwResourceFinderXmlEntry ngfwResourceFinderXmlEntry, Class<?> resourceClass, String infoFilePath, @Nullable PathInfo pathInfo) {
        this.path = ngfwResourceFinderXmlEntry.getPath();
        this.resource = ngfwResourceFinderXmlEntry.getLookupBean();
        this.resourceClass = resourceClass;
        this.modelClass = ngfwResourceFinderXmlEntry.getResponseType();
        this.simpleName = this.modelClass != null ? this.modelClass.getSimpleName() : null;
        this.metaMap = ngfwResourceFinderXmlEntry.getMetadata();
        this.projectName = ngfwResourceFinderXmlEntry.getProjectName();
        this.isDeprecated = ngfwResourceFinderXmlEntry.isDeprecated();


        this.infoFilePath = infoFilePath;
        if (pathInfo != null) {
            this.exclude = pathInfo.exclude;
            this.postscripts = pathInfo.postscripts;
            this.tags = pathInfo.tags;
            this.httpMethods = pathInfo.httpMethods;
            this.items = pathInfo.values;
        } else {
            this.exclude = new String[0];
            this.postscripts = new String[0];
            this.tags = new String[0];
            this.httpMethods = new String[0];
            this.items = null;
        }
    }

    /**
     * Return the fields from the apiviewer.json file found in the same path.
     * The fieldNames specifying the path to get the nested entries.
     * For example, `getFromInfoFilePath("apispec", "methodName", "someFields")` would get
     * apiviewer.json's values -> apispec -> methodName -> someFields
     */
    public JsonNode getFromInfoFilePath(String... fieldNames) {
        if (infoFilePath == null) {
            return null;
        }
        // A missing path, a missing file or unreadable JSON all give null rather than an
        // exception.
        File infoFile = new File(infoFilePath);
        if (!infoFile.exists()) {
            return null;
        }

        JsonNode result;
        try {
            JsonNode pathInfo = (new ObjectMapper()).readTree(infoFile);
            // The lookup starts under "values"; if that key is absent, the first field access
            // throws and null is returned.
            pathInfo = pathInfo.get("values");
            result = pathInfo;
        } catch (IOException e) {
            return null;
        }

        try {
            for (String fieldName : fieldNames) {
                // A missing field gives Java null, and the next get on it throws, which is caught
                // below.
                result = result.get(fieldName);
            }
        } catch (NullPointerException e) {
            return null;
        }

        // NullNode.isMissingNode() returns false, so we need to replace NullNode with null here
        if (result instanceof NullNode) {
            result = null;
        }

        return result;
    }

    public String getPath() {
        return path;
    }

    public String[] getTags() {
        return tags.clone();
    }

    public String[] getHttpMethods() {
        return httpMethods.clone();
    }

    public String getResource() {
        return resource;
    }

    public Class<?> getResourceClass() {
        return resourceClass;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public Class<?> getModelClass() {
        return modelClass;
    }

    public void setModelClass(Class<?> modelClass) {
        this.modelClass = modelClass;
        this.simpleName = this.modelClass != null ? this.modelClass.getSimpleName() : null;
    }

    public String getProjectName() {
        return projectName;
    }

    public Map<String, String> getMetaMap() {
        return metaMap;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    /**
     * NOTE: This method must be explicitly invoked!
     * Build `httpMethods` property from `items`.path -> `ApiviewerFileType.SWAGGER_APISPEC`.
     */
    public void buildHttpMethodsIfMissing() {
        // Guards against pathInfo supplying null httpMethods.
        if (httpMethods == null) {
            this.httpMethods = new String[0];
        }

        // prepare object.
        ObjectMapper objectMapper = new ObjectMapper();

        if (items == null) {
            items = objectMapper.createObjectNode();
        }

        // Replaces an absent, null or non-object SWAGGER_APISPEC node with an empty object; items
        // must be an ObjectNode for the cast to work.
        if (!items.hasNonNull(ApiviewerFileType.SWAGGER_APISPEC.name())
         || !items.get(ApiviewerFileType.SWAGGER_APISPEC.name()).isObject()) {
            ((ObjectNode) items).set(ApiviewerFileType.SWAGGER_APISPEC.name(), objectMapper.createObjectNode());
        }

        // validate if `httpMethods` are consistent with `path` -> `ApiviewerFileType.SWAGGER_APISPEC` -> `[methodName]`
        Iterator<String> fieldIt = items.get(ApiviewerFileType.SWAGGER_APISPEC.name()).fieldNames();
        Set<String> fieldSet = new HashSet<>();
        fieldIt.forEachRemaining(fieldSet::add);

        Set<String> httpMethodSet = new HashSet<>(Arrays.asList(this.httpMethods));
        // The declared methods must match the spec's keys exactly; both being empty is allowed and
        // takes the defaults below.
        if (!httpMethodSet.equals(fieldSet)) {
            throw new ApiViewerException("http method inconsistent for " + this.path);
        }

        // if httpMethods is empty, add default methodNames: [get, post, put, delete]
        if (this.httpMethods.length == 0) {
            // The default methods are applied only after the consistency check, so they never have
            // to appear in the spec.
            this.httpMethods = new String[] {"get", "post", "put", "delete"};
        }

        // build `SWAGGER_APISPEC` for `httpMethods` if missing
        ObjectNode apiSpecNode = (ObjectNode) items.get(ApiviewerFileType.SWAGGER_APISPEC.name());
        for (String method: httpMethods) {
            // Each method gets an empty object if its entry is missing or is not an object;
            // existing objects are kept.
            if (!apiSpecNode.hasNonNull(method) || !apiSpecNode.get(method).isObject()) {
                apiSpecNode.set(method, objectMapper.createObjectNode());
            }
        }
    }
}
