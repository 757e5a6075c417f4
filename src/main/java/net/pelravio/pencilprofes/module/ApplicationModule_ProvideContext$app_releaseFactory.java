/*
 * Turns ApplicationModule's context provision into a factory: get() asks the module for a Context
 * on every call and refuses a null result.
 */
package net.pelravio.pencilprofes.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideContext$app_releaseFactory implements Factory<Context> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideContext$app_releaseFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext$app_release(module);
  }

  public static ApplicationModule_ProvideContext$app_releaseFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideContext$app_releaseFactory(module);
  }

  public static Context provideContext$app_release(ApplicationModule instance) {
    // If the module returns null, this throws a NullPointerException with the message below, so
    // injection fails where the value is provided.
    return Preconditions.checkNotNull(instance.provideContext$app_release(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
