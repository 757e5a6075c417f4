/*
 * Gives the injection graph LocationRepositoryImpl objects through a single factory instance. Each
 * get() constructs a new repository, so callers never share one through this class.
 */
package net.pelravio.pencilprofes.data.implementer;

import dagger.internal.Factory;

public final class LocationRepositoryImpl_Factory implements Factory<LocationRepositoryImpl> {
  @Override
  public LocationRepositoryImpl get() {
    return newInstance();
  }

  public static LocationRepositoryImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LocationRepositoryImpl newInstance() {
    return new LocationRepositoryImpl();
  }

  /**
   * Initialized once, the first time create() reads INSTANCE.
   */
  private static final class InstanceHolder {
    private static final LocationRepositoryImpl_Factory INSTANCE = new LocationRepositoryImpl_Factory();
  }
}
