/*
 * Wires the app's view-model dependencies and hands a shared ViewModelFactory to each supported
 * activity. The constructor runs initialize once, which builds a chain for each of five domains:
 * daycare, group, kid, location and staff. In each chain a repository provider feeds an interactor
 * provider from InteractorModule, which in turn feeds a view-model provider. The five view-model
 * providers are gathered into a map keyed by view-model class, and that map backs the
 * ViewModelFactory provider. Each activity inject method sets that factory on the activity through
 * its MembersInjector. Instances come from Builder.build() or create(), and a default
 * InteractorModule is supplied when none is given.
 */
package net.pelravio.pencilprofes;

import androidx.lifecycle.ViewModel;

import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

import net.pelravio.pencilprofes.common.ViewModelFactory;
import net.pelravio.pencilprofes.common.ViewModelFactory_Factory;
import net.pelravio.pencilprofes.data.implementer.DaycareRepositoryImpl;
import net.pelravio.pencilprofes.data.implementer.DaycareRepositoryImpl_Factory;
import net.pelravio.pencilprofes.data.implementer.GroupRepositoryImpl;
import net.pelravio.pencilprofes.data.implementer.GroupRepositoryImpl_Factory;
import net.pelravio.pencilprofes.data.implementer.KidRepositoryImpl;
import net.pelravio.pencilprofes.data.implementer.KidRepositoryImpl_Factory;
import net.pelravio.pencilprofes.data.implementer.LocationRepositoryImpl;
import net.pelravio.pencilprofes.data.implementer.LocationRepositoryImpl_Factory;
import net.pelravio.pencilprofes.data.implementer.StaffRepositoryImpl;
import net.pelravio.pencilprofes.data.implementer.StaffRepositoryImpl_Factory;
import net.pelravio.pencilprofes.domain.interactor.DaycareInteractor;
import net.pelravio.pencilprofes.domain.interactor.GroupInteractor;
import net.pelravio.pencilprofes.domain.interactor.KidInteractor;
import net.pelravio.pencilprofes.domain.interactor.LocationInteractor;
import net.pelravio.pencilprofes.domain.interactor.StaffInteractor;
import net.pelravio.pencilprofes.module.ApplicationModule;
import net.pelravio.pencilprofes.module.InteractorModule;
import net.pelravio.pencilprofes.module.InteractorModule_ProvideDaycareInteractor$app_releaseFactory;
import net.pelravio.pencilprofes.module.InteractorModule_ProvideGroupInteractor$app_releaseFactory;
import net.pelravio.pencilprofes.module.InteractorModule_ProvideKidInteractor$app_releaseFactory;
import net.pelravio.pencilprofes.module.InteractorModule_ProvideLocationInteractor$app_releaseFactory;
import net.pelravio.pencilprofes.module.InteractorModule_ProvideStaffInteractor$app_releaseFactory;
import net.pelravio.pencilprofes.viewmodel.DaycareViewModel;
import net.pelravio.pencilprofes.viewmodel.DaycareViewModel_Factory;
import net.pelravio.pencilprofes.viewmodel.GroupViewModel;
import net.pelravio.pencilprofes.viewmodel.GroupViewModel_Factory;
import net.pelravio.pencilprofes.viewmodel.KidViewModel;
import net.pelravio.pencilprofes.viewmodel.KidViewModel_Factory;
import net.pelravio.pencilprofes.viewmodel.LocationViewModel;
import net.pelravio.pencilprofes.viewmodel.LocationViewModel_Factory;
import net.pelravio.pencilprofes.viewmodel.StaffViewModel;
import net.pelravio.pencilprofes.viewmodel.StaffViewModel_Factory;

import profes.attendance.AttendanceActivity;
import profes.attendance.AttendanceActivity_MembersInjector;
import profes.directory.DirectoryActivity;
import profes.directory.DirectoryActivity_MembersInjector;
import profes.fotos.FotosActivity;
import profes.fotos.FotosActivity_MembersInjector;
import profes.home.HomeActivity;
import profes.home.HomeActivity_MembersInjector;
import profes.notes.NotesActivity;
import profes.notes.NotesActivity_MembersInjector;
import profes.profilepics.ProfilePicsActivity;
import profes.profilepics.ProfilePicsActivity_MembersInjector;
import profes.reports.ReportsActivity;
import profes.reports.ReportsActivity_MembersInjector;

public final class DaggerAppComponent implements AppComponent {
  /**
   * The repository providers are wrapped in DoubleCheck in initialize, so each one yields a single
   * shared repository for the life of this component. The interactor and view-model providers are
   * not wrapped.
   */
  private Provider<DaycareRepositoryImpl> daycareRepositoryImplProvider;

  private Provider<DaycareInteractor> provideDaycareInteractor$app_releaseProvider;

  private Provider<DaycareViewModel> daycareViewModelProvider;

  private Provider<GroupRepositoryImpl> groupRepositoryImplProvider;

  private Provider<GroupInteractor> provideGroupInteractor$app_releaseProvider;

  private Provider<GroupViewModel> groupViewModelProvider;

  private Provider<KidRepositoryImpl> kidRepositoryImplProvider;

  private Provider<KidInteractor> provideKidInteractor$app_releaseProvider;

  private Provider<KidViewModel> kidViewModelProvider;

  private Provider<LocationRepositoryImpl> locationRepositoryImplProvider;

  private Provider<LocationInteractor> provideLocationInteractor$app_releaseProvider;

  private Provider<LocationViewModel> locationViewModelProvider;

  private Provider<StaffRepositoryImpl> staffRepositoryImplProvider;

  private Provider<StaffInteractor> provideStaffInteractor$app_releaseProvider;

  private Provider<StaffViewModel> staffViewModelProvider;

  /**
   * Maps each of the five view-model classes to the provider that builds it, for ViewModelFactory
   * to look up by class.
   */
  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>>
  mapOfClassOfAndProviderOfViewModelProvider;

  /**
   * This provider is wrapped in DoubleCheck, so every activity injected by one component receives
   * the same ViewModelFactory object.
   */
  private Provider<ViewModelFactory> viewModelFactoryProvider;

  /**
   * Private, so a component is only made through Builder.build() or create(). All providers are
   * ready once this returns.
   */
  private DaggerAppComponent(InteractorModule interactorModuleParam) {
    initialize(interactorModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Shorthand for builder().build() with no modules, so build() falls back to a new
   * InteractorModule.
   */
  public static AppComponent create() {
    return new Builder().build();
  }

  /**
   * The order of these steps matters. Each factory's create() receives the current value of the
   * provider fields passed to it. If a repository provider were assigned after its interactor
   * factory, or the view-model providers after the map, the later provider would capture null.
   */
  private void initialize(final InteractorModule interactorModuleParam) {
    this.daycareRepositoryImplProvider = DoubleCheck
        .provider(DaycareRepositoryImpl_Factory.create());
    // The raw (Provider) cast drops the generic type so the concrete repository provider can be
    // passed to the module's factory.
    this.provideDaycareInteractor$app_releaseProvider =
    InteractorModule_ProvideDaycareInteractor$app_releaseFactory
            .create(interactorModuleParam, (Provider) daycareRepositoryImplProvider);
    this.daycareViewModelProvider =
        DaycareViewModel_Factory.create(provideDaycareInteractor$app_releaseProvider);
    this.groupRepositoryImplProvider = DoubleCheck
        .provider(GroupRepositoryImpl_Factory.create());
    this.provideGroupInteractor$app_releaseProvider =
    InteractorModule_ProvideGroupInteractor$app_releaseFactory
            .create(interactorModuleParam, (Provider) groupRepositoryImplProvider);
    this.groupViewModelProvider =
        GroupViewModel_Factory.create(provideGroupInteractor$app_releaseProvider);
    this.kidRepositoryImplProvider = DoubleCheck
        .provider(KidRepositoryImpl_Factory.create());
    this.provideKidInteractor$app_releaseProvider =
    InteractorModule_ProvideKidInteractor$app_releaseFactory
            .create(interactorModuleParam, (Provider) kidRepositoryImplProvider);
    this.kidViewModelProvider =
        KidViewModel_Factory.create(provideKidInteractor$app_releaseProvider);
    this.locationRepositoryImplProvider = DoubleCheck
        .provider(LocationRepositoryImpl_Factory.create());
    this.provideLocationInteractor$app_releaseProvider =
    InteractorModule_ProvideLocationInteractor$app_releaseFactory
            .create(interactorModuleParam, (Provider) locationRepositoryImplProvider);
    this.locationViewModelProvider =
        LocationViewModel_Factory.create(provideLocationInteractor$app_releaseProvider);
    this.staffRepositoryImplProvider = DoubleCheck
        .provider(StaffRepositoryImpl_Factory.create());
    this.provideStaffInteractor$app_releaseProvider =
    InteractorModule_ProvideStaffInteractor$app_releaseFactory
            .create(interactorModuleParam, (Provider) staffRepositoryImplProvider);
    this.staffViewModelProvider =
        StaffViewModel_Factory.create(provideStaffInteractor$app_releaseProvider);
    // The builder is sized for exactly five entries. For example, a lookup of KidViewModel.class
    // returns kidViewModelProvider, which builds a KidViewModel from the kid interactor provider.
    this.mapOfClassOfAndProviderOfViewModelProvider =
        MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(5)
            .put(DaycareViewModel.class, (Provider) daycareViewModelProvider)
            .put(GroupViewModel.class, (Provider) groupViewModelProvider)
            .put(KidViewModel.class, (Provider) kidViewModelProvider)
            .put(LocationViewModel.class, (Provider) locationViewModelProvider)
            .put(StaffViewModel.class, (Provider) staffViewModelProvider)
            .build();
    // Built last because it needs the finished map. DoubleCheck creates the factory on the first
    // get() and returns the same one afterwards.
    this.viewModelFactoryProvider =
        DoubleCheck.provider(
            ViewModelFactory_Factory.create(mapOfClassOfAndProviderOfViewModelProvider));
  }

  /**
   * Does nothing, so no members are set on AppCore by this component.
   */
  @Override
  public void inject(AppCore appCore) {
  }

  /**
   * Each public inject method only delegates to its private helper and discards the returned
   * instance.
   */
  @Override
  public void inject(AttendanceActivity attendanceActivity) {
    injectAttendanceActivity(attendanceActivity);
  }

  @Override
  public void inject(DirectoryActivity directoryActivity) {
    injectDirectoryActivity(directoryActivity);
  }

  @Override
  public void inject(FotosActivity fotosActivity) {
    injectFotosActivity(fotosActivity);
  }

  @Override
  public void inject(HomeActivity homeActivity) {
    injectHomeActivity(homeActivity);
  }

  @Override
  public void inject(NotesActivity notesActivity) {
    injectNotesActivity(notesActivity);
  }

  @Override
  public void inject(ProfilePicsActivity profilePicsActivity) {
    injectProfilePicsActivity(profilePicsActivity);
  }

  @Override
  public void inject(ReportsActivity reportsActivity) {
    injectReportsActivity(reportsActivity);
  }

  /**
   * Calling get() here is what creates the shared ViewModelFactory on the first injection; later
   * injections of any activity reuse it.
   */
  private AttendanceActivity injectAttendanceActivity(AttendanceActivity instance) {
    AttendanceActivity_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  private DirectoryActivity injectDirectoryActivity(DirectoryActivity instance) {
    DirectoryActivity_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  private FotosActivity injectFotosActivity(FotosActivity instance) {
    FotosActivity_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  private HomeActivity injectHomeActivity(HomeActivity instance) {
    HomeActivity_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  private NotesActivity injectNotesActivity(NotesActivity instance) {
    NotesActivity_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  private ProfilePicsActivity injectProfilePicsActivity(ProfilePicsActivity instance) {
    ProfilePicsActivity_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  /**
   * Same pattern as the other helpers: it sets one member, the view-model factory, and returns the
   * same activity.
   */
  private ReportsActivity injectReportsActivity(ReportsActivity instance) {
    ReportsActivity_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  /**
   * Gathers optional modules before build(). Only the InteractorModule is kept.
   */
  public static final class Builder {
    private InteractorModule interactorModule;

    private Builder() {
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder applicationModule(ApplicationModule applicationModule) {
      // A null argument still throws even though the module is never stored or used.
      Preconditions.checkNotNull(applicationModule);
      return this;
    }

    public Builder interactorModule(InteractorModule interactorModule) {
      // Rejects null. Calling this again replaces the module stored earlier.
      this.interactorModule = Preconditions.checkNotNull(interactorModule);
      return this;
    }

    public AppComponent build() {
      // Falls back to a new InteractorModule when none was set, so build() works with no setup.
      if (interactorModule == null) {
        this.interactorModule = new InteractorModule();
      }
      // Each build() makes a separate component with its own DoubleCheck instances, so
      // repositories and the factory are not shared across components.
      return new DaggerAppComponent(interactorModule);
    }
  }
}
