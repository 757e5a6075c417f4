package profes.attendance;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AttendanceActivity_MembersInjector implements MembersInjector<AttendanceActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public AttendanceActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<AttendanceActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new AttendanceActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(AttendanceActivity instance) {
    // The provider is queried on every injection; each instance gets whatever it returns at that
    // moment.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(
      AttendanceActivity instance, ViewModelProvider.Factory viewModelFactory) {
    // Direct field write, so viewModelFactory must stay non-private and visible in this package.
    instance.viewModelFactory = viewModelFactory;
  }
}
