/*
 * Supplies DaycareViewModel instances to Dagger: the factory holds a provider of DaycareInteractor
 * and passes a freshly obtained interactor to the view model constructor on each request.
 */
package net.pelravio.pencilprofes.viewmodel;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.pelravio.pencilprofes.domain.interactor.DaycareInteractor;

public final class DaycareViewModel_Factory implements Factory<DaycareViewModel> {
  private final Provider<DaycareInteractor> interactorProvider;

  public DaycareViewModel_Factory(Provider<DaycareInteractor> interactorProvider) {
    this.interactorProvider = interactorProvider;
  }

  @Override
  public DaycareViewModel get() {
    // A new view model is built on every call; whether the interactor itself is shared depends on
    // the provider.
    return newInstance(interactorProvider.get());
  }

  public static DaycareViewModel_Factory create(Provider<DaycareInteractor> interactorProvider) {
    return new DaycareViewModel_Factory(interactorProvider);
  }

  public static DaycareViewModel newInstance(DaycareInteractor interactor) {
    return new DaycareViewModel(interactor);
  }
}
