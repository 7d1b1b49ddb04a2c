/*
 * Builds three Jackson ObjectMappers once in a static initializer and hands out either the mappers
 * or writers derived from them. The mapper from getInstance leaves null fields out of its output
 * and has no custom serializers, while the two writer mappers register PJBSimpleModule for the
 * application types. All three ignore unknown JSON properties on read and, when a view is active,
 * drop properties that carry no @JsonView.
 */
package com.cisco.ngfw.onbox.backend.pjb;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * Holds shared, preconfigured ObjectMappers and ObjectWriters.
 *
 */
public class ObjectMapperFactory {

  private static ObjectWriter objMapperWriterWithDefaultPrettyPrinter = null;
  private static ObjectMapper entityToPjbMapper = null;
  private static ObjectMapper objectMapperForSimpleWriter = null;
  private static ObjectMapper objectMapperForWriterWithView = null;

  static {
    entityToPjbMapper = new ObjectMapper();
    entityToPjbMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    entityToPjbMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    entityToPjbMapper.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);

    objectMapperForSimpleWriter = new ObjectMapper();
    objectMapperForSimpleWriter.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    objectMapperForSimpleWriter.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
    objectMapperForSimpleWriter.registerModule(new PJBSimpleModule());

    objectMapperForWriterWithView = new ObjectMapper();
    objectMapperForWriterWithView.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    objectMapperForWriterWithView.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
    objectMapperForWriterWithView.registerModule(new PJBSimpleModule());

    objMapperWriterWithDefaultPrettyPrinter = objectMapperForSimpleWriter.writerWithDefaultPrettyPrinter();
  }

  public static ObjectMapper getInstance() {
     return entityToPjbMapper;
   }

  public static ObjectWriter getWriterWithDefaultPrettyPrinter() {
    return objMapperWriterWithDefaultPrettyPrinter;
  }


  /**
   * Builds a new writer for the given view on every call; ObjectWriter instances are immutable, so
   * the caller can keep the result.
   */
  public static synchronized ObjectWriter getWriterWithView(Class viewParams) {
    return objectMapperForWriterWithView.writerWithView(viewParams);
  }

}
