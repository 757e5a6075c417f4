/*
 * Registers this device for push delivery and keeps its Firestore profile records in step with it.
 * checkMyTokenPush gets the FCM token and subscribes to four topics. It stores the token and the
 * OneSignal player id on the Manager singleton, then calls saveMe, which writes a per-version
 * record and chains checkIfNeedUpdate to merge those ids into the users document's lists. logOut
 * reverses this: it removes the ids from the same lists, writes them back and unsubscribes from
 * the topics only after that write succeeds. The photo checks read a profile document and, when it
 * has no photo, fetch one over HTTP and store it in users.
 */
package manager

import android.util.Log

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.onesignal.OneSignal

import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class FirebaseManager {

    /**
     * Firestore handle shared by every read and write below; each call is asynchronous and reports
     * only through its task listeners.
     */
    private val dbFb: FirebaseFirestore = FirebaseFirestore.getInstance()

    companion object {
        const val TAG = "tokenPushManager"
    }

// == CHECK TOKEN FCM

    fun checkMyTokenPush() {
        // instanceId is a task, so Manager's token fields stay unset until its listener runs.
        val currentToken = FirebaseInstanceId.getInstance().instanceId
        currentToken.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "getInstanceId failed", task.exception)
                // On failure nothing is subscribed, stored or written.
                return@addOnCompleteListener
            }

            // verifico se token già registrato altrimenti lo invio
            val token: String = task.result!!.token

            val myLocation = Manager.getInstance().myLocation
            FirebaseMessaging.getInstance().subscribeToTopic("global")
            FirebaseMessaging.getInstance().subscribeToTopic("android")
            FirebaseMessaging.getInstance().subscribeToTopic("profes")
            // The topic name is built from the stored location, e.g. "rome" gives "location_rome";
            // realLogout rebuilds the same name to unsubscribe.
            FirebaseMessaging.getInstance().subscribeToTopic("location_${myLocation}")
            Manager.getInstance().myTokenID = token
            // Null when OneSignal has no device state or user id yet; later steps treat null as
            // having no player id.
            Manager.getInstance().myPlayerID = OneSignal.getDeviceState()?.userId
            // Must run after both ids are set, because saveMe and updateMe read them from Manager.
            saveMe()
        }
    }

    /**
     * Keeps one record per user under each version code, so every app version has its own copy;
     * merge leaves fields not listed here untouched.
     */
    private fun saveMe() {
        val todo = HashMap<String, Any>()
        todo["id"] = Manager.getInstance().myID
        todo["name"] = Manager.getInstance().myFullname
        todo["fcm-token"] = Manager.getInstance().myTokenID
        // The map takes only non-null values, so a null player id is written as an empty string.
        todo["os-playerId"] = Manager.getInstance().myPlayerID ?: ""
        todo["OS"] = "Android"
        todo["institution"] = Manager.getInstance().myLocation
        todo["fingerPrint"] = Manager.getInstance().myFingerprint
        todo["version"] = Manager.getInstance().myVersionCode
        todo["lastLogin"] = Date()

        dbFb.collection("version").document("Profes-Android").collection(Manager.getInstance().myVersionCode).document(Manager.getInstance().myID)
            .set(todo, SetOptions.merge())
            .addOnSuccessListener {
                Log.d(TAG, "DocumentSnapshot successfully written!")
            }
            .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }

        // salvo anche il token nella collezione users
        checkIfNeedUpdate()
    }

    /**
     * Reads the users document and hands it on; a failed read is only printed and no write
     * follows.
     */
    fun checkIfNeedUpdate() {
        try {
            val docRef = dbFb.collection("users").document(Manager.getInstance().myID)
            docRef.get()
                .addOnSuccessListener { document ->
                    checkIfNeedUpdateSuccess(document)
                }
                .addOnFailureListener { exception ->
                    println("error $exception")
                }
        } catch (e: Exception) {
            println("error $e")
        }
    }

    private fun checkIfNeedUpdateSuccess(document: DocumentSnapshot) {
        // A missing document has null data, so both lists start empty and the first write holds
        // only this device's ids; a missing field in an existing document also stays an empty
        // list.
        if (document.data != null) {
            var myTokens = ArrayList<String>()
            var myPlayersId = ArrayList<String>()
            if (document.data!!["fcm-token"] != null)
                myTokens = document.data!!["fcm-token"] as ArrayList<String>
            if (document.data!!["os-playerId"] != null)
                myPlayersId = document.data!!["os-playerId"] as ArrayList<String>
            updateMe(myTokens, myPlayersId)
        } else {
            updateMe(ArrayList(), ArrayList())
        }
    }

    /**
     * Appends each current id only when absent, so repeated logins add no duplicates; e.g. stored
     * ["a"] with token "b" writes ["a","b"], while token "a" writes ["a"] again. Merge replaces
     * each listed field whole, which is why the full lists are sent.
     */
    private fun updateMe(myTokens: ArrayList<String>, myPlayersId: ArrayList<String>) {
        if (!myTokens.contains(Manager.getInstance().myTokenID)) {
            myTokens.add(Manager.getInstance().myTokenID)
        }
        if (Manager.getInstance().myPlayerID != null && !myPlayersId.contains(Manager.getInstance().myPlayerID)) {
            myPlayersId.add(Manager.getInstance().myPlayerID)
        }
        val todo = HashMap<String, Any>()
        todo["id"] = Manager.getInstance().myID
        todo["type"] = "profes"
        todo["OS"] = "Android"
        todo["name"] = Manager.getInstance().myFullname
        todo["fcm-token"] = myTokens
        // filterNotNull builds a new list with any null entries dropped.
        todo["os-playerId"] = myPlayersId.filterNotNull()
        todo["institution"] = Manager.getInstance().myLocation
        todo["version"] = Manager.getInstance().myVersionCode
        todo["lastLogin"] = Date()
        dbFb.collection("users").document(Manager.getInstance().myID)
            .set(todo, SetOptions.merge())
            .addOnSuccessListener {
                Log.d(TAG, "DocumentSnapshot successfully written!")
            }
            .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }
    }

    /**
     * Reads the document first because the token arrays are edited locally and written back in
     * full.
     */
    fun logOut() {
        val docRef = dbFb.collection("users").document(Manager.getInstance().myID)
        docRef.get()
            .addOnSuccessListener { document ->
                logOutSuccess(document)
            }
            .addOnFailureListener { exception ->
                println("error $exception")
            }
    }

    private fun logOutSuccess(document: DocumentSnapshot) {
        // With no document there is nothing to remove, so neither the write nor the topic
        // unsubscribes happen.
        if (document.data != null) {
            var myTokens = ArrayList<String>()
            var myPlayersId = ArrayList<String>()
            if (document.data!!["fcm-token"] != null)
                myTokens = document.data!!["fcm-token"] as ArrayList<String>
            if (document.data!!["os-playerId"] != null)
                myPlayersId = document.data!!["os-playerId"] as ArrayList<String>
            realLogout(myTokens, myPlayersId)
        }
    }

    private fun realLogout(myTokens: ArrayList<String>, myPlayersId: ArrayList<String>) {
        // remove drops only the first matching entry.
        if (myTokens.contains(Manager.getInstance().myTokenID))
            myTokens.remove(Manager.getInstance().myTokenID)
        if (Manager.getInstance().myPlayerID != null && myPlayersId.contains(Manager.getInstance().myPlayerID))
            myPlayersId.remove(Manager.getInstance().myPlayerID)

        // Read before the asynchronous write so the success listener uses the location as it was
        // at logout.
        val myLocation = Manager.getInstance().myLocation
        val todo = HashMap<String, Any>()
        todo["fcm-token"] = myTokens
        todo["os-playerId"] = myPlayersId.filterNotNull()
        todo["lastLogout"] = Date()
        dbFb.collection("users").document(Manager.getInstance().myID)
            .set(todo, SetOptions.merge())
            .addOnSuccessListener {
                // Unsubscribing waits for a successful write; if the write fails the device stays
                // subscribed to all four topics.
                FirebaseMessaging.getInstance().unsubscribeFromTopic("global")
                FirebaseMessaging.getInstance().unsubscribeFromTopic("android")
                FirebaseMessaging.getInstance().unsubscribeFromTopic("profes")
                FirebaseMessaging.getInstance().unsubscribeFromTopic("location_${myLocation}")
            }
            .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }

    }

// == END CHECK TOKEN FCM

    fun checkIfHavePhoto() {
        // verifico meta ha foto altrimenti prendo quella del registro
        val docRef = dbFb.collection("users").document(Manager.getInstance().myID)
        // Only an existing document without a photo field triggers the HTTP lookup.
        docRef.get()
            .addOnSuccessListener { document ->
                checkIfHavePhotoSuccess(document)
            }
            .addOnFailureListener { exception ->
                println("error $exception")
            }
    }

    private fun checkIfHavePhotoSuccess(document: DocumentSnapshot) {
        if (document.data != null) {
            // If the document does not exist, neither branch runs and myPhotoOnline keeps its
            // value.
            if (document.data!!["photo"] == null) {
                getMyPhoto()
            } else {
                // The string template turns any stored value into text.
                Manager.getInstance().myPhotoOnline = "${document.data!!["photo"]}"
            }
        }
    }

    /**
     * Same check against the Staff collection, but a fetched photo is still written to the users
     * document by updateMyPhoto.
     */
    fun checkIfHavePhoto2() {
        // verifico meta ha foto altrimenti prendo quella del registro
        val docRef = dbFb.collection("Staff").document(Manager.getInstance().myID)
        docRef.get()
            .addOnSuccessListener { document ->
                checkIfHavePhoto2Success(document)
            }
            .addOnFailureListener { exception ->
                println("error $exception")
            }
    }

    private fun checkIfHavePhoto2Success(document: DocumentSnapshot) {
        if (document.data != null) {
            if (document.data!!["photo"] == null) {
                getMyPhoto()
            } else {
                Manager.getInstance().myPhotoOnline = "${document.data!!["photo"]}"
            }
        }
    }

    /**
     * The local value changes at once; Firestore's update, unlike set with merge, fails when the
     * users document does not exist.
     */
    private fun updateMyPhoto(photoURL: String) {
        Manager.getInstance().myPhotoOnline = photoURL
        dbFb.collection("users").document(Manager.getInstance().myID)
            .update("photo", photoURL)
            .addOnSuccessListener {
                println("photo updated")
            }
            .addOnFailureListener { error ->
                println("error $error")
            }
    }

    private fun getMyPhoto() {
        // The HTTP call blocks until the response arrives, so it runs on a new thread.
        Thread {
            try {
                val client = OkHttpClient()
                val url = "https://backend.example/user-info/${Manager.getInstance().myID}"
                val request = Request.Builder().url(url).get().header("Authorization", "Bearer ${Manager.getInstance().myTokenAuth}").build()
                // Runs the call synchronously and records it for Firebase Performance Monitoring.
                val response: Response = FirebasePerfOkHttpClient.execute(client.newCall(request))
                // The body is read before the status check; for a non-2xx response it is read and
                // then ignored.
                val rawJson = response.body!!.string()
                if (response.isSuccessful) {
                    val json = JSONObject(rawJson)
                    // A missing key or a JSON null photo skips the update.
                    if (!json.isNull("photo"))
                        updateMyPhoto(json.get("photo").toString())
                }
            } catch (e: Exception) {
                // Any error, including unparsable JSON, is printed and the photo stays unchanged.
                e.printStackTrace()
            }
        }.start()
    }
}
