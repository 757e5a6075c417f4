@file:JvmName("IReaderAgentKt")

package profes.messages.helpers

import com.google.firebase.firestore.DocumentReference

import profes.model.Message

/**
 * Esta interfase contiene los metodos  de lectura de  mensajes de Firebase
 */
const val TAG = "IReaderAgentFB"

/**
 * Indice del mensaje de chat que se esta cargando
 * */
var numChat =  0

/**
 * Index of the recipient whose read stats are being requested.
 */
var numIdSend = 0

/**
 * Set by getStatsMessage; reading it before that throws UninitializedPropertyAccessException.
 */
internal lateinit var recipientsSendIt: List<Int>

/**
 * Lista de mensajes cargados
 */
var messages = ArrayList<Message>()
/**
 * Lista de mensajes para auditar al usuario
 */
var messagesToAudit = ArrayList<Message>()
/**
 * Lista de mnesajes firebase
 */
var chatArr =
    ArrayList<DocumentReference>()
/**
 * Lista del objetonde la estdistica de nensahejes por mensaje
 */
val objResult = HashMap<String, Any>()
