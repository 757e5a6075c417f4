/*
 * Dagger module that provides the given Application as the singleton Context and JobExecutor as
 * the singleton ThreadExecutor, so the Application must be supplied when the module is built.
 */
package net.pelravio.pencilprofes.module

import android.app.Application
import android.content.Context
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import net.pelravio.pencilprofes.common.JobExecutor
import net.pelravio.pencilprofes.common.ThreadExecutor

@Module
class ApplicationModule(private val application: Application) {

    @Singleton
    @Provides
    internal fun provideContext() : Context {
        return application
    }

    @Singleton
    @Provides
    internal fun provideThreadExecutor(executor: JobExecutor) : ThreadExecutor {
        return executor
    }

}
