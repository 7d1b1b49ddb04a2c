/*
 * Singleton comparator provider whose table is built empty, so the inherited get finds no matching
 * class row and throws ApplicationException for every input.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters.provider;

import com.google.common.collect.ImmutableTable;

import java.util.Comparator;

/**
 * This universe should expand with requirement
 */
public class ComparatorProvider extends AbstractProvider<Comparator<Object>> {

  private ComparatorProvider() {
    // Forcing the class to singleton by this private constructor
  }

  public static AbstractProvider<Comparator<Object>> getInstance() {
    return ComparatorProvider.Singleton.INSTANCE.value;
  }


  @Override
  protected ImmutableTable<Class, String, Comparator<Object>> prepareTable() {
    return new ImmutableTable.Builder<Class, String, Comparator<Object>>()
      .build();
  }

  /**
   * The enum holder builds the single instance the first time getInstance touches it.
   */
  private enum Singleton {
    INSTANCE;

    private final ComparatorProvider value;

    Singleton() {
      value = new ComparatorProvider();
    }
  }
}
