/*
 * Provides LocationInteractor objects. On each get() it obtains a LocationRepository from its
 * provider, hands it to InteractorModule to build the interactor, and rejects a null result before
 * returning.
 */
package net.pelravio.pencilprofes.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.pelravio.pencilprofes.domain.interactor.LocationInteractor;
import net.pelravio.pencilprofes.domain.repository.LocationRepository;

public final class InteractorModule_ProvideLocationInteractor$app_releaseFactory implements Factory<LocationInteractor> {
  private final InteractorModule module;

  /**
   * Read on every get(). This factory holds the provider, not a repository, so reuse depends on
   * the provider's own scoping.
   */
  private final Provider<LocationRepository> repositoryProvider;

  public InteractorModule_ProvideLocationInteractor$app_releaseFactory(InteractorModule module,
      Provider<LocationRepository> repositoryProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public LocationInteractor get() {
    // Each call resolves the repository first, then asks the module. Neither value is remembered
    // afterward.
    return provideLocationInteractor$app_release(module, repositoryProvider.get());
  }

  public static InteractorModule_ProvideLocationInteractor$app_releaseFactory create(
      InteractorModule module, Provider<LocationRepository> repositoryProvider) {
    return new InteractorModule_ProvideLocationInteractor$app_releaseFactory(module, repositoryProvider);
  }

  public static LocationInteractor provideLocationInteractor$app_release(InteractorModule instance,
      LocationRepository repository) {
    // Null from the module is turned into an exception with this message rather than injected.
    return Preconditions.checkNotNull(instance.provideLocationInteractor$app_release(repository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
