/*
 * Gives subclasses LiveData holders for one item, a list, a result string and an exception, with
 * dispose and clean left abstract.
 */
package androidx.lifecycle

abstract class BaseViewModel<T> : ViewModel(){

    var model: MutableLiveData<T> = MutableLiveData()

    var models: MutableLiveData<List<T>> = MutableLiveData()

    var result: MutableLiveData<String> = MutableLiveData()

    var failure: MutableLiveData<Exception> = MutableLiveData()

    abstract fun dispose()

    abstract fun clean()
}
