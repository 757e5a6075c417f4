/*
 * Loads one daycare by id from the injected repository and hands the resulting Single, together
 * with the caller's observer, to the inherited run.
 */
package net.pelravio.pencilprofes.domain.interactor

import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import net.pelravio.pencilprofes.domain.base.BaseInteractor
import net.pelravio.pencilprofes.domain.repository.DaycareRepository

class DaycareInteractor @Inject constructor(
    private val repository: DaycareRepository) : BaseInteractor() {

    fun execute(observer: DisposableSingleObserver<*>, id: String) {
        // Subscription to the repository Single is moved onto RxJava's io scheduler, whatever
        // thread calls execute.
        val observable = repository.getDaycare(id)
            .subscribeOn(Schedulers.io())
        this.run(observable, observer)
    }
}
