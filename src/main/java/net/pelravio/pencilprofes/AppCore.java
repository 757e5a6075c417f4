package net.pelravio.pencilprofes;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.onesignal.OneSignal;
import com.pekiz.gsk.pekizprofes.R;

import net.pelravio.pencilprofes.module.ApplicationModule;
import net.pelravio.pencilprofes.module.InteractorModule;

/**
 * The application class: builds the Dagger graph once, for the activities to inject themselves
 * through getAppComponent(), and starts OneSignal.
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
        // OneSignal's pushes reach profes.FCM.OSNotificationService (the manifest's extension) once it is started here.
        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }
}
