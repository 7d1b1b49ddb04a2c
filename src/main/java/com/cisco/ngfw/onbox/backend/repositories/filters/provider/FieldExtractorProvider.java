/*
 * Singleton provider of field extractors for BaseEntityDiff objects. The inherited get picks the
 * first row class the input is an instance of, then returns the function for "entitytype" or
 * "type", which casts the input and returns its entity type or kind. Any other field name yields
 * null, and a non-BaseEntityDiff input throws ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters.provider;

import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableTable;

/**
 * This universe should expand with requirement
 */
public class FieldExtractorProvider extends AbstractProvider<Function<Object, Object>>{

  private static final String ENTITY_TYPE_FIELD = "entitytype";
  private static final String TYPE_FIELD = "type";

  private FieldExtractorProvider() {
    // Forcing the class to singleton by this private constructor
  }

  public static AbstractProvider<Function<Object, Object>> getInstance(){
    return Singleton.INSTANCE.value;
  }

  /**
   * Called from the base class field initializer during construction, before this subclass's
   * instance fields exist, so it relies only on the static constants.
   */
  @Override
  protected ImmutableTable<Class, String, Function<Object, Object>> prepareTable() {
    ImmutableTable.Builder builder = new ImmutableTable.Builder<Class, String, Function<Object,Object>>()
      .put(BaseEntityDiff.class, ENTITY_TYPE_FIELD, new Function<Object, Object>() {
        @Override
        public Object apply(Object input) {
          BaseEntityDiff entityDiff = ((BaseEntityDiff)input);

          return entityDiff.getEntityType();
        }
      }).put(BaseEntityDiff.class, TYPE_FIELD, new Function<Object, Object>() {
          @Override
          public Object apply(Object input) {
            BaseEntityDiff entityDiff = ((BaseEntityDiff)input);

            return entityDiff.getKind();
          }
        });

    return builder.build();
  }

  private enum Singleton{
    INSTANCE;

    private final FieldExtractorProvider value;

    Singleton(){
      value = new FieldExtractorProvider();
    }
  }
}
