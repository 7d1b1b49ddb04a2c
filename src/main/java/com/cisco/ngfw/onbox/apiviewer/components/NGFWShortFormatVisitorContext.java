/*
 * Shortens references made by the complete visitor context: the parent's javaTypeToUrn calls
 * getReferenceModel, so most referenced models become "#/definitions/ReferenceModel", while the
 * classes isNonReferenceModel accepts, and inner classes, keep their own name.
 */
package com.cisco.ngfw.onbox.apiviewer.components;

import com.cisco.ngfw.onbox.apiviewer.exceptions.GenerateModelSchemaFailureException;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.OperationalEntity;

public class NGFWShortFormatVisitorContext extends NGFWCompleteFormatVisitorContext {
    public static final String REFERENCE_MODEL_NAME = "ReferenceModel";

    public NGFWShortFormatVisitorContext(String[] modelClassPatterns, String[] excludedModelClassPatterns) {
        super(modelClassPatterns, excludedModelClassPatterns);
    }

    /**
     * Passing any one of these tests makes a class keep its own name; the package test needs an
     * exact name match.
     */
    private static boolean isNonReferenceModel(Class<?> modelClass) {
        return NestedEntity.class.isAssignableFrom(modelClass) ||
                OperationalEntity.class.isAssignableFrom(modelClass) ||
                CompositeEntity.class.isAssignableFrom(modelClass) ||
                Enum.class.isAssignableFrom(modelClass) ||
                modelClass.getPackage().getName().equals("com.cisco.ngfw.onbox.models.meta");
    }

    @Override
    protected String getReferenceModel(String modelPath, String modelName) {
        String referenceModelName = "";
        try {
            // A class that cannot be loaded stops schema generation with
            // GenerateModelSchemaFailureException naming the path.
            Class<?> modelClass = Class.forName(modelPath);
            // nested entity, operational entity, composite entity, enums are not reference model
            // any inner classes are also not reference model
            if (isNonReferenceModel(modelClass) || modelPath.contains("$")) {
                // A "$" in the path also keeps the model's own name.
                referenceModelName = modelName;
            } else {
                referenceModelName = REFERENCE_MODEL_NAME;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new GenerateModelSchemaFailureException(modelPath);
        }

        return referenceModelName;
    }
}
