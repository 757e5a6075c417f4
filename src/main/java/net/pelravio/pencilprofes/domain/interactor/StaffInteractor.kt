/*
 * Loads one staff record by id from the injected repository and hands the Single and the caller's
 * observer to the inherited run.
 */
package net.pelravio.pencilprofes.domain.interactor

import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import net.pelravio.pencilprofes.domain.base.BaseInteractor
import net.pelravio.pencilprofes.domain.repository.StaffRepository

class StaffInteractor @Inject constructor(
    private val repository: StaffRepository) : BaseInteractor() {

    fun execute(observer: DisposableSingleObserver<*>, id: String) {
        // Subscription to the repository Single happens on RxJava's io scheduler, whatever thread
        // calls execute.
        val observable = repository.getStaff(id)
            .subscribeOn(Schedulers.io())
        this.run(observable, observer)
    }
}
