/*
 * Turns Firestore message documents into Message objects one after another, and counts, for a sent
 * message, how many recipients have seen it. Progress lives in top-level mutable state that every
 * implementer shares. chatArr and numChat drive the chat walk, and messages collects its results;
 * recipientsSendIt, numIdSend and objResult drive the stats walk. loadChat fetches
 * chatArr[numChat], and each completion goes through onCompleteLoadMessage, which advances numChat
 * and loads the next document, or after the last one calls the onCompleteLoadMessages hook.
 * getStatsMessage starts a similar chain through getStatsByUser that ends in the DefaultCallback.
 */
package profes.messages.helpers

import android.util.Log

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore

import java.text.SimpleDateFormat

import manager.Manager

import profes.messages.MessagesManager
import profes.model.Message
import profes.model.MessageAttach
import profes.util.DefaultCallback

interface IReaderAgentFB {
    /**
     * A getter, so each access calls FirebaseFirestore.getInstance() again.
     */
    val dbFb: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    fun getMessages(): ArrayList<Message>{ return messages }
    fun getMessagesToAudit(): ArrayList<Message>{ return messages }
    /**
     * Must run before a new conversation is loaded; otherwise a numChat left over from the
     * previous walk would skip the first documents.
     */
    fun clearMessages(){
        chatArr = ArrayList()
        numChat = 0
        messages.clear()
    }
    fun loadChat(myChat: ArrayList<DocumentReference>){
        chatArr = myChat
        // Only the document at index numChat is fetched here, and the rest follow through
        // onCompleteLoadMessage. For example, with 3 references and numChat 0, myChat[0] is
        // loaded. If numChat already reaches the size, nothing is fetched and no completion hook
        // fires.
        if(myChat.size > numChat) {
            loadMessageFromFirebase(myChat[numChat], true)
        }
    }
    fun getStatsMessage(recipientsSendIt: List<String>, defaultCallback: DefaultCallback, doc: DocumentReference){
        // Ids arrive as strings, and a non-numeric id throws NumberFormatException here.
        profes.messages.helpers.recipientsSendIt = recipientsSendIt.map { it.toInt() }
        numIdSend = 0
        // An empty recipient list throws IndexOutOfBoundsException at index 0.
        getStatsByUser(profes.messages.helpers.recipientsSendIt[numIdSend], defaultCallback, doc)
    }
    private fun getStatsByUser(hisID: Int, defaultCallback: DefaultCallback, doc: DocumentReference){
        // The first recipient starts the count at 0, ignoring any "seen" left by an earlier call,
        // and later recipients resume from the stored count. Per-user keys from earlier calls
        // remain. For recipients [5, 7] where only 5 has seen it, the result is {"5": true, "7":
        // false, "seen": 1}.
        var numSeenFamily = if (numIdSend == 0) 0 else ((objResult["seen"] as? Int) ?: 0)
        // Finds this recipient's inbox copies that point to doc as their main message.
        dbFb.collection(Manager.getInstance().inboxDB).document(Manager.getInstance().vDB).collection(Manager.getInstance().vDB2)
            .whereEqualTo("idReceiver", hisID)
            .whereEqualTo("mainMsg", doc)
            .get()
            .addOnCompleteListener { taskSnapshot ->
                if (taskSnapshot.isSuccessful) {
                    val querySnapshot = taskSnapshot.result
                    for (document in querySnapshot!!) {
                        val seen =  document.data["seen"]
                        if (seen as Boolean) {
                            numSeenFamily++
                        }
                        // With several matching copies, the last one's flag is kept for the user.
                        // With none, the user gets no key and the count is unchanged.
                        objResult[hisID.toString()] = seen
                    }
                    objResult["seen"] = numSeenFamily
                    // The next recipient is queried only after this query completes, so the
                    // queries run strictly one after another.
                    numIdSend++
                    if (numIdSend < recipientsSendIt.size) getStatsByUser(recipientsSendIt[numIdSend], defaultCallback, doc) else defaultCallback.onFinishProcess(true, objResult)
                } else {
                    Log.d(TAG, "Error getting documents: ", taskSnapshot.exception)
                    // A failed query ends the chain, and the callback receives whatever was
                    // gathered so far.
                    defaultCallback.onFinishProcess(false, objResult)
                }
            }
            .addOnFailureListener { e ->  "error: $e".also { println(it) } }
    }

    fun loadMessageFromFirebase(docRef: DocumentReference, isChat: Boolean) {
        val message = Message()
        // Cleared on every load, so after a chat walk the list holds at most the sender of the
        // last document.
        Manager.getInstance().idsToSendMail.clear()
        docRef.get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val document = task.result!!
                if (document.exists()) {
                    Log.d(TAG, "DocumentSnapshot data: ${document.data!!}")
                    // A missing idToSend gives an empty list, which makes isToOnePerson true and
                    // the group label "0 Personas".
                    val idToSend1 = if (document.data!!["idToSend"] != null) document.data!!["idToSend"] as ArrayList<String> else ArrayList()

                    // Each loaded document marks the inbox entry in Manager as seen and refreshes
                    // the badge.
                    if (Manager.getInstance().myDocRefMsgInbox != null) {
                        val messagesManager = MessagesManager()
                        Manager.getInstance().myDocRefMsgInbox.update("seen", true)
                        messagesManager.updateBadge()
                    }

                    // For a message from someone else, the sender is added to idsToSendMail
                    // without duplicates, and the id is parsed with toInt.
                    if (document.data!!["idSender"].toString() != Manager.getInstance().myID) {
                        if (!Manager.getInstance().idsToSendMail.contains(document.data!!["idSender"].toString())) {
                            Manager.getInstance().idsToSendMail.add(document.data!!["idSender"].toString())
                        }
                        message.idSender = document.data!!["idSender"].toString().toInt()
                        message.senderName = document.data!!["nameSingleUser"].toString()
                        message.receiverName = document.data!!["fullName"].toString()
                        message.nameToDisplay = document.data!!["fullName"].toString()
                        // A null nameSingleUser marks a group message, so the sender label becomes
                        // the recipient count, for example "3 Personas".
                        if(document.data!!["nameSingleUser"] == null){
                            message.senderName = "${idToSend1.size} Personas"
                            message.receiverName = document.data!!["fullName"].toString()
                        }
                    }else{
                        message.senderName = document.data!!["fullName"].toString()
                        if(document.data!!["nameSingleUser"] == null){
                            message.senderName = "${idToSend1.size} Personas"
                            message.receiverName = document.data!!["fullName"].toString()
                        }else{
                            message.receiverName = document.data!!["fullName"].toString()
                            message.senderName = document.data!!["nameSingleUser"].toString()
                        }
                    }

                    if(document.data!!["idMsg"] != null){
                        val myListOfIdFire = document.data!!["idMsg"] as ArrayList<DocumentReference>
                        // The first reference is taken as the main message, so an empty idMsg list
                        // would throw.
                        message.idFBMainMessage = myListOfIdFire[0]
                        message.idFBs = myListOfIdFire
                    }
                    //Detect files attached in message
                    if(document.data!!["attachments"] != null){
                        val myListOfAttach = document.data!!["attachments"] as ArrayList<HashMap<String, Any>>
                        val len = myListOfAttach.size
                        for (i in 0 until len) {
                            val messageAttach = MessageAttach()
                            messageAttach.setSource(myListOfAttach[i]["awsurl"] as String?)
                            messageAttach.title = myListOfAttach[i]["title"] as String?
                            message.attaches.add(messageAttach)
                        }
                    }
                    if(document.data!!["voice"] != null){
                        // An empty voice string leaves voicePath unset.
                        if(document.data!!["voice"] != "") message.voicePath = document.data!!["voice"].toString()
                    }
                    message.subject = document.data!!["title"].toString()
                    message.messageText = document.data!!["body"].toString()
                    message.audit = 1
                    message.isConversation = isChat
                    message.isToOnePerson = idToSend1.size <= 1
                    message.recipientsSendIt = idToSend1
                    message.idFB = document.reference
                    message.nameToDisplay = document.data!!["fullName"].toString()
                    // Firestore returns integer fields as Long, so this cast usually fails and the
                    // catch reads the Long instead.
                    try {
                        message.status = document.data!!["status"] as Int
                    } catch (e: Exception) {
                        message.status = (document.get("status") as Long).toInt()
                    }
                    // Replaces the audit value of 1 set earlier: only status 1 keeps it.
                    message.audit = if (message.status == 1) 1 else 0
                    val date = (document.data!!["created"] as Timestamp).toDate()
                    message.setDate((SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date))
                    Manager.getInstance().myMessageMain.messageText = message.messageText
                    // The message is appended before the hook runs, so messages already contains
                    // it when onCompleteLoadMessages is reached.
                    appendMessage(message)
                    onCompleteLoadMessage(true, message)
                } else {
                    Log.d(TAG, "No such document")
                    onCompleteLoadMessage(false, message)
                }
            } else {
                Log.d(TAG, "get failed with ", task.exception)
                onCompleteLoadMessage(false, message)
            }
        }
    }

    private fun appendMessage(msg: Message) {
        msg.isCollapsed = false
        messages.add(msg)
    }

    fun onCompleteLoadMessage(suucess: Boolean, message: Message){
        // Failed loads also advance the index, so one missing document does not stop the walk.
        numChat ++
        if(chatArr.size > numChat){
            loadChat(chatArr)
        }else{
            // A failed last document hands on the last message that loaded, else a blank one with
            // the texts that MReaderActivity reads as non-null.
            val last = if (suucess) message else messages.lastOrNull()
            if (last != null) onCompleteLoadMessages(true, last)
            else onCompleteLoadMessages(false, message.apply { nameToDisplay = ""; subject = ""; isToOnePerson = true })
        }
    }
    /**
     * Does nothing by default; implementers override it to receive the final message once the walk
     * ends.
     */
    fun onCompleteLoadMessages(suucess: Boolean, message: Message){}
}
