/*
 * Fills the viewModelFactory field of ProfilePicsActivity from a provider. injectMembers asks the
 * provider for a value on each call and passes it to the static helper, which assigns the field
 * directly.
 */
package profes.profilepics;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProfilePicsActivity_MembersInjector implements MembersInjector<ProfilePicsActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public ProfilePicsActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ProfilePicsActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new ProfilePicsActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ProfilePicsActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ProfilePicsActivity instance,
      ViewModelProvider.Factory viewModelFactory) {
    // A direct assignment from this class, so the field must stay non-private and in the same
    // package.
    instance.viewModelFactory = viewModelFactory;
  }
}
