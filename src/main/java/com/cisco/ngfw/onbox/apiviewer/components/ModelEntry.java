package com.cisco.ngfw.onbox.apiviewer.components;

import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.ModelInfo;

import java.util.Objects;

/**
 * Class used to store information of models when the annotation processor is processing the models
 */
public class ModelEntry extends ApiEntry {
    // This is the class object of the model (i.e. CompositeHost)
    final Class<?> modelClass;
    // This is the class simple name of the model (i.e. Host)
    final String modelClassSimpleName;
    // true if this model has any HTTP operation defined or not
    boolean hasHttpOperation;

    /**
     * The simple class name is used as the model name by default.
     */
    ModelEntry(Class<?> modelClass, String infoFilePath, ModelInfo modelInfo) {
        this(modelClass, modelClass.getSimpleName(), infoFilePath, modelInfo);
    }

    /**
     * When modelInfo is null, the entry gets empty postscripts and exclude arrays instead of null,
     * so getters that clone them stay usable.
     */
    ModelEntry(Class<?> modelClass, String modelClassSimpleName, String infoFilePath, ModelInfo modelInfo) {
        this.modelClass = modelClass;
        this.modelClassSimpleName = modelClassSimpleName;
        this.hasHttpOperation = false;
        this.infoFilePath = infoFilePath;
        if (modelInfo != null) {
            // The exception message names the model and the info object, which helps locate a
            // malformed apiviewer.json.
            Objects.requireNonNull(modelInfo.postscripts, modelClassSimpleName + ":" + modelInfo.toString());
            Objects.requireNonNull(modelInfo.exclude, modelClassSimpleName + ":" + modelInfo.toString());
            // The arrays are shared with modelInfo rather than copied.
            this.postscripts = modelInfo.postscripts;
            this.exclude = modelInfo.exclude;
            this.items = modelInfo.values;
        } else {
            this.postscripts = new String[0];
            this.exclude = new String[0];
            this.items = null;
        }
    }

    public Class<?> getModelClass() {
        return modelClass;
    }

    public String getModelClassSimpleName() {
        return modelClassSimpleName;
    }

    public boolean isHasHttpOperation() {
        return hasHttpOperation;
    }
}
