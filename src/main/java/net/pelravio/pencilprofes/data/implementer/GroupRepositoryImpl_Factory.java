/*
 * Hands out GroupRepositoryImpl objects through a single shared factory instance. get() and
 * newInstance() both construct a fresh repository on each call.
 */
package net.pelravio.pencilprofes.data.implementer;

import dagger.internal.Factory;

public final class GroupRepositoryImpl_Factory implements Factory<GroupRepositoryImpl> {
  @Override
  public GroupRepositoryImpl get() {
    return newInstance();
  }

  public static GroupRepositoryImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GroupRepositoryImpl newInstance() {
    return new GroupRepositoryImpl();
  }

  /**
   * Holder class, so the shared factory is only built when create() is first called.
   */
  private static final class InstanceHolder {
    private static final GroupRepositoryImpl_Factory INSTANCE = new GroupRepositoryImpl_Factory();
  }
}
