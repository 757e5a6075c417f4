/*
 * Builds GroupViewModel objects for Dagger by pairing a stored GroupInteractor provider with the
 * view model constructor, reachable through the instance get() or the static helpers.
 */
package net.pelravio.pencilprofes.viewmodel;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.pelravio.pencilprofes.domain.interactor.GroupInteractor;

public final class GroupViewModel_Factory implements Factory<GroupViewModel> {
  private final Provider<GroupInteractor> interactorProvider;

  public GroupViewModel_Factory(Provider<GroupInteractor> interactorProvider) {
    this.interactorProvider = interactorProvider;
  }

  @Override
  public GroupViewModel get() {
    // Each call asks the provider again, so two get() calls yield two distinct view models.
    return newInstance(interactorProvider.get());
  }

  public static GroupViewModel_Factory create(Provider<GroupInteractor> interactorProvider) {
    return new GroupViewModel_Factory(interactorProvider);
  }

  public static GroupViewModel newInstance(GroupInteractor interactor) {
    return new GroupViewModel(interactor);
  }
}
