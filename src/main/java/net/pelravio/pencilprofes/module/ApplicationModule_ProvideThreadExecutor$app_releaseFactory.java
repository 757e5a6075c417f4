/*
 * Builds the ThreadExecutor binding from a JobExecutor. get() first pulls a JobExecutor from its
 * provider, then passes it to ApplicationModule, whose returned executor is what gets injected.
 * The result is null-checked before use.
 */
package net.pelravio.pencilprofes.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.pelravio.pencilprofes.common.JobExecutor;
import net.pelravio.pencilprofes.common.ThreadExecutor;

public final class ApplicationModule_ProvideThreadExecutor$app_releaseFactory implements Factory<ThreadExecutor> {
  private final ApplicationModule module;

  /**
   * Queried on every get() call. Whether the same JobExecutor is reused depends on this provider,
   * not on this factory.
   */
  private final Provider<JobExecutor> executorProvider;

  public ApplicationModule_ProvideThreadExecutor$app_releaseFactory(ApplicationModule module,
      Provider<JobExecutor> executorProvider) {
    this.module = module;
    this.executorProvider = executorProvider;
  }

  @Override
  public ThreadExecutor get() {
    // The executor is fetched before the module call, so a failure in the provider stops the
    // module method from running.
    return provideThreadExecutor$app_release(module, executorProvider.get());
  }

  public static ApplicationModule_ProvideThreadExecutor$app_releaseFactory create(
      ApplicationModule module, Provider<JobExecutor> executorProvider) {
    return new ApplicationModule_ProvideThreadExecutor$app_releaseFactory(module, executorProvider);
  }

  public static ThreadExecutor provideThreadExecutor$app_release(ApplicationModule instance,
      JobExecutor executor) {
    // A null result from the module throws with this message instead of being injected.
    return Preconditions.checkNotNull(instance.provideThreadExecutor$app_release(executor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
