/*
 * Fetches the kids of one group through the injected interactor and publishes the whole list to
 * the base class's models holder, or the error to failure.
 */
package net.pelravio.pencilprofes.viewmodel

import androidx.lifecycle.BaseViewModel
import io.reactivex.observers.DisposableSingleObserver
import javax.inject.Inject
import net.pelravio.pencilprofes.domain.clazz.Kid
import net.pelravio.pencilprofes.domain.interactor.KidInteractor

class KidViewModel @Inject constructor(
    private val interactor: KidInteractor
) : BaseViewModel<Kid>() {
    override fun clean() {
        interactor.clear()
    }

    override fun dispose() {
        interactor.dispose()
    }

    /**
     * Nothing is returned here; an empty list still lands in models, so observers see it as a
     * normal result.
     */
    fun findKids(idGroup: String) {
        interactor.execute(
            object : DisposableSingleObserver<List<Kid>>() {
                override fun onSuccess(kids: List<Kid>) {
                    models.value = kids
                }
                override fun onError(exception: Throwable) {
                    failure.value = exception as Exception
                }
            },
            idGroup
        )
    }
}
