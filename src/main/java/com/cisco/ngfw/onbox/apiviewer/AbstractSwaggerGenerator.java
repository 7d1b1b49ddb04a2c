/*
 * Turns command-line arguments into a list of output requests, and supplies the shared state and
 * builder that concrete generators use to write one document per request. handleCliArguments
 * parses the -s, -o, -l and -f options and pairs output paths with locales by position into
 * OutputEntry records, leaving null where a default should apply. A subclass implements generate
 * and fills the protected fields, usually from its own Builder, whose self-typed setters return
 * the subclass builder so calls chain without casts.
 */
package com.cisco.ngfw.onbox.apiviewer;

import com.cisco.ngfw.onbox.apiviewer.components.ApiViewerInfo;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.Settings;
import com.cisco.ngfw.onbox.apiviewer.exceptions.ApiViewerException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

/**
 * Abstract swagger generator for apiviewer
 *
 */
public abstract class AbstractSwaggerGenerator {

    private static final Logger LOGGER = Logger.getLogger(AbstractSwaggerGenerator.class);

    /**
     * Read once when the class is initialised, so a later Locale.setDefault call does not change
     * it.
     */
    static final Locale DEFAULT_LOCALE = Locale.getDefault();


    /**
     * Set by subclass constructors; the custom error code generator assigns only outputFilePath
     * and locale.
     */
    protected String outputFilePath;
    protected ApiViewerInfo apiViewerInfo;
    protected Locale locale;
    protected boolean includeExcludedPaths;


    /**
     * Generates Swagger file from specific source.
     */
    public abstract void generate() throws Exception;

    /**
     * Processes Command Line Arguments
     *
     * @return list of OutputEntries
     */
    protected static List<OutputEntry> handleCliArguments(String[] args) {
        Options options = new Options();

        options.addOption(Option.builder("s")
                .longOpt("settings.file")
                .hasArg()
                .desc("path to apiviewer settings file")
                .build());

        // hasArgs lets -o take several values, so "-o a.json b.json" yields two paths; the -l
        // option below works the same way and is paired with these by position.
        options.addOption(Option.builder("o")
                .longOpt("output.path")
                .hasArgs()
                .desc("paths to the output file")
                .build());

        options.addOption(Option.builder("l")
                .longOpt("locale")
                .hasArgs()
                .desc("locales")
                .desc("locale selections")
                .build());

        // Takes one value; only a case-insensitive "true" turns the flag on, as computed below.
        options.addOption(Option.builder("f")
                .longOpt("full.paths")
                .hasArg()
                .desc("whether to include the undocumented paths")
                .build());

        CommandLineParser parser = new DefaultParser();

        CommandLine cmd;

        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            e.printStackTrace();

            // handleCliArguments declares no checked exceptions, so ApiViewerException must be
            // unchecked and reaches the caller unhandled; the message quotes the raw arguments.
            throw new ApiViewerException(
                    String.format("Unable to parse CLI Arguments: %s", String.join(", ", args)));
        }

        // Absent options become empty lists rather than null, so the size checks below need no
        // null handling.
        List<String> outputFilePathList = cmd.hasOption("o")
                ? Arrays.asList(cmd.getOptionValues("o"))
                : new ArrayList<>();

        List<String> localeList = cmd.hasOption("l")
                ? Arrays.asList(cmd.getOptionValues("l"))
                : new ArrayList<>();

        String settingFilePath = cmd.hasOption("s")
                ? cmd.getOptionValue("s")
                : null;

        String fullPathsOption = cmd.hasOption("f")
                ? cmd.getOptionValue("f")
                : null;

        // equalsIgnoreCase is false for a null argument, so a missing -f or a value such as "yes"
        // leaves the flag false.
        boolean includeExcludedPaths = "true".equalsIgnoreCase(fullPathsOption);

        List<OutputEntry> outputEntryList = new ArrayList<>();

        // Example: "-o a.json b.json -l en fr" yields (a.json, en) and (b.json, fr). Every
        // branch passes includeExcludedPaths on.
        if (outputFilePathList.size() > 0 && localeList.size() > 0 &&
                outputFilePathList.size() == localeList.size()) {
            // Equal number of output paths and locales,
            // construct an OutputEntry for each pair
            for (int i = 0; i < localeList.size(); i++) {
                // Entry i pairs the i-th output path with the i-th locale, and every entry gets
                // the same settings path.
                outputEntryList.add(new OutputEntry(outputFilePathList.get(i), localeList.get(i), settingFilePath, includeExcludedPaths));
            }

        } else if (outputFilePathList.size() == 0 && localeList.size() == 0) {
            // No outputPaths or locales
            // simply use default outputFilePath and locale
            outputEntryList.add(new OutputEntry(null, null, settingFilePath, includeExcludedPaths));

        } else if (outputFilePathList.size() + localeList.size() == 1) {

            // Any lonely user-defined output path or locale in the list
            // use defaults for the rest of the unspecified one
            for (String outputFilePath : outputFilePathList) {
                // With exactly one value in total, only one of these two loops adds an entry, and
                // the missing side stays null for the consumer to default.
                outputEntryList.add(new OutputEntry(outputFilePath, null, settingFilePath, includeExcludedPaths));
            }

            for (String locale : localeList) {
                outputEntryList.add(new OutputEntry(null, locale, settingFilePath, includeExcludedPaths));
            }

        } else {
            // Reached for mismatched counts, for example two paths with no locale (total 2, sizes
            // differ) or one path with three locales.
            throw new ApiViewerException("Invalid number of output paths and/or locales. " +
                    "Ensure that the number of output paths and locales are equal.");
        }


        // Never empty: each branch that does not throw adds at least one entry.
        return outputEntryList;
    }

    /**
     * OuputEntry representation
     *
     */
    protected static class OutputEntry {
        /**
         * A null outputFilePath or locale means the consumer should fall back to its default.
         */
        protected final String outputFilePath;
        protected final String locale;
        protected final String settingsFilePath;
        protected final boolean includeExcludedPaths;

        public OutputEntry(String outputFilePath, String locale, String settingsFilePath) {
            // The three-argument form leaves excluded paths out.
            this(outputFilePath, locale, settingsFilePath, false);
        }

        public OutputEntry(String outputFilePath, String locale, String settingsFilePath, boolean includeExcludedPaths) {
            this.outputFilePath = outputFilePath;
            this.locale = locale;
            this.settingsFilePath = settingsFilePath;
            this.includeExcludedPaths = includeExcludedPaths;
        }
    }

    /**
     * Builder for AbstractSwaggerGenerator
     *
     * @param <B> Class extending Builder
     */
    public abstract static class Builder<B extends Builder> {
        /**
         * Unset values stay null or false, and the subclass build decides which of them it uses.
         */
        protected String outputFilePath = null;
        protected ApiViewerInfo apiViewerInfo = null;
        protected String locale = null;
        protected JsonGenerator jsonGenerator = null;
        protected Settings settings = null;
        protected boolean includeExcludedPaths = false;

        /**
         * Returns the concrete builder so each with* call keeps the subclass type; the custom
         * error code builder returns this.
         */
        abstract public B self();

        public B withOutputFilePath(final String outputFilePath) {
            this.outputFilePath = outputFilePath;
            return self();
        }

        public B withLocale(final String locale) {
            this.locale = locale;
            return self();
        }

        public B withJsonGenerator(final JsonGenerator jsonGenerator) {
            this.jsonGenerator = jsonGenerator;
            return self();
        }

        public B withSettings(final Settings settings) {
            this.settings = settings;
            return self();
        }

        public B withApiViewerInfo(final ApiViewerInfo apiViewerInfo) {
            this.apiViewerInfo = apiViewerInfo;
            // Overwrites any value set by withSettings, so call withSettings after this one to
            // override it; a null argument throws NullPointerException here.
            this.settings = apiViewerInfo.getSettings();
            return self();
        }

        public B withIncludeExcludedPaths(final boolean includeExcludedPaths) {
            this.includeExcludedPaths = includeExcludedPaths;
            return self();
        }

        /**
         * May throw checked exceptions; the custom error code builder narrows this to a plain
         * return.
         */
        abstract public AbstractSwaggerGenerator build() throws Exception;
    }
}
