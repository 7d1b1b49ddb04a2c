package com.cisco.ngfw.onbox.apiviewer.components;

import com.cisco.ngfw.onbox.apiviewer.exceptions.GenerateModelSchemaFailureException;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.module.jsonSchema.factories.VisitorContext;

import java.util.regex.Pattern;

/**
 * Produces schema references, pointing model classes to "#/definitions/<name>".
 */
public class NGFWCompleteFormatVisitorContext extends VisitorContext {
    /**
     * List of package names that the model classes are referenced as URN.
     * Escape character "." should be added before it.
     */
    protected String[] modelClassPatterns;
    /**
     * List of package names that the model classes are not to be referenced as URN.
     * Escape character "." should be added before it.
     */
    protected String[] excludedModelClassPatterns;

    public NGFWCompleteFormatVisitorContext(String[] modelClassPatterns, String[] excludedModelClassPatterns) {
        // Both arrays must be non-null, because clone is called on them.
        this.modelClassPatterns = modelClassPatterns.clone();
        this.excludedModelClassPatterns = excludedModelClassPatterns.clone();
    }

    /**
     * Decides how a seen type is referenced.
     * Types matching the included patterns (and none of the excluded ones) are referenced by their URN
     * under "#/definitions/", all others are handled by the default visitor context.
     **/
    @Override
    public String getSeenSchemaUri(JavaType aSeenSchema) {
        // The patterns are regular expressions matched against the whole canonical name; a "."
        // that is not escaped matches any character.
        String modelPath = aSeenSchema.toCanonical();

        boolean included = false;
        // match and mark all patterns in one way to support matching pattern having "." such as sub class naming
        // i.e.: included pattern: [Admin.Version], excluded pattern: [Admin.Version.Request_1.3, Admin.Version.Request_1_3]
        for (String pattern: modelClassPatterns) {
            if (Pattern.matches(pattern, modelPath)) {
                included = true;
            }
        }
        for (String pattern: excludedModelClassPatterns) {
            if (Pattern.matches(pattern, modelPath)) {
                // An excluded match always wins, whatever order the patterns appear in.
                included = false;
            }
        }

        if (included) {
            try {
                // A class that cannot be loaded, or a composite entity, fails schema generation
                // for this model path.
                Class<?> modelClass = Class.forName(modelPath);
                if (CompositeEntity.class.isAssignableFrom(modelClass)) {
                    throw new Exception("Model cannot have a reference to a composite entity.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new GenerateModelSchemaFailureException(modelPath);
            }

            // Any parameterized type whose canonical name matched is also resolved through the URN
            // path.
            return javaTypeToUrn(aSeenSchema);
        } else {
            return super.getSeenSchemaUri(aSeenSchema);
        }
    }

    /**
     * This method return the referred model name to a given model name.
     * This enables the ability to refer a long model path to a shorter name.
     */
    protected String getReferenceModel(String modelPath, String modelName) {
        return modelName;
    }

    /**
     * @param jt represent the javaType of a class (which is being processed).
     * @return a URN string, from RFC 2141: Uniform Resource Names are "... intended to serve as durable labels for
     * resources".
     */
    @Override
    public String javaTypeToUrn(JavaType jt) {
        String modelPath = jt.toCanonical();
        String modelName = getModelName(modelPath);
        if (modelName != null) {
            // For example, "a.b.Host" becomes "#/definitions/Host"; subclasses can change the name
            // through getReferenceModel.
            return "#/definitions/" + getReferenceModel(modelPath, modelName);
        }

        return super.javaTypeToUrn(jt);
    }

    /**
     *
     * @param name use class name ("." separated String)
     * @return String - modelName
     */
    public static String getModelName(String name) {
        // The split removes trailing empty strings, so "a.b." gives "b", and "" gives "".
        String[] parts = name.split("\\.");
        if (parts.length > 0) {
            return parts[parts.length - 1];
        }
        return null;
    }

}
