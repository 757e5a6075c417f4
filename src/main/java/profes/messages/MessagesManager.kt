/*
 * Sends, lists and moderates messages stored in Firestore, and sends related notification and
 * badge requests over HTTP with OkHttp, timed through Firebase Performance. A send goes through
 * sendMessage. It copies its arguments into instance fields, writes one message document, then
 * clears compose state held in the shared Manager singleton. The private inbox, chat and
 * notification helpers read those same fields, so they depend on an earlier sendMessage or
 * sendAuditMessage call on the same instance. Listing methods attach Firestore snapshot listeners
 * and store each registration in Manager so a later call can remove it; they convert documents to
 * Message objects and pass the lists to a DefaultCallback. The audit methods set a message's
 * status to 1, 2 (ARCHIVED) or 3 and then close the given Activity, while status 0 marks a message
 * waiting for audit.
 */
package profes.messages

import android.app.Activity
import android.app.ProgressDialog
import android.text.Html
import android.util.Log
import android.widget.Toast

import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.pekiz.gsk.pekizprofes.R

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import manager.Manager

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import profes.model.Attachments
import profes.model.Info
import profes.model.Message
import profes.model.MessageAttach
import profes.tools.NetConstants
import profes.util.DefaultCallback

class MessagesManager {

    /**
     * Shared Firestore handle used by the queries and writes here; loadBadgeByUser fetches its own
     * instance inside its worker thread instead.
     */
    private val dbFb = FirebaseFirestore.getInstance()
    private lateinit var myID: String
    /**
     * Recipient ids as strings. sendMessage uses only its size, while the inbox-creation path
     * overwrites it with the idToSend list read back from the stored message.
     */
    private lateinit var myOtherID: ArrayList<String>
    private lateinit var myFullname: String
    //"%&" indica que aún no se ha asignado título ni cuerpo
    private var myTitle  = "%&"
    private lateinit var myLocation: String
    /**
     * Uses the same "%&" marker as myTitle. upDatesAuditInbox replaces either marker with the
     * stored document's value, and nothing in the class sets them back to the marker afterwards.
     */
    private var myBody  = "%&"
    /**
     * Status written to Firestore: 0 waits for audit and is listed by getAllMyAudit, 1 is listed
     * by loadInbox, and ARCHIVED (2) is listed by loadInboxArchived.
     */
    private var myStatus = 0
    private lateinit var myPhoto: String
    private lateinit var myAudio: String
    /**
     * Attachment list written with a message; sendAuditMessage with attachments rebuilds it, and
     * upDatesAuditInbox empties it after writing.
     */
    private var attachments: ArrayList<Attachments> = arrayListOf<Attachments>()
    /**
     * Recipient count set by sendMessage; above 1 it is stored as total, which configOutboxMessage
     * turns into the "(n) Personas" label.
     */
    private var myTotal = 0
    /**
     * Recipient info used only to build the single-recipient label in sendMessage.
     */
    private lateinit var userToShow: Info
    private lateinit var callback: DefaultCallback
    /**
     * Chooses the reply path: sendMessage adds mainReference, and the inbox helpers link entries
     * through inboxReference.
     */
    private var isReply : Boolean = true
    private var hasAttach : Boolean = true
    /**
     * When true, messages are stored with status 0 and only the audit notifier is called; when
     * false, the direct and notification-centre pushes are sent instead.
     */
    private var hasAudit : Boolean = true
    /**
     * Activity used for string resources, for the Toast and for the isFinishing check;
     * upDatesAuditInbox calls finish on it when done.
     */
    private lateinit var context: Activity

    /**
     * Writes one message document built from the arguments and reports success through _callback.
     * Each argument is stored in a field first, because the helper methods read fields rather than
     * parameters. _myID and _myLocation must hold decimal integers: Integer.parseInt runs before
     * the try block, so a bad value throws NumberFormatException to the caller and nothing is
     * written. On a failed write only a warning is logged, and _callback is not called.
     */
    fun sendMessage(_myID: String, _myOtherID: ArrayList<String>, _myFullname:  String, _myTitle: String,
                    _myLocation: String, _myBody: String, _myStatus: Int, _myPhoto: String, _myAudio: String,
                    _hasAttach: Boolean, _attachments: ArrayList<Attachments>, _hasAudit: Boolean,
                    _userToShow: Info, _isReply: Boolean, _callback: DefaultCallback, _context: Activity){

        myID = _myID
        myOtherID = _myOtherID
        myFullname = _myFullname
        myTitle = _myTitle
        myLocation = _myLocation
        myBody = _myBody
        myStatus = _myStatus
        myPhoto = _myPhoto
        myAudio = _myAudio
        hasAttach = _hasAttach
        attachments = _attachments
        hasAudit = _hasAudit
        userToShow = _userToShow
        // myTotal chooses between total and nameSingleUser below; for example, three recipients
        // give myTotal 3.
        myTotal = myOtherID.size
        isReply = _isReply
        callback = _callback
        context = _context

        //Enviar el chat a Auditar
        if (hasAudit) myStatus = 0

        //Revisamos si alguien recibirá correo
        if (Manager.getInstance().idsToSendMail.contains(Manager.getInstance().myID)){
            // Removes the sender's own id from the shared mail list in Manager, so the list stored
            // as idToSend below leaves out the sender; that same list object is what goes into the
            // map.
            Manager.getInstance().idsToSendMail.remove(Manager.getInstance().myID)
        }

        // Short preview: a body of 80 characters keeps its first 50 (MAX_CHAR), and a body of
        // exactly 50 is kept whole, since substring(0, 50) returns all of it.
        val descriptionShort = if (myBody.length >= MAX_CHAR) myBody.substring(0, MAX_CHAR) else myBody

        val msgMap = HashMap<String, Any>()
        msgMap["idSender"] = Integer.parseInt(myID)
        msgMap["idToSend"] = Manager.getInstance().idsToSendMail
        msgMap["fullName"] = myFullname
        msgMap["title"] = myTitle
        // Line breaks are stored as <br/>; the notification helpers turn <br/> back into \n when
        // they read the body.
        msgMap["body"] = myBody.replace("\n", "<br/>")
        msgMap["attachments"] = attachments
        msgMap["location_id"] = Integer.parseInt(myLocation)
        msgMap["seen"] = false
        msgMap["status"] = myStatus
        msgMap["photo"] = myPhoto
        msgMap["description"] = descriptionShort
        // voice is written only when an audio URL was given, so readers must treat a missing field
        // as no audio; the config methods check for both null and empty.
        if (myAudio.isNotEmpty()) msgMap["voice"] = myAudio
        msgMap["hasAttach"] = hasAttach
        msgMap["hasAudit"] = hasAudit
        // created feeds the date shown by the config methods, while updated is the field every
        // list query sorts by.
        msgMap["created"] = Date()
        msgMap["updated"] = Date()
        msgMap["createdFrom"] = "Android"
        msgMap["autoInbox"] = true


        //se le agregan items extras a esta consulta
        if (myTotal > 1){
            // Example: three recipients store total = 3, which the outbox shows as "(3) Personas";
            // with one recipient nameSingleUser is written instead.
            msgMap["total"] = myTotal
        } else {
            // With one recipient the label is the group name. It gets the suffix " (1)" when
            // userToShow has a non-empty users list, and stays bare when that list is empty.
            if (userToShow.users.isEmpty()) msgMap["nameSingleUser"] = userToShow.groupName
            else if (userToShow.users.isNotEmpty()) msgMap["nameSingleUser"] = userToShow.groupName +" (1)"
        }

        //en caso de que sea contestado un mensaje lleva la referencia al mensaje principal
        if (isReply){
            // A reply points at the message Manager currently has open; loadOutbox groups replies
            // by this mainReference, and configOutboxMessage treats it as the main message.
            val myDocRef = Manager.getInstance().myDocRefToOpen
            msgMap["mainReference"] = myDocRef
        }


        try {
            // Messages live under messagesDB / vDB / vDB2, the same path the outbox and audit
            // listeners read; inbox entries live under inboxDB.
            dbFb.collection(Manager.getInstance().messagesDB).document(Manager.getInstance().vDB).collection(Manager.getInstance().vDB2)
                .add(msgMap)
                .addOnSuccessListener { documentReference ->
                    Log.d(TAG, "DocumentSnapshot written with ID: " + documentReference.id)
                    // After a successful write, the compose state in Manager is cleared before the
                    // callback runs: excludeContacts, recipientsToShow, audioToSendURL, savedDoc
                    // and savedContact. The screen that follows therefore starts empty.
                    Manager.getInstance().excludeContacts.clear()
                    Manager.getInstance().recipientsToShow.clear()
                    Manager.getInstance().audioToSendURL = ""
                    Manager.getInstance().savedDoc.clear()
                    Manager.getInstance().savedContact = null
                    callback.onFinishProcess(true, null)
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "Error writing document")
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Listens on the collection literally named Inbox, not Manager.inboxDB, for entries whose
     * mainMsg equals doc, which are the inbox copies of one conversation. Each snapshot is passed
     * on with success true, even after a listen error has been logged.
     */
    fun loadInboxByAllUser(doc: DocumentReference, defaultCallback: DefaultCallback){

        dbFb.collection("Inbox").document(Manager.getInstance().vDB).collection(Manager.getInstance().vDB2)
            .whereEqualTo("mainMsg", doc)
            .addSnapshotListener { snapshots, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                }

                defaultCallback.onFinishProcess(true, snapshots)
            }
    }

    /**
     * POSTs {"users": [...]} to the family endpoint for location, with token as the bearer
     * credential, and hands the raw OkHttp response to callback. A new OkHttpClient with default
     * timeouts is built on each call, and the callback runs on an OkHttp worker thread, not the UI
     * thread.
     */
    fun getFamiliesCount( location: Int, recipients: ArrayList<Int>, token: String, callback: okhttp3.Callback){
        val postdata = JSONObject()
        // JSONArray serialises the ints directly, so recipients [12, 40] give the body
        // {"users":[12,40]}.
        val jsonArray = JSONArray(recipients)
        postdata.put("users", jsonArray)
        val body = RequestBody.create(NetConstants.JSON, postdata.toString())
        val url = "https://api.notify.example/get-family/users/$location"

        FirebasePerfOkHttpClient.enqueue(
            OkHttpClient()
                .newCall(
                    Request.Builder()
                    .url(url)
                    .method("POST", body)
                    .header("Authorization", "Bearer $token")
                    .build()),
            callback
        )
    }

    /**
     * Appends documentReference to the idMsg list of the inbox entry refMsgInbox. It then writes
     * that longer list to the new message, to the entry, and to the inbox that inboxReference
     * points at, and finally sends notifications chosen by hasAudit. A null refMsgInbox makes the
     * whole call do nothing, and the entry must hold inboxReference and idMsg or the casts throw
     * inside the listener.
     */
    private fun getMyChat(documentReference: DocumentReference, refMsgInbox: DocumentReference?){

        val docRef = refMsgInbox?.get()
        docRef?.addOnSuccessListener { documentSnapshot ->
            if (documentSnapshot.data != null){

                val iInbox       = documentSnapshot.data!!["inboxReference"] as DocumentReference
                var myArrChat = documentSnapshot.data!!["idMsg"] as ArrayList<DocumentReference>
                // Example: idMsg [A, B] becomes [A, B, C] when C is the new message, and all three
                // updates below receive this list.
                myArrChat.add(documentReference)

                updateMyMsg(documentReference, myArrChat)
                updateMyInbox(iInbox, refMsgInbox, myArrChat)
                updateUserInbox(documentReference, iInbox, myArrChat)

                if (!hasAudit) {
                    sendNotifications(documentReference)
                    sendNotificationCenter(documentReference)
                } else {
                    sendNotificationsToAudit(documentReference)
                }

            }
        }?.addOnFailureListener { exception ->
            println("error $exception")
        }

    }


    /**
     * Marks the other party's inbox entry unseen with the longer conversation list and copies the
     * list onto the new message. The callback is called right after both updates are issued,
     * without waiting for either to finish.
     */
    private fun updateUserInbox(documentReference: DocumentReference, inboxRef: DocumentReference, myArrChat: ArrayList<DocumentReference>){
        val updateUserInbox = hashMapOf<String, Any>(
            "seen"           to false,
            "updated"        to Date(),
            "idMsg"          to myArrChat
        )
        inboxRef.update(updateUserInbox)

        val updateMsgUser2 = hashMapOf<String, Any>(
            "updated"        to Date(),
            "idMsg"          to myArrChat
        )
        documentReference.update(updateMsgUser2)

        callback.onFinishProcess(true, null)
    }

    /**
     * Writes the conversation list onto inboxRefMsg. For a reply it also links inboxRefMsg to
     * inboxRef through inboxReference, which configInboxMessage reads as the sign of a
     * conversation. Nothing happens when inboxRefMsg is null.
     */
    private fun updateMyInbox(inboxRef: DocumentReference, inboxRefMsg: DocumentReference?, myArrChat: ArrayList<DocumentReference>){
        val updateMyInbox = hashMapOf<String, Any>(
            "idMsg"          to myArrChat,
            "updated"        to Date()
        )

        if (isReply) updateMyInbox["inboxReference"] = inboxRef

        inboxRefMsg?.update(updateMyInbox)
    }


    /**
     * Writes the conversation list and a fresh updated time onto the given document; whatever the
     * parameter name suggests, callers pass message references here.
     */
    private fun updateMyMsg(inboxRef: DocumentReference, myArrChat: ArrayList<DocumentReference>){
        val updateMsgUser2 = hashMapOf<String, Any>(
            "idMsg"          to myArrChat,
            "updated"        to Date()
        )

        inboxRef.update(updateMsgUser2)
    }

    /**
     * Reads back a stored message and writes one inbox entry for each id in its idToSend. For a
     * reply, it first finds the user's own inbox entry for the same conversation and links the new
     * entries to it; for a new message, it shows a progress dialog while writing. Both paths then
     * send notifications chosen by hasAudit. The callback fires when the write for the last
     * recipient succeeds, which can happen before earlier writes finish.
     */
    private fun createInboxes(documentReference: DocumentReference){

        val myData = hashMapOf<String, Any>()
        // Title and description are cut to MAX_CHAR for the inbox preview; the full body stays
        // only on the message document.
        val titleToSend = if (myTitle.length >= MAX_CHAR) myTitle.substring(0, MAX_CHAR) else myTitle
        val descriptionToSend = if (myBody.length >= MAX_CHAR) myBody.substring(0, MAX_CHAR) else myBody

        val myArrayCod = arrayListOf<DocumentReference>()

        val docRef = documentReference.get()
        docRef.addOnSuccessListener { documentSnapshot ->

            if (documentSnapshot.data != null){
                //Si es reply

                if (isReply){

                    // For a reply, idToSend[0] is taken as the other party. The query finds the
                    // entry this user received from them for the same main message.
                    val myFirstId = documentSnapshot.data!!["idToSend"] as ArrayList<String>
                    val crossInbox = dbFb.collection(Manager.getInstance().inboxDB).document(Manager.getInstance().vDB).collection(
                        Manager.getInstance().vDB2
                    ).whereEqualTo("idReceiver", Integer.parseInt(myID))
                        .whereEqualTo("idSender", Integer.parseInt(myFirstId[0]))
                        .whereEqualTo("mainMsg", documentSnapshot.data!!["mainReference"] as DocumentReference)
                        .get()

                    // At least one matching entry must exist, since documents[0] is read without a
                    // size check.
                    crossInbox.addOnSuccessListener { documentReferences ->
                        val iInbox = documentReferences.documents[0].reference
                        myData["inboxReference"] = iInbox

                        // A reply's idMsg starts as [main message, this reply], so index 0 stays
                        // the main message, which configInboxMessage reads as idFBMainMessage.
                        myArrayCod.add(documentSnapshot.data!!["mainReference"] as DocumentReference)
                        myArrayCod.add(documentReference)

                        myData["mainMsg"]       = myArrayCod[0]
                        myData["idMsg"]         = myArrayCod
                        myData["idSender"]      = Integer.parseInt(myID)
                        myData["fullName"]      = myFullname
                        myData["title"]         = titleToSend
                        myData["description"]   = descriptionToSend
                        myData["location_id"]   = Integer.parseInt(myLocation)
                        myData["seen"]          = false
                        myData["status"]        = myStatus
                        myData["photo"]         = myPhoto
                        myData["hasAttach"]     = hasAttach
                        myData["hasAudit"]      = hasAudit
                        myData["created"]       = Date()
                        myData["updated"]       = Date()
                        myData["createdFrom"]   = "Android"
                        if (myAudio.isNotEmpty()) myData["voice"] = myAudio


                        // Recipients are read again from the stored document, replacing whatever
                        // sendMessage left in the field.
                        myOtherID = documentSnapshot.data!!["idToSend"] as ArrayList<String>

                        // The same myData map is reused for every recipient, and only idReceiver
                        // changes between add calls; idToSend ["7", "9"] gives two entries, with
                        // idReceiver 7 and 9.
                        for ((i, _value) in myOtherID.withIndex()){
                            myData["idReceiver"] = Integer.parseInt(myOtherID[i])
                            val idAssociated = documentReference.id + myData["idReceiver"]
                            dbFb.collection(Manager.getInstance().inboxDB).document(Manager.getInstance().vDB)
                                .collection(Manager.getInstance().vDB2)
                                .add(myData)
                                .addOnSuccessListener { documentReferenceInbox ->
                                    Log.d(TAG, "DocumentSnapshot written with ID: ")

                                    Manager.getInstance().myArrDocRefMsg.clear()
                                    if (isReply) {
                                        // Each successful write relinks the user's entry to the
                                        // newly created inbox entry, so with several recipients
                                        // the link ends on whichever write succeeded last.
                                        updateMyInbox(documentReferenceInbox, documentReferences.documents[0].reference, myArrayCod)
                                        updateMyMsg(documentReference, myArrayCod)
                                    }

                                    //Cuando finalice el ciclo se retorna al display
                                    if (i == myOtherID.size - 1){
                                        callback.onFinishProcess(true, null)
                                    }

                                }
                                .addOnFailureListener { e ->
                                    Log.w(TAG, "Error writing document", e)
                                }
                        }

                        // Notifications go out as soon as the lookup succeeds, without waiting for
                        // the inbox writes.
                        if (!hasAudit) {
                            sendNotifications(documentReference)
                            sendNotificationCenter(documentReference)
                        } else {
                            sendNotificationsToAudit(documentReference)
                        }

                    }.addOnFailureListener { e ->
                        Log.w(TAG, "Error writing document", e)
                    }

                } else {
                    //Si es nuevo

                    myArrayCod.add(documentReference)

                    myData["mainMsg"]       = myArrayCod[0]
                    myData["idMsg"]         = myArrayCod
                    myData["idSender"]      = Integer.parseInt(myID)
                    myData["fullName"]      = myFullname
                    myData["title"]         = titleToSend
                    myData["description"]   = descriptionToSend
                    myData["location_id"]   = Integer.parseInt(myLocation)
                    myData["seen"]          = false
                    myData["status"]        = myStatus
                    myData["photo"]         = myPhoto
                    myData["hasAttach"]     = hasAttach
                    myData["hasAudit"]      = hasAudit
                    myData["created"]       = Date()
                    myData["updated"]       = Date()
                    myData["createdFrom"]   = "Android"
                    if (myAudio != "") myData["voice"] = myAudio


                    myOtherID = documentSnapshot.data!!["idToSend"] as ArrayList<String>


                    // The dialog is built on Manager.mainContext and shown only while context is
                    // not finishing; it is dismissed when the last recipient's write succeeds.
                    val mProgressDialog = ProgressDialog(Manager.getInstance().mainContext)
                    mProgressDialog.setMessage(context.getString(R.string.enviando_mensaje))
                    if (!context.isFinishing) mProgressDialog.show()

                    for ((i, _value) in myOtherID.withIndex()){

                        myData["idReceiver"] = Integer.parseInt(myOtherID[i])
                        val idAssociated = documentReference.id + myData["idReceiver"]

                        dbFb.collection(Manager.getInstance().inboxDB).document(Manager.getInstance().vDB).collection(
                            Manager.getInstance().vDB2
                        )
                            .add(myData)
                            .addOnSuccessListener { documentReferenceInbox ->
                                Log.d(TAG, "DocumentSnapshot written with ID: ")
                                Manager.getInstance().myArrDocRefMsg.clear()
                                if (i == myOtherID.size - 1){
                                    mProgressDialog.dismiss()
                                    callback.onFinishProcess(true, null)
                                }
                            }
                            .addOnFailureListener { e ->
                                Log.w(TAG, "Error writing document", e)
                            }
                    }

                    if (!hasAudit){
                        sendNotifications(documentReference)
                        sendNotificationCenter(documentReference)
                    } else {
                        sendNotificationsToAudit(documentReference)
                    }

                }

            }
        }?.addOnFailureListener { exception ->
            println("error $exception")
        }

    }

    /**
     * Reads the message again, then POSTs to the push notifier its id, its title and description
     * (each cut to MAX_CHAR), the recipient list, the sender id and the location, with 15-second
     * connect and read timeouts. Responses are only printed and closed. loggedUser must be
     * non-null by the time the read succeeds, because its token is taken with !!.
     */
    private fun sendNotifications(documentReference: DocumentReference){

        val postdata = JSONObject()
        val jsonObject = JSONObject()
        val toSend = com.google.gson.JsonArray()

        val docRef = documentReference.get()
        docRef.addOnSuccessListener { documentSnapshot ->
            if (documentSnapshot.data != null) {

                myTitle = documentSnapshot.getString("title") ?: ""
                // The <br/> tags written by sendMessage become line breaks again before
                // truncation, so the 50-character preview counts each break as one character
                // rather than five.
                myBody = documentSnapshot.getString("body")?.replace("<br/>", "\n") ?: ""
                val titleToSend = if (myTitle.length >= MAX_CHAR) myTitle.substring(0, MAX_CHAR) else myTitle
                val descriptionToSend = if (myBody.length >= MAX_CHAR) myBody.substring(0, MAX_CHAR) else myBody
                val myFirstId = documentSnapshot.data!!["idToSend"] as ArrayList<String>

                for (i in myFirstId.indices) {
                    try {
                        toSend.add(Integer.parseInt(myFirstId[i]))
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }

                jsonObject.put("id", documentReference.id)
                jsonObject.put("title", titleToSend)
                jsonObject.put("body", descriptionToSend)

                // users carries the ids exactly as stored, that is strings such as ["7","9"].
                postdata.put("users", JSONArray(myFirstId))
                postdata.put("sender_id", Manager.getInstance().myID)
                postdata.put("location_id", Manager.getInstance().myLocation)
                postdata.put("message_info", jsonObject)

                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
                val body = RequestBody.create(NetConstants.JSON, postdata.toString())

                FirebasePerfOkHttpClient.enqueue(
                    client
                    .newCall(
                        Request.Builder()
                            .url("https://api.notify.example/v1/notifier")
                            .post(body)
                            .header("Authorization", "Bearer ${Manager.getInstance().loggedUser!!.token}").build()
                    ),
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            println("GIO $e")
                        }

                        override fun onResponse(call: Call, response: Response) {
                            println("GIO $response")
                            response.close()
                        }
                    }
                )

            }
        }?.addOnFailureListener { exception ->
            println("error $exception")
        }

    }


    /**
     * Builds the same read and payload as sendNotifications, but without the users list, and posts
     * it to the audit notifier. Here an id that is not an integer makes parseInt throw inside the
     * success listener, and no request is sent.
     */
    private fun sendNotificationsToAudit(documentReference: DocumentReference) {

        val postdata = JSONObject()
        val jsonObject = JSONObject()
        val toSend = com.google.gson.JsonArray()

        val docRef = documentReference.get()
        docRef.addOnSuccessListener { documentSnapshot ->
            if (documentSnapshot.data != null) {

                myTitle = documentSnapshot.getString("title") ?: ""
                myBody = documentSnapshot.getString("body")?.replace("<br/>", "\n") ?: ""
                val titleToSend = if (myTitle.length >= MAX_CHAR) myTitle.substring(0, MAX_CHAR) else myTitle
                val descriptionToSend = if (myBody.length >= MAX_CHAR) myBody.substring(0, MAX_CHAR) else myBody
                val myFirstId = documentSnapshot.data!!["idToSend"] as ArrayList<String>

                for (i in myFirstId.indices) {
                    toSend.add(Integer.parseInt(myFirstId[i]))
                }

                jsonObject.put("id", documentReference.id)
                jsonObject.put("title", titleToSend)
                jsonObject.put("body", descriptionToSend)

                postdata.put("sender_id", Manager.getInstance().myID)
                postdata.put("location_id", Manager.getInstance().myLocation)
                postdata.put("message_info", jsonObject)

                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
                val body = RequestBody.create(NetConstants.JSON, postdata.toString())

                FirebasePerfOkHttpClient.enqueue(
                    client
                    .newCall(
                        Request.Builder()
                            .url("https://api.notify.example/v1/notifier-by-audit")
                            .post(body)
                            .header("Authorization", "Bearer ${Manager.getInstance().loggedUser!!.token}").build()
                    ),
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            println("GIO $e")
                        }

                        override fun onResponse(call: Call, response: Response) {
                            println("GIO $response")
                            response.close()
                        }
                    }
                )
            }
        }?.addOnFailureListener { exception ->
            println("error $exception")
        }
    }


    /**
     * Posts a notification-centre item for the message: its id, the numeric location, today's date
     * as yyyy-MM-dd, the recipient ids as ints, the short title and body, and a fixed type.
     * Manager.myLocation and each id must parse as integers; otherwise parseInt throws inside the
     * listener and nothing is posted.
     */
    private fun sendNotificationCenter(documentReference: DocumentReference) {
        val postdata = JSONObject()

        val docRef = documentReference.get()
        docRef.addOnSuccessListener { documentSnapshot ->
            if (documentSnapshot.data != null) {
                val myDate = Date()
                // SimpleDateFormat uses the device's default time zone, so the date sent is the
                // local calendar day.
                val dateFormat: String = SimpleDateFormat("yyyy-MM-dd").format(myDate)

                myTitle = documentSnapshot.getString("title") ?: ""
                myBody = documentSnapshot.getString("body")?.replace("<br/>", "\n") ?: ""
                val titleShort = if (myTitle.length >= MAX_CHAR) myTitle.substring(0, MAX_CHAR) else myTitle
                val bodyShort = if (myBody.length >= MAX_CHAR) myBody.substring(0, MAX_CHAR) else myBody
                val myFirstId: ArrayList<String> = documentSnapshot.data!!["idToSend"] as ArrayList<String>

                postdata.put("item_id", documentReference.id)
                postdata.put("location_id", Integer.parseInt(Manager.getInstance().myLocation))
                postdata.put("date", dateFormat)
                val toSend = ArrayList<Int>()
                for (s in myFirstId) toSend.add(Integer.parseInt(s))
                postdata.put("users", JSONArray(toSend))
                postdata.put("title", titleShort)
                postdata.put("description", bodyShort)
                postdata.put("type", 6)

                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()

                val body = RequestBody.create(NetConstants.JSON, postdata.toString())
                FirebasePerfOkHttpClient.enqueue(
                    client.newCall(
                        Request.Builder()
                            .url("https://api.notify.example/v1/notifier-centre")
                            .post(body)
                            .header("Authorization", "Bearer ${Manager.getInstance().loggedUser!!.token}")
                            .build()
                    ),
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            println("fail $e")
                        }

                        override fun onResponse(call: Call, response: Response) {
                            println("response $response")
                            response.close()
                        }
                    }
                )
            }
        }?.addOnFailureListener { exception ->
            println("error $exception")
        }
    }


    /**
     * Requests the audit setting for Manager.myLocation with a GET, only when a user is logged in;
     * the response is closed when it arrives, and failures are printed.
     */
    fun checkAudit(){

        val postdata = JSONObject()

        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        val url = "https://api.notify.example/get-audit-setting?l=${Manager.getInstance().myLocation}"

        if (Manager.getInstance().loggedUser != null) {
            FirebasePerfOkHttpClient.enqueue(
                client.newCall(
                    Request.Builder()
                        .url(url)
                        .get()
                        .header("Authorization", "Bearer ${Manager.getInstance().loggedUser!!.token}")
                        .build()
                ),
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        println("error $e")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.close()
                    }
                }
            )
        }
    }


    /**
     * Sends a badge subtract request for the messages module and Manager.myID, only when a user is
     * logged in; the response is closed and errors are printed.
     */
    fun updateBadge(){

        if (Manager.getInstance().loggedUser != null) {

            val params = hashMapOf<String, Any>(
                "userId" to Manager.getInstance().myID,
                "module" to "messages"
            )

            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
            val body = RequestBody.create(NetConstants.JSON, params.toString())
            FirebasePerfOkHttpClient.enqueue(
                client
                .newCall(
                    Request.Builder()
                        .url("https://api.notify.example/v1/badge/subtract")
                        .post(body)
                        .header("Authorization", "Bearer ${Manager.getInstance().loggedUser!!.token}")
                        .build()
                ),
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        println("error $e")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.close()
                    }
                }
            )
        }
    }


    /**
     * Runs a blocking POST on a new thread, because Android forbids network calls on the main
     * thread. It sends arrIds as the users list for the current location and authenticates with
     * Manager.myTokenAuth rather than loggedUser's token. Any exception, including a null response
     * body, is printed and swallowed.
     */
    fun getFamiliesByID(arrIds: Array<String>){

        val thread1 = object : Thread() {
            override fun run() {
                try {

                    val params = hashMapOf<String, Any>(
                        "users" to JSONArray(arrIds.toList())
                    )
                    val client = OkHttpClient()
                    val url = "https://api.notify.example/get-family/users/${Manager.getInstance().myLocation}"
                    // The map is wrapped in a JSONObject, so arrIds ["3","5"] are sent as
                    // {"users":["3","5"]}.
                    val body = RequestBody.create(NetConstants.JSON, JSONObject(params as Map<*, *>).toString())
                    val resolveRequest = FirebasePerfOkHttpClient.execute(
                        client.newCall(
                            Request.Builder()
                                .url(url)
                                .post(body)
                                .header("Authorization", "Bearer ${Manager.getInstance().myTokenAuth}")
                                .build()
                        )
                    )

                    val raw = resolveRequest.body!!.string()

                    if (resolveRequest.isSuccessful) {

                        val json = JSONObject(raw)


                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        thread1.start()
    }

    /**
     * Sets status ARCHIVED, which loadInboxArchived lists; the document is
     * kept. The callback is called only on success.
     */
    fun softDeleteMsg(doc: DocumentReference, callback: DefaultCallback) {

        val updateStatus = hashMapOf<String, Any>(
            "status"    to ARCHIVED,
            "updated"   to Date()
        )
        doc.update(updateStatus)
            .addOnSuccessListener{
                callback.onFinishProcess(true, null)
            }
            .addOnFailureListener{ exception ->
                println("error $exception")
            }
    }


    /**
     * Keeps one live listener on the user's status-1 inbox entries, newest updated first and
     * capped at Manager.LIMIT_MESSAGES. The earlier registration in Manager.dbInBox is removed
     * first, so repeated calls do not stack listeners. Each snapshot rebuilds the whole list, and
     * a document that fails conversion is skipped. Equality filters combined with orderBy on
     * updated need a matching composite index in Firestore.
     */
    fun loadInbox(cb: DefaultCallback, userId: Int?) {

        if (Manager.getInstance().dbInBox != null) Manager.getInstance().dbInBox.remove()

        Manager.getInstance().dbInBox         = dbFb.collection(Manager.getInstance().inboxDB).document(Manager.getInstance().vDB).collection(
            Manager.getInstance().vDB2
        )
            .whereEqualTo("idReceiver", userId)
            .whereEqualTo("status", 1)
            .limit(Manager.getInstance().LIMIT_MESSAGES.toLong())
            .orderBy("updated", Query.Direction.DESCENDING)
            .addSnapshotListener { value, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    return@addSnapshotListener
                }

                val messagesNew = ArrayList<Message>()
                // The old list object is cleared before the new one replaces it, so any code still
                // holding the previous list sees it empty.
                if (Manager.getInstance().messagesInbox != null) Manager.getInstance().messagesInbox!!.clear()

                // When e is set, value is null, so the listener returns before reaching here.
                for (doc in value!!) {
                    try {
                        messagesNew.add(configInboxMessage(doc))
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }

                Manager.getInstance().messagesInbox = messagesNew
                cb.onFinishProcess(true, Manager.getInstance().messagesInbox)
            }

    }

    /**
     * Works like loadInbox with an extra seen == false filter, stored in dbInBoxUnseen and
     * messagesInboxUnseen.
     */
    fun loadInboxUnseen(cb: DefaultCallback, userId: Int?) {

        if (Manager.getInstance().dbInBoxUnseen != null) Manager.getInstance().dbInBoxUnseen.remove()

        Manager.getInstance().dbInBoxUnseen   = dbFb.collection(Manager.getInstance().inboxDB).document(Manager.getInstance().vDB).collection(
            Manager.getInstance().vDB2
        )
            .whereEqualTo("idReceiver", userId)
            .whereEqualTo("status", 1)
            .whereEqualTo("seen", false)
            .limit(Manager.getInstance().LIMIT_MESSAGES.toLong())
            .orderBy("updated", Query.Direction.DESCENDING)
            .addSnapshotListener { value, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                }

                val messagesNew = ArrayList<Message>()
                if (Manager.getInstance().messagesInboxUnseen != null) Manager.getInstance().messagesInboxUnseen!!.clear()

                for (doc in value!!) {
                    try {
                        messagesNew.add(configInboxMessage(doc))
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }

                Manager.getInstance().messagesInboxUnseen = messagesNew
                cb.onFinishProcess(true, Manager.getInstance().messagesInboxUnseen)
            }
    }

    /**
     * Reports only the number of unseen status-1 entries, with no limit, on each change. On a
     * listen error it reports 0 with success true; value is then null, so the second report is
     * skipped.
     */
    fun countInboxUnseen(cb: DefaultCallback, userId: Int?) {

        if (Manager.getInstance().dbCountUnseen != null) Manager.getInstance().dbCountUnseen.remove()

        Manager.getInstance().dbCountUnseen   = dbFb.collection(Manager.getInstance().inboxDB).document(Manager.getInstance().vDB).collection(
            Manager.getInstance().vDB2
        )
            .whereEqualTo("idReceiver", userId)
            .whereEqualTo("status", 1)
            .whereEqualTo("seen", false)
            .addSnapshotListener { value, e ->

                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    cb.onFinishProcess(true, 0)
                }

                if (value != null) {
                    cb.onFinishProcess(true, value.size())
                }
            }

    }


    /**
     * Lists messages this user sent, newest updated first, with each conversation reduced to its
     * newest message.
     */
    fun loadOutbox(cb: DefaultCallback, userId: Int?){

        if (Manager.getInstance().dbOutBox!= null) Manager.getInstance().dbOutBox.remove()

        Manager.getInstance().dbOutBox        = dbFb.collection(Manager.getInstance().messagesDB).document(Manager.getInstance().vDB).collection(
            Manager.getInstance().vDB2
        )
            .whereEqualTo("idSender", userId)
            .limit(Manager.getInstance().LIMIT_MESSAGES.toLong())
            .orderBy("updated", Query.Direction.DESCENDING)
            .addSnapshotListener { value, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    return@addSnapshotListener
                }

                val messagesNew = ArrayList<Message>()
                val repeat = ArrayList<DocumentReference>()
                if (Manager.getInstance().messagesOutbox != null) Manager.getInstance().messagesOutbox!!.clear()

                // Results arrive newest first, so the first document seen for a given
                // mainReference (or mainMsg) is kept and older ones are skipped. Example: if
                // replies B and C both point to A and C is newer, only C is listed; A has neither
                // field and is always added.
                for (doc in value!!) {
                    try {
                        if (doc.get("mainReference") != null){
                            val main : DocumentReference = doc.get("mainReference") as DocumentReference
                            if (!repeat.contains(main)){
                                repeat.add(main)
                                messagesNew.add(configOutboxMessage(doc))
                            }
                        } else {

                            if (doc.get("mainMsg") != null){
                                val main : DocumentReference = doc.get("mainMsg") as DocumentReference
                                if (!repeat.contains(main)){
                                    repeat.add(main)
                                    messagesNew.add(configOutboxMessage(doc))
                                }
                            } else {
                                messagesNew.add(configOutboxMessage(doc))
                            }


                        }

                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }

                Manager.getInstance().messagesOutbox = messagesNew
                cb.onFinishProcess(true, Manager.getInstance().messagesOutbox)
            }

    }


    /**
     * Sums messagesUnseen over active Staff documents whose location array contains idLocation,
     * skipping the document whose id equals id, and records each colleague's count as a string in
     * Manager.allUnread. Tasks.await blocks, which is why this runs on a worker thread, and the
     * callback also runs on that thread. Any failure reports (false, 0).
     */
    fun loadBadgeByUser(id: String, idLocation: String, defaultCallback: DefaultCallback){

        object : Thread() {
            override fun run() {
                try {

                    var totalBadge          = 0
                    val db                  = FirebaseFirestore.getInstance()
                    val docRef              = Tasks.await(db.collection("Staff").whereArrayContains("location", idLocation).whereEqualTo("active", true).get())

                    for (document in docRef.documents){
                        if (document.id != id){
                            val myBadgeRef  = Tasks.await(db.collection("Badges").document(document.id).get())
                            // A missing Badges document or field interpolates as the text "null",
                            // which is stored as "0". Example: counts of 4 and missing give
                            // allUnread values "4" and "0" and a total of 4; a non-numeric value
                            // makes toInt throw, which reports (false, 0).
                            val badgeNum    = "${myBadgeRef.data?.get("messagesUnseen")}"
                            Manager.getInstance().allUnread[document.id] = if (badgeNum != "null") badgeNum else "0"
                            totalBadge += if (badgeNum != "null") badgeNum.toInt() else 0
                        }
                    }

                    defaultCallback.onFinishProcess(true,totalBadge)

                } catch (e: Exception) {
                    e.printStackTrace()
                    defaultCallback.onFinishProcess(false,0)
                }
            }
        }.start()

    }


    /**
     * Uses the same listener pattern as loadInbox, filtered on status ARCHIVED, and keeps the
     * results in dbInBoxArchived and messagesArchived.
     */
    fun loadInboxArchived(cb: DefaultCallback, userId: Int?) {

        if (Manager.getInstance().dbInBoxArchived != null) Manager.getInstance().dbInBoxArchived.remove()

        Manager.getInstance().dbInBoxArchived   = dbFb.collection(Manager.getInstance().inboxDB).document(Manager.getInstance().vDB).collection(
            Manager.getInstance().vDB2
        )
            .whereEqualTo("idReceiver", userId)
            .whereEqualTo("status", ARCHIVED)
            .limit(Manager.getInstance().LIMIT_MESSAGES.toLong())
            .orderBy("updated", Query.Direction.DESCENDING)
            .addSnapshotListener { value, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    return@addSnapshotListener
                }

                val messagesNew = ArrayList<Message>()
                if (Manager.getInstance().messagesArchived != null) Manager.getInstance().messagesArchived!!.clear()

                for (doc in value!!) {
                    try {
                        messagesNew.add(configInboxMessage(doc))
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }

                Manager.getInstance().messagesArchived = messagesNew
                cb.onFinishProcess(true, Manager.getInstance().messagesArchived)
            }

    }

    /**
     * Listens for status-0 messages at the user's location, which are the ones sendMessage wrote
     * with hasAudit set, and reports the refreshed Manager.messagesAudit. If a listener already
     * exists, it is removed and the method calls itself once, so each call ends with one fresh
     * listener. With an empty myLocation nothing is registered, and after a removal no listener
     * remains.
     */
    fun getAllMyAudit(defaultCallback: DefaultCallback){

        if (Manager.getInstance().dbInBoxAudit == null){

            if (Manager.getInstance().myLocation.isNotEmpty()) {

                Manager.getInstance().dbInBoxAudit = dbFb.collection(Manager.getInstance().messagesDB).document(Manager.getInstance().vDB).collection(
                    Manager.getInstance().vDB2
                ).whereEqualTo("status", 0)
                    .whereEqualTo("location_id", Integer.parseInt(Manager.getInstance().myLocation))
                    .orderBy("updated", Query.Direction.DESCENDING)
                    .addSnapshotListener { value, e ->
                        if (e != null) {
                            Log.w(TAG, "Listen failed.", e)
                        }

                        if (Manager.getInstance().messagesAudit != null) Manager.getInstance().messagesAudit!!.clear()

                        if (value != null) {
                            for (doc in value) {
                                try {
                                    Manager.getInstance().messagesAudit!!.add(configInboxMessage(doc))
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }
                            }

                            defaultCallback.onFinishProcess(true, Manager.getInstance().messagesAudit)
                        }
                    }

            }

        } else {
            Manager.getInstance().dbInBoxAudit.remove()
            Manager.getInstance().dbInBoxAudit = null
            getAllMyAudit(defaultCallback)
        }
    }


    /**
     * Counts the user's unseen status-1 inbox entries live, like countInboxUnseen, but reports
     * (false, 0) on a listen error. The remove-then-recurse step replaces any earlier listener,
     * and the recursion stops after one level because dbUnreadInbox is null by then.
     */
    fun getAllMyUnread(defaultCallback: DefaultCallback, userId: Int){

        if (Manager.getInstance().dbUnreadInbox == null){

            Manager.getInstance().dbUnreadInbox = dbFb.collection(Manager.getInstance().inboxDB).document(Manager.getInstance().vDB).collection(Manager.getInstance().vDB2)
                .whereEqualTo("status", 1)
                .whereEqualTo("seen", false)
                .whereEqualTo("idReceiver", userId)
                .addSnapshotListener { value, e ->
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        defaultCallback.onFinishProcess(false, 0)
                    }

                    if (value != null) {
                        defaultCallback.onFinishProcess(true, value.size())
                    }
                }

        } else {
            Manager.getInstance().dbUnreadInbox.remove()
            Manager.getInstance().dbUnreadInbox = null
            getAllMyUnread(defaultCallback, userId)
        }

    }


    //Corresponde a las funciones de Auditoría

    private fun getAllInboxToAudit(inboxRef: DocumentReference, status: Int, withAttach: Boolean){
        // The audit runs only when the user has a location; otherwise the call does nothing, the
        // Activity stays open and no Toast appears.
        if (Manager.getInstance().myLocation.isNotEmpty()) {
            upDatesAuditInbox(null, status, inboxRef, withAttach)
        }
    }


    /**
     * Sets status 3 through upDatesAuditInbox, which also closes _context. Title, body and
     * attachments are taken from the fields as they stand, so on a new instance the "%&" markers
     * make the stored title and body be written back unchanged.
     */
    fun removeAuditMessage(inboxRef: DocumentReference, _context: Activity) {
        context = _context
        getAllInboxToAudit(inboxRef, 3,false)
    }


    /**
     * Approves with status 1 using the edited title and body; the attachments field is left as it
     * is.
     */
    fun sendAuditMessage(inboxRef: DocumentReference, title: String, body: String, _context: Activity) {
        context = _context
        myTitle = title
        myBody = body

        getAllInboxToAudit(inboxRef, 1, false)
    }


    /**
     * Approves and also replaces the attachments: each MessageAttach's title and source become an
     * Attachments title and awsurl.
     */
    fun sendAuditMessage(inboxRef: DocumentReference, title: String, body: String, attachs: List<MessageAttach>, _context: Activity){

        context = _context
        myTitle = title
        myBody = body
        attachments = ArrayList()

        for (attach in attachs) {
            val aux = Attachments()
            aux.title = attach.title
            aux.awsurl = attach.source
            attachments.add(aux)
        }

        getAllInboxToAudit(inboxRef, 1, true)

    }


    /**
     * Reads inboxRef, then writes status, audit fields, title, body, description, attachments and
     * voice onto Manager.myMessageMain.idFB, which must already be set. inboxRef itself is only
     * read, and the write is issued without waiting for its result. Afterwards the method shows a
     * status Toast, clears attachments and Manager.idsToSendMail, and finishes context.
     */
    private fun upDatesAuditInbox(doc: QuerySnapshot?, status: Int, inboxRef: DocumentReference, withAttach: Boolean){

        inboxRef.get().
        addOnSuccessListener { documentSnapshot ->

            val updateMyMessage = hashMapOf<String, Any>(
                "status"      to status,
                "updated"     to Date(),
                "auditBy"     to Manager.getInstance().myID,
                "auditFrom"   to "Android",
                "autoInbox"   to true
            )

            var myMsg         = ""
            val idToSend     : ArrayList<String> = ArrayList()

            // Fields still holding "%&" fall back to the stored values, so removeAuditMessage on a
            // new instance rewrites the existing title and body.
            if (myTitle == "%&") myTitle = documentSnapshot.getString("title") ?: ""
            if (myBody == "%&") myBody = documentSnapshot.getString("body") ?: ""

            val shortBody = if (myBody.length >= MAX_CHAR) myBody.substring(0, MAX_CHAR) else myBody
            // The body is cut to 50 characters before the HTML is stripped, so markup shortens the
            // preview; for example, "<b>Hi</b> there" becomes "Hi there".
            val description = Html.fromHtml(shortBody).toString()

            if (attachments.isNotEmpty()){
                updateMyMessage["attachments"] = attachments
                updateMyMessage["hasAttach"] = true
            } else {
                updateMyMessage["hasAttach"] = false
                updateMyMessage["attachments"] = ArrayList<Attachments>()
            }
            // Voice comes from Manager.audioToSendURL, not from myAudio; a null or empty URL
            // writes an empty string.
            if (Manager.getInstance().audioToSendURL != null && "" != Manager.getInstance().audioToSendURL){
                updateMyMessage["voice"] = Manager.getInstance().audioToSendURL
            } else {
                updateMyMessage["voice"] = ""
            }

            // Example: a 60-character title is stored as its first 50 characters, and a title of
            // 50 or fewer is stored whole.
            if (myTitle.length > MAX_CHAR) updateMyMessage["title"] = myTitle.substring(0, MAX_CHAR) //se acorta el titulo para grabar en DB
            else updateMyMessage["title"] = myTitle

            updateMyMessage["description"] = description
            updateMyMessage["body"] = myBody

            Manager.getInstance().myMessageMain.idFB.update(updateMyMessage)

            // Toast text by status: 1 gives mensaje_auditado, 2 gives mensaje_archivado, 3 gives
            // mensaje_eliminado, and any other status leaves myMsg empty.
            when (status) {
                1 -> {
                    if (idToSend.isNotEmpty()) Manager.getInstance().idsToSendMail = idToSend
                    myMsg = context.getString(R.string.mensaje_auditado)
                }
                2 -> myMsg = context.getString(R.string.mensaje_archivado)
                3 -> myMsg = context.getString(R.string.mensaje_eliminado)
            }


            //Al mandar mensaje se asegura que los arraylist quede limpio y se manda a mostrar el mensaje
            Toast.makeText(context, myMsg, Toast.LENGTH_SHORT).show()

            // Attachments are reset so the next audit starts without any, while myTitle and myBody
            // keep their values.
            attachments = ArrayList()
            Manager.getInstance().idsToSendMail = ArrayList()
            context.finish()
        }
    }




    companion object {
        private val TAG = "MessagesManager"

        /**
         * Preview length for titles, descriptions and notification text.
         */
        private val MAX_CHAR = 50
        /**
         * Status value for archived entries, set by softDeleteMsg and listed by loadInboxArchived.
         */
        private val ARCHIVED = 2

    }



    //CASTS de objetos
    private fun configInboxMessage(doc: QueryDocumentSnapshot): Message {

        // Converts an inbox entry to a Message. title, description, fullName, created (a
        // Timestamp) and seen (a Boolean) are required; a missing one throws, and the listeners
        // catch that and skip the document. The numeric id is the hash of the document id, so two
        // documents can map to the same number.
        val m = Message(doc.id.hashCode().toLong(), doc.get("title")!!.toString(), doc.get("description")!!.toString())

        var idListRef: ArrayList<DocumentReference> = ArrayList()

        if (doc.get("idMsg") != null){
            idListRef = doc.get("idMsg") as ArrayList<DocumentReference>
            // idMsg[0] is the conversation's main message; an empty idMsg list throws here.
            m.idFBMainMessage = idListRef[0]
            m.idFBs = idListRef
        }

        m.idFB              = doc.reference
        m.nameToDisplay         = doc.get("fullName")!!.toString()

        if (doc.get("photo") != null && doc.get("photo") != ""){
            m.image_url= doc.get("photo")!!.toString()
        }

        m.senderName        = doc.get("fullName")!!.toString()
        // receiverName is always the current user, since inbox entries are this user's copies.
        m.receiverName      = Manager.getInstance().myFullname

        if (doc.get("idSender") != null){
            m.sender = java.lang.Long.parseLong(doc.get("idSender")!!.toString())
            m.idSender = Integer.valueOf(doc.get("idSender").toString())
        }

        if (doc.get("voice") != null && doc.get("voice") != ""){
            m.voicePath = doc.get("voice")!!.toString()
        }

        // inboxReference is set only on reply entries, so its presence marks a conversation.
        if (doc.get("inboxReference") != null){
            m.isConversation = true
        }


        val timestamp = doc.get("created") as Timestamp
        m.setDate(dateToString(timestamp.toDate()))

        // The seen flag is kept in Message as 1 or 0.
        val seenValue: Boolean =  doc.get("seen") as Boolean
        if (seenValue){
            m.seen = 1
        } else {
            m.seen = 0
        }

        return m
    }

    private fun configOutboxMessage(doc: QueryDocumentSnapshot): Message {

        // Converts a sent message to a Message and needs the same fields as configInboxMessage.
        // The label comes from total ("(3) Personas" for three recipients) or from nameSingleUser;
        // if both are present, nameSingleUser wins because it is applied second.
        val m = Message(doc.id.hashCode().toLong(), doc.get("title")!!.toString(), doc.get("description")!!.toString())


        if (doc.get("total") != null){
            m.isToOnePerson = false
            m.nameToDisplay = "(" + doc.get("total").toString() + ") Personas"
        }

        if (doc.get("nameSingleUser") != null){
            m.isToOnePerson = true
            m.nameToDisplay = doc.get("nameSingleUser").toString()
        }


        // status is copied into audit, so a message still waiting for audit shows 0.
        if (doc.get("status") != null) m.audit = Integer.valueOf(doc.get("status").toString())

        if (doc.get("idSender") != null){
            m.sender = java.lang.Long.parseLong(doc.get("idSender")!!.toString())
            m.idSender = Integer.valueOf(doc.get("idSender").toString())
        }

        var idListRef: ArrayList<DocumentReference> = ArrayList()

        // Only documents carrying an idMsg list count as conversations here.
        if (doc.get("idMsg") != null){
            m.isConversation = true
            idListRef = doc.get("idMsg") as ArrayList<DocumentReference>
            m.idFBs = idListRef

        } else {
            m.isConversation = false
            m.isConversation = false
        }

        // A reply's main message is its mainReference; an original message is its own main
        // message.
        if (doc.get("mainReference") != null){
            m.idFBMainMessage= doc.get("mainReference") as DocumentReference
        } else {
            m.idFBMainMessage= doc.reference
        }


        if (doc.get("voice") != null && doc.get("voice") != ""){
            m.voicePath = doc.get("voice")!!.toString()
        }

        // Outbox rows always show the current user's photo, since that user is the sender.
        m.image_url         = Manager.getInstance().myPhotoOnline
        m.idFB              = doc.reference

        val timestamp = doc.get("created") as Timestamp
        m.setDate(dateToString(timestamp.toDate()))

        val seenValue: Boolean =  doc.get("seen") as Boolean
        if (seenValue){
            m.seen = 1
        } else {
            m.seen = 0
        }

        return m
    }

    /**
     * Formats with the default locale and time zone on a 24-hour clock, with no zone marker; for
     * example, 2:05:09 PM ends in 14:05:09.
     */
    internal fun dateToString(myDate: Date): String {
        val format : String = "yyyy-MM-dd HH:mm:ss"
        val formatter = SimpleDateFormat(format)
        return formatter.format(myDate)
    }



}
