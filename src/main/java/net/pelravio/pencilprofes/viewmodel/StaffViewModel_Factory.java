/*
 * Serves StaffViewModel instances to Dagger, resolving a StaffInteractor from its provider on
 * every get() and passing it to the view model constructor.
 */
package net.pelravio.pencilprofes.viewmodel;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.pelravio.pencilprofes.domain.interactor.StaffInteractor;

public final class StaffViewModel_Factory implements Factory<StaffViewModel> {
  private final Provider<StaffInteractor> interactorProvider;

  public StaffViewModel_Factory(Provider<StaffInteractor> interactorProvider) {
    this.interactorProvider = interactorProvider;
  }

  @Override
  public StaffViewModel get() {
    // There is no caching here, so each call returns a new StaffViewModel.
    return newInstance(interactorProvider.get());
  }

  public static StaffViewModel_Factory create(Provider<StaffInteractor> interactorProvider) {
    return new StaffViewModel_Factory(interactorProvider);
  }

  public static StaffViewModel newInstance(StaffInteractor interactor) {
    return new StaffViewModel(interactor);
  }
}
