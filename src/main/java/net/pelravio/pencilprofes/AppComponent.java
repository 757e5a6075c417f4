/*
 * Dagger component that joins the four modules into one singleton-scoped graph; AppCore builds it
 * once and hands it out through getAppComponent(). Each inject method fills the @Inject fields of
 * its argument. For the activities, that field is the ViewModelProvider.Factory they pass to
 * ViewModelProviders.
 */
package net.pelravio.pencilprofes;

import javax.inject.Singleton;

import dagger.Component;

import net.pelravio.pencilprofes.module.ApplicationModule;
import net.pelravio.pencilprofes.module.InteractorModule;
import net.pelravio.pencilprofes.module.RepositoryModule;
import net.pelravio.pencilprofes.module.ViewModelModule;

import profes.attendance.AttendanceActivity;
import profes.directory.DirectoryActivity;
import profes.fotos.FotosActivity;
import profes.home.HomeActivity;
import profes.notes.NotesActivity;
import profes.profilepics.ProfilePicsActivity;
import profes.reports.ReportsActivity;

/**
 * The application graph (implemented by DaggerAppComponent): each screen below gets its
 * ViewModelProvider.Factory through inject.
 */
@Singleton
@Component(modules = {
        ApplicationModule.class,
        InteractorModule.class,
        RepositoryModule.class,
        ViewModelModule.class
})
public interface AppComponent {

    // Called by AppCore.onCreate right after build(), on the application object itself.
    void inject(AppCore appCore);

    // AttendanceActivity calls this in onCreate before asking for its KidViewModel, since its
    // factory is null until then.
    void inject(AttendanceActivity attendanceActivity);

    void inject(DirectoryActivity directoryActivity);

    void inject(FotosActivity fotosActivity);

    void inject(HomeActivity homeActivity);

    void inject(NotesActivity notesActivity);

    void inject(ProfilePicsActivity profilePicsActivity);

    void inject(ReportsActivity reportsActivity);
}
