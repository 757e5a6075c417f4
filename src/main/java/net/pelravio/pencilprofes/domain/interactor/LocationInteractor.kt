/*
 * Loads the locations of one daycare from the injected repository and passes the Single, with the
 * caller's observer, to the inherited run.
 */
package net.pelravio.pencilprofes.domain.interactor

import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import net.pelravio.pencilprofes.domain.base.BaseInteractor
import net.pelravio.pencilprofes.domain.repository.LocationRepository

class LocationInteractor @Inject constructor (
    private val repository: LocationRepository): BaseInteractor() {

    fun execute(observer: DisposableSingleObserver<*>, idDaycare: String) {
        // subscribeOn moves subscription to the repository Single onto RxJava's io scheduler, away
        // from the caller's thread.
        val observable = repository.getLocations(idDaycare)
            .subscribeOn(Schedulers.io())
        this.run(observable, observer)
    }
}
