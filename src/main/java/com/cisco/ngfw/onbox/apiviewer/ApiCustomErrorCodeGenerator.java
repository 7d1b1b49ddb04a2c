/*
 * Writes a JSON file that groups the custom error codes known to MessageDataFormatter by category,
 * each with its message localized into one locale. generate calls createKeyMapping,
 * createCustomErrorCodeMap and writeCustomErrorCodeMapToFile in that order, because the second
 * reads the keyMapping field that the first fills. main turns the command line into output
 * entries, resolves default paths and locales, and runs one new generator per entry.
 */
package com.cisco.ngfw.onbox.apiviewer;

import com.cisco.ngfw.onbox.exceptions.MessageCategory;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.MessageDataFormatter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ApiviewerFileType.CUSTOM_ERROR_CODE Generator
 *      Generate CUSTOM_ERROR_CODE according to MessageDataFormatter
 */
public class ApiCustomErrorCodeGenerator extends AbstractSwaggerGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiCustomErrorCodeGenerator.class);

    // ApiviewerFileType for this generator
    static final ApiviewerFileType APIVIEWER_FILE_TYPE = ApiviewerFileType.CUSTOM_ERROR_CODE;

    static final String DEFAULT_OUTPUT_FILE_NAME = APIVIEWER_FILE_TYPE.getOutputFileName();

    static final String DEFAULT_OUTPUT_DIRECTORY_PATH = ".";

    static final String CODE_KEY = "code";
    static final String MESSAGE_KEY = "message";

    /**
     * Maps a category name to its JSON key; empty until createKeyMapping runs, and
     * getCategoryJsonKey returns null for any name missing here.
     */
    protected Map<String, String> keyMapping = new HashMap<>();

    /**
     * A null path becomes DEFAULT_OUTPUT_FILE_NAME in the current directory; a locale string such
     * as "fr_FR" is parsed by LocaleUtils.toLocale, which throws IllegalArgumentException on a
     * malformed value.
     */
    public ApiCustomErrorCodeGenerator(String outputFilePath, String locale) {
        this.outputFilePath = outputFilePath != null
                ? outputFilePath
                : Paths.get(DEFAULT_OUTPUT_DIRECTORY_PATH, DEFAULT_OUTPUT_FILE_NAME).toString();

        this.locale = locale != null
                ? LocaleUtils.toLocale(locale)
                : DEFAULT_LOCALE;
    }

    public ApiCustomErrorCodeGenerator(Builder builder) {
        // Only the output path and locale are taken from the builder; its settings, JSON generator
        // and excluded-paths flag are ignored.
        this(builder.outputFilePath, builder.locale);
    }

    @Override
    public void generate() {
        createKeyMapping();

        Map<String, Set<Map<String, String>>> customErrorCodeMap = createCustomErrorCodeMap();

        writeCustomErrorCodeMapToFile(customErrorCodeMap);
    }

    protected void createKeyMapping() {
        keyMapping.put("VAL", "Validation");
        keyMapping.put("DEPLOY", "Deployment");
        keyMapping.put("GENERAL", "General");
    }

    protected String getCategoryJsonKey(String category) {
        return keyMapping.get(category);
    }

    protected Map<String, Set<Map<String, String>>> createCustomErrorCodeMap() {
        Map<String, Set<Map<String, String>>> customErrorCodeMap = new HashMap<>();

        for (String key : MessageDataFormatter.getKeys()) {
            // Built from the key alone so its code and category can be read; keys that yield no
            // code are skipped.
            MessageData messageData = new MessageData(key, "", null, (String[]) null);
            String messageCode = messageData.getMessageCode();

            if (messageCode == null) {
                continue;
            }

            MessageCategory category = messageData.getMessageCategory();

            // For example category VAL maps to the key "Validation"; an unmapped category gives a
            // null key.
            String categoryStr = getCategoryJsonKey(category.toString());

            // The set for a category is created the first time one of its codes is seen.
            Set<Map<String, String>> categoryContent =
                    customErrorCodeMap.computeIfAbsent(categoryStr, k -> new HashSet<>());

            // Each entry is a two-field map held in a HashSet, so entries with the same code and
            // message collapse into one and their order in the output is not fixed.
            Map<String, String> customCodeContent = new HashMap<>();
            customCodeContent.put(CODE_KEY, messageCode);
            customCodeContent.put(MESSAGE_KEY, MessageDataFormatter.getLocalizedMessage(messageData, locale));

            categoryContent.add(customCodeContent);
        }

        return customErrorCodeMap;
    }

    protected void writeCustomErrorCodeMapToFile(Map<String, Set<Map<String, String>>> customErrorCodeMap) {

        ObjectMapper mapper = new ObjectMapper();

        try {
            File outputFile = new File(outputFilePath);
            File outputFolder = outputFile.getParentFile();
            // getParentFile is null for a bare name such as "errors.json", and then nothing is
            // created; a failed mkdirs surfaces when writeValue throws.
            if (outputFolder != null && !outputFolder.exists()) {
                outputFolder.mkdirs();
            }
            mapper.writeValue(outputFile, customErrorCodeMap);
        } catch (Exception e) {
            e.printStackTrace();
            // Any write failure ends the whole JVM with status 1, so later entries in main are
            // never generated.
            System.exit(1);
        }

    }

    /**
     * Builder for ApiCustomErrorCodeGenerator
     */
    public static class Builder extends AbstractSwaggerGenerator.Builder<Builder> {

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public ApiCustomErrorCodeGenerator build() {

            return new ApiCustomErrorCodeGenerator(this);
        }
    }


    public static void main(String[] args) {

        // Called outside the try, so an ApiViewerException from bad arguments propagates out of
        // main instead of reaching System.exit(1) below.
        List<OutputEntry> outputEntryList = handleCliArguments(args);

        try {
            int index = 0;
            for (OutputEntry outputEntry : outputEntryList) {

                // A 1-based counter used only in the log messages.
                index++;

                // Defaults are resolved here as well as in the constructor so the log can mark
                // them; the default locale goes in as its toString form, such as "en_US", and is
                // parsed back.
                String outputFilePath = outputEntry.outputFilePath != null
                        ? outputEntry.outputFilePath
                        : Paths.get(DEFAULT_OUTPUT_DIRECTORY_PATH, DEFAULT_OUTPUT_FILE_NAME).toString();

                String locale = outputEntry.locale != null
                        ? outputEntry.locale
                        : DEFAULT_LOCALE.toString();

                LOGGER.info(String.format("Generating Custom Error Document (%d) ...", index));
                LOGGER.info(String.format("  - output: '%s'%s",
                        outputFilePath, (outputEntry.outputFilePath != null) ? "" : " (set to default)"));
                LOGGER.info(String.format("  - locale: '%s'%s",
                        locale, (outputEntry.locale != null) ? "" : " (set to default)"));

                ApiCustomErrorCodeGenerator apiCustomErrorCodeGenerator =
                        new ApiCustomErrorCodeGenerator(outputFilePath, locale);

                apiCustomErrorCodeGenerator.generate();
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
