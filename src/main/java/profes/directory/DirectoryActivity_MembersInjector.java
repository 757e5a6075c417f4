package profes.directory;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DirectoryActivity_MembersInjector implements MembersInjector<DirectoryActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public DirectoryActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<DirectoryActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new DirectoryActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(DirectoryActivity instance) {
    // The provider is queried on every injection; each instance gets whatever it returns at that
    // moment.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(
      DirectoryActivity instance, ViewModelProvider.Factory viewModelFactory) {
    // Direct field write, so viewModelFactory must stay non-private and visible in this package.
    instance.viewModelFactory = viewModelFactory;
  }
}
