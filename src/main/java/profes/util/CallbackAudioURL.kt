/*
 * Single-method callback interface: implementers receive one String through onCompleteGetURL.
 */
package profes.util

interface CallbackAudioURL {

    fun onCompleteGetURL(urlAudioURL: String)

}
