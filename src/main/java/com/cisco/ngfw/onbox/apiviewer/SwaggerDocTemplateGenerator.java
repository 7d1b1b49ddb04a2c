/*
 * Creates skeleton model and path documentation JSON files under the resources directory, giving
 * every locale an empty doc section to fill in. main turns the CLI options into an InputEntry and
 * loads the Settings file, and the constructor builds an ApiViewerInfo through ApiViewerUtils;
 * generate then runs the model pass before the path pass. The model pass takes each model's
 * property names from a raw JSON schema. It then either creates a missing file or brings an
 * existing file's SWAGGER_DOC property keys into line with that schema, one locale at a time. All
 * output goes through one shared ObjectMapper and a pretty printer that puts array elements on
 * separate lines.
 */
package com.cisco.ngfw.onbox.apiviewer;

import com.cisco.ngfw.onbox.annotations.AnnotationUtils;
import com.cisco.ngfw.onbox.apiviewer.components.ApiViewerInfo;
import com.cisco.ngfw.onbox.apiviewer.components.ModelEntry;
import com.cisco.ngfw.onbox.apiviewer.components.PathEntry;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.ModelInfo;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.PathInfo;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.Settings;
import com.cisco.ngfw.onbox.apiviewer.exceptions.ApiViewerException;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SwaggerDocTemplateGenerator {
    private static final Logger LOGGER = org.apache.log4j.Logger.getLogger(SwaggerDocTemplateGenerator.class);
    private static final String RESOURCE_DIRECTORY = "src/main/resources";
    /**
     * Shared by every instance, both to build new nodes and to write files.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Every generated or updated file gets one SWAGGER_DOC entry per element, keyed by
     * ApiViewerUtils.getLocaleString.
     */
    private Locale[] locales;
    private ApiViewerInfo apiViewerInfo;

    SwaggerDocTemplateGenerator(String[] locales, ApiViewerInfo apiViewerInfo) {
        // A null array falls back to the single AbstractSwaggerGenerator.DEFAULT_LOCALE.
        // LocaleUtils.toLocale throws IllegalArgumentException for any string it cannot parse, so
        // one bad locale stops construction.
        this.locales = locales != null ? Arrays.stream(locales).map(LocaleUtils::toLocale).toArray(Locale[]::new)
                : new Locale[]{AbstractSwaggerGenerator.DEFAULT_LOCALE};
        this.apiViewerInfo = apiViewerInfo;
    }

    SwaggerDocTemplateGenerator(String[] locales, Settings settings) throws Exception {
        // Any failure while building the ApiViewerInfo from the settings propagates to the caller
        // as a checked Exception.
        this(locales, ApiViewerUtils.generateApiViewerInfo(settings));
    }

    /**
     * Process CLI parameters and returns object that contains all CLI parameters
     *
     * @param args CLI parameters.
     * @return object that contains all CLI parameters.
     */
    protected static InputEntry handleCliArguments(String[] args) {
        Options options = new Options();
        // -s takes exactly one value, the path of a JSON file that main reads into Settings.
        options.addOption(Option.builder("s").longOpt("settings.file").hasArg()
                .desc("path to apiviewer settings file").build());
        // hasArgs lets -l take several values, so "-l en_US fr_FR" yields two locales.
        options.addOption(Option.builder("l").longOpt("locale").hasArgs()
                .desc("locales").desc("locale selections").build());
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd;

        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            e.printStackTrace();
            // ApiViewerException is thrown here without a throws clause, so it is unchecked. main
            // calls this method outside its try block, so a parse failure leaves main directly
            // instead of reaching System.exit(1).
            throw new ApiViewerException(String.format("Unable to parse CLI Arguments: %s", String.join(", ", args)));
        }
        // Options that were not given become null rather than empty arrays; main and the
        // constructor read null locales as "use the default".
        String[] locales = cmd.hasOption("l") ? cmd.getOptionValues("l") : null;
        String settingFilePath = cmd.hasOption("s") ? cmd.getOptionValue("s") : null;
        return new InputEntry(locales, settingFilePath);
    }

    public static void main(String[] args) {

        InputEntry inputEntry = handleCliArguments(args);
        try {
            // The default is passed as a string because the constructor converts every entry back
            // with LocaleUtils.toLocale.
            String[] locales = inputEntry.locales != null ? inputEntry.locales : new String[]{AbstractSwaggerGenerator.DEFAULT_LOCALE.toString()};
            String settingsFilePath = inputEntry.settingsFilePath;
            LOGGER.info("Generating Model/Path JSON Files ...");
            LOGGER.info(String.format("  - locales: [%s]%s",
                    StringUtils.join(locales, ", "),
                    inputEntry.locales != null ? "" : " (set to default)"));
            LOGGER.info(String.format("  - settings: '%s'", settingsFilePath));
            // Without -s the settings stay null and are passed to
            // ApiViewerUtils.generateApiViewerInfo as null.
            Settings settings = inputEntry.settingsFilePath != null
                    ? new ObjectMapper().readValue(new File(inputEntry.settingsFilePath), Settings.class)
                    : null;
            SwaggerDocTemplateGenerator generator = new SwaggerDocTemplateGenerator(locales, settings);
            generator.generate();
        } catch (Exception e) {
            // Any failure during reading or generation ends the process with exit status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }


    /**
     * Models are handled before paths; neither pass reads what the other writes.
     */
    public void generate() {
        generateModelFiles();
        generatePathFiles();
    }

    private void generateModelFiles() {
        // One schema generator, set up with the include and exclude class patterns from settings,
        // serves every model in the loop.
        ModelJsonSchemaGenerator modelJsonSchemaGenerator =
                new ModelJsonSchemaGenerator(
                        ApiviewerFileType.SWAGGER_DOC,
                        apiViewerInfo.getSettings().getModelClassPatterns(),
                        apiViewerInfo.getSettings().getExcludedModelClassPatterns());

        for (ModelEntry modelEntry : apiViewerInfo.getModelEntryMap().values()) {
            //Skip models without a class or that are excluded.
            if (modelEntry.getModelClass() != null && isModelClassIncluded(modelEntry.getModelClass())) {
                //Generate the Json schema.
                //This will allow us to ensure the following:
                //  * All properties found in the Json schema should also exist in the Doc json
                //      * Add empty properties that do not exist and discard properties that no longer exist
                //  * If this file does not have a doc/apispec define it as empty!
                JsonNode modelJsonSchema;
                try {
                    // A model whose schema cannot be generated is reported and skipped; the
                    // remaining models are still processed.
                    modelJsonSchema = modelJsonSchemaGenerator.generateRaw(modelEntry.getModelClass());
                } catch (IOException | IntrospectionException e) {
                    e.printStackTrace();
                    continue;
                }
                // A new file is made only for non-enum models with no info file. Enums without one
                // get nothing. For a schema with properties a and b, each locale becomes
                // {"@MODEL_DESCRIPTION_KEY@": null, "@MODEL_PROPERTY_KEY@": {"a": null, "b":
                // null}}.
                if (modelEntry.getInfoFilePath() == null && !modelEntry.getModelClass().isEnum()) {
                    //Model json doesn't exist, populate doc and apispec with empty values.
                    ModelInfo modelInfo = new ModelInfo();
                    modelInfo.exclude = new String[]{};
                    modelInfo.postscripts = new String[]{};
                    modelInfo.modelName = modelEntry.getModelClassSimpleName();
                    // The values object always gets both an empty SWAGGER_APISPEC object and a
                    // SWAGGER_DOC object. Their keys are the enum constants' String.valueOf forms.
                    modelInfo.values = mapper.createObjectNode();
                    ObjectNode apiSpecNode = mapper.createObjectNode();
                    ObjectNode docNode = mapper.createObjectNode();
                    ((ObjectNode) modelInfo.values).set(String.valueOf(ApiviewerFileType.SWAGGER_APISPEC), apiSpecNode);
                    ((ObjectNode) modelInfo.values).set(String.valueOf(ApiviewerFileType.SWAGGER_DOC), docNode);

                    for (Locale locale : locales) {
                        String localeString = ApiViewerUtils.getLocaleString(locale);
                        ((ObjectNode) modelInfo.values.get(String.valueOf(ApiviewerFileType.SWAGGER_DOC))).set(localeString, mapper.createObjectNode());
                        ((ObjectNode) modelInfo.values.get(String.valueOf(ApiviewerFileType.SWAGGER_DOC)).get(localeString)).set("@MODEL_DESCRIPTION_KEY@", null);
                        ((ObjectNode) modelInfo.values.get(String.valueOf(ApiviewerFileType.SWAGGER_DOC)).get(localeString)).set("@MODEL_PROPERTY_KEY@", mapper.createObjectNode());
                        // A schema without "properties", such as one for a type with no bean
                        // properties, leaves an empty property map.
                        if (modelJsonSchema.has("properties")) {
                            Iterator<String> propertyNames = modelJsonSchema.get("properties").fieldNames();
                            while (propertyNames.hasNext()) {
                                ((ObjectNode) modelInfo.values.get(String.valueOf(ApiviewerFileType.SWAGGER_DOC)).get(localeString).get("@MODEL_PROPERTY_KEY@"))
                                        .set(propertyNames.next(), null);
                            }
                        }

                    }
                    try {
                        // The target is src/main/resources/<resources root>/models/<simple class
                        // name>.json, resolved against the working directory.
                        String newInfoFilePath = Paths.get(
                                RESOURCE_DIRECTORY,
                                apiViewerInfo.getSettings().getResourcesRootDirectory(),
                                "models",
                                modelEntry.getModelClassSimpleName() + ".json").toString();
                        File newInfoFile = new File(newInfoFilePath);
                        // createNewFile returns false when the file already exists, so this branch
                        // never overwrites an existing file. It throws IOException when the models
                        // directory is absent, and that is only printed.
                        if (newInfoFile.createNewFile()) {
                            mapper.writer(new ThePrettyPrinter()).writeValue(newInfoFile, modelInfo);
                        } else {
                            LOGGER.warn(String.format("File '%s' already exists", newInfoFile.getAbsolutePath()));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (modelEntry.getInfoFilePath() != null && modelEntry.getItems() != null) {
                    //File exists but is there anything new we need to populate?
                    for (Locale locale : locales) {
                        // Each locale is handled separately, so a file can be rewritten once for
                        // each locale that changed.
                        String localeString = ApiViewerUtils.getLocaleString(locale);
                        // The flag is reset for every locale, and the write below sees only this
                        // locale's decision.
                        boolean modified = false;
                        // A locale missing from SWAGGER_DOC gets a new node with a null
                        // description and null-valued properties. This branch sets
                        // modified, so the addition is written to disk.
                        if (!modelEntry.getItems().get(String.valueOf(ApiviewerFileType.SWAGGER_DOC)).has(localeString)) {
                            modified = true;
                            ((ObjectNode) modelEntry.getItems().get(String.valueOf(ApiviewerFileType.SWAGGER_DOC))).set(localeString, mapper.createObjectNode());

                            //Populate the model description/properties based on the json schema and existing doc json.

                            ((ObjectNode) modelEntry.getItems().get(String.valueOf(ApiviewerFileType.SWAGGER_DOC)).get(localeString)).set("@MODEL_DESCRIPTION_KEY@", null);
                            ((ObjectNode) modelEntry.getItems().get(String.valueOf(ApiviewerFileType.SWAGGER_DOC)).get(localeString)).set("@MODEL_PROPERTY_KEY@", mapper.createObjectNode());

                            if (modelJsonSchema.has("properties")) {
                                Iterator<String> propertyNames = modelJsonSchema.get("properties").fieldNames();
                                while (propertyNames.hasNext()) {
                                    ((ObjectNode) modelEntry.getItems().get(String.valueOf(ApiviewerFileType.SWAGGER_DOC)).get(localeString).get("@MODEL_PROPERTY_KEY@")).set(propertyNames.next(), null);
                                }
                            }
                        } else {
                            //If apispec.json is defined we will populate doc.json based on that.
                            //If not we will populate doc.json based on the json-schema
                            if (!modelJsonSchema.has("properties")) {
                                //There isn't a doc/apispec and json-schema so doc.json should be empty, there's nothing to check.
                                ((ObjectNode) modelEntry.getItems().get(String.valueOf(ApiviewerFileType.SWAGGER_DOC)).get(localeString).get("@MODEL_PROPERTY_KEY@")).removeAll();
                                // When the schema has no properties, the map is cleared and marked
                                // modified even if it was already empty, so the file is rewritten
                                // for every locale on each run.
                                modified = true;
                            } else if (modelEntry.getItems().get(String.valueOf(ApiviewerFileType.SWAGGER_APISPEC)).size() > 0) {
                                //There is content in apispec.json, we don't want to populate apidoc.json but we do want to validate what already exists.
                                modified = false;
                            } else {
                                //If model properties exists, in each locale, compare it to the json-schema.
                                //If there's a difference then add the missing property fields and remove any properties that shouldn't be there anymore.
                                //Removal Loop
                                Iterator<String> existingNames = modelEntry.getItems().get(String.valueOf(ApiviewerFileType.SWAGGER_DOC)).get(localeString).get("@MODEL_PROPERTY_KEY@").fieldNames();
                                // Keys are dropped through the iterator itself, which lets the
                                // loop remove entries while walking them.
                                while (existingNames.hasNext()) {
                                    String propertyName = existingNames.next();
                                    // Example: doc keys {a, old} against schema properties {a, b}.
                                    // This loop drops "old", and the population loop below adds
                                    // "b" with a null value, leaving {a, b}.
                                    if (!modelJsonSchema.get("properties").has(propertyName)) {
                                        existingNames.remove();
                                        modified = true;
                                    }
                                }
                                //Population Loop
                                Iterator<String> schemaNames = modelJsonSchema.get("properties").fieldNames();
                                // New keys get null values, so text already written for existing
                                // properties is kept untouched.
                                while (schemaNames.hasNext()) {
                                    String propertyName = schemaNames.next();
                                    if (!modelEntry.getItems().get(String.valueOf(ApiviewerFileType.SWAGGER_DOC)).get(localeString).get("@MODEL_PROPERTY_KEY@").has(propertyName)) {
                                        ((ObjectNode) modelEntry.getItems().get(String.valueOf(ApiviewerFileType.SWAGGER_DOC)).get(localeString).get("@MODEL_PROPERTY_KEY@")).set(propertyName, null);
                                        modified = true;
                                    }
                                }
                            }
                        }
                        //Did we modify anything?
                        if (modified) {
                            // The file is rebuilt from the in-memory entry rather than patched, so
                            // exclude, postscripts and model name are written out again as well.
                            ModelInfo modelInfo = new ModelInfo();
                            modelInfo.exclude = modelEntry.getExclude();
                            String postscripts[] = modelEntry.getAllPostscripts();
                            // Default postscripts from settings are taken out before saving. For
                            // example, [x, d] with defaults [d] saves [x].
                            // ArrayUtils.removeElement drops only the first match of each default.
                            for (String removePostscript : apiViewerInfo.getSettings().getDefaultPostscripts()) {
                                postscripts = ArrayUtils.removeElement(postscripts, removePostscript);
                            }
                            modelInfo.postscripts = postscripts;
                            modelInfo.modelName = modelEntry.getModelClassSimpleName();
                            // This is the same items tree that the locale loop just changed, so
                            // every locale's edits up to now are included.
                            modelInfo.values = modelEntry.getItems();
                            try {
                                String infoFilePath = Paths.get(
                                        RESOURCE_DIRECTORY,
                                        apiViewerInfo.getSettings().getResourcesRootDirectory(),
                                        "models",
                                        modelEntry.getModelClassSimpleName() + ".json").toString();
                                File infoFile = new File(infoFilePath);
                                // The file is written only when createNewFile reports that it
                                // already existed. If the computed path was absent, the call
                                // creates an empty file and writes nothing into it.
                                if (!infoFile.createNewFile()) {
                                    mapper.writer(new ThePrettyPrinter()).writeValue(infoFile, modelInfo);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Path files get only empty per-locale doc objects; no property reconciliation takes place for
     * paths.
     */
    private void generatePathFiles() {
        for (PathEntry pathEntry : apiViewerInfo.getPathEntryMap().values()) {
            // A path is skipped when it already has an info file or loaded items.
            if (pathEntry.getInfoFilePath() == null && pathEntry.getItems() == null) {
                PathInfo pathInfo = new PathInfo();
                pathInfo.path = pathEntry.getPath();
                pathInfo.exclude = new String[]{};
                pathInfo.postscripts = new String[]{};
                pathInfo.tags = new String[]{};
                pathInfo.httpMethods = new String[]{};
                pathInfo.values = mapper.createObjectNode();
                ObjectNode docNode = mapper.createObjectNode();
                ((ObjectNode) pathInfo.values).set(String.valueOf(ApiviewerFileType.SWAGGER_DOC), docNode);
                // Each locale key gets an empty object, so the file keeps one slot per configured
                // locale.
                for (Locale locale : locales) {
                    String localeString = ApiViewerUtils.getLocaleString(locale);
                    ((ObjectNode) pathInfo.values.get(String.valueOf(ApiviewerFileType.SWAGGER_DOC))).set(localeString, mapper.createObjectNode());
                }
                ObjectNode apiSpecNode = mapper.createObjectNode();
                ((ObjectNode) pathInfo.values).set(String.valueOf(ApiviewerFileType.SWAGGER_APISPEC), apiSpecNode);

                try {
                    // The file name comes from ApiViewerInfo.pathToFileName under a "paths" folder
                    // next to "models".
                    String infoFilePath = Paths.get(
                            RESOURCE_DIRECTORY,
                            apiViewerInfo.getSettings().getResourcesRootDirectory(),
                            "paths",
                            ApiViewerInfo.pathToFileName(pathInfo.path) + ".json").toString();
                    File newInfoFile = new File(infoFilePath);
                    // As with models, an existing file is left as it is and only a warning is
                    // logged.
                    if (newInfoFile.createNewFile()) {
                        mapper.writer(new ThePrettyPrinter()).writeValue(newInfoFile, pathInfo);
                    } else {
                        LOGGER.warn(String.format("File '%s' already exists", newInfoFile.getAbsolutePath()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Determine if the model class should be included or excluded.
     *
     * @param modelClass model class provided by Introspection
     * @return boolean true for include, false for exclude
     */
    static boolean isModelClassIncluded(Class<?> modelClass) {
        // Only an explicit exclusion reported by AnnotationUtils rejects a class; every other
        // class counts as included.
        if (AnnotationUtils.isExplicitExcluded(modelClass)) {
            return false;
        }
        // Included by default
        return true;
    }

    /**
     * Holds the raw parsed CLI values. The private constructor means only code inside this class
     * can create one.
     */
    protected static class InputEntry {
        protected final String[] locales;
        protected final String settingsFilePath;

        private InputEntry(String[] locales, String settingsFilePath) {
            // The array is cloned, so later changes to the caller's array do not reach this entry.
            this.locales = locales != null ? locales.clone() : null;
            this.settingsFilePath = settingsFilePath;
        }
    }

    private static class ThePrettyPrinter extends DefaultPrettyPrinter {
        public ThePrettyPrinter() {
            // With the line-feed indenter each array element goes on its own line; the default
            // indenter keeps arrays on a single line.
            _arrayIndenter = DefaultIndenter.SYSTEM_LINEFEED_INSTANCE;
        }

        // Jackson asks every subclass for its own fresh instance, one per written file.
        @Override
        public DefaultPrettyPrinter createInstance() {
            return new ThePrettyPrinter();
        }
    }
}
