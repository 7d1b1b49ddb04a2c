/*
 * Holds the string constants used to build Swagger 2.0 JSON documents: VAL_ constants are literal
 * keys and values, and TMP_ constants are marker tokens. Every token wrapped in @...@ has a VAL_
 * partner holding the key it names, while the $...$ tokens stand for names chosen per document
 * (model, property, path, method, response code) and have no single fixed partner. Interface
 * fields are implicitly public static final, so implementing the interface or qualifying the name
 * gives access.
 */
package com.cisco.ngfw.onbox.apiviewer;

/**
 * ApiViewer constants used in generator processings
 */
public interface ApiViewerConstants {
    /**
     * The only token delimited by percent signs, and it has no VAL_ partner.
     */
    String TMP_CONTENT = "%CONTENT%";

    String VAL_TYPE = "type";
    String VAL_TITLE = "title";
    String VAL_NAME = "name";
    String VAL_IN = "in";
    String VAL_RESPONSE = "responses";
    String VAL_PARAMETER = "parameters";
    /**
     * In Swagger 2.0 a model reference joins DEFINITIONS_REF and the model name, for example
     * "#/definitions/ErrorWrapper".
     */
    String VAL_REF = "$ref";

    String VAL_ADDITIONAL_PROP = "additionalProperties";

    //common tags
    String VAL_DESCRIPTION = "description";

    String VAL_SCHEMA = "schema";
    String VAL_DEPRECATED = "deprecated";
    String VAL_PROPERTIES = "properties";
    String VAL_ID = "id";
    String VAL_DEFAULT = "default";
    String VAL_REQUIRED = "required";
    String VAL_ITEMS = "items";
    /**
     * A property name rather than a Swagger keyword.
     */
    String VAL_PAGING = "paging";

    /**
     * Values of the type key; "any" is listed beside the JSON Schema types.
     */
    String VAL_OBJECT = "object";
    String VAL_ARRAY = "array";
    String VAL_STRING = "string";
    String VAL_ENUM = "enum";
    String VAL_ANY = "any";
    /**
     * A value of a parameter's in key, for parameters taken from the URL path.
     */
    String VAL_PATH = "path";
    String VAL_ERROR_WRAPPER = "ErrorWrapper";

    /**
     * Operation keys under a path, in lower case as Swagger 2.0 requires.
     */
    String VAL_GET = "get";
    String VAL_POST = "post";
    String VAL_PUT = "put";
    String VAL_DELETE = "delete";

    /**
     * Status codes are strings because Swagger response objects are keyed by text.
     */
    String VAL_RESPONSE_200 = "200";
    String VAL_RESPONSE_204 = "204";
    String VAL_RESPONSE_422 = "422";
    String VAL_RESPONSE_404 = "404";

    String VAL_EMPTY_STRING = "";
    /**
     * Text of an empty JSON object, not an object itself.
     */
    String VAL_EMPTY_JSON_NODE = "{}";

    /**
     * JSON Schema composition keyword listing schemas a model must all match.
     */
    String VAL_ALL_OF = "allOf";

    // Tag key
    String TMP_TAG_KEY = "@TAG_KEY@";
    String VAL_TAG_KEY = "tags";
    String TMP_TAG_NAME_KEY = "@TAG_NAME_KEY@";
    String VAL_TAG_NAME_KEY = "name";

    // model key
    String TMP_MODEL_KEY = "@MODEL_KEY@";
    /**
     * Models sit under the top-level definitions key.
     */
    String VAL_MODEL_KEY = "definitions";
    String DEFINITIONS_REF = "#/definitions/";
    String TMP_MODEL_NAME_KEY = "$MODEL_NAME$";
    String TMP_MODEL_DESCRIPTION_KEY = "@MODEL_DESCRIPTION_KEY@";
    /**
     * Several constants share one string: this one, VAL_DESCRIPTION and VAL_PATH_DESCRIPTION_KEY
     * are all "description", so comparing values cannot tell which constant produced a key.
     */
    String VAL_MODEL_DESCRIPTION_KEY = "description";
    String TMP_MODEL_PROPERTY_KEY = "@MODEL_PROPERTY_KEY@";
    String VAL_MODEL_PROPERTY_KEY = "properties";
    String TMP_MODEL_PROPERTY_NAME_KEY = "$PROPERTY_NAME$";

    // Path
    String TMP_PATH_KEY = "@PATH_KEY@";
    String VAL_PATH_KEY = "paths";
    String TMP_PATH_NAME_KEY = "$PATH_NAME$";
    /**
     * Stands for one of the four VAL_PATH_*_METHOD_NAME_KEY values below.
     */
    String TMP_PATH_METHOD_NAME_KEY = "$PATH_METHOD_NAME$";
    String VAL_PATH_GET_METHOD_NAME_KEY = "get";
    String VAL_PATH_POST_METHOD_NAME_KEY = "post";
    String VAL_PATH_PUT_METHOD_NAME_KEY = "put";
    String VAL_PATH_DELETE_METHOD_NAME_KEY = "delete";

    // path summary
    String TMP_PATH_SUMMARY_KEY = "@PATH_SUMMARY_KEY@";
    String VAL_PATH_SUMMARY_KEY = "summary";

    // path description
    String TMP_PATH_DESCRIPTION_KEY = "@PATH_DESCRIPTION_KEY@";
    String VAL_PATH_DESCRIPTION_KEY = "description";

    // path tag
    String TMP_PATH_TAG_KEY = "@PATH_TAG_KEY@";
    String VAL_PATH_TAG_KEY = "tags";

    // path deprecated
    String TMP_PATH_DEPRECATED_KEY = "@PATH_DEPRECATED_KEY@";
    String VAL_PATH_DEPRECATED_KEY = "deprecated";

    // path response
    String TMP_PATH_RESPONSE_KEY = "@PATH_RESPONSE_KEY@";
    String VAL_PATH_RESPONSE_KEY = "responses";

    // path parameter
    String TMP_PATH_PARAMETER_KEY = "@PATH_PARAMETER_KEY@";
    String VAL_PATH_PARAMETER_KEY = "parameters";
    String TMP_PATH_PARAMETER_NAME_KEY = "@PATH_PARAMETER_NAME_KEY@";
    String VAL_PATH_PARAMETER_NAME_KEY = "name";
    String TMP_PATH_PARAMETER_IN_KEY = "@PATH_PARAMETER_IN_KEY@";
    String VAL_PATH_PARAMETER_IN_KEY = "in";
    String TMP_PATH_PARAMETER_REQUIRED_KEY = "@PATH_PARAMETER_REQUIRED_KEY@";
    String VAL_PATH_PARAMETER_REQUIRED_KEY = "required";
    String TMP_PATH_PARAMETER_TYPE_KEY = "@PATH_PARAMETER_TYPE_KEY@";
    String VAL_PATH_PARAMETER_TYPE_KEY = "type";
    String TMP_PATH_PARAMETER_DESCRIPTION_KEY = "@PATH_PARAMETER_DESCRIPTION_KEY@";
    String VAL_PATH_PARAMETER_DESCRIPTION_KEY = "description";

    // path response code
    String TMP_PATH_RESPONSE_CODE_KEY = "$PATH_RESPONSE_CODE$";
    /**
     * The token text drops CODE from the constant name, and every response-code token below does
     * the same, so search for the token text rather than the constant name.
     */
    String TMP_PATH_RESPONSE_CODE_DESCRIPTION_KEY = "@PATH_RESPONSE_DESCRIPTION_KEY@";
    String VAL_PATH_RESPONSE_CODE_DESCRIPTION_KEY = "description";
    String TMP_PATH_RESPONSE_CODE_TYPE_KEY = "@PATH_RESPONSE_TYPE_KEY@";
    String VAL_PATH_RESPONSE_CODE_TYPE_KEY = "type";
    String TMP_PATH_RESPONSE_CODE_SCHEMA_KEY = "@PATH_RESPONSE_SCHEMA_KEY@";
    String VAL_PATH_RESPONSE_CODE_SCHEMA_KEY = "schema";
    String TMP_PATH_RESPONSE_CODE_TITLE_KEY = "@PATH_RESPONSE_TITLE_KEY@";
    String VAL_PATH_RESPONSE_CODE_TITLE_KEY = "title";
    String TMP_PATH_RESPONSE_CODE_REF_KEY = "@PATH_RESPONSE_REF_KEY@";
    String VAL_PATH_RESPONSE_CODE_REF_KEY = "$ref";
    String TMP_PATH_RESPONSE_CODE_PROPERTY_KEY = "@PATH_RESPONSE_PROPERTY_KEY@";
    String VAL_PATH_RESPONSE_CODE_PROPERTY_KEY = "properties";
    String TMP_PATH_RESPONSE_CODE_REQUIRED_KEY = "@PATH_RESPONSE_REQUIRED_KEY@";
    String VAL_PATH_RESPONSE_CODE_REQUIRED_KEY = "required";

    // path response code property item
    String TMP_PATH_RESPONSE_CODE_PROPERTY_ITEM_KEY = "@PATH_RESPONSE_PROPERTY_ITEMS_KEY@";
    /**
     * The token above spells ITEMS in the plural although the constant names say ITEM.
     */
    String VAL_PATH_RESPONSE_CODE_PROPERTY_ITEM_KEY = "items";

    // path response code property paging
    String TMP_PATH_RESPONSE_CODE_PROPERTY_PAGING_KEY = "@PATH_RESPONSE_PROPERTY_PAGING_KEY@";
    String VAL_PATH_RESPONSE_CODE_PROPERTY_PAGING_KEY = "paging";

    // path response code property item type
    String TMP_PATH_RESPONSE_CODE_PROPERTY_ITEM_TYPE_KEY = "@PATH_RESPONSE_PROPERTY_ITEMS_TYPE_KEY@";
    String VAL_PATH_RESPONSE_CODE_PROPERTY_ITEM_TYPE_KEY = "type";

    // path response code property item item
    String TMP_PATH_RESPONSE_CODE_PROPERTY_ITEM_ITEM_KEY = "@PATH_RESPONSE_PROPERTY_ITEMS_ITEMS_KEY@";
    String VAL_PATH_RESPONSE_CODE_PROPERTY_ITEM_ITEM_KEY = "items";

    // path response code property item item ref
    String TMP_PATH_RESPONSE_CODE_PROPERTY_ITEM_ITEM_REF_KEY = "@PATH_RESPONSE_PROPERTY_ITEMS_ITEMS_REF_KEY@";
    /**
     * The same "$ref" literal as VAL_REF and VAL_PATH_RESPONSE_CODE_REF_KEY.
     */
    String VAL_PATH_RESPONSE_CODE_PROPERTY_ITEM_ITEM_REF_KEY = "$ref";
}
