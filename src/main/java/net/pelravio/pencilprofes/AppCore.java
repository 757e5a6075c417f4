package net.pelravio.pencilprofes;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import net.pelravio.pencilprofes.module.ApplicationModule;
import net.pelravio.pencilprofes.module.InteractorModule;

/**
 * The application class: builds the Dagger graph once, for the activities to inject themselves
 * through getAppComponent().
 */
public class AppCore extends Application {

    private AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        // SubReportRow shows its icons in SimpleDraweeViews, which need Fresco started.
        Fresco.initialize(this);
        appComponent = DaggerAppComponent.builder()
                .applicationModule(new ApplicationModule(this))
                .interactorModule(new InteractorModule())
                .build();
        appComponent.inject(this);
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }
}
