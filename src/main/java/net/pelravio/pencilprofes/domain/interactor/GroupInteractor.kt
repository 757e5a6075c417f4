/*
 * Loads the groups for a staff id and location id from the injected repository, subscribing on
 * RxJava's io scheduler before passing the Single and the caller's observer to the inherited run.
 */
package net.pelravio.pencilprofes.domain.interactor

import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import net.pelravio.pencilprofes.domain.base.BaseInteractor
import net.pelravio.pencilprofes.domain.repository.GroupRepository

class GroupInteractor @Inject constructor(
    private val repository: GroupRepository) : BaseInteractor() {

    /**
     * idLocation may be null and is forwarded unchanged, so its meaning is left to the repository
     * implementation.
     */
    fun execute(observer: DisposableSingleObserver<*>, idStaff: String, idLocation: String?) {
        val observable = repository.getGroups(idStaff, idLocation)
            .subscribeOn(Schedulers.io())
        this.run(observable, observer)
    }
}
