/*
 * Holds HomeViewModel's fully qualified name as the key for the lazy binding map.
 */
package com.galteza.ui.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.galteza.ui.home.HomeViewModel";

  static HomeViewModel keepFieldType;
}
