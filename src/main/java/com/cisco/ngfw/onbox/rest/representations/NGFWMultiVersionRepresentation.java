/*
 * Reads and writes JSON bodies, converting them between the current API shape and the older
 * version named by apiVersion. For an old version, input is parsed into a tree, passed to the
 * handler the factory returns for the body's "type" field, and read back into T. Output is
 * serialized with the subclass's writer and reparsed into a tree. Its self link and paging links
 * are rewritten from replacementPath back to originalPath, the handler converts it, and it is then
 * streamed. Subclasses supply the mapper, reader and writer; for "latest" or "v6" both directions
 * go straight to the parent class.
 */
package com.cisco.ngfw.onbox.rest.representations;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.rest.NGFWRepresentation;
import com.cisco.ngfw.onbox.rest.backwardcompatibility.BackwardCompatibilityException;
import com.cisco.ngfw.onbox.rest.backwardcompatibility.BackwardCompatibilityHandlerFactory;
import com.cisco.ngfw.onbox.rest.backwardcompatibility.handlers.BackwardCompatibilityHandlerBase;
import com.cisco.ngfw.onbox.rest.models.PaginatedRESTResponse;
import com.cisco.ngfw.onbox.utils.ExceptionUtils;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.restlet.data.MediaType;
import org.restlet.engine.header.StringWriter;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * JSON representation that converts data between the current API version and older API versions
 * using backward compatibility handlers, and rewrites links back to the originally requested path.
 */
public abstract class NGFWMultiVersionRepresentation<T> extends NGFWRepresentation<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(
            NGFWMultiVersionRepresentation.class);
    private static final String JSON_NODE_TO_STR_ERROR_MSG =
            "Unable to write json node to string in error log.";

    /**
     * Read only by getBackwardCompatibilityHandler, which maps a body's type string to its
     * conversion handler.
     */
    @Autowired
    BackwardCompatibilityHandlerFactory backwardCompatibilityHandlerFactory;
    /**
     * Version named by the request; "latest" and "v6" skip all conversion, and any other value
     * routes through the handlers.
     */
    protected String apiVersion;
    /**
     * In each rewritten link, originalPath replaces the first match of replacementPath, and
     * apiBasePath is the prefix put back in front; if any of the three is blank, no link is
     * rewritten.
     */
    protected String originalPath;
    protected String replacementPath;
    protected String apiBasePath;

    /**
     * Used to parse and reserialize the intermediate trees and to create the output generator;
     * each subclass returns its own shared mapper.
     */
    protected abstract ObjectMapper getObjectMapper();


  /**
   * Constructor for parsing input
   */
  public NGFWMultiVersionRepresentation(Representation representation, Class<T> objectClass,
          String apiVersion) {
    super(representation, objectClass);
    // The path fields stay null here, so link rewriting is skipped for an instance built this way.
    this.apiVersion = apiVersion;
  }

  /**
   * Constructor for writing output
   */
  public NGFWMultiVersionRepresentation(MediaType mediaType, T object, String apiVersion,
          String originalPath, String replacementPath, String apiBasePath) {
    super(mediaType, object);
    this.apiVersion = apiVersion;
    this.originalPath = originalPath;
    this.replacementPath = replacementPath;
    this.apiBasePath = apiBasePath;
  }

  public static boolean isCurrentApiVersion(String apiVersion) {
    // Exact, case-sensitive match; null or any other value, for example "v5", counts as an older
    // version.
    return "latest".equals(apiVersion) || "v6".equals(apiVersion);
  }

  @Override
  @SuppressWarnings("unchecked")
  public T getObject() throws IOException {

    // The current version needs no tree step, so the parent binds the body directly.
    if(isCurrentApiVersion(apiVersion)) {
      return super.getObject();
    }

    try {
      T result = null;
      // An object already held is returned as is, without passing through the input handler.
      if (object != null) {
        result = object;
      } else if (representation != null) {
        // Conversion works on a tree, which is then serialized to a string and read again with
        // getObjectReader, so the subclass's view and modules apply to the converted form.
        ObjectMapper mapper = this.getObjectMapper();

        // Convert the representation to a JsonNode object
        JsonNode rootNode;
        // A StringRepresentation is read through its text, any other representation through its
        // stream.
        if (representation instanceof StringRepresentation) {
          rootNode = mapper.readTree(representation.getText());
        } else {
          rootNode = mapper.readTree(representation.getStream());
        }

        // Convert the output data JsonNode object back to output data String
        String data = mapper.writeValueAsString(convertInputData(rootNode));

        // Convert a data String to the result object
        result = (T) getObjectReader().readValue(data);
      }

      // Null when both object and representation are null.
      return result;
    } catch (IOException ioe) {
      // Logs the message and a filtered stack trace, then rethrows the same exception to the
      // caller.
      LOGGER.error("Failed to transform the representation back to the specified type.\nCause:\n"
              + ioe.getMessage() + "\n" + "Stack trace:\n" + ExceptionUtils.filterStackTrace(ioe));
      throw ioe;
    }
  }

  @SuppressWarnings("unchecked")
  public void write(OutputStream outputStream) throws IOException {
    // Nothing is written when there is no object, leaving the stream empty.
    if (this.object != null) {
      ObjectWriter objectWriter = getObjectWriter();
      if (isCurrentApiVersion(apiVersion)) {
        // Write the result object to the output stream
        objectWriter.writeValue(outputStream, this.object);
      } else{
        ObjectMapper objectMapper = this.getObjectMapper();

        // Convert the result object to an output data JsonNode object
        StringWriter stringWriter = new StringWriter();
        // Serializing with the view-aware writer first means the tree holds only what the current
        // API emits; the tree is then edited in place.
        objectWriter.writeValue(stringWriter, this.object);

        String originalJson = stringWriter.toString();
        JsonNode originalJsonNode = objectMapper.readTree(originalJson);

        JsonNode outputJsonNode;

        // For paged responses, the paging links are rewritten and each element of items is
        // converted on its own, while the wrapper itself is never passed to a handler.
        if (this.object instanceof PaginatedRESTResponse) {
          JsonNode pagingNode = originalJsonNode.get("paging");
          if (pagingNode != null) {
            convertPagingData(pagingNode);
          }

          JsonNode originalItems = originalJsonNode.get("items");
          if (originalItems != null && originalItems.isArray()) {
            ArrayNode originalItemsArray = (ArrayNode) originalItems;
            List<JsonNode> outputItems = new ArrayList<>();
            Iterator<JsonNode> itemsIt = originalItemsArray.iterator();

            // Converted items are gathered first and written back afterwards, so the array is not
            // changed while it is being iterated.
            while (itemsIt.hasNext()) {
              JsonNode originalItem = itemsIt.next();
              JsonNode outputItem = convertOutputData(originalItem);
              outputItems.add(outputItem);
            }

            // Overwrite original items with converted output items
            for (int i = 0; i < outputItems.size(); i++) {
              // Slot i gets the conversion of element i; the count is unchanged, so every slot is
              // overwritten.
              originalItemsArray.set(i, outputItems.get(i));
            }

            // The root, now holding the converted items and rewritten paging links, is what gets
            // written.
            outputJsonNode = originalJsonNode;
          }
          else {
            // Without an items array the body is logged and written unconverted; a failure to
            // render it for the log is itself logged and ignored.
            try {
              LOGGER.error("items is either null or not an array in original json node: "
                  + this.getObjectMapper().writeValueAsString(originalJsonNode));
            } catch (JsonProcessingException e) {
              LOGGER.error(JSON_NODE_TO_STR_ERROR_MSG, e);
            }

            // pass through untouched.
            outputJsonNode = originalJsonNode;
          }
        } else {
          // Non-paged objects are converted whole: links first, then the handler for their type.
          outputJsonNode = convertOutputData(originalJsonNode);
        }

        // Write the output data to the output stream
        JsonFactory jsonFactory = objectMapper.getFactory();
        // A generator created straight from the factory writes the tree as UTF-8 to the caller's
        // stream; closing it flushes the output.
        JsonGenerator outputGen = jsonFactory.createGenerator(outputStream,
            JsonEncoding.UTF8);
        outputGen.writeTree(outputJsonNode);
        outputGen.close();
      }

    }
  }

  /**
   * Returns the tree unchanged when no handler applies; a handler's BackwardCompatibilityException
   * is rethrown as an ApplicationException carrying its message data.
   */
  private JsonNode convertInputData(JsonNode originalJsonNode) {
    BackwardCompatibilityHandlerBase backwardCompatibilityHandler = getBackwardCompatibilityHandler(
        originalJsonNode);

    if (backwardCompatibilityHandler == null) {
      return originalJsonNode;
    } else {
      try {
        return backwardCompatibilityHandler.convertInputData(apiVersion, originalJsonNode);
      } catch (BackwardCompatibilityException e) {
        throw new ApplicationException(e.getMessageData(), e);
      }
    }
  }

  private JsonNode convertOutputData(JsonNode originalJsonNode) {
    // Links are rewritten before the handler runs, so the handler sees self links already in the
    // requested path form.
    convertLinks(originalJsonNode);

    BackwardCompatibilityHandlerBase backwardCompatibilityHandler = getBackwardCompatibilityHandler(
        originalJsonNode);

    if (backwardCompatibilityHandler == null) {
      return originalJsonNode;
    } else {
      try {
        return backwardCompatibilityHandler.convertOutputData(apiVersion, originalJsonNode);
      } catch (BackwardCompatibilityException e) {
        // Handle the exception thrown from the handler
        throw new ApplicationException(e.getMessageData(), e);
      }
    }
  }

  /**
   * Returns null, after logging the node, when type is absent or not a string; otherwise returns
   * whatever the factory maps that type to, and both callers treat a null result as no conversion.
   */
  private BackwardCompatibilityHandlerBase getBackwardCompatibilityHandler(
      JsonNode originalJsonNode) {
    JsonNode typeNode = originalJsonNode.get("type");
    if (typeNode == null || !typeNode.isTextual()) {
      try {
        LOGGER.error("type does not exist or is not string in original json node: "
            + this.getObjectMapper().writeValueAsString(originalJsonNode));
      } catch (JsonProcessingException e) {
        LOGGER.error(JSON_NODE_TO_STR_ERROR_MSG, e);
      }
      return null;
    }
    else {
      String type = typeNode.asText();
      BackwardCompatibilityHandlerBase backwardCompatibilityHandler = backwardCompatibilityHandlerFactory
          .getHandlerByType(type);
      return backwardCompatibilityHandler;
    }
  }

  private void convertLinks(JsonNode originalJsonNode) {
    // isAnyBlank is true for null, empty or whitespace-only values, so input-side instances and UI
    // instances built without paths skip rewriting.
    if (StringUtils.isAnyBlank(this.apiBasePath, this.originalPath, this.replacementPath)) {
      // Do not perform conversion if any of these parameters are missing
      return;
    }

    // Only links.self is rewritten; any other entries under links are left as they are.
    JsonNode linksNode = originalJsonNode.get("links");
    if (linksNode == null || !linksNode.isObject()) {
      try {
        LOGGER.error("links does not exist or is not object in json node: "
            + this.getObjectMapper().writeValueAsString(originalJsonNode));
      } catch (JsonProcessingException e) {
        LOGGER.error(JSON_NODE_TO_STR_ERROR_MSG, e);
      }
      return;
    }
    else {
      JsonNode selfLinkNode = linksNode.get("self");
      // A missing links object or a non-string self is logged and leaves the node unchanged.
      if (selfLinkNode == null || !selfLinkNode.isTextual()) {
        try {
          LOGGER.error("self link does not exist or is not string in json node: "
              + this.getObjectMapper().writeValueAsString(originalJsonNode));
        } catch (JsonProcessingException e) {
          LOGGER.error(JSON_NODE_TO_STR_ERROR_MSG, e);
        }
        return;
      } else {
        String selfLink = selfLinkNode.asText();
        // Overwrites self in place on the links object, which isObject has already confirmed is an
        // object node.
        String originalUrl = convertUrl(selfLink);
        ((ObjectNode) linksNode).put("self", originalUrl);
      }
    }
  }

  private void convertPagingData(JsonNode pagingNode) {
    if (StringUtils.isAnyBlank(this.apiBasePath, this.originalPath, this.replacementPath)) {
      // Do not perform conversion if any of these parameters are missing
      return;
    }

    // A paging value that is not an object is left alone without logging.
    if (!pagingNode.isObject()) {
      return;
    }

    // Replace paging prev info with original links
    JsonNode prevNode = pagingNode.get("prev");
    // prev and next are handled independently: a missing or non-array entry is logged, and the
    // other entry is still rewritten.
    if (prevNode != null && prevNode.isArray()) {
      ArrayNode convertedPrevNode = convertUrlList((ArrayNode)prevNode);
      ((ObjectNode)pagingNode).set("prev", convertedPrevNode);
    }
    else {
      try {
        LOGGER.error("prev does not exist or is not array in json node: "
            + this.getObjectMapper().writeValueAsString(pagingNode));
      } catch (JsonProcessingException e) {
        LOGGER.error(JSON_NODE_TO_STR_ERROR_MSG, e);
      }
    }

    // Replace paging next info with original links
    JsonNode nextNode = pagingNode.get("next");
    if (nextNode != null && nextNode.isArray()) {
      ArrayNode convertedNextNode = convertUrlList((ArrayNode)nextNode);
      ((ObjectNode)pagingNode).set("next", convertedNextNode);
    }
    else {
      try {
        LOGGER.error("next does not exist or is not array in json node: "
            + this.getObjectMapper().writeValueAsString(pagingNode));
      } catch (JsonProcessingException e) {
        LOGGER.error(JSON_NODE_TO_STR_ERROR_MSG, e);
      }
    }
  }

  /**
   * Builds a new array rather than editing in place: string entries are rewritten with convertUrl
   * and any other entry is copied across unchanged, keeping order and length.
   */
  private ArrayNode convertUrlList(ArrayNode urlListNode) {
    JsonNodeFactory nodeFactory = new JsonNodeFactory(true);
    ArrayNode convertedArrayNode = new ArrayNode(nodeFactory);

    Iterator<JsonNode> it = urlListNode.iterator();
    while (it.hasNext()) {
      JsonNode urlNode = it.next();
      if (urlNode.isTextual()) {
        String convertedUrl = convertUrl(urlNode.asText());
        convertedArrayNode.add(new TextNode(convertedUrl));
      }
      else {
        convertedArrayNode.add(urlNode);
      }
    }

    return convertedArrayNode;
  }

  /**
   * Drops the first apiBasePath.length() characters, swaps the first replacementPath match in the
   * rest for originalPath, and puts apiBasePath back in front. replaceFirst treats replacementPath
   * as a regex and originalPath as a replacement pattern, so characters such as . or $ keep their
   * regex meaning. Example: base "/api" (4 chars), replacementPath "/x", originalPath "/y", url
   * "/api/x/items/5" gives rest "/x/items/5", then "/y/items/5", and returns "/api/y/items/5".
   */
  private String convertUrl(String url) {
    String relativeUrl = url.substring(this.apiBasePath.length());
    relativeUrl = relativeUrl.replaceFirst(this.replacementPath, this.originalPath);
    return (this.apiBasePath + relativeUrl);
  }
}
