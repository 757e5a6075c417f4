/*
 * Fetches a single Staff record by id and publishes it to the base class's model holder, the
 * single-item counterpart to the list-based view models, with errors sent to failure.
 */
package net.pelravio.pencilprofes.viewmodel

import androidx.lifecycle.BaseViewModel
import io.reactivex.observers.DisposableSingleObserver
import javax.inject.Inject
import net.pelravio.pencilprofes.domain.clazz.Staff
import net.pelravio.pencilprofes.domain.interactor.StaffInteractor

class StaffViewModel @Inject constructor(
    private val interactor: StaffInteractor
) : BaseViewModel<Staff>() {
    override fun clean() {
        interactor.clear()
    }

    override fun dispose() {
        interactor.dispose()
    }

    /**
     * Uses model rather than models because the interactor yields one Staff, not a list.
     */
    fun findStaff(id: String) {
        interactor.execute(
            object : DisposableSingleObserver<Staff>() {
                override fun onSuccess(staff: Staff) {
                    model.value = staff
                }
                override fun onError(exception: Throwable) {
                    failure.value = exception as Exception
                }
            },
            id
        )
    }

}
