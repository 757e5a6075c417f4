/*
 * Fills the viewModelFactory field of a FotosActivity through Dagger: create wraps a provider, and
 * injectMembers takes one factory from it and passes it to the static injectViewModelFactory,
 * which callers may also use directly with a ready factory.
 */
package profes.fotos;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FotosActivity_MembersInjector implements MembersInjector<FotosActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public FotosActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<FotosActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new FotosActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(FotosActivity instance) {
    // get() runs on every injection, so whether two activities share one factory is up to the
    // provider's scope.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(
      FotosActivity instance, ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
