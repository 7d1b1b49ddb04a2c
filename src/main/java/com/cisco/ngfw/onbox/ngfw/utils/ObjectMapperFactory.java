/*
 * Builds two shared Jackson mappers once, in the static initializer, and hands them out through
 * static getters. The default mapper skips unknown properties when reading and drops unannotated
 * properties whenever a view is active; a pretty-printing writer and per-view writers come from
 * it. The second mapper honours no ignore annotation and sees fields of any visibility.
 */
package com.cisco.ngfw.onbox.ngfw.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

/**
 * Object mapper provider instance
 *
 */
public class ObjectMapperFactory {

  private static ObjectWriter objMapperWriterWithDefaultPrettyPrinter = null;

  private static ObjectMapper objMapper = null;
  private static ObjectMapper nonIgnoreObjMapper = null;

  static {
    objMapper = new ObjectMapper();
    objMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    objMapper.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
    // create a pretty printer
    objMapperWriterWithDefaultPrettyPrinter = objMapper.writerWithDefaultPrettyPrinter();

    nonIgnoreObjMapper = new ObjectMapper();
    nonIgnoreObjMapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
      // Returning false for every annotated member makes ignore annotations have no effect on this
      // mapper.
      protected boolean _isIgnorable(Annotated a) {
        return false;
      }
    });

    nonIgnoreObjMapper.setVisibility(nonIgnoreObjMapper.getSerializationConfig()
        .getDefaultVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.ANY));


  }

  public static ObjectMapper getInstance() {
    return objMapper;
  }

  public static ObjectMapper getNonIgnoreObjMapper() {
    return nonIgnoreObjMapper;
  }

  public static ObjectWriter getWriterWithDefaultPrettyPrinter() {
    return objMapperWriterWithDefaultPrettyPrinter;
  }

  /**
   * Each call builds a new writer for the given view from the default mapper.
   */
  public static synchronized ObjectWriter getWriterWithView(final Class viewParams) {
    return objMapper.writerWithView(viewParams);
  }
}
