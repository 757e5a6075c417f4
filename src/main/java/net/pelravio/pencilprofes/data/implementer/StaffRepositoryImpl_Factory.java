package net.pelravio.pencilprofes.data.implementer;

import dagger.internal.Factory;

/**
 * Supplies StaffRepositoryImpl instances; the factory holds no state, so a single shared copy is
 * reused.
 */
public final class StaffRepositoryImpl_Factory implements Factory<StaffRepositoryImpl> {
  @Override
  public StaffRepositoryImpl get() {
    // Every call builds a new repository; nothing is cached here.
    return newInstance();
  }

  public static StaffRepositoryImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StaffRepositoryImpl newInstance() {
    return new StaffRepositoryImpl();
  }

  private static final class InstanceHolder {
    private static final StaffRepositoryImpl_Factory INSTANCE = new StaffRepositoryImpl_Factory();
  }
}
