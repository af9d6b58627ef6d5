/*
 * Fills the six manager and repository fields of an existing ProxyService from Dagger providers.
 * The providers are captured once at construction, either directly or by wrapping javax.inject
 * providers, and injectMembers calls get() on each one and hands the value to a static setter that
 * writes the matching field. It writes fields rather than constructing the object, so the service
 * must already exist, and its fields are set only after injectMembers returns.
 */
package com.galteza.service;

import com.galteza.data.AutoSetupManager;
import com.galteza.data.ChangeIpManager;
import com.galteza.data.FrpcManager;
import com.galteza.data.HeartbeatManager;
import com.galteza.data.NetworkManager;
import com.galteza.data.SettingsRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ProxyService_MembersInjector implements MembersInjector<ProxyService> {
  // Each provider is held unresolved, and a value is fetched only when injectMembers runs, so the
  // binding's scope decides whether repeated injections share one instance.
  private final Provider<AutoSetupManager> autoSetupManagerProvider;

  private final Provider<ChangeIpManager> changeIpManagerProvider;

  private final Provider<FrpcManager> frpcManagerProvider;

  private final Provider<NetworkManager> networkManagerProvider;

  private final Provider<HeartbeatManager> heartbeatManagerProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public ProxyService_MembersInjector(Provider<AutoSetupManager> autoSetupManagerProvider,
      Provider<ChangeIpManager> changeIpManagerProvider,
      Provider<FrpcManager> frpcManagerProvider, Provider<NetworkManager> networkManagerProvider,
      Provider<HeartbeatManager> heartbeatManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.autoSetupManagerProvider = autoSetupManagerProvider;
    this.changeIpManagerProvider = changeIpManagerProvider;
    this.frpcManagerProvider = frpcManagerProvider;
    this.networkManagerProvider = networkManagerProvider;
    this.heartbeatManagerProvider = heartbeatManagerProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  // Builds an injector from Dagger providers without wrapping them.
  public static MembersInjector<ProxyService> create(
      Provider<AutoSetupManager> autoSetupManagerProvider,
      Provider<ChangeIpManager> changeIpManagerProvider,
      Provider<FrpcManager> frpcManagerProvider, Provider<NetworkManager> networkManagerProvider,
      Provider<HeartbeatManager> heartbeatManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new ProxyService_MembersInjector(autoSetupManagerProvider, changeIpManagerProvider, frpcManagerProvider, networkManagerProvider, heartbeatManagerProvider, settingsRepositoryProvider);
  }

  // Adapts each javax.inject provider with Providers.asDaggerProvider, so both overloads end up
  // storing the same field type.
  public static MembersInjector<ProxyService> create(
      javax.inject.Provider<AutoSetupManager> autoSetupManagerProvider,
      javax.inject.Provider<ChangeIpManager> changeIpManagerProvider,
      javax.inject.Provider<FrpcManager> frpcManagerProvider,
      javax.inject.Provider<NetworkManager> networkManagerProvider,
      javax.inject.Provider<HeartbeatManager> heartbeatManagerProvider,
      javax.inject.Provider<SettingsRepository> settingsRepositoryProvider) {
    return new ProxyService_MembersInjector(Providers.asDaggerProvider(autoSetupManagerProvider), Providers.asDaggerProvider(changeIpManagerProvider), Providers.asDaggerProvider(frpcManagerProvider), Providers.asDaggerProvider(networkManagerProvider), Providers.asDaggerProvider(heartbeatManagerProvider), Providers.asDaggerProvider(settingsRepositoryProvider));
  }

  // A null instance fails with a NullPointerException at the first field write, after the first
  // provider has already been called.
  @Override
  public void injectMembers(ProxyService instance) {
    // Fields are written in a fixed order, from autoSetupManager to settingsRepository, and each
    // get() runs once per injection. Injecting the same instance twice therefore overwrites the
    // earlier values, with fresh objects from any unscoped provider.
    injectAutoSetupManager(instance, autoSetupManagerProvider.get());
    injectChangeIpManager(instance, changeIpManagerProvider.get());
    injectFrpcManager(instance, frpcManagerProvider.get());
    injectNetworkManager(instance, networkManagerProvider.get());
    injectHeartbeatManager(instance, heartbeatManagerProvider.get());
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
  }

  // The static setters assign fields directly, so those ProxyService fields must be visible from
  // this package rather than private. Each setter can also be called on its own to replace a
  // single dependency.
  public static void injectAutoSetupManager(ProxyService instance,
      AutoSetupManager autoSetupManager) {
    instance.autoSetupManager = autoSetupManager;
  }

  public static void injectChangeIpManager(ProxyService instance,
      ChangeIpManager changeIpManager) {
    instance.changeIpManager = changeIpManager;
  }

  public static void injectFrpcManager(ProxyService instance, FrpcManager frpcManager) {
    instance.frpcManager = frpcManager;
  }

  public static void injectNetworkManager(ProxyService instance, NetworkManager networkManager) {
    instance.networkManager = networkManager;
  }

  public static void injectHeartbeatManager(ProxyService instance,
      HeartbeatManager heartbeatManager) {
    instance.heartbeatManager = heartbeatManager;
  }

  public static void injectSettingsRepository(ProxyService instance,
      SettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }
}
