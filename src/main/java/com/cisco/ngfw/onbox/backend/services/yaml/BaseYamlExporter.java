package com.cisco.ngfw.onbox.backend.services.yaml;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for generating YAML files from objects
 *
 * This class contains logic that is common for generating all YAMl files in one place.
 * The logic of export from {@link Object} to {@link java.io.Writer} is split on several steps.
 * Classes inherited from this base class shall implement such steps as part of process involved in export workflow.
 * At the moment export process is organized as 3-step pipeline.
 * First step to transform object into POJO representation required for exporting.
 * Second step is to use Jackson YAML serializer to convert this intermediate presentation of objects into YAML format
 * with additional customization, which is captured in {@link #configureMapper(ObjectMapper mapper)}
 * Last step is to post-process {@link String} presentation of YAML file in order to get desired view.
 * Post processing is performed by {@link Function}s and is obtained via {@link #specifyPostProcessFormatters()}
 *
 */

public abstract class BaseYamlExporter<T> {

    private static final Logger logger = LoggerFactory.getLogger(BaseYamlExporter.class);

    private static final String NULL_VALUE = ": null";

    /**
     * Built during field initialization, so subclass overrides of specifyPostProcessFormatters run
     * before the subclass's own fields are set.
     */
    private final Map<Predicate<YamlLine>, Function<YamlLine,String>> postProcessFormatters = specifyPostProcessFormatters();

    /**
     * configureMapper is likewise called from the base constructor, before subclass fields exist.
     */
    private final ObjectMapper mapper = createObjectMapper();

    /**
     * This method shall prepare object to be exported as YAML file by performing
     * mapping/conversion of the object to the model required for exporting
     *
     * @param item - object to be exported
     * @return object suitable for exporting
     */
    protected abstract T prepareObjectForExport(final T item);

    /**
     * Provides additional customization for {@link ObjectMapper}
     * Implementation of this method shall configure {@link ObjectMapper}
     * for particular conversion required.
     *
     * @param mapper - {@link ObjectMapper} that can be customized
     */
    protected abstract void configureMapper(final ObjectMapper mapper);

    /**
     * Writes YAML file to the provided {@link Writer}
     *
     * @param itemToExport - the object to be exported
     * @param writer - {@link Writer} where object shall be exported as YAML file
     */
    protected void exportViaWriter(final T itemToExport, final Writer writer) {

        T preparedForExport = prepareObjectForExport(itemToExport);

        // Serialization failures surface as ApplicationException with the generic unknown-error
        // key.
        String yamlFile = transformToYaml(preparedForExport);

        String postprocessedYaml = postProcessYamlFile(yamlFile);

        try {
            writer.append(postprocessedYaml);
        } catch (IOException e) {
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    /**
     * Subclasses may extend the returned map; each YAML line uses the first matching predicate in
     * HashMap iteration order, so predicates should not overlap.
     */
    protected Map<Predicate<YamlLine>, Function<YamlLine,String>> specifyPostProcessFormatters() {
        final Map<Predicate<YamlLine>, Function<YamlLine, String>> formatters = new HashMap<>();
        addFormatterToSplitWithLineMainItems(formatters);
        return formatters;
    }

    
    private String transformToYaml(final T itemToTransform) {
        try {
            return mapper.writeValueAsString(itemToTransform);
        } catch (JsonProcessingException e) {
            String message = String.format("Unable to transform object into YAML format, message: %s", e.getMessage());
            logger.info(message);
            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }

    private ObjectMapper createObjectMapper() {
        final YAMLFactory yamlFactory = new YAMLFactory().enable(YAMLGenerator.Feature.MINIMIZE_QUOTES);
        yamlFactory.enable(YAMLGenerator.Feature.SPLIT_LINES);
        ObjectMapper mapper = new ObjectMapper(yamlFactory);
        configureMapper(mapper);
        return mapper;
    }

    /**
     * Each line is compared with the previous line's indentation; for example a line at indent 0
     * after one at indent 4 counts as reduced and gets a blank line before it.
     */
    private String postProcessYamlFile(final String inputYaml) {
        StringBuilder builder = new StringBuilder(inputYaml.length());
        int currentIndentation = 0;
        int newIndentation;
        // Accepts both Unix and Windows line endings; output always uses "\n".
        final String[] lines = inputYaml.split("\\r?\\n");

        for(final String line: lines) {
            // Indentation is the offset of the first non-whitespace text, so a blank line yields
            // 0.
            newIndentation = line.indexOf(line.trim());
            boolean indentationReduced = newIndentation < currentIndentation;
            final YamlLine input = new YamlLine(line, indentationReduced);

            final Function<YamlLine, String> formatter = findLinePostProcessFormatter(input);

            String updatedLine = formatter.apply(input);
            builder.append(updatedLine);
            builder.append(newLine());
            currentIndentation = newIndentation;
        }

        return builder.toString();
    }

    private Function<YamlLine, String> findLinePostProcessFormatter(final YamlLine input) {
        for (final Map.Entry<Predicate<YamlLine>, Function<YamlLine, String>> entry : postProcessFormatters.entrySet()) {
            if (entry.getKey().apply(input)) {
                return entry.getValue();
            }
        }
        // Lines that match no predicate fall back to the default formatting.
        return defaultFormatter();
    }

    private static Function<YamlLine, String> defaultFormatter() {
        return new Function<YamlLine,String>() {
            @Override
            public String apply(final YamlLine input) {
                return formatLine(input);
            }
        };
    }

    protected static String newLine() {
        return "\n";
    }

    /**
     * Turns "key: null" into "key:" so null values print as empty entries.
     */
    private static String formatLine(final YamlLine yamlLine) {
        StringBuilder updatedLine = new StringBuilder(yamlLine.line.length());
        if (yamlLine.indentationReduced) {
            updatedLine.append(newLine());
        }
        // Replaces ": null" only when it ends the line, i.e. when it is the whole value.
        if (yamlLine.line.endsWith(NULL_VALUE)) {
            updatedLine.append(yamlLine.line, 0, yamlLine.line.length() - NULL_VALUE.length()).append(":");
        } else {
            updatedLine.append(yamlLine.line);
        }
        return updatedLine.toString();
    }

    private static void addFormatterToSplitWithLineMainItems(final Map<Predicate<YamlLine>, Function<YamlLine, String>> formatters) {

        final Predicate<YamlLine> predicateItemStart = new Predicate<YamlLine>() {
            @Override
            public boolean apply(final YamlLine input) {
                // Only list items that begin at column zero after deeper content match, so a
                // top-level item starts a visually separated block.
                return input.line.startsWith("- ") && input.indentationReduced;
            }
        };

        final Function<YamlLine, String> formatterItemStart = new Function<YamlLine, String>() {
            @Override
            public String apply(final YamlLine input) {
                StringBuilder builder = new StringBuilder(input.line.length());
                // The separator line is followed directly by formatLine's output, which adds its
                // own leading newline because indentation was reduced.
                builder.append(newLine());
                builder.append("#-----------------------------------------------------");
                builder.append(formatLine(input));
                return builder.toString();
            }
        };

        formatters.put(predicateItemStart, formatterItemStart);
    }


}
