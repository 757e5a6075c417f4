/*
 * Loads the kids of one group from the injected repository and hands the resulting Single to the
 * inherited run with the caller's observer.
 */
package net.pelravio.pencilprofes.domain.interactor

import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import net.pelravio.pencilprofes.domain.base.BaseInteractor
import net.pelravio.pencilprofes.domain.repository.KidRepository

class KidInteractor @Inject constructor (
    private val repository: KidRepository) : BaseInteractor() {

    fun execute(observer: DisposableSingleObserver<*>, idGroup: String) {
        // Subscription to the repository Single happens on RxJava's io scheduler rather than the
        // calling thread.
        val observable = repository.getKids(idGroup)
            .subscribeOn(Schedulers.io())
        this.run(observable, observer)
    }
}
