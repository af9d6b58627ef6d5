/*
 * Creates HomeViewModel objects for Dagger by resolving a Context, a SettingsRepository and a
 * ChangeIpManager from providers and passing them to the view model's constructor. get() queries
 * every provider again on each call, so each call yields a new HomeViewModel. newInstance bypasses
 * the providers for callers that already hold the three values.
 */
package com.galteza.ui.home;

import android.content.Context;

import com.galteza.data.ChangeIpManager;
import com.galteza.data.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  // The providers stay unresolved until get() runs, so building the factory creates none of the
  // dependencies.
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<ChangeIpManager> changeIpManagerProvider;

  public HomeViewModel_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ChangeIpManager> changeIpManagerProvider) {
    this.contextProvider = contextProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.changeIpManagerProvider = changeIpManagerProvider;
  }

  @Override
  public HomeViewModel get() {
    return newInstance(contextProvider.get(), settingsRepositoryProvider.get(), changeIpManagerProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ChangeIpManager> changeIpManagerProvider) {
    return new HomeViewModel_Factory(contextProvider, settingsRepositoryProvider, changeIpManagerProvider);
  }

  // Wraps javax.inject providers with Providers.asDaggerProvider, so this overload and the other
  // create share one constructor.
  public static HomeViewModel_Factory create(
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<SettingsRepository> settingsRepositoryProvider,
      javax.inject.Provider<ChangeIpManager> changeIpManagerProvider) {
    return new HomeViewModel_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(settingsRepositoryProvider), Providers.asDaggerProvider(changeIpManagerProvider));
  }

  // Arguments are passed in constructor order: context, settings repository, then change-IP
  // manager.
  public static HomeViewModel newInstance(Context context, SettingsRepository settingsRepository,
      ChangeIpManager changeIpManager) {
    return new HomeViewModel(context, settingsRepository, changeIpManager);
  }
}
