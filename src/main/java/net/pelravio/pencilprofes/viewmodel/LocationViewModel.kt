/*
 * Fetches the locations belonging to one daycare and publishes them to the base class's models
 * holder, reporting errors through failure.
 */
package net.pelravio.pencilprofes.viewmodel

import androidx.lifecycle.BaseViewModel
import io.reactivex.observers.DisposableSingleObserver
import javax.inject.Inject
import net.pelravio.pencilprofes.domain.clazz.Location
import net.pelravio.pencilprofes.domain.interactor.LocationInteractor

class LocationViewModel @Inject constructor(
    private val interactor: LocationInteractor
) : BaseViewModel<Location>() {
    override fun clean() {
        interactor.clear()
    }

    override fun dispose() {
        interactor.dispose()
    }

    /**
     * Each call starts a new request through the interactor; if two overlap, whichever succeeds
     * last overwrites models.
     */
    fun findLocations(idDaycare: String) {
        interactor.execute(
            object : DisposableSingleObserver<List<Location>>() {
                override fun onSuccess(locations: List<Location>) {
                    models.value = locations
                }
                override fun onError(exception: Throwable) {
                    failure.value = exception as Exception
                }
            },
            idDaycare
        )
    }
}
