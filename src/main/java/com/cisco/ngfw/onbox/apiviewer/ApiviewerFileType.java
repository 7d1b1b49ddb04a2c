/*
 * Lists the API viewer file kinds, each with a text name and an output file name, and resolves a
 * kind back from its text through a map filled once at class load.
 */
package com.cisco.ngfw.onbox.apiviewer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Enum for ApiviewerFileType. This enum is used for storing string representation of ApiviewerFileType
 */
public enum ApiviewerFileType
{
    SWAGGER_APISPEC("SWAGGER_APISPEC", "apiSpec.json"),
    SWAGGER_DOC("SWAGGER_DOC", "doc.json"),
    CUSTOM_ERROR_CODE("CUSTOM_ERROR_CODE", "customErrorCode.json"),
    /**
     * Has no output file, so getOutputFileName returns null for it.
     */
    SWAGGER_DOC_TEMPLATE("SWAGGER_DOC_TEMPLATE", null);
    private final String text;
    private final String outputFileName;
    private static Map<String, ApiviewerFileType> text2ApiviewerFileTypeMap = new LinkedHashMap<>();
    
    static {
        for (ApiviewerFileType apiviewerFileType : ApiviewerFileType.values()) {
            text2ApiviewerFileTypeMap.put(apiviewerFileType.text, apiviewerFileType);
        }
    }
    
    private ApiviewerFileType(String text, String outputFileName)
    {
        this.text = text;
        this.outputFileName = outputFileName;
    }

    @Override
    public String toString()
    {
        return this.text;
    }
    
    public String getOutputFileName()
    {
        return this.outputFileName;
    }
    
    /**
     * Keys are the text names, not file names, so get("doc.json") returns null, as does any
     * unknown text.
     */
    public static ApiviewerFileType get(String text)
    {
        return text2ApiviewerFileTypeMap.get(text);
    }
}
