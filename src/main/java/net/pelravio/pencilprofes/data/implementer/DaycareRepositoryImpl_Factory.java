/*
 * Supplies DaycareRepositoryImpl objects to the injection graph through one shared factory object.
 * Every get() builds a new repository, so nothing is cached here.
 */
package net.pelravio.pencilprofes.data.implementer;

import dagger.internal.Factory;

public final class DaycareRepositoryImpl_Factory implements Factory<DaycareRepositoryImpl> {
  @Override
  public DaycareRepositoryImpl get() {
    return newInstance();
  }

  public static DaycareRepositoryImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DaycareRepositoryImpl newInstance() {
    return new DaycareRepositoryImpl();
  }

  private static final class InstanceHolder {
    /**
     * The JVM runs this initializer once, when create() first reads INSTANCE.
     */
    private static final DaycareRepositoryImpl_Factory INSTANCE = new DaycareRepositoryImpl_Factory();
  }
}
