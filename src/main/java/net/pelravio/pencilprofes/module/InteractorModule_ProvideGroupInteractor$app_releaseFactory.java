/*
 * Supplies GroupInteractor objects. On each get() it resolves a GroupRepository from its provider,
 * passes it to InteractorModule, and returns the module's interactor after a null check.
 */
package net.pelravio.pencilprofes.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.pelravio.pencilprofes.domain.interactor.GroupInteractor;
import net.pelravio.pencilprofes.domain.repository.GroupRepository;

public final class InteractorModule_ProvideGroupInteractor$app_releaseFactory implements Factory<GroupInteractor> {
  private final InteractorModule module;

  /**
   * Consulted on every get(). This factory keeps no repository of its own.
   */
  private final Provider<GroupRepository> repositoryProvider;

  public InteractorModule_ProvideGroupInteractor$app_releaseFactory(InteractorModule module,
      Provider<GroupRepository> repositoryProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GroupInteractor get() {
    // The repository is resolved before the module is called, and nothing is stored, so repeated
    // calls repeat both steps.
    return provideGroupInteractor$app_release(module, repositoryProvider.get());
  }

  public static InteractorModule_ProvideGroupInteractor$app_releaseFactory create(
      InteractorModule module, Provider<GroupRepository> repositoryProvider) {
    return new InteractorModule_ProvideGroupInteractor$app_releaseFactory(module, repositoryProvider);
  }

  public static GroupInteractor provideGroupInteractor$app_release(InteractorModule instance,
      GroupRepository repository) {
    // If the module yields null, this fails with the message below instead of injecting null.
    return Preconditions.checkNotNull(instance.provideGroupInteractor$app_release(repository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
