package profes.notes;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NotesActivity_MembersInjector implements MembersInjector<NotesActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public NotesActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<NotesActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new NotesActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(NotesActivity instance) {
    // The provider is queried on every injection; each instance gets whatever it returns at that
    // moment.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(
      NotesActivity instance, ViewModelProvider.Factory viewModelFactory) {
    // Direct field write, so viewModelFactory must stay non-private and visible in this package.
    instance.viewModelFactory = viewModelFactory;
  }
}
