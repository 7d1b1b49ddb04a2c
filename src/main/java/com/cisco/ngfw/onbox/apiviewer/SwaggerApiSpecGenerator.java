/*
 * Builds a Swagger API specification JSON file by filling a master template with a tree of loaders
 * that read model and path entries from a shared ApiViewerInfo. generate() prepares the output
 * directory and a JSON generator, then populateTemplate binds the definitions, tags and paths keys
 * to their loaders, renders the template and writes the result as one raw value. Each loader
 * builds its child loaders fresh whenever iterator() is called: path loaders nest per-method
 * loaders, which in turn nest tags, responses and parameters loaders. The Builder requires
 * settings and rebuilds ApiViewerInfo when it is missing or stale, and main runs one
 * build-and-generate pass per command-line output entry.
 */
package com.cisco.ngfw.onbox.apiviewer;

import com.cisco.ngfw.onbox.annotations.AnnotationUtils;
import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.apiviewer.components.ApiViewerInfo;
import com.cisco.ngfw.onbox.apiviewer.components.ModelEntry;
import com.cisco.ngfw.onbox.apiviewer.components.PathEntry;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.Settings;
import com.cisco.ngfw.onbox.apiviewer.components.templates.JsonNodeTemplate;
import com.cisco.ngfw.onbox.apiviewer.exceptions.ApiViewerException;
import com.cisco.ngfw.onbox.apiviewer.exceptions.GenerateModelSchemaFailureException;
import com.cisco.ngfw.onbox.apiviewer.jsonloaders.DirectLoader;
import com.cisco.ngfw.onbox.apiviewer.jsonloaders.IterableArrayLoader;
import com.cisco.ngfw.onbox.apiviewer.jsonloaders.IterableObjectLoader;
import com.cisco.ngfw.onbox.apiviewer.jsonloaders.JsonNodeLoader;
import com.cisco.ngfw.onbox.apiviewer.jsonloaders.ObjectLoader;
import com.cisco.ngfw.onbox.apiviewer.jsonloaders.RegexRenderableLoader;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 *
 * POJO to generate the JSON file for the API Specification ({@link ApiviewerFileType#SWAGGER_APISPEC}).
 *
 */
public class SwaggerApiSpecGenerator extends AbstractSwaggerGenerator {

    private static final Logger LOGGER = Logger.getLogger(SwaggerApiSpecGenerator.class);

    /**
     * Selects both the master template and the per-entry items to render, and its name() is
     * matched against each entry's exclude list; the nested loaders read this constant, not their
     * own apiviewerFileType field, for those two purposes.
     */
    static final ApiviewerFileType APIVIEWER_FILE_TYPE = ApiviewerFileType.SWAGGER_APISPEC;

    static final String DEFAULT_OUTPUT_FILE_NAME = APIVIEWER_FILE_TYPE.getOutputFileName();
    /**
     * Relative to the working directory; joined with the default file name whenever no output path
     * is given.
     */
    static final String DEFAULT_OUTPUT_DIRECTORY_PATH = ".";

    /**
     * May be supplied by the caller; when it is null, generate() opens one on outputFilePath.
     * generate() closes it in either case, so an injected generator cannot be reused afterwards.
     */
    protected JsonGenerator jsonGenerator;

    /**
     * A null outputFilePath becomes the default directory plus the default file name, and a null
     * locale becomes DEFAULT_LOCALE; any other locale string is parsed by LocaleUtils.toLocale,
     * which throws IllegalArgumentException on a malformed value such as "en-US-x".
     */
    public SwaggerApiSpecGenerator(String outputFilePath, String locale,
                                   JsonGenerator jsonGenerator, @Nonnull ApiViewerInfo apiViewerInfo, boolean includeExcludedPaths) {
        this.outputFilePath = outputFilePath != null ? outputFilePath : Paths.get(DEFAULT_OUTPUT_DIRECTORY_PATH, DEFAULT_OUTPUT_FILE_NAME).toString();
        this.locale = locale != null ? LocaleUtils.toLocale(locale) : DEFAULT_LOCALE;
        this.jsonGenerator = jsonGenerator;
        this.apiViewerInfo = apiViewerInfo;
        this.includeExcludedPaths = includeExcludedPaths;
    }

    public SwaggerApiSpecGenerator(Builder builder) {
        // Builder.build() fills apiViewerInfo before calling this, so the @Nonnull argument is met
        // on that path.
        this(builder.outputFilePath, builder.locale, builder.jsonGenerator, builder.apiViewerInfo, builder.includeExcludedPaths);
    }

    @Override
    public void generate() throws Exception {
        // Only used when no generator was injected.
        JsonFactory factory = new JsonFactory();
        File outputFile = new File(outputFilePath);

        // Create the output directory if it does not exist
        File outputDirectory = outputFile.getParentFile();
        // getParentFile() returns null for a bare file name such as "out.json", which is written
        // to the working directory, so there is nothing to create. Directories must exist before
        // the generator opens the file, or opening it fails.
        if (outputDirectory != null && !outputDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outputDirectory.mkdirs();
        }

        // The output file is opened (and truncated) only here, after the directory step.
        if (jsonGenerator == null) {
            jsonGenerator = factory.createGenerator(outputFile, JsonEncoding.UTF8);
        }
        populateTemplate(apiViewerInfo);
        // Closing flushes the buffered output to the file; without it the written file may be
        // incomplete.
        jsonGenerator.close();
    }

    /**
     * Each set() call pairs a template placeholder key with the output field name and the loader
     * that renders that field's value.
     */
    protected void populateTemplate(ApiViewerInfo apiviewerInfo) throws Exception {
        ObjectLoader rootLoader = new ObjectLoader();

        rootLoader.set("@MODEL_KEY@", "definitions", new ModelMapLoader(apiviewerInfo, APIVIEWER_FILE_TYPE));
        rootLoader.set("@TAG_KEY@", "tags", new TagArrayLoader(apiviewerInfo, APIVIEWER_FILE_TYPE));
        rootLoader.set("@PATH_KEY@", "paths", new PathMapLoader(apiviewerInfo, APIVIEWER_FILE_TYPE, includeExcludedPaths));

        // The template is found in two steps: first by the file-type key in the master template
        // map, then by the field named after the file type's string form.
        JsonNode apispecMasterTemplate = apiviewerInfo
                .getMasterTemplateMap()
                .get(APIVIEWER_FILE_TYPE)
                .get(APIVIEWER_FILE_TYPE.toString());

        JsonNode docNode = rootLoader.render(apispecMasterTemplate);
        // The rendered tree is serialized by a fresh ObjectMapper and written raw, so the
        // generator emits the document text unchanged instead of re-encoding it.
        jsonGenerator.writeRawValue(new ObjectMapper().writeValueAsString(docNode));
    }

    /**
     * Checks run in a fixed precedence: an explicit exclusion for this file type wins over an
     * explicit inclusion, and only then is the class shape considered. A class rejected by
     * ApiViewerUtils.isConcreteClass is kept only if it is a NestedEntity subtype; every other
     * class reaching the end is included. For example, an unannotated abstract NestedEntity
     * subclass returns true, while an unannotated abstract class outside that hierarchy returns
     * false.
     */
    static boolean isModelClassIncluded(Class<?> modelClass) {
        if (AnnotationUtils.isExplicitExcluded(modelClass, APIVIEWER_FILE_TYPE)) {
            return false;
        }

        if (AnnotationUtils.isExplicitIncluded(modelClass)) {
            return true;
        }

        if(!ApiViewerUtils.isConcreteClass(modelClass)){
            if(NestedEntity.class.isAssignableFrom(modelClass)){
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Produces one entry in the definitions map per model, plus an optional wrapper entry that
     * follows it.
     */
    public static class ModelMapLoader extends IterableObjectLoader {

        ApiViewerInfo apiviewerInfo;
        ApiviewerFileType apiviewerFileType;

        /**
         * Created once and reused for each model class; getSchema() is read right after each
         * generate() call, so the two calls must stay paired in that order.
         */
        private ModelJsonSchemaGenerator
                modelJsonSchemaGenerator;

        public ModelMapLoader(ApiViewerInfo apiviewerInfo, ApiviewerFileType apiviewerFileType) {
            this.apiviewerInfo = apiviewerInfo;
            this.apiviewerFileType = apiviewerFileType;
            modelJsonSchemaGenerator = new
                    ModelJsonSchemaGenerator(apiviewerFileType, apiviewerInfo.getSettings().getModelClassPatterns(),apiviewerInfo.getSettings().getExcludedModelClassPatterns());
        }

        @Nonnull
        @Override
        public Iterator<JsonNodeLoader> iterator() {
            // Entries are handled in three ways: class-less entries are copied as given, included
            // class-backed entries get a predefined or generated schema, and everything else is
            // only logged as skipped.
            List<JsonNodeLoader> loaders = new ArrayList<>();
            List<ModelEntry> skippedModelEntries = new ArrayList<>();
            for (ModelEntry modelEntry : apiviewerInfo.getModelEntryMap().values()) {
                // Class-less entries skip both isModelClassIncluded and the exclude-list check;
                // their definition is taken verbatim from the items under this file type.
                if (modelEntry.getModelClass() == null) {

                    JsonNode modelDefinition = modelEntry.getItems()
                            .get(APIVIEWER_FILE_TYPE.toString());

                    ObjectLoader modelMapLoader = new ObjectLoader();
                    modelMapLoader.set("$MODEL_NAME$", modelEntry.getModelClassSimpleName(), new DirectLoader(modelDefinition));
                    loaders.add(modelMapLoader);

                    addModelWrapperMapLoader(modelEntry, loaders);
                } else if ((modelEntry.getModelClass() != null && isModelClassIncluded(modelEntry.getModelClass())) && !Arrays.asList(modelEntry.getExclude()).contains(APIVIEWER_FILE_TYPE.name())) {
                    try {
                        JsonNode modelDefinition;
                        // A predefined definition is preferred unless it serializes to exactly
                        // "{}". For example, items holding an empty object for this file type fall
                        // through to schema generation, as does a missing key.
                        if (modelEntry.getItems() != null && modelEntry.getItems().get(APIVIEWER_FILE_TYPE.toString()) != null &&
                                !(new ObjectMapper().writeValueAsString(modelEntry.getItems().get(APIVIEWER_FILE_TYPE.toString()))).equals("{}")) {
                            modelDefinition = modelEntry.getItems()
                                    .get(APIVIEWER_FILE_TYPE.toString());
                        } else {
                            modelJsonSchemaGenerator.generate(modelEntry.getModelClass());
                            modelDefinition = modelJsonSchemaGenerator.getSchema();
                        }

                        ObjectLoader modelWrapperMapLoader = new ObjectLoader();

                        modelWrapperMapLoader.set("$MODEL_NAME$", modelEntry.getModelClassSimpleName(), new DirectLoader(modelDefinition));
                        loaders.add(modelWrapperMapLoader);


                    } catch (IOException | IntrospectionException e) {
                        e.printStackTrace();
                        throw new GenerateModelSchemaFailureException(e.getMessage());
                    }

                    // Added after the model entry, so each wrapper directly follows its model in
                    // the loader order.
                    addModelWrapperMapLoader(modelEntry, loaders);
                } else {
                    skippedModelEntries.add(modelEntry);
                }
            }
            // Every skipped entry has a non-null model class, since class-less entries always take
            // the first branch, so mapping through Class::getSimpleName does not see null.
            LOGGER.info(String.format("Skipped Models: [%s]", StringUtils.join(skippedModelEntries.stream().map(ModelEntry::getModelClass).map(Class::getSimpleName).collect(Collectors.toList()), ", ")));
            return loaders.iterator();
        }

        /**
         * A wrapper is emitted only for entries that have an HTTP operation and whose postscripts
         * do not contain "NoWrapper"; its name is the simple name plus "Wrapper".
         */
        private static void addModelWrapperMapLoader(final ModelEntry modelEntry, final List<JsonNodeLoader> loaders) {
            // non-persisted models do not get wrapper model
            if (modelEntry.isHasHttpOperation() && !Arrays.asList(modelEntry.getPostscripts()).contains("NoWrapper")) {
                ObjectLoader modelWrapperMapLoader = new ObjectLoader();
                modelWrapperMapLoader.set("$MODEL_NAME$", modelEntry.getModelClassSimpleName() + "Wrapper", new DirectLoader(generateModelWrapper(modelEntry.getModelClassSimpleName())));
                loaders.add(modelWrapperMapLoader);
            }
        }

        /**
         * Builds an allOf that combines the model with the shared links definition. For "Foo" the
         * result is
         * {"allOf":[{"$ref":"#/definitions/Foo"},{"$ref":"#/definitions/LinksWrapper"}]}.
         */
        private static JsonNode generateModelWrapper(String modelSimpleName) {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode modelRefNode = mapper.createObjectNode();
            modelRefNode.set("$ref", new TextNode("#/definitions/" + modelSimpleName));

            ObjectNode linksRefNode = mapper.createObjectNode();
            linksRefNode.set("$ref", new TextNode("#/definitions/LinksWrapper"));

            ArrayNode allOfNode = mapper.createArrayNode();
            allOfNode.add(modelRefNode);
            allOfNode.add(linksRefNode);

            ObjectNode modelWrapperNode = mapper.createObjectNode();
            modelWrapperNode.set("allOf", allOfNode);
            return modelWrapperNode;
        }
    }

    /**
     * Renders the top-level tags array from the distinct tags of all non-excluded path entries, in
     * sorted order.
     */
    static class TagArrayLoader extends IterableArrayLoader {
        private ApiViewerInfo apiviewerInfo;
        private ApiviewerFileType apiviewerFileType;

        public TagArrayLoader(ApiViewerInfo
                                      apiviewerInfo, ApiviewerFileType apiviewerFileType) {
            this.apiviewerInfo = apiviewerInfo;
            this.apiviewerFileType = apiviewerFileType;
        }

        @Nonnull
        @Override
        public Iterator<JsonNodeLoader> iterator() {
            // Loop through all path items to retrieve the definitions tags
            Set<String> tags = new HashSet<>();

            for (PathEntry pathEntry : apiviewerInfo
                    .getPathEntryMap().values()) {

                // Same filter as PathMapLoader, but without the includeExcludedPaths override, so
                // tags of excluded paths are left out even when those paths are documented.
                if (pathEntry.getItems() == null || Arrays.asList(pathEntry.getExclude()).contains(APIVIEWER_FILE_TYPE.name())) {
                    continue;
                }
                // Collect the annotation tags
                if (pathEntry.getTags() != null && pathEntry.getTags().length > 0) {
                    tags.addAll(Arrays.asList(pathEntry.getTags()));
                }

                // Collect the legacy tags
                if (pathEntry.getSimpleName() != null) {
                    // The simple name is added in addition to any annotation tags, not only as a
                    // fallback.
                    tags.add(pathEntry.getSimpleName());
                }
            }

            // The HashSet removes duplicates across paths; sorting makes the output order stable,
            // using case-sensitive String order, so {"b", "A", "a"} becomes ["A", "a", "b"].
            List<String> sortedTags = new ArrayList<>(tags);
            Collections.sort(sortedTags);

            List<JsonNodeLoader> loaders = new ArrayList<>();
            for (String tag : sortedTags) {
                ObjectLoader tagLoader = new ObjectLoader();
                // Each tag becomes an object whose name field is rendered from the tag text.
                tagLoader.set("@TAG_NAME_KEY@", "name", new RegexRenderableLoader(
                        "%CONTENT%", tag));
                loaders.add(tagLoader);
            }
            return loaders.iterator();
        }
    }
/**
 *
 * Json loader for swagger paths map.
 *
 */
static class PathMapLoader extends IterableObjectLoader {

    private ApiViewerInfo apiviewerInfo;
    private ApiviewerFileType apiviewerFileType;
    /**
     * When true, entries with no items or excluded for this file type are still emitted instead of
     * skipped.
     */
    private boolean includeExcludedPaths;

    /**
     * Defaults to skipping excluded paths.
     */
    public PathMapLoader(ApiViewerInfo apiviewerInfo, ApiviewerFileType apiviewerFileType) {
        this(apiviewerInfo, apiviewerFileType, false);
    }

        public PathMapLoader(ApiViewerInfo apiviewerInfo, ApiviewerFileType apiviewerFileType,
                         boolean includeExcludedPaths) {
        this.apiviewerInfo = apiviewerInfo;
        this.apiviewerFileType = apiviewerFileType;
        this.includeExcludedPaths = includeExcludedPaths;
    }

    @Nonnull
    @Override
    public Iterator<JsonNodeLoader> iterator() {
        List<JsonNodeLoader> loaders = new ArrayList<>();
        List<PathEntry> skippedPathEntries = new ArrayList<>();

        for (PathEntry pathEntry : apiviewerInfo
                .getPathEntryMap().values()) {
            // An entry counts as excluded when it has no items or its exclude list names this file
            // type.
            if (pathEntry.getItems() == null || Arrays.asList(pathEntry.getExclude()).contains(APIVIEWER_FILE_TYPE.name())) {
                if (!includeExcludedPaths) {
                    skippedPathEntries.add(pathEntry);
                    continue;
                }
                // PathEntry is skipped but included.  Build HttpMethods so that
                // it is documented in output
                pathEntry.buildHttpMethodsIfMissing();
            }

            // Maps each HTTP method name to its details; PathMethodMapLoader iterates its fields
            // to emit one method entry each.
            JsonNode pathInfo = pathEntry.getItems().get(APIVIEWER_FILE_TYPE.toString());

            ObjectLoader pathMapLoader = new ObjectLoader();
            // Keyed by the raw path string. The per-method template is taken from the entry's
            // template under "{{@PATH_KEY@}}" and then "{{$PATH_NAME$}}", and is passed down for
            // every method of this path.
            pathMapLoader.set("$PATH_NAME$", pathEntry.getPath(), new PathMethodMapLoader(pathEntry, pathInfo,
                    apiviewerInfo.getApiEntryTemplate(pathEntry, apiviewerFileType)
                            .get("{{@PATH_KEY@}}")
                            .get("{{$PATH_NAME$}}"),
                    apiviewerInfo, apiviewerFileType));

            loaders.add(pathMapLoader);
        }
        // Only entries dropped because includeExcludedPaths is false are listed here.
        LOGGER.info(String.format("Skipped Paths: [%s]", StringUtils.join(skippedPathEntries.stream().map(PathEntry::getPath).collect(Collectors.toList()), ", ")));
        return loaders.iterator();
    }
}


    /**
     * Emits one object per HTTP method of a path, in the field order of pathInfo.
     */
    static class PathMethodMapLoader extends IterableObjectLoader {

        private PathEntry pathEntry;
        private JsonNode pathInfo;
        /**
         * Applied to every method entry through the four-argument set() call.
         */
        private JsonNodeTemplate
                annotatedTemplate;
        private ApiViewerInfo apiviewerInfo;
        private ApiviewerFileType apiviewerFileType;

        public PathMethodMapLoader(PathEntry pathEntry, JsonNode pathInfo,
                                   JsonNodeTemplate annotatedTemplate,
                                   ApiViewerInfo apiviewerInfo, ApiviewerFileType apiviewerFileType) {
            this.pathEntry = pathEntry;
            this.pathInfo = pathInfo;
            this.annotatedTemplate = annotatedTemplate;
            this.apiviewerInfo = apiviewerInfo;
            this.apiviewerFileType = apiviewerFileType;
        }

        @Nonnull
        @Override
        public Iterator<JsonNodeLoader> iterator() {
            List<JsonNodeLoader> loaders = new ArrayList<>();

            for (Iterator<Map.Entry<String, JsonNode>> it = pathInfo.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = it.next();
                // The field name, for example "get", is also what the response loader compares
                // against, so it must be lower case to match those checks.
                String httpMethod = entry.getKey();

                ObjectLoader pathMethodLoader = new ObjectLoader();
                pathMethodLoader.set("@PATH_TAG_KEY@", "tags", new PathMethodTagsArrayLoader(
                        pathEntry));
                // The boolean is converted to a JSON boolean node so it renders as true or false
                // rather than as text.
                pathMethodLoader.set("@PATH_DEPRECATED_KEY@", "deprecated", new DirectLoader(new ObjectMapper().convertValue(pathEntry.isDeprecated(),
                        JsonNode.class)));

                pathMethodLoader.set("@PATH_RESPONSE_KEY@", "responses", new PathMethodResponseMapLoader(pathEntry, httpMethod));
                // Parameters depend only on the path, so every method of one path gets the same
                // list.
                pathMethodLoader.set("@PATH_PARAMETER_KEY@", "parameters", new PathMethodParameterArrayLoader(pathEntry, httpMethod, apiviewerInfo, apiviewerFileType));

                ObjectLoader singlePathMethodLoader = new ObjectLoader();
                // Wraps the method body under its method name, rendered with the path's annotated
                // template.
                singlePathMethodLoader.set("$PATH_METHOD_NAME$", httpMethod, pathMethodLoader, annotatedTemplate);
                loaders.add(singlePathMethodLoader);
            }

            return loaders.iterator();
        }
    }

    /**
     * Gives each method the path's annotation tags, or the simple name when there are none.
     */
    static class PathMethodTagsArrayLoader extends IterableArrayLoader {

        private PathEntry pathEntry;

        public PathMethodTagsArrayLoader(PathEntry pathEntry) {
            this.pathEntry = pathEntry;
        }

        @Nonnull
        @Override
        public Iterator<JsonNodeLoader> iterator() {
            List<JsonNodeLoader> loaders = new ArrayList<>();
            if (pathEntry.getTags() != null) {
                for (String tag : pathEntry.getTags()) {
                    // Add the tag defined through the annotations
                    loaders.add(new DirectLoader(new TextNode(tag)));
                }
            }

            // Covers both a null and an empty tags array; for example, no tags and simple name
            // "Foo" yield ["Foo"].
            if (loaders.size() == 0) {
                // Add the tag defined by the legacy way (not annotation directly, but inferred at runtime)
                loaders.add(new DirectLoader(
                        new TextNode(pathEntry.getSimpleName())));
            }

            return loaders.iterator();
        }
    }

    /**
     * Builds the responses map for one method of one path.
     */
    static class PathMethodResponseMapLoader extends IterableObjectLoader {

        private PathEntry pathEntry;
        private String httpMethod;

        public PathMethodResponseMapLoader(PathEntry pathEntry, String httpMethod) {
            this.pathEntry = pathEntry;
            this.httpMethod = httpMethod;
        }

        @Nonnull
        @Override
        public Iterator<JsonNodeLoader> iterator() {
            List<JsonNodeLoader> loaders = new ArrayList<>();

            // The success response is always added first; it is an empty loader when the entry has
            // no simple name, and then no further responses are added.
            loaders.add(generateSuccessResponse());
            // For named entries: "get" on a non-list path gets 200 plus 404, "put" gets 200 plus
            // 204, "delete" gets only 204, and other methods get only 200. Comparisons are
            // case-sensitive, so "GET" would match none of them.
            if (pathEntry.getSimpleName() != null) {
                if ("get".equals(httpMethod)) {
                    if (!ApiViewerUtils.isListPath(pathEntry.getPath())) {
                        loaders.add(generateErrorResponse("404"));
                    }
                } else if ("put".equals(httpMethod)) {
                    loaders.add(generateEmptySuccessResponse());
                }
            }

            return loaders.iterator();
        }

        /**
         * A 204 response whose description is an empty string and which has no schema.
         */
        private ObjectLoader generateEmptySuccessResponse() {
            ObjectLoader responseValueLoader = new ObjectLoader();
            responseValueLoader.set("@PATH_RESPONSE_DESCRIPTION_KEY@", "description", new DirectLoader(new TextNode("")));

            ObjectLoader loader = new ObjectLoader();
            loader.set("$PATH_RESPONSE_CODE$", "204", responseValueLoader);

            return loader;
        }

        /**
         * Picks exactly one success shape, checked in order: file download, delete, list read, and
         * otherwise a single-object read or write.
         */
        private ObjectLoader generateSuccessResponse() {
            ObjectMapper mapper = new ObjectMapper();
            ObjectLoader loader = new ObjectLoader();

            if (pathEntry.getSimpleName() != null) {
                // Applies only when the resource class carries ApiFileTransfer with download()
                // true and the method is "get"; the schema is then just type "file".
                if (pathEntry.getResourceClass().isAnnotationPresent(ApiFileTransfer.class) &&
                        pathEntry.getResourceClass().getAnnotation(ApiFileTransfer.class).download() &&
                        httpMethod.equals("get")) {
                    // api file transfer download operation
                    ObjectLoader schemaLoader = new ObjectLoader();
                    schemaLoader.set("@PATH_RESPONSE_TYPE_KEY@", "type", new RegexRenderableLoader("%CONTENT%", "file"));
                    ObjectLoader responseLoader = new ObjectLoader();
                    responseLoader.set("@PATH_RESPONSE_DESCRIPTION_KEY@", "description", new RegexRenderableLoader("%CONTENT%", ""));
                    responseLoader.set("@PATH_RESPONSE_SCHEMA_KEY@", "schema", schemaLoader);
                    loader.set("$PATH_RESPONSE_CODE$", "200", responseLoader);
                } else if ("delete".equals(httpMethod)) {
                    ObjectLoader responseLoader = new ObjectLoader();
                    responseLoader.set("@PATH_RESPONSE_DESCRIPTION_KEY@", "description", new RegexRenderableLoader("%CONTENT%", ""));
                    loader.set("$PATH_RESPONSE_CODE$", "204", responseLoader);
                } else if ("get".equals(httpMethod) && ApiViewerUtils.isListPath(pathEntry.getPath())) {
                    // Describes a list page: an items array of wrapper references and a paging
                    // reference. For simple name "Foo" the schema title is "FooList" and the items
                    // refer to "FooWrapper".
                    ObjectLoader items2loader = new ObjectLoader();
                    items2loader.set("@PATH_RESPONSE_PROPERTY_ITEMS_ITEMS_REF_KEY@", "$ref", new RegexRenderableLoader("%CONTENT%", pathEntry.getSimpleName() + "Wrapper"));
                    ObjectLoader pagingLoader = new ObjectLoader();
                    pagingLoader.set("@PATH_RESPONSE_PROPERTY_ITEMS_ITEMS_REF_KEY@", "$ref", new RegexRenderableLoader("%CONTENT%", ""));

                    ObjectLoader itemsLoader = new ObjectLoader();
                    itemsLoader.set("@PATH_RESPONSE_PROPERTY_ITEMS_TYPE_KEY@", "type", new RegexRenderableLoader("%CONTENT%", "array"));
                    itemsLoader.set("@PATH_RESPONSE_PROPERTY_ITEMS_ITEMS_KEY@", "items", items2loader);

                    ObjectLoader propertyLoader = new ObjectLoader();
                    propertyLoader.set("@PATH_RESPONSE_PROPERTY_ITEMS_KEY@", "items", itemsLoader);
                    propertyLoader.set("@PATH_RESPONSE_PROPERTY_PAGING_KEY@", "paging", pagingLoader);

                    ObjectLoader schemaLoader = new ObjectLoader();
                    schemaLoader.set("@PATH_RESPONSE_TITLE_KEY@", "title", new RegexRenderableLoader("%CONTENT%", pathEntry.getSimpleName() + "List"));
                    schemaLoader.set("@PATH_RESPONSE_TYPE_KEY@", "type", new RegexRenderableLoader("%CONTENT%", "object"));
                    schemaLoader.set("@PATH_RESPONSE_PROPERTY_KEY@", "properties", propertyLoader);
                    // Converting the String array yields the JSON array ["items", "paging"].
                    schemaLoader.set("@PATH_RESPONSE_REQUIRED_KEY@", "required", new DirectLoader(mapper.convertValue(new String[]{"items", "paging"},
                            JsonNode.class)));

                    ObjectLoader responseLoader = new ObjectLoader();
                    responseLoader.set("@PATH_RESPONSE_DESCRIPTION_KEY@", "description", new RegexRenderableLoader("%CONTENT%", ""));
                    responseLoader.set("@PATH_RESPONSE_SCHEMA_KEY@", "schema", schemaLoader);
                    loader.set("$PATH_RESPONSE_CODE$", "200", responseLoader);
                } else {
                    ObjectLoader schemaLoader = new ObjectLoader();
                    // The "Wrapper" suffix matches the wrapper definitions emitted by
                    // ModelMapLoader.addModelWrapperMapLoader.
                    schemaLoader.set("@PATH_RESPONSE_REF_KEY@", "$ref", new RegexRenderableLoader("%CONTENT%", pathEntry.getSimpleName() + "Wrapper"));

                    ObjectLoader responseLoader = new ObjectLoader();
                    responseLoader.set("@PATH_RESPONSE_DESCRIPTION_KEY@", "description", new RegexRenderableLoader("%CONTENT%", ""));
                    responseLoader.set("@PATH_RESPONSE_SCHEMA_KEY@", "schema", schemaLoader);

                    loader.set("$PATH_RESPONSE_CODE$", "200", responseLoader);
                }
            }
            return loader;
        }

        /**
         * Builds an error response whose schema refers to ErrorWrapper, keyed by the given status
         * code; in this class it is called only with "404".
         */
        private ObjectLoader generateErrorResponse(String httpErrorCode) {
            ObjectLoader schemaLoader = new ObjectLoader();
            schemaLoader.set("@PATH_RESPONSE_REF_KEY@", "$ref", new RegexRenderableLoader("%CONTENT%", "ErrorWrapper"));

            ObjectLoader responseValueLoader = new ObjectLoader();
            responseValueLoader.set("@PATH_RESPONSE_DESCRIPTION_KEY@", "description", new RegexRenderableLoader("%CONTENT%", ""));
            responseValueLoader.set("@PATH_RESPONSE_SCHEMA_KEY@", "schema", schemaLoader);

            ObjectLoader loader = new ObjectLoader();
            loader.set("$PATH_RESPONSE_CODE$", httpErrorCode, responseValueLoader);

            return loader;
        }
    }

    /**
     * Derives path parameters from the braces in the path alone, each typed as a required string
     * in "path".
     */
    static class PathMethodParameterArrayLoader extends IterableArrayLoader {

        private PathEntry pathEntry;
        private String httpMethod;
        private ApiViewerInfo apiviewerInfo;
        private ApiviewerFileType apiviewerFileType;

        public PathMethodParameterArrayLoader(PathEntry pathEntry, String httpMethod,
                                              ApiViewerInfo apiviewerInfo, ApiviewerFileType apiviewerFileType) {
            this.pathEntry = pathEntry;
            this.httpMethod = httpMethod;
            this.apiviewerInfo = apiviewerInfo;
            this.apiviewerFileType = apiviewerFileType;
        }

        @Nonnull
        @Override
        public Iterator<JsonNodeLoader> iterator() {
            ObjectMapper mapper = new ObjectMapper();

            List<JsonNodeLoader> loaders = new ArrayList<>();

            // The reluctant ".+?" stops at the first closing brace, so "/a/{x}/b/{y}" yields "x"
            // and "y" rather than "x}/b/{y"; empty braces "{}" never match because at least one
            // character is required.
            Pattern keyPattern = Pattern.compile("\\{(.+?)\\}");
            Matcher matcher = keyPattern.matcher(pathEntry.getPath());
            while (matcher.find()) {
                String param = matcher.group(1);
                ObjectLoader loader = new ObjectLoader();
                loader.set("@PATH_PARAMETER_NAME_KEY@", "name", new DirectLoader(new TextNode(param)));
                loader.set("@PATH_PARAMETER_IN_KEY@", "in", new DirectLoader(new TextNode("path")));
                // Converted to a JSON boolean node, so required renders as true rather than
                // "true".
                loader.set("@PATH_PARAMETER_REQUIRED_KEY@", "required", new DirectLoader(mapper.convertValue(true, JsonNode.class)));
                loader.set("@PATH_PARAMETER_TYPE_KEY@", "type", new DirectLoader(new TextNode("string")));

                loaders.add(loader);
            }

            return loaders.iterator();
        }
    }

    /**
     * Adds the settings checks and ApiViewerInfo preparation on top of the shared builder fields.
     */
    public static class Builder extends AbstractSwaggerGenerator.Builder<Builder> {

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SwaggerApiSpecGenerator build() throws Exception {
            // Settings are mandatory because they drive ApiViewerInfo generation.
            if (settings == null) {
                throw new ApiViewerException("Settings cannot be null");
            }
            // A supplied ApiViewerInfo is reused only if its settings equal the builder's
            // settings; otherwise it is regenerated so the two stay consistent.
            if (apiViewerInfo == null || !settings.equals(apiViewerInfo.getSettings())){
                apiViewerInfo = ApiViewerUtils.generateApiViewerInfo(settings);
            }
            return new SwaggerApiSpecGenerator(this);
        }
    }

    public static void main(String[] args) {

        // Each output entry describes one file to generate, with its own output path, locale,
        // settings file and flag.
        List<AbstractSwaggerGenerator.OutputEntry> outputEntryList = handleCliArguments(args);

        try {
            // Counts entries from 1 so the log numbering matches the order they were given.
            int index = 0;
            for (AbstractSwaggerGenerator.OutputEntry outputEntry : outputEntryList) {
                ++index;
                // Same default as the constructor, resolved here so the log can report it.
                String outputFilePath = outputEntry.outputFilePath != null ? outputEntry.outputFilePath : Paths.get(DEFAULT_OUTPUT_DIRECTORY_PATH, DEFAULT_OUTPUT_FILE_NAME).toString();
                // The default locale is turned into a string here and parsed again by the
                // constructor.
                String locale = outputEntry.locale != null ? outputEntry.locale : DEFAULT_LOCALE.toString();
                // No default exists for the settings path; a null value makes new File(null) throw
                // NullPointerException, which ends the run through the catch block.
                String settingsFilePath = outputEntry.settingsFilePath;
                boolean includeExcludedPaths = outputEntry.includeExcludedPaths;

                LOGGER.info(String.format("Generating API Specification (%d) ...", index));
                LOGGER.info(String.format("  - output: '%s'%s", outputFilePath, (outputEntry.outputFilePath == null ? " (set to default)" : "")));
                LOGGER.info(String.format("  - locale: '%s'%s", locale, (outputEntry.locale == null ? " (set to default)" : "")));
                LOGGER.info(String.format("  - settings: '%s'", settingsFilePath));
                LOGGER.info(String.format("  - include excluded paths: '%b'", includeExcludedPaths));

                // Settings are read from a JSON file through Jackson data binding.
                Settings settings = new ObjectMapper().readValue(new File(settingsFilePath), Settings.class);

                SwaggerApiSpecGenerator.Builder builder = new SwaggerApiSpecGenerator.Builder()
                        .withOutputFilePath(outputFilePath)
                        .withLocale(locale)
                        .withSettings(settings)
                        .withIncludeExcludedPaths(includeExcludedPaths);

                // build() may regenerate ApiViewerInfo from these settings before the generator is
                // created.
                SwaggerApiSpecGenerator generator = builder.build();
                generator.generate();
            }
        } catch (Exception e) {
            // Any failure stops the remaining entries and exits with status 1, so outputs
            // generated earlier in the same run stay on disk.
            e.printStackTrace();
            System.exit(1);
        }
    }
}
