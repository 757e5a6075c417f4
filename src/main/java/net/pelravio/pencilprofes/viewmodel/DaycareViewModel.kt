/*
 * Fetches one Daycare by id through the injected interactor and publishes it to the base class's
 * model holder, sending errors to failure instead.
 */
package net.pelravio.pencilprofes.viewmodel

import androidx.lifecycle.BaseViewModel
import io.reactivex.observers.DisposableSingleObserver
import javax.inject.Inject
import net.pelravio.pencilprofes.domain.clazz.Daycare
import net.pelravio.pencilprofes.domain.interactor.DaycareInteractor

class DaycareViewModel @Inject constructor(
    private val interactor: DaycareInteractor
) : BaseViewModel<Daycare>() {
    override fun clean() {
        interactor.clear()
    }

    override fun dispose() {
        interactor.dispose()
    }

    /**
     * Returns at once; the result arrives later through the observer, so callers read model or
     * failure.
     */
    fun findDaycare(id: String) {
        interactor.execute(
            object : DisposableSingleObserver<Daycare>() {
                override fun onSuccess(daycare: Daycare) {
                    model.value = daycare
                }
                override fun onError(exception: Throwable) {
                    failure.value = exception as Exception
                }
            },
            id
        )
    }
}
