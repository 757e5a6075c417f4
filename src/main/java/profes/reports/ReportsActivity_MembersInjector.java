package profes.reports;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReportsActivity_MembersInjector implements MembersInjector<ReportsActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public ReportsActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ReportsActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new ReportsActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ReportsActivity instance) {
    // The provider is queried on every injection; each instance gets whatever it returns at that
    // moment.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(
      ReportsActivity instance, ViewModelProvider.Factory viewModelFactory) {
    // Direct field write, so viewModelFactory must stay non-private and visible in this package.
    instance.viewModelFactory = viewModelFactory;
  }
}
