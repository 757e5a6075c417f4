/*
 * Adapts TextWatcher to optional lambdas. Each of the three registration functions stores one
 * lambda, and the matching TextWatcher callback forwards its arguments to it unchanged. A callback
 * does nothing if no lambda was set, and registering again replaces the earlier lambda.
 */
package android.text

/**
 * 1. val etTest = EditText(this).apply {
 *   addTextChangedListener(TextWatcherListener().apply {
 *      beforeTextChanged { s, start, count, after ->
 *
 *      }
 *      onTextChanged { s, start, previousStart, count ->
 *
 *      }
 *      afterTextChanged { s ->
 *
 *      }
 *
 *   })
 * }
 * ---------------------------------------------------------------------------------------------------
 */
class TextWatcherListener: TextWatcher{
    private var beforeTextChangedListener : ((s: CharSequence, start: Int, count: Int, previousStart: Int) -> Unit) ?= null
    private var onTextChangedListener : ((s: CharSequence, start: Int, previousStart: Int, count: Int) -> Unit) ?= null
    private var afterTextChangedListener : ((s: Editable) -> Unit) ?= null

    override fun afterTextChanged(editable: Editable) {
        afterTextChangedListener?.invoke(editable)
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        // The fourth argument is TextWatcher's after value: count characters from start are about
        // to be replaced by text of that length.
        beforeTextChangedListener?.invoke(charSequence, start, count, after)
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        // The third argument is TextWatcher's before value, the length of the old text that count
        // new characters starting at start have just replaced.
        onTextChangedListener?.invoke(charSequence, start, before, count)
    }

    fun beforeTextChanged(listener: (s: CharSequence, start: Int, count: Int, previousStart: Int) -> Unit) {
        beforeTextChangedListener = listener
    }

    fun onTextChanged(listener:  (s: CharSequence, start: Int, previousStart: Int, count: Int) -> Unit) {
        onTextChangedListener = listener
    }

    fun afterTextChanged(listener:  (s: Editable) -> Unit) {
        afterTextChangedListener = listener
    }

}
