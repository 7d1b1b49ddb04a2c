package com.cisco.ngfw.onbox.apiviewer.components.jsonschemas;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.Arrays;
import java.util.Objects;

/**
 * Settings is the mapping of the API viewer settings file.
 * Patterns starting with "~" are exclusions.
 */
public class Settings {

    /**
     * The alias lets the settings file use the upper-case key while the field keeps its Java name.
     */
    @JsonAlias("RESOURCES_ROOT_DIRECTORY")
    public String resourcesRootDirectory;

    @JsonAlias("CONTEXT_LOADER_LISTENER_LOCATIONS")
    public String[] contextLoaderListenerLocations;

    @JsonAlias("APPLICATION_CONTEXT_CONFIG_LOCATIONS")
    public String[] applicationContextConfigLocations;

    @JsonAlias("MODEL_CLASS_PATTERNS")
    public String[] modelClassPatterns;

    @JsonAlias("POSTSCRIPT_CLASS_PATTERNS")
    public String[] postscriptClassPatterns;

    @JsonAlias("ANNOTATION_DESCRIPTOR_CLASS_PATTERNS")
    public String[] annotationDescriptorClassPatterns;

    @JsonAlias("DEFAULT_POSTSCRIPTS")
    public String[] defaultPostscripts;

    public Settings() {
    }

    /**
     * Getter for resourcesRootDirectory
     * @return The value of resourcesRootDirectory
     */
    public String getResourcesRootDirectory() {
        return resourcesRootDirectory;
    }

    /**
     * Getter for contextLoaderListenerLocations
     * @return The value of contextLoaderListenerLocations
     */
    public String[] getContextLoaderListenerLocations() {
        // A missing entry yields an empty array, so callers can loop without a null check.
        if (contextLoaderListenerLocations == null) {
            return new String[0];
        }
        return contextLoaderListenerLocations.clone();
    }

    /**
     * Getter for applicationContextConfigLocations
     * @return The value of applicationContextConfigLocations
     */
    public String[] getApplicationContextConfigLocations() {
        // Unlike the getter above, this throws NullPointerException when the entry is absent from
        // the settings file. Patterns starting with "~" are left out here and returned by the
        // matching excluded getter.
        return Arrays.stream(applicationContextConfigLocations)
                .filter(p -> !p.startsWith("~"))
                .toArray(String[]::new);
    }

    /**
     * Getter for the excluded ApplicationContextConfigLocation patterns defined in the ANT notation.
     * @return The value of excluded ApplicationContextConfigPatterns.
     */
    public String[] getExcludedApplicationContextConfigPatterns() {
        // Every "~" in the pattern is removed, not just the leading one, so "~a~b" becomes "ab".
        return Arrays.stream(applicationContextConfigLocations)
                .filter(p -> p.startsWith("~"))
                .map(p -> p.replace("~", ""))
                .toArray(String[]::new);
    }

    /**
     * Getter for modelClassPatterns
     * @return The value of modelClassPatterns
     */
    public String[] getModelClassPatterns() {
        // Entries without a leading "~" are inclusions; for example {"a.*", "~a.b"} gives {"a.*"}
        // here and {"a.b"} from the excluded getter.
        return Arrays.stream(modelClassPatterns)
                .filter(p -> !p.startsWith("~"))
                .toArray(String[]::new);
    }

    /**
     * Getter for the excluded modelClassPatterns defined in the ANT notation.
     * @return The value of excluded modelClassPatterns.
     */
    public String[] getExcludedModelClassPatterns() {
        return Arrays.stream(modelClassPatterns)
                .filter(p -> p.startsWith("~"))
                .map(p -> p.replace("~", ""))
                .toArray(String[]::new);
    }

    /**
     * Getter for postscriptClassPatterns
     * @return The value of postscriptClassPatterns
     */
    public String[] getPostscriptClassPatterns() {
        return Arrays.stream(postscriptClassPatterns)
                .filter(p -> !p.startsWith("~"))
                .toArray(String[]::new);
    }

    /**
     * Getter for the excluded postscriptClassPatterns defined in the ANT notation.
     * @return The value of excluded postscriptClassPatterns.
     */
    public String[] getExcludedPostscriptClassPatterns() {
        return Arrays.stream(postscriptClassPatterns)
                .filter(p -> p.startsWith("~"))
                .map(p -> p.replace("~", ""))
                .toArray(String[]::new);
    }

    /**
     * Getter for AnnotationDescriptorClassPatterns
     * @return The value of AnnotationDescriptorClassPatterns
     */
    public String[] getAnnotationDescriptorClassPatterns() {
        return Arrays.stream(annotationDescriptorClassPatterns)
                .filter(p -> !p.startsWith("~"))
                .toArray(String[]::new);
    }

    /**
     * Getter for the excluded AnnotationDescriptorClassPatterns defined in the ANT notation.
     * @return The value of excluded AnnotationDescriptorClassPatterns.
     */
    public String[] getExcludedAnnotationDescriptorClassPatterns() {
        return Arrays.stream(annotationDescriptorClassPatterns)
                .filter(p -> p.startsWith("~"))
                .map(p -> p.replace("~", ""))
                .toArray(String[]::new);
    }

    /**
     * Getter for defaultPostscripts
     * @return The value of defaultPostscripts
     */
    public String[] getDefaultPostscripts() {
        // Returns a copy so callers cannot change the stored array; throws NullPointerException
        // when the entry is absent.
        return defaultPostscripts.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Settings settings = (Settings) o;
        // Compares the raw arrays, "~" exclusions included, element by element.
        return Objects.equals(resourcesRootDirectory, settings.resourcesRootDirectory) &&
                Arrays.equals(contextLoaderListenerLocations, settings.contextLoaderListenerLocations) &&
                Arrays.equals(applicationContextConfigLocations, settings.applicationContextConfigLocations) &&
                Arrays.equals(modelClassPatterns, settings.modelClassPatterns) &&
                Arrays.equals(postscriptClassPatterns, settings.postscriptClassPatterns) &&
                Arrays.equals(annotationDescriptorClassPatterns, settings.annotationDescriptorClassPatterns) &&
                Arrays.equals(defaultPostscripts, settings.defaultPostscripts);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal settings hash equally.
        int result = Objects.hash(resourcesRootDirectory);
        result = 31 * result + Arrays.hashCode(contextLoaderListenerLocations);
        result = 31 * result + Arrays.hashCode(applicationContextConfigLocations);
        result = 31 * result + Arrays.hashCode(modelClassPatterns);
        result = 31 * result + Arrays.hashCode(postscriptClassPatterns);
        result = 31 * result + Arrays.hashCode(annotationDescriptorClassPatterns);
        result = 31 * result + Arrays.hashCode(defaultPostscripts);
        return result;
    }
}
