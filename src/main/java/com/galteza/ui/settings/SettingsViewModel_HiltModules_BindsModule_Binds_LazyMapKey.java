/*
 * Holds SettingsViewModel's fully qualified name as the key for the lazy binding map.
 */
package com.galteza.ui.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.galteza.ui.settings.SettingsViewModel";

  static SettingsViewModel keepFieldType;
}
