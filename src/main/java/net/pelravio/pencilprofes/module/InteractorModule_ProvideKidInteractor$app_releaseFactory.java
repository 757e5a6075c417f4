/*
 * Creates KidInteractor objects for injection. A KidRepository is taken from the provider and
 * given to InteractorModule, whose result is null-checked and returned. No state is kept between
 * calls.
 */
package net.pelravio.pencilprofes.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.pelravio.pencilprofes.domain.interactor.KidInteractor;
import net.pelravio.pencilprofes.domain.repository.KidRepository;

public final class InteractorModule_ProvideKidInteractor$app_releaseFactory implements Factory<KidInteractor> {
  private final InteractorModule module;

  /**
   * Queried once per get(); whether repositories are shared depends on how this provider was set
   * up.
   */
  private final Provider<KidRepository> repositoryProvider;

  public InteractorModule_ProvideKidInteractor$app_releaseFactory(InteractorModule module,
      Provider<KidRepository> repositoryProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public KidInteractor get() {
    // The module and repository are both used fresh on every call, since this factory caches
    // nothing.
    return provideKidInteractor$app_release(module, repositoryProvider.get());
  }

  public static InteractorModule_ProvideKidInteractor$app_releaseFactory create(
      InteractorModule module, Provider<KidRepository> repositoryProvider) {
    return new InteractorModule_ProvideKidInteractor$app_releaseFactory(module, repositoryProvider);
  }

  public static KidInteractor provideKidInteractor$app_release(InteractorModule instance,
      KidRepository repository) {
    // A null interactor from the module throws here with this message, so the failure surfaces at
    // provision time.
    return Preconditions.checkNotNull(instance.provideKidInteractor$app_release(repository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
