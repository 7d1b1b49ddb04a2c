/*
 * Generates a Swagger JSON document by rendering the SWAGGER_DOC master template for one locale
 * through a tree of loaders. generate() makes sure the output directory exists, opens a UTF-8
 * JsonGenerator on the output file unless one was supplied, and calls populateTemplate.
 * populateTemplate binds the model and path placeholders to ModelMapLoader and PathMapLoader.
 * ModelMapLoader expands into per-model PropertyMapLoaders, and PathMapLoader into per-method
 * PathMethodMapLoaders and ParameterArrayLoaders; the rendered tree is then written raw. Builder
 * regenerates the ApiViewerInfo from Settings when it is absent or built from different settings,
 * and main runs one build-and-generate per command-line entry.
 */
package com.cisco.ngfw.onbox.apiviewer;

import com.cisco.ngfw.onbox.annotations.AnnotationUtils;
import com.cisco.ngfw.onbox.apiviewer.components.ApiViewerInfo;
import com.cisco.ngfw.onbox.apiviewer.components.ModelEntry;
import com.cisco.ngfw.onbox.apiviewer.components.PathEntry;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.Settings;
import com.cisco.ngfw.onbox.apiviewer.exceptions.ApiViewerException;
import com.cisco.ngfw.onbox.apiviewer.jsonloaders.IterableArrayLoader;
import com.cisco.ngfw.onbox.apiviewer.jsonloaders.IterableObjectLoader;
import com.cisco.ngfw.onbox.apiviewer.jsonloaders.JsonNodeLoader;
import com.cisco.ngfw.onbox.apiviewer.jsonloaders.ObjectLoader;
import com.cisco.ngfw.onbox.apiviewer.jsonloaders.RegexRenderableLoader;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A swagger document(a.k.a. swagger.json) generator.
 *
 * The master template for <code>SWAGGER_DOC</code> is rendered into the output JSON document.
 *
 */
public class SwaggerDocGenerator extends AbstractSwaggerGenerator {

    private static final Logger LOGGER = Logger.getLogger(SwaggerDocGenerator.class);

    /**
     * Every loader here selects its section of templates and entry info by this type: toString()
     * is the JSON key into the template and info nodes, and name() is matched against each entry's
     * exclude list.
     */
    static final ApiviewerFileType APIVIEWER_FILE_TYPE = ApiviewerFileType.SWAGGER_DOC;
    /**
     * main uses these two defaults when an entry gives no output path, producing
     * DEFAULT_OUTPUT_FILE_NAME in the working directory.
     */
    static final String DEFAULT_OUTPUT_FILE_NAME = APIVIEWER_FILE_TYPE.getOutputFileName();
    static final String DEFAULT_OUTPUT_DIRECTORY_PATH = ".";

    /**
     * When still null at generate() time, one is created on the output file; a generator given to
     * the constructor is used as it is, and generate() closes it either way.
     */
    protected JsonGenerator jsonGenerator;

    /**
     * Create an instance of a SwaggerDocGenerator with the given arguments
     *
     * @param outputFilePath Output json file
     * @param locale Locale
     * @param jsonGenerator JsonGenerator to generate the json content
     * @param apiViewerInfo ApiViewerInfo instance containing content information
     */
    public SwaggerDocGenerator(String outputFilePath, String locale, JsonGenerator jsonGenerator,
                               @Nonnull ApiViewerInfo apiViewerInfo) {
        this.outputFilePath = outputFilePath;
        // A null locale string falls back to DEFAULT_LOCALE; otherwise LocaleUtils parses forms
        // such as "en_US" and throws IllegalArgumentException on a malformed string.
        this.locale = locale != null ? LocaleUtils.toLocale(locale) : DEFAULT_LOCALE;
        this.jsonGenerator = jsonGenerator;
        this.apiViewerInfo = apiViewerInfo;
    }

    public SwaggerDocGenerator(Builder builder) {
        // Copies the builder's fields as they stand, so Builder.build() must have settled
        // apiViewerInfo first.
        this(builder.outputFilePath, builder.locale, builder.jsonGenerator, builder.apiViewerInfo);
    }

    @Override
    public void generate() throws Exception {
        JsonFactory jsonFactory = new JsonFactory();

        File outputFile = new File(outputFilePath);
        File outputDirectory = outputFile.getParentFile();

        // getParentFile() is null when the path has no directory part, for example "swagger.json",
        // and the file then goes to the working directory.
        if (outputDirectory != null && !outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }

        if (jsonGenerator == null) {
            jsonGenerator = jsonFactory.createGenerator(outputFile, JsonEncoding.UTF8);
        }
        populateTemplate(this.apiViewerInfo);
        // Closing flushes the raw JSON written by populateTemplate to the output.
        jsonGenerator.close();
    }

    protected void populateTemplate(ApiViewerInfo apiviewerInfo) throws Exception {
        // The locale becomes the string key that selects the language section in every template
        // and info node below.
        String localeString = ApiViewerUtils.getLocaleString(locale);
        ObjectLoader rootLoader = new ObjectLoader();

        // Each set pairs a template placeholder with the Swagger field it fills ("definitions",
        // "paths") and the loader that produces its content.
        rootLoader.set("@MODEL_KEY@", "definitions", new ModelMapLoader(apiviewerInfo, localeString, APIVIEWER_FILE_TYPE));
        rootLoader.set("@PATH_KEY@", "paths", new PathMapLoader(apiviewerInfo, localeString, APIVIEWER_FILE_TYPE));

        // Render template
        JsonNode docMasterTemplate = apiviewerInfo.getMasterTemplateMap().get(APIVIEWER_FILE_TYPE);
        // The template is reached in three steps: the master map by file type, then the node under
        // the file type's string, then the node for the locale string.
        JsonNode docNode = rootLoader.render(docMasterTemplate.get(APIVIEWER_FILE_TYPE.toString()).get(localeString));

        // The rendered tree is serialized with a fresh ObjectMapper and written verbatim as one
        // raw value.
        jsonGenerator.writeRawValue(new ObjectMapper().writeValueAsString(docNode));
    }

    /**
     * Checks if the swagger definitions(Enumeration or model POJO) for the given model class is included in apiviewer
     * document
     *
     * @param modelClass A model class loaded by the scanner
     * @return true if the model class is included, otherwise return false
     */
    static boolean isModelClassIncluded(Class<?> modelClass) {
        // The checks run in order, so an explicit exclusion for SWAGGER_DOC beats an explicit
        // inclusion; with neither, only concrete non-enum classes pass, which means an enum
        // appears only when explicitly included.
        if (AnnotationUtils.isExplicitExcluded(modelClass, APIVIEWER_FILE_TYPE)) {
            return false;
        }
        if (AnnotationUtils.isExplicitIncluded(modelClass)) {
            return true;
        }
        if (!Enum.class.isAssignableFrom(modelClass) && ApiViewerUtils.isConcreteClass(modelClass)) {
            return true;
        }

        return false;
    }

    /**
     * Model Loader
     */
    static class ModelMapLoader extends IterableObjectLoader {
        /**
         * Set once at construction and read on each iterator() call.
         */
        ApiViewerInfo apiviewerInfo;
        String locale;
        ApiviewerFileType apiviewerFileType;

        ModelMapLoader(ApiViewerInfo apiviewerInfo, String locale, ApiviewerFileType apiviewerFileType) {
            this.apiviewerInfo = apiviewerInfo;
            this.locale = locale;
            this.apiviewerFileType = apiviewerFileType;
        }

        /**
         * Recursively create model items by merging inheriting class properties
         *
         * @param modelEntry          The declaration item of model
         * @param apiviewerInfo       The info needed by creation
         * @return A JsonNode containing merged properties
         */
        static JsonNode loadRecursiveModelInfo(ModelEntry modelEntry, ApiViewerInfo apiviewerInfo) {
            // Ends the recursion when a superclass has no entry in the model map.
            if (modelEntry == null) {
                return null;
            }

            JsonNode parentModelInfoNode;
            // An entry without a model class has no superclass chain, so its items are merged with
            // nothing.
            if (modelEntry.getModelClass() != null) {
                // Parents are found by superclass simple name, the same key the model map uses.
                // For B extends A, where both have entries, B's items are merged with A's result,
                // which in turn is A's items merged with those of A's superclass, if that has an
                // entry.
                ModelEntry parentModelEntry = apiviewerInfo.getModelEntryMap().get(modelEntry.getModelClass().getSuperclass().getSimpleName());
                parentModelInfoNode = loadRecursiveModelInfo(parentModelEntry, apiviewerInfo);
            } else {
                parentModelInfoNode = null;
            }

            return ApiViewerUtils.mergeRecursiveJsonNodes(modelEntry.getItems(), parentModelInfoNode);
        }

        @Nonnull
        @Override
        public Iterator<JsonNodeLoader> iterator() {
            // The loader list is rebuilt on every iterator() call from the current model map.
            List<JsonNodeLoader> loaders = new ArrayList<>();
            List<ModelEntry> skippedModelEntries = new ArrayList<>();

            for (ModelEntry modelEntry : apiviewerInfo.getModelEntryMap().values()) {
                // An entry with a class is skipped when isModelClassIncluded rejects it. Any
                // entry, with or without a class, is also skipped when its exclude list names
                // SWAGGER_DOC.
                if ((modelEntry.getModelClass() != null &&
                        !isModelClassIncluded(modelEntry.getModelClass()))
                        /* Also we will remove models with exclusive tag from doc*/
                        || Arrays.asList(modelEntry.getExclude()).contains(APIVIEWER_FILE_TYPE.name())) {
                    skippedModelEntries.add(modelEntry);
                    continue;
                }

                /* Merge information of the model with information from base class */
                JsonNode modelInfo = loadRecursiveModelInfo(modelEntry, apiviewerInfo);
                // The merged node is written back into the shared entry, so anything that reads
                // this entry later sees the merged properties rather than the entry's own.
                modelEntry.setItems(modelInfo);

                // An entry whose merged info is null produces no definition and is not counted as
                // skipped.
                if (modelInfo != null) {
                    // Only the SWAGGER_DOC section for the current locale feeds this model's
                    // description and properties.
                    JsonNode modelDocInfo = modelInfo.get(APIVIEWER_FILE_TYPE.toString()).get(locale);

                    ObjectLoader singleModelLoader = new ObjectLoader();
                    // A JSON null description is passed to the loader as a Java null instead of
                    // the text "null".
                    singleModelLoader.set("@MODEL_DESCRIPTION_KEY@", "description",
                            new RegexRenderableLoader("%CONTENT%",
                                    modelDocInfo.get("@MODEL_DESCRIPTION_KEY@") instanceof NullNode ? null :
                                            modelDocInfo.get("@MODEL_DESCRIPTION_KEY@").asText()));
                    singleModelLoader.set("@MODEL_PROPERTY_KEY@", "properties",
                            new PropertyMapLoader(modelEntry.getModelClass(), modelDocInfo.get("@MODEL_PROPERTY_KEY@")));

                    ObjectLoader modelMapLoader = new ObjectLoader();
                    // The definition is keyed by the entry's simple name and rendered with the
                    // "{{@MODEL_KEY@}}" part of that entry's own template for the locale.
                    modelMapLoader.set("$MODEL_NAME$",
                            modelEntry.getModelClassSimpleName(), singleModelLoader,
                            apiviewerInfo.getApiEntryTemplate(modelEntry, apiviewerFileType).get(locale).get("{{@MODEL_KEY@}}")
                    );

                    loaders.add(modelMapLoader);
                }
            }
            // Skipped entries are logged by class simple name. An entry with a null model class is
            // logged by the entry's own simple name.
            LOGGER.info(String.format("Skipped Models: [%s]", StringUtils.join(
                    skippedModelEntries.stream().map(entry -> entry.getModelClass() != null ?
                            entry.getModelClass().getSimpleName() : entry.getModelClassSimpleName())
                            .collect(Collectors.toList()), ", ")));

            return loaders.iterator();
        }
    }

    /**
     * Loads the properties of a single model
     */
    static class PropertyMapLoader extends IterableObjectLoader {
        Class<?> modelClass;
        JsonNode modelInfo;

        PropertyMapLoader(@Nullable Class<?> modelClass, JsonNode modelInfo) {
            this.modelClass = modelClass;
            this.modelInfo = modelInfo;
        }

        @Nonnull
        @Override
        public Iterator<JsonNodeLoader> iterator() {
            List<JsonNodeLoader> loaders = new ArrayList<>();

            // Each field of the property node becomes one property: the key is its name and the
            // value's text its content. For example, {"id": "Unique id"} yields a property "id"
            // with content "Unique id".
            Iterator<Map.Entry<String, JsonNode>> it = modelInfo.fields();

            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();

                ObjectLoader propertyArrayLoader = new ObjectLoader();
                // As with descriptions, a JSON null value becomes a Java null content rather than
                // the text "null".
                propertyArrayLoader.set("$PROPERTY_NAME$", entry.getKey(),
                        new RegexRenderableLoader("%CONTENT%",
                                entry.getValue() instanceof NullNode ? null : entry.getValue().asText()));

                loaders.add(propertyArrayLoader);
            }

            return loaders.iterator();
        }
    }

    static class PathMapLoader extends IterableObjectLoader {
        /**
         * Set once at construction and read on each iterator() call.
         */
        ApiViewerInfo apiviewerInfo;
        String locale;
        ApiviewerFileType apiviewerFileType;

        PathMapLoader(ApiViewerInfo apiviewerInfo, String locale, ApiviewerFileType apiviewerFileType) {
            this.apiviewerInfo = apiviewerInfo;
            this.locale = locale;
            this.apiviewerFileType = apiviewerFileType;
        }

        @Nonnull
        @Override
        public Iterator<JsonNodeLoader> iterator() {
            List<JsonNodeLoader> loaders = new ArrayList<>();
            List<PathEntry> skippedPathEntries = new ArrayList<>();

            for (PathEntry pathEntry : apiviewerInfo.getPathEntryMap().values()) {
                // Entries with no items have nothing to render and are skipped, as are entries
                // whose exclude list names SWAGGER_DOC; both kinds are logged below by path.
                if (pathEntry.getItems() == null) {
                    skippedPathEntries.add(pathEntry);
                    continue;
                }
                else if (Arrays.asList(pathEntry.getExclude()).contains(APIVIEWER_FILE_TYPE.name())) {
                    skippedPathEntries.add(pathEntry);
                    continue;
                }

                // The locale's SWAGGER_DOC section of a path holds one field per method, and
                // PathMethodMapLoader turns each field into one method entry.
                JsonNode pathInfo = pathEntry.getItems().get(APIVIEWER_FILE_TYPE.toString()).get(locale);

                ObjectLoader pathMapLoader = new ObjectLoader();
                // The path string becomes the key, rendered with the "{{@PATH_KEY@}}" part of the
                // entry's template for the locale.
                pathMapLoader.set("$PATH_NAME$",
                        pathEntry.getPath(),
                        new PathMethodMapLoader(pathEntry, pathInfo),
                        apiviewerInfo.getApiEntryTemplate(pathEntry, apiviewerFileType).get(locale).get("{{@PATH_KEY@}}")
                );
                loaders.add(pathMapLoader);
            }

            LOGGER.info(String.format("Skipped Paths: [%s]", StringUtils.join(
                    skippedPathEntries.stream().map(PathEntry::getPath).collect(Collectors.toList()), ", ")));

            return loaders.iterator();
        }
    }

    static class PathMethodMapLoader extends IterableObjectLoader {
        final PathEntry pathEntry;
        JsonNode pathInfo;

        PathMethodMapLoader(PathEntry pathEntry, JsonNode pathInfo) {
            this.pathEntry = pathEntry;
            this.pathInfo = pathInfo;
        }

        @Nonnull
        @Override
        public Iterator<JsonNodeLoader> iterator() {
            List<JsonNodeLoader> loaders = new ArrayList<>();

            // Each field of pathInfo is one method: the field name is the method key and the value
            // holds its summary, description and parameters.
            Iterator<Map.Entry<String, JsonNode>> it = pathInfo.fields();

            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();

                ObjectLoader pathMethodMapLoader = new ObjectLoader();
                // A JSON null summary or description becomes a Java null content, the same rule
                // the model loaders apply.
                pathMethodMapLoader.set("@PATH_SUMMARY_KEY@", "summary",
                        new RegexRenderableLoader("%CONTENT%",
                                entry.getValue().get("summary") instanceof NullNode ? null : entry.getValue().get("summary").asText()));
                pathMethodMapLoader.set("@PATH_DESCRIPTION_KEY@", "description",
                        new RegexRenderableLoader("%CONTENT%",
                                entry.getValue().get("description") instanceof NullNode ? null : entry.getValue().get("description").asText()));
                // A missing "parameters" field yields a null array, which ParameterArrayLoader
                // turns into an empty list; when the field is present, the cast expects a JSON
                // array.
                pathMethodMapLoader.set("@PATH_PARAMETER_KEY@", "parameters",
                        new ParameterArrayLoader(
                                entry.getValue().get("parameters") == null ? null :
                                        (ArrayNode) entry.getValue().get("parameters")));

                ObjectLoader singlePathLoader = new ObjectLoader();
                // The method's summary, description and parameters are nested under the method
                // name, inside the path's object.
                singlePathLoader.set("$PATH_METHOD_NAME$", entry.getKey(), pathMethodMapLoader);

                loaders.add(singlePathLoader);

            }

            return loaders.iterator();
        }
    }

    static class ParameterArrayLoader extends IterableArrayLoader {
        ArrayNode pathMethodParameterInfo;

        ParameterArrayLoader(ArrayNode pathMethodParameterInfo) {
            this.pathMethodParameterInfo = pathMethodParameterInfo;
        }

        @Nonnull
        @Override
        public Iterator<JsonNodeLoader> iterator() {
            List<JsonNodeLoader> loaders = new ArrayList<>();

            // A null array contributes no parameters, covering methods whose info has no
            // "parameters" field.
            if(pathMethodParameterInfo != null) {
                Iterator<JsonNode> parameterIterator = pathMethodParameterInfo.elements();
                while (parameterIterator.hasNext()) {
                    JsonNode parameterNode = parameterIterator.next();
                    ObjectLoader loader = new ObjectLoader();

                    // Each parameter element is read for its "name" and "description" fields, and
                    // their text becomes the content of the matching placeholders.
                    loader.set("@PATH_PARAMETER_NAME_KEY@", "name",
                            new RegexRenderableLoader("%CONTENT%", parameterNode.get("name").asText()));
                    loader.set("@PATH_PARAMETER_DESCRIPTION_KEY@", "description",
                            new RegexRenderableLoader("%CONTENT%", parameterNode.get("description").asText()));

                    loaders.add(loader);
                }
            }

            return loaders.iterator();
        }
    }

    /**
     * A swagger document generator builder that will extend the {@link AbstractSwaggerGenerator.Builder} builder pattern
     *
     * The Builder also supports build of other attributes like outputFilePath, locale etc
     */
    public static class Builder extends AbstractSwaggerGenerator.Builder<Builder> {
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SwaggerDocGenerator build() throws Exception {
            // Settings are required. A supplied ApiViewerInfo is reused only when its settings
            // equal the builder's; otherwise it is regenerated from the settings, so the generator
            // never renders info built from different settings.
            if (settings == null) {
                throw new ApiViewerException("Settings cannot be null");
            }
            else if (apiViewerInfo == null || !settings.equals(apiViewerInfo.getSettings())) {
                apiViewerInfo = ApiViewerUtils.generateApiViewerInfo(settings);
            }
            return new SwaggerDocGenerator(this);
        }
    }

    /*
     * The following main() is for using the class in standalone mode. The output file is API-document will be in local
     * directory, and a default language will be used if user doesn't specify
     */
    public static void main(String[] args) {
        // Each entry parsed from the arguments yields one separate document, with its own output
        // path, locale and settings file.
        List<OutputEntry> outputEntryList = handleCliArguments(args);

        try {
            // A counter starting at 1, used only to number the progress messages.
            int index = 0;
            for (OutputEntry outputEntry : outputEntryList) {
                ++index;

                String outputFilePath =
                        outputEntry.outputFilePath != null ? outputEntry.outputFilePath :
                                Paths.get(DEFAULT_OUTPUT_DIRECTORY_PATH, DEFAULT_OUTPUT_FILE_NAME).toString();

                // An entry without a locale uses DEFAULT_LOCALE's string form, which the
                // constructor parses back into a Locale.
                String locale = outputEntry.locale != null ? outputEntry.locale : DEFAULT_LOCALE.toString();
                String settingsFilePath = outputEntry.settingsFilePath;

                LOGGER.info(String.format("Generating API Document (%d) ...", index));
                LOGGER.info(String.format("  - output: '%s'%s", outputFilePath,
                        outputEntry.outputFilePath != null ? "" : " (set to default)"));
                LOGGER.info(String.format("  - locale: '%s'%s", locale, outputEntry.locale != null ? "" : " (set to default)"));
                LOGGER.info(String.format("  - settings: '%s'", settingsFilePath));

                // With no settings file, settings stay null and build() throws ApiViewerException,
                // which the catch below turns into exit status 1.
                Settings settings = outputEntry.settingsFilePath != null ?
                        new ObjectMapper().readValue(new File(outputEntry.settingsFilePath), Settings.class) : null;

                Builder swaggerDocGeneratorBuilder = new Builder()
                        .withOutputFilePath(outputFilePath)
                        .withLocale(locale)
                        .withSettings(settings);

                SwaggerDocGenerator swaggerDocGenerator = swaggerDocGeneratorBuilder.build();
                swaggerDocGenerator.generate();
            }
        } catch (Exception e) {
            // The first failure in any entry prints the trace and exits with status 1, so the
            // entries after it are not generated.
            e.printStackTrace();
            System.exit(1);
        }
    }
}
