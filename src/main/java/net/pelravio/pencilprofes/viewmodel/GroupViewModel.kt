/*
 * Fetches the groups for a staff member, optionally narrowed by location, and publishes the list
 * to the base class's models holder, with errors going to failure.
 */
package net.pelravio.pencilprofes.viewmodel

import androidx.lifecycle.BaseViewModel
import io.reactivex.observers.DisposableSingleObserver
import javax.inject.Inject
import net.pelravio.pencilprofes.domain.clazz.Group
import net.pelravio.pencilprofes.domain.interactor.GroupInteractor

class GroupViewModel @Inject constructor(
    private val interactor: GroupInteractor
) : BaseViewModel<Group>() {
    override fun clean() {
        interactor.clear()
    }

    override fun dispose() {
        interactor.dispose()
    }

    /**
     * idLocation defaults to null and is forwarded after idStaff; the list arrives later through
     * the observer.
     */
    fun findGroups(idStaff: String, idLocation: String? = null) {
        interactor.execute(
            object : DisposableSingleObserver<List<Group>>() {
                override fun onSuccess(groups: List<Group>) {
                    models.value = groups
                }
                override fun onError(exception: Throwable) {
                    failure.value = exception as Exception
                }
            },
            idStaff, idLocation
        )
    }
}
