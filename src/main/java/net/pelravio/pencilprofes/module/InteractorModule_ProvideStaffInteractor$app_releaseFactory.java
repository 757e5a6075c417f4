/*
 * Builds StaffInteractor objects. A StaffRepository is pulled from the provider and passed to
 * InteractorModule, and the interactor it returns is null-checked before being handed back. The
 * factory stores only the module and the provider.
 */
package net.pelravio.pencilprofes.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.pelravio.pencilprofes.domain.interactor.StaffInteractor;
import net.pelravio.pencilprofes.domain.repository.StaffRepository;

public final class InteractorModule_ProvideStaffInteractor$app_releaseFactory implements Factory<StaffInteractor> {
  private final InteractorModule module;

  /**
   * Asked for a repository on every get(); any sharing of repositories comes from this provider.
   */
  private final Provider<StaffRepository> repositoryProvider;

  public InteractorModule_ProvideStaffInteractor$app_releaseFactory(InteractorModule module,
      Provider<StaffRepository> repositoryProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public StaffInteractor get() {
    // Nothing is cached, so every call resolves a repository and invokes the module again.
    return provideStaffInteractor$app_release(module, repositoryProvider.get());
  }

  public static InteractorModule_ProvideStaffInteractor$app_releaseFactory create(
      InteractorModule module, Provider<StaffRepository> repositoryProvider) {
    return new InteractorModule_ProvideStaffInteractor$app_releaseFactory(module, repositoryProvider);
  }

  public static StaffInteractor provideStaffInteractor$app_release(InteractorModule instance,
      StaffRepository repository) {
    // If the module returns null, this throws with the message shown instead of injecting null.
    return Preconditions.checkNotNull(instance.provideStaffInteractor$app_release(repository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
