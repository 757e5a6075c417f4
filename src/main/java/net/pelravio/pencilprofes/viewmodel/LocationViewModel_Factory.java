/*
 * Creates LocationViewModel objects on demand for Dagger: get() pulls a LocationInteractor from
 * the provider given at construction and passes it to newInstance.
 */
package net.pelravio.pencilprofes.viewmodel;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.pelravio.pencilprofes.domain.interactor.LocationInteractor;

public final class LocationViewModel_Factory implements Factory<LocationViewModel> {
  private final Provider<LocationInteractor> interactorProvider;

  public LocationViewModel_Factory(Provider<LocationInteractor> interactorProvider) {
    this.interactorProvider = interactorProvider;
  }

  @Override
  public LocationViewModel get() {
    return newInstance(interactorProvider.get());
  }

  /**
   * Equivalent to the constructor; newInstance below skips both the factory and the provider.
   */
  public static LocationViewModel_Factory create(Provider<LocationInteractor> interactorProvider) {
    return new LocationViewModel_Factory(interactorProvider);
  }

  public static LocationViewModel newInstance(LocationInteractor interactor) {
    return new LocationViewModel(interactor);
  }
}
