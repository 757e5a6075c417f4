/*
 * Provides KidRepositoryImpl objects via one shared factory object, building a new repository on
 * every get() rather than reusing one.
 */
package net.pelravio.pencilprofes.data.implementer;

import dagger.internal.Factory;

public final class KidRepositoryImpl_Factory implements Factory<KidRepositoryImpl> {
  @Override
  public KidRepositoryImpl get() {
    return newInstance();
  }

  public static KidRepositoryImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Called by get(), and usable directly when no factory object is needed.
   */
  public static KidRepositoryImpl newInstance() {
    return new KidRepositoryImpl();
  }

  private static final class InstanceHolder {
    private static final KidRepositoryImpl_Factory INSTANCE = new KidRepositoryImpl_Factory();
  }
}
