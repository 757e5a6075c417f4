/*
 * Produces KidViewModel instances for Dagger, reading a KidInteractor from the held provider each
 * time get() runs and handing it to the constructor.
 */
package net.pelravio.pencilprofes.viewmodel;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.pelravio.pencilprofes.domain.interactor.KidInteractor;

public final class KidViewModel_Factory implements Factory<KidViewModel> {
  private final Provider<KidInteractor> interactorProvider;

  public KidViewModel_Factory(Provider<KidInteractor> interactorProvider) {
    this.interactorProvider = interactorProvider;
  }

  @Override
  public KidViewModel get() {
    return newInstance(interactorProvider.get());
  }

  public static KidViewModel_Factory create(Provider<KidInteractor> interactorProvider) {
    return new KidViewModel_Factory(interactorProvider);
  }

  /**
   * Lets callers that already hold an interactor build the view model without any provider.
   */
  public static KidViewModel newInstance(KidInteractor interactor) {
    return new KidViewModel(interactor);
  }
}
