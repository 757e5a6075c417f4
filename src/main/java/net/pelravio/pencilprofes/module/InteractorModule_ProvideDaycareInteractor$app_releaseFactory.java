/*
 * Produces DaycareInteractor objects. It fetches a DaycareRepository from its provider and hands
 * it to InteractorModule, which builds the interactor. The result is checked for null before it is
 * returned.
 */
package net.pelravio.pencilprofes.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.pelravio.pencilprofes.domain.interactor.DaycareInteractor;
import net.pelravio.pencilprofes.domain.repository.DaycareRepository;

public final class InteractorModule_ProvideDaycareInteractor$app_releaseFactory implements Factory<DaycareInteractor> {
  private final InteractorModule module;

  /**
   * Asked for a repository on each get(); any reuse of repositories is decided by this provider.
   */
  private final Provider<DaycareRepository> repositoryProvider;

  public InteractorModule_ProvideDaycareInteractor$app_releaseFactory(InteractorModule module,
      Provider<DaycareRepository> repositoryProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public DaycareInteractor get() {
    // No interactor is cached here, so each get() goes back to the module with a freshly resolved
    // repository.
    return provideDaycareInteractor$app_release(module, repositoryProvider.get());
  }

  public static InteractorModule_ProvideDaycareInteractor$app_releaseFactory create(
      InteractorModule module, Provider<DaycareRepository> repositoryProvider) {
    return new InteractorModule_ProvideDaycareInteractor$app_releaseFactory(module, repositoryProvider);
  }

  public static DaycareInteractor provideDaycareInteractor$app_release(InteractorModule instance,
      DaycareRepository repository) {
    // A null return from the module throws with this message here rather than reaching the caller.
    return Preconditions.checkNotNull(instance.provideDaycareInteractor$app_release(repository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
