/*
 * Builds the recipient picker for composing messages: it loads recipient groups and contacts from
 * a REST API over OkHttp or directly from Firestore, turns them into Info, ContactsModel and
 * ParentContactNew objects, stores them on the Manager singleton, and reports back through the
 * three onRequestComplete hooks that an implementer overrides. The companion init must run first,
 * because it sets the file-level db and me that getGroups2 and pushVoiceMessage read. getGroups2
 * fills the file-level querySnapshots in the fixed order staff, parents, kids. getContactsByGroup2
 * and finishLoadContacts2 then read that list by position, and getContacts2 searches the contacts
 * list that getGroups2 also builds. Results arrive on an OkHttp callback thread or a plain worker
 * Thread, never on the calling thread.
 */
@file:Suppress("DEPRECATION_ERROR")
package profes.messages.compose

import android.content.Context
import android.util.Log

import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.squareup.okhttp.RequestBody

import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit

import manager.Manager

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray

import profes.database.LocalDatabase
import profes.messages.helpers.ContactsAgent
import profes.model.ContactsModel
import profes.model.Info
import profes.model.Kid
import profes.model.LoggedUser
import profes.model.ParentContactNew

/**
 * Local database opened by the companion init; it is read only there, to load the stored user into
 * me.
 */
private lateinit var db: LocalDatabase
/**
 * User record set in init. getGroups2 picks its groups query by this user's role and id, and
 * pushVoiceMessage sends its token, so both throw an uninitialized-lateinit error if init has not
 * run.
 */
private lateinit var me: LoggedUser
/**
 * After getGroups2 runs this holds index 0 staff, index 1 parents and index 2 kids.
 * getContactsByGroup2 reads index 0 and finishLoadContacts2 reads index 2, so those positions must
 * not change.
 */
private val querySnapshots = ArrayList<QuerySnapshot>()
/**
 * Flat list of staff and parent contacts built by getGroups2, which getContacts2 searches locally
 * without a network call.
 */
private val contacts = ArrayList<ParentContactNew>()

/**
 * Every method has a default body, so an implementer only overrides the onRequestComplete hooks it
 * wants to receive.
 */
interface ComposeAgent {

    // Asks the REST API for the groups of the logged user's location and passes a successful
    // response to finishLoad, which parses it. A connection failure reports an empty ContactsModel
    // instead.
    fun getGroups() {

        // A new client is built on each call, with 15-second connect and read timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        var url = ""
        // With group 0 the path ends at the location, so location 7 gives .../groups/7. Any other
        // group is appended, so group 3 gives .../groups/7/3.
        if (Manager.getInstance().loggedUser.group == 0) {
            url = "https://api.classroom.example/compose/all/groups/" + Manager.getInstance().loggedUser.location
        } else {
            url = "https://api.classroom.example/compose/all/groups/" + Manager.getInstance().loggedUser.location + "/" + Manager.getInstance().loggedUser.group
        }
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Authorization", "Bearer " + Manager.getInstance().loggedUser.token)
            .build()
        // The Firebase Performance wrapper enqueues the call asynchronously, so the callback
        // methods run on an OkHttp worker thread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request),object: Callback {
            override fun onResponse(call: Call, response: Response) {
                finishLoad(response)
            }

            override fun onFailure(call: Call, e: IOException) {
                onRequestCompleteGroups(false, ContactsModel(), "Lo sentimos, ha ocurrido un error de conexión")
            }

        })


    }

    // Builds the same ContactsModel from Firestore on a background thread. It fills three static
    // buckets of staff by role and one dynamic entry per group listing the eligible parents, and
    // it also builds the contacts list used for local search.
    fun getGroups2() {
        val cts = ContactsModel()
        // Both shared lists are cleared on the calling thread before the worker starts, so a
        // repeat call rebuilds them instead of appending to old data.
        querySnapshots.clear()
        contacts.clear()
        val thread: Thread = object : Thread() {
            override fun run() {
                var inf = Info()
                val db = FirebaseFirestore.getInstance()
                var resultG: QuerySnapshot? = null
                // Roles 1, 2 and 11 get every active group of the location. Any other role gets
                // only the active groups whose staff array contains the user's id as a string.
                resultG = if (me.role != 1 && me.role != 2 && me.role != 11) {
                    // Tasks.await blocks until the query finishes and throws if the task fails. It
                    // must not run on the main thread, which is why all of this sits inside a
                    // Thread.
                    Tasks.await(db.collection("Groups")
                        .whereArrayContains("staff", me.id.toString())
                        .whereEqualTo("active", true)
                        .get())
                } else {
                    Tasks.await(db.collection("Groups")
                        .whereArrayContains("location", Manager.getInstance().loggedUser.location.toString())
                        .whereEqualTo("active", true)
                        .get())
                }
                val resultP: QuerySnapshot = Tasks.await(db.collection("Staff")
                    .whereArrayContains("location",
                        Manager.getInstance().loggedUser.location.toString()
                    )
                    .whereEqualTo("active", true)
                    .get())
                // The groups result is never added here, so only the staff, parents and kids
                // snapshots enter querySnapshots, in that order.
                querySnapshots.add(resultP)
                val resultPA: QuerySnapshot = Tasks.await(db.collection("Parents")
                    .whereArrayContains("location",
                        Manager.getInstance().loggedUser.location.toString()
                    )
                    .whereEqualTo("active", true)
                    .get())
                querySnapshots.add(resultPA)
                val resultK: QuerySnapshot = Tasks.await(db.collection("Kids")
                    .whereArrayContains("location",
                        Manager.getInstance().loggedUser.location.toString()
                    )
                    .whereEqualTo("active", true)
                    .get())
                querySnapshots.add(resultK)
                // These three buckets sit at indexes 0, 1 and 2 of static, and the role switch
                // below reaches them by index, so their order must stay as written.
                inf = Info()
                inf.groupID = "principals"
                inf.groupName = "Directores"
                cts.static.add(inf)
                inf = Info()
                inf.groupID = "staff"
                inf.groupName = "Profesores"
                cts.static.add(inf)
                inf = Info()
                inf.groupID = "others"
                inf.groupName = "Personal de la institución"
                cts.static.add(inf)
                for (documentSnapshot in resultP!!.documents) {
                    // Role 1 or 2 goes to principals, role 3, 4, 5 or 10 to staff, and role 11 to
                    // others. Any other role gets a fresh Info that is never stored, so that user
                    // appears in no bucket. parseInt throws on a missing or non-numeric role.
                    when (Integer.parseInt(documentSnapshot["role"].toString())) {
                        1, 2 -> inf = cts.static[0]
                        3, 4, 5, 10 -> inf = cts.static[1]
                        11 -> inf = cts.static[2]
                        else -> inf = Info()
                    }
                    inf.users.add(documentSnapshot.id)
                    inf.total = inf.total + 1
                }
                // A parent is listed under a group only if the parent's own group array holds the
                // group id and at least one of the parent's kids has that id in its group array.
                // For example, a parent in group G with kids k1 and k2, where only k2 is in G, is
                // listed once.
                for (groupChild in resultG!!.documents) {
                    inf = Info()
                    inf.groupID = groupChild.id
                    inf.groupName = groupChild.getString("name") ?: ""
                    for (parent in resultPA.documents) {
                        var parentCanSee = false
                        // These casts expect every parent document to have group and kid arrays;
                        // if either field is missing, the cast throws.
                        val parentGroups = parent["group"] as ArrayList<String>
                        val parentKids = parent["kid"] as ArrayList<String>
                        if (parentGroups.contains(groupChild.id)) {
                            for (kid in resultK.documents) {
                                if (parentKids.contains(kid.id)) {
                                    val kidGroups = kid["group"] as ArrayList<String>?
                                    if (kidGroups!!.contains(groupChild.id)) {
                                        parentCanSee = true
                                        // One matching kid is enough, so the search stops at the
                                        // first hit.
                                        break
                                    }
                                }
                            }
                            if (parentCanSee) {
                                inf.users.add(parent.id)
                                inf.total = inf.total + 1
                            }
                        }
                    }
                    // Groups with no eligible parent are still added, with an empty users list and
                    // a total of 0.
                    cts.dinamic.add(inf)
                }
                // The loop runs over indexes 0 to size - 2, which covers the staff and parents
                // snapshots.
                if (querySnapshots.size - 1 > 0) {
                    // The last snapshot (kids) is only used to look up the parents' kids
                    for (i in 0 until querySnapshots.size - 1) {
                        for (document in querySnapshots[i].documents) {
                            val isParent: String
                            // A document without a role field gets role 0. The "null" check covers
                            // a role field stored as null, because toString on a null value yields
                            // the text "null".
                            isParent = if (document.contains("role")) {
                                document["role"].toString()
                            } else {
                                ""
                            }
                            val parentContactNew = ParentContactNew()
                            parentContactNew.id = document.id
                            parentContactNew.name =
                                if (document.getString("name") != null) document.getString("name") else ""
                            parentContactNew.lastname =
                                if (document.getString("lastname") != null) document.getString("lastname") else ""
                            parentContactNew.role = if (isParent!!.isNotEmpty() && isParent != "null") isParent.toInt() else 0
                            parentContactNew.fullname = parentContactNew.name + " " + parentContactNew.lastname
                            // For a contact that counts as a parent, kids are taken from the kids
                            // snapshot; for anyone else, the charge and photo are read instead.
                            if (parentContactNew.isParent) {
                                parentContactNew.relation =
                                    if (document.getString("relation") != null) document.getString("relation") else ""
                                val parentGroups: ArrayList<String>?
                                val kidIds: ArrayList<String>?
                                parentGroups = if (document["group"] != null) document["group"] as ArrayList<String>? else ArrayList()
                                kidIds = if (document["kid"] != null) document["kid"] as ArrayList<String>? else ArrayList()
                                // A kid is attached when it is in one of the parent's groups and
                                // also listed in the parent's kid array. The contains check before
                                // adding guards against adding the same kid once for each group it
                                // shares with the parent.
                                for (parGroups in parentGroups!!) {
                                    for (kid in resultK.documents!!) {
                                        val kidGroups: ArrayList<String>? = if (kid["group"] != null) kid["group"] as ArrayList<String>? else ArrayList()
                                        if (kidGroups!!.contains(parGroups)) {
                                            if (kidIds!!.contains(kid.id)) {
                                                val k = Kid()
                                                k.id = kid.id
                                                k.name = kid.getString("name")
                                                k.lastname = kid.getString("lastname")
                                                k.photo = kid.getString("photo")
                                                if (!parentContactNew.kids.contains(k)) parentContactNew.kids
                                                    .add(k)
                                            }
                                        }
                                    }
                                }
                                // A parent with no matching kid gets an empty id, and the check
                                // below uses that to leave them out of contacts.
                                if (parentContactNew.kids.isEmpty()) parentContactNew.id = ""
                            } else {
                                // For staff, the charge is read with toString, so a non-string
                                // value is still kept as text.
                                parentContactNew.relation =
                                    if (document.contains("charge")) document["charge"].toString() else ""
                                parentContactNew.photo =
                                    if (document.getString("photo") != null) document.getString("photo") else ""
                            }
                            if (parentContactNew.id.isNotEmpty()) {
                                // A contact is added only if it is not already present in the
                                // list.
                                if (!contacts.contains(parentContactNew)) contacts.add(parentContactNew)
                            }
                        }
                    }
                }
                // Manager is updated before the callback, so a listener that reads contactsModel
                // sees the new data.
                Manager.getInstance().justOnce = false
                Manager.getInstance().contactsModel = cts
                onRequestCompleteGroups(true, cts, "")
            }
        }
        // The callback at the end of run therefore fires on this worker thread.
        thread.start()
    }

    // Fetches from the REST API the users of the recipient groups currently selected on Manager
    // and hands the response to finishLoadContacts.
    fun getContactsByGroup( ) {
        val rgs: ArrayList<String> = getIdsToShowDetailGroups()
        // The list's toString is trimmed into a comma-separated value. For example, ids 12 and 34
        // give "[12, 34]", then "12, 34", then "12,34"; an empty list gives "".
        val groups: String = rgs.toString().substring(1, getIdsToShowDetailGroups().toString().length - 1).replace(" ", "")
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        val url = "https://api.classroom.example/compose/users/" + Manager.getInstance().loggedUser.location + "?group-id=" + groups
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
            override fun onResponse(call: Call, response: Response) {
                finishLoadContacts(response)
            }

            override fun onFailure(call: Call, e: IOException) {
                // On a connection failure the callback gets the current parentContactNews
                // unchanged.
                onRequestCompleteContacts(false, Manager.getInstance().parentContactNews, "Lo sentimos, ha ocurrido un error de conexión", false)
            }


        })

    }

    // Firestore path for the selected group. Each comma-separated id is either one of the three
    // staff buckets, filtered from the staff snapshot by role, or a group id whose kids and
    // parents are queried directly.
    fun getContactsByGroup2() {
        val groupIds: String = getIdsToShowDetailGroups().toString().substring(1, getIdsToShowDetailGroups().toString().length - 1).replace(" ", "")
        val gS: Info = Manager.getInstance().groupSelected
        // The !! throws if the selected Info has no groupID. For example, "staff,42" splits into
        // "staff" and "42".
        val groups: List<String> = gS.groupID!!.split(",")
        val thread: Thread = object : Thread() {
            override fun run() {
                val db = FirebaseFirestore.getInstance()
                val staffSelected: ArrayList<DocumentSnapshot> = ArrayList()
                // Index 0 is the staff snapshot saved by getGroups2, so getGroups2 must have
                // filled querySnapshots before this runs.
                val resultSelected: QuerySnapshot? = querySnapshots[0]
                // staffSelected is shared across ids, so a later bucket id also carries the staff
                // matched by earlier ones. Each finishLoadContacts call clears parentContactNews,
                // so the list that remains reflects the last id processed.
                for (group in groups) {
                    when (group) {
                        "principals", "staff", "others" -> {
                            for (result in resultSelected!!.documents) {
                                val role: Int = Integer.parseInt(result["role"].toString())
                                // This uses the same role-to-bucket mapping as getGroups2.
                                when (group) {
                                    "principals" -> if (role == 1 || role == 2) staffSelected.add(result)
                                    "staff" -> if (role == 3 || role == 4 || role == 5 || role == 10) staffSelected.add(
                                        result
                                    )
                                    "others" -> if (role == 11) staffSelected.add(result)
                                }
                            }
                            finishLoadContacts2(staffSelected as List<DocumentSnapshot>)
                        }
                        else -> {
                            // Kids are ordered by name and then lastname, and that order becomes
                            // the order of the entries that finishLoadContacts3 builds.
                            val kids = Tasks.await(db
                                .collection("Kids")
                                .whereArrayContains("group", group)
                                .whereEqualTo("active", true)
                                .orderBy("name")
                                .orderBy("lastname")
                                .get())
                            val parents = Tasks.await(db
                                .collection("Parents")
                                .whereArrayContains("group", group)
                                .whereEqualTo("active", true)
                                .get())
                            finishLoadContacts3(kids.documents, parents.documents)
                        }
                    }
                }
            }

        }
        thread.start()

    }

    // Same request as getContactsByGroup with a skip offset added for paging, so skip 20 ends the
    // URL with &skip=20. Results are appended by finishLoadContactsWithSkip instead of replacing
    // the list.
    fun getContactsByGroupWithSkip(skip: Int) {
        val rgs: ArrayList<String> = getIdsToShowDetailGroups()
        val groups: String = rgs.toString().substring(1, getIdsToShowDetailGroups().toString().length - 1).replace(" ", "")

        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        val url = "https://api.classroom.example/compose/users/" + Manager.getInstance().loggedUser.location + "?group-id=" + groups + "&skip=" + skip
        // Logs the full request URL at error level.
        Log.e("CONTACTS URL", url)
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
            override fun onResponse(call: Call, response: Response) {
                finishLoadContactsWithSkip(response)
            }

            override fun onFailure(call: Call, e: IOException) {
                onRequestCompleteContacts(false, Manager.getInstance().parentContactNews, "Lo sentimos, ha ocurrido un error de conexión", false)
            }


        })
    }

    // Collects, in order, the groupID of each Info in Manager.recipientsToShow. Returns an empty
    // list when nothing is selected.
    fun getIdsToShowDetailGroups(): ArrayList<String> {
        val groupsToShow: ArrayList<String> = ArrayList<String>()
        val size2 = Manager.getInstance().recipientsToShow.size
        if (size2 > 0) {
            for (i in 0 until size2) {
                groupsToShow.add(Manager.getInstance().recipientsToShow[i].groupID)
            }
        }
        return groupsToShow
    }

    // Parses the JSON array response and replaces Manager.parentContactNews with the result.
    // Parents get a relation and kids; everyone else gets the charge as relation plus a photo. A
    // missing key makes getString, getInt or getJSONArray throw JSONException out of this method.
    fun finishLoadContacts(response: Response) {
        if (response.isSuccessful) {
            if (response.body() != null) {
                // The list is cleared only once a body exists, so a failed status leaves the
                // previous contacts in place and passes them to the callback.
                Manager.getInstance().parentContactNews.clear()
                val body = response.body()
                // string() reads the whole body and closes it, so the body can be read only once.
                val jsonData = body!!.string()
                val JObject = JSONArray(jsonData)
                val max = JObject.length()
                if (max > 0) {
                    for (i in 0 until max) {
                        val nextJson = JObject.getJSONObject(i)
                        val contact = ParentContactNew()
                        // The numeric id is stored as text, so 42 becomes "42".
                        contact.id = nextJson.getInt("id").toString()
                        contact.name = nextJson.getString("name")
                        contact.lastname = nextJson.getString("lastname")
                        contact.role = nextJson.getInt("role")
                        if (contact.isParent) {
                            contact.relation = nextJson.getString("relation")
                            val jsonKids = nextJson.getJSONArray("kids")
                            val max2 = jsonKids.length()
                            if (max2 > 0) {
                                for (j in 0 until max2) {
                                    val objKid = jsonKids.getJSONObject(j)
                                    val kid = Kid()
                                    val photo = objKid.getString("photo")
                                    kid.id = objKid.getInt("id").toString()
                                    kid.name = objKid.getString("name")
                                    kid.lastname = objKid.getString("lastname")
                                    kid.photo = photo
                                    contact.kids.add(kid)
                                }
                            }
                        } else {
                            val photo = nextJson.getString("photo")
                            val primaryRol = nextJson.getString("charge")
                            contact.relation = primaryRol
                            contact.photo = photo
                        }
                        Manager.getInstance().parentContactNews.add(contact)
                    }
                }
                // An empty array still reports success, with an empty list.
                onRequestCompleteContacts(true, Manager.getInstance().parentContactNews, "", false)
            }
        } else {
            // The body is not read on this path, so it is closed explicitly to release the
            // connection.
            response.close()
            onRequestCompleteContacts(false, Manager.getInstance().parentContactNews, "Lo sentimos, ha ocurrido un error", false)
        }
    }

    // Builds contacts from the staff documents chosen in getContactsByGroup2 and replaces
    // Manager.parentContactNews with them. It reports success with isGroup false.
    fun finishLoadContacts2(snapshots: List<DocumentSnapshot>) {
        Manager.getInstance().parentContactNews.clear()
        for (document in snapshots) {
            val parentContactNew = ParentContactNew()
            parentContactNew.id = document.id
            parentContactNew.name =
                if (document.getString("name") != null) document.getString("name") else ""
            parentContactNew.lastname =
                if (document.getString("lastname") != null) document.getString("lastname") else ""
            // Unlike getGroups2, this parses the role directly, so a document with a missing or
            // non-numeric role makes parseInt throw.
            parentContactNew.role = Integer.parseInt(document["role"].toString())
            parentContactNew.fullname = parentContactNew.name + " " + parentContactNew.lastname
            if (parentContactNew.isParent) {
                parentContactNew.relation =
                    if (document.getString("relation") != null) document.getString("relation") else ""
                val parentGroups = document["group"] as ArrayList<String>
                val kidIds = document["kid"] as ArrayList<String>
                for (parGroups in parentGroups) {
                    // For each of the parent's groups, only the first kid in the kids snapshot
                    // that is both in that group and in the parent's kid list is taken. That gives
                    // at most one kid per group.
                    val kid = querySnapshots[2].documents.firstOrNull {
                        (it["group"] as ArrayList<String>).contains(parGroups) && kidIds.contains(it.id)
                    }
                    kid?.let {
                        val kid = Kid()
                        kid.id = it.id
                        kid.name = it.getString("name")
                        kid.lastname = it.getString("lastname")
                        kid.photo = it.getString("photo")
                        if (!parentContactNew.kids.contains(kid)) parentContactNew.kids.add(kid)
                    }
                }
                // As in getGroups2, a parent with no matching kid gets an empty id, which keeps
                // them off the list.
                if (parentContactNew.kids.isEmpty()) parentContactNew.id = ""
            } else {
                val photo = if (document.getString("photo") != null) document.getString("photo") else ""
                // A missing charge gives an empty relation.
                parentContactNew.relation = if (document.getString("charge") != null) document.getString("charge") else ""
                parentContactNew.photo = photo
            }
            if (parentContactNew.id.isNotEmpty()) {
                if (!Manager.getInstance().parentContactNews.contains(parentContactNew)) Manager.getInstance().parentContactNews.add(
                    parentContactNew
                )
            }
        }
        onRequestCompleteContacts(true, Manager.getInstance().parentContactNews, "", false)
    }

    // Builds one entry per kid and parent pair. For each kid, every parent whose kid array holds
    // that kid's id is added, with that kid placed in the single kid field. A parent of two kids
    // in the group therefore appears twice, once for each kid, following the kids' name order.
    fun finishLoadContacts3(snapshotsKids: List<DocumentSnapshot>, snapshotsParents: List<DocumentSnapshot>) {
        Manager.getInstance().parentContactNews.clear()
        for (kid in snapshotsKids) {
            val kd = Kid()
            kd.id = kid.id
            kd.name = if(kid.getString("name") != null) kid.getString("name") else ""
            kd.lastname = if(kid.getString("lastname") != null) kid.getString("lastname") else ""
            kd.photo = if(kid.getString("photo") != null) kid.getString("photo") else ""
            for(parent in snapshotsParents) {
                // This cast expects every parent document to have a kid array; if the field is
                // missing, the cast throws.
                val kidIds = parent["kid"] as ArrayList<String>
                if (kidIds.contains(kid.id)) {
                    val parentContactNew = ParentContactNew()
                    parentContactNew.id = parent.id
                    parentContactNew.name = if(parent.getString("name") != null) parent.getString("name") else ""
                    parentContactNew.lastname = if(parent.getString("lastname") != null) parent.getString("lastname") else ""
                    parentContactNew.role = Integer.parseInt(parent["role"].toString())
                    parentContactNew.fullname = parentContactNew.name + " " + parentContactNew.lastname
                    parentContactNew.relation = if(parent.getString("relation") != null) parent.getString("relation") else ""
                    parentContactNew.kid = kd
                    Manager.getInstance().parentContactNews.add(parentContactNew)
                }
            }
        }
        // This passes true as isGroup, unlike the other loaders here, which pass false.
        onRequestCompleteContacts(true, Manager.getInstance().parentContactNews, "", true)
    }

    // Parses the same JSON shape as finishLoadContacts but never clears parentContactNews, so each
    // page is appended to what is already loaded.
    fun finishLoadContactsWithSkip(response: Response) {
        if (response.isSuccessful) {
            if (response.body() != null) {
                val body = response.body()
                val jsonData = body!!.string()
                val JObject = JSONArray(jsonData)
                val max = JObject.length()
                if (max > 0) {
                    for (i in 0 until max) {
                        val nextJson = JObject.getJSONObject(i)
                        val contact = ParentContactNew()
                        contact.id = nextJson.getInt("id").toString()
                        contact.name = nextJson.getString("name")
                        contact.lastname = nextJson.getString("lastname")
                        contact.role = nextJson.getInt("role")
                        if (contact.isParent) {
                            contact.relation = nextJson.getString("relation")
                            val jsonKids = nextJson.getJSONArray("kids")
                            val max2 = jsonKids.length()
                            if (max2 > 0) {
                                for (j in 0 until max2) {
                                    val objKid = jsonKids.getJSONObject(j)
                                    val kid = Kid()
                                    val photo = objKid.getString("photo")
                                    kid.id = objKid.getInt("id").toString()
                                    kid.name = objKid.getString("name")
                                    kid.lastname = objKid.getString("lastname")
                                    kid.photo = photo
                                    contact.kids.add(kid)
                                }
                            }
                        } else {
                            val photo = nextJson.getString("photo")
                            val primaryRol = nextJson.getString("charge")
                            contact.relation = primaryRol
                            contact.photo = photo
                        }
                        Manager.getInstance().parentContactNews.add(contact)
                    }
                }
                // "hasSkip" is sent in the message slot to mark a paged result.
                onRequestCompleteContacts(true, Manager.getInstance().parentContactNews, "hasSkip", false)
            }
        } else {
            response.close()
            onRequestCompleteContacts(false, Manager.getInstance().parentContactNews, "Lo sentimos, ha ocurrido un error", false)
        }
    }

    // Gson maps the JSON straight onto ContactsModel's fields, and the result is stored on Manager
    // before the callback. Malformed JSON makes fromJson throw.
    fun finishLoad(response: Response) {
        if (response.isSuccessful) {
            if (response.body() != null) {
                // justOnce is reset only when a body is present, before the model is replaced.
                Manager.getInstance().justOnce = false
                val body = response.body()
                val jsonData = body!!.string()
                val gson = Gson()
                val cts = gson.fromJson(jsonData, ContactsModel::class.java)
                Manager.getInstance().contactsModel = cts
                onRequestCompleteGroups(true, cts, "")
            }
        } else {
            response.close()
            onRequestCompleteGroups(false, ContactsModel(), "Lo sentimos, ha ocurrido un error")
        }
    }

    // Returns the row at this index from the static list of the current model. An index out of
    // range throws IndexOutOfBoundsException.
    fun getGroupStatic(row: Int): Info {
        val staticArray: ArrayList<Info> = Manager.getInstance().contactsModel.static
        return staticArray[row]
    }

    // Same as getGroupStatic, but reads the model's dinamic list.
    fun getGroupDynamic(row: Int): Info {
        val dynamicArray: ArrayList<Info> = Manager.getInstance().contactsModel.dinamic
        return dynamicArray[row]
    }

    // Server-side search. The text is URL-encoded as UTF-8, so "ana maría" is sent as
    // "ana+mar%C3%ADa", and the user's group is added to the path when it is non-zero.
    fun getContacts(search: String, locationId: Int) {
        val contactList = ArrayList<ParentContactNew>()
        val criteria = URLEncoder.encode(search, "UTF-8")
        var url = ""
        if (Manager.getInstance().loggedUser.group == 0) {
            url = "https://api.classroom.example/compose/search/$locationId?criteria=$criteria"
        } else {
            url = "https://api.classroom.example/compose/search/$locationId/" + Manager.getInstance().loggedUser.group + "?criteria=$criteria"
        }
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer " + Manager.getInstance().loggedUser.token)
            .build()
        // This uses a default OkHttpClient rather than the 15-second client built by the other
        // requests.
        FirebasePerfOkHttpClient.enqueue(OkHttpClient().newCall(request), object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The try catches parsing errors too. The list passed on failure may already hold
                // the entries parsed before the error.
                try {
                    if (response.isSuccessful) {
                        if (response.body() != null) {
                            val body = response.body()
                            val jsonData = body!!.string()
                            val JObject = JSONArray(jsonData)
                            val max = JObject.length()
                            if (max > 0) {
                                for (i in 0 until max) {
                                    val nextJson = JObject.getJSONObject(i)
                                    val contact = ParentContactNew()
                                    contact.id = nextJson.getInt("id").toString()
                                    contact.name = nextJson.getString("name")
                                    contact.lastname = nextJson.getString("lastname")
                                    contact.role = nextJson.getInt("role")
                                    // Here fullname is read from the response's fullpname key
                                    // instead of being joined from name and lastname.
                                    contact.fullname = nextJson.getString("fullpname")
                                    if (contact.isParent) {
                                        contact.relation = nextJson.getString("relation")
                                        val jsonKids = nextJson.getJSONArray("kids")
                                        val max2 = jsonKids.length()
                                        if (max2 > 0) {
                                            for (j in 0 until max2) {
                                                val objKid = jsonKids.getJSONObject(j)
                                                val kid = Kid()
                                                var photo = "https://api.classroom.example/" + objKid.getString("photo")
                                                if (photo.contains("s3.amazonaws.com")) photo = objKid.getString("photo")
                                                kid.id = objKid.getInt("id").toString()
                                                kid.name = objKid.getString("name")
                                                kid.lastname = objKid.getString("lastname")
                                                kid.photo = photo
                                                contact.kids.add(kid)
                                            }
                                        }
                                    } else {
                                        // Staff photos get the same prefix and S3 rule as kids'
                                        // photos.
                                        var photo = "https://api.classroom.example/" + nextJson.getString("photo")
                                        if (photo.contains("s3.amazonaws.com")) photo = nextJson.getString("photo")
                                        val primaryRol = nextJson.getString("charge")
                                        contact.relation = primaryRol
                                        contact.photo = photo
                                    }
                                    contactList.add(contact)
                                }
                            }
                            onRequestComplete(true, contactList, "")
                        }
                    } else {
                        response.close()
                        onRequestComplete(false, contactList, "Lo sentimos, ha ocurrido un error")
                    }
                } catch (e: Exception) {
                    e.message?.let { Log.e("Exception Request", it) }
                    onRequestComplete(false, contactList, "Lo sentimos, ha ocurrido un error")
                }
            }

            override fun onFailure(call: Call, exception: IOException) {
                Log.e("Fail Request", exception.message ?: "")
                onRequestComplete(false, contactList, "Lo sentimos, ha ocurrido un error de conexión")
            }
        })
    }

    // Local search over the contacts list built by getGroups2. A contact matches when its
    // lower-cased fullname contains the search text, or else when any of its kids' lower-cased
    // full names does. The search text itself is not lower-cased, so "ana" matches "Ana López" but
    // "Ana" does not.
    fun getContacts2(search: String, locationId: Int) {
        val contactList = ArrayList<ParentContactNew>()
        try {

            for (contact in contacts) {
                if(contact.fullname.toLowerCase(Locale.getDefault()).contains(search)) contactList.add(contact)
                else {
                    if (!contact.kids.isEmpty()) {
                        for (kid in contact.kids) {
                            if(kid.getFullName().toLowerCase(Locale.getDefault()).contains(search)) {
                                contactList.add(contact)
                                // The break adds a contact only once, even when several of its
                                // kids match.
                                break
                            }
                        }
                    }
                }
            }
            onRequestComplete(true, contactList, "")
        } catch (e: Exception) {
            Log.e("Exception Request", e.message ?: "")
            onRequestComplete(false, contactList, "Lo sentimos, ha ocurrido un error")
        }
    }

    // Searches Manager.parentContactNews by the parent's name or by the single kid field that
    // finishLoadContacts3 fills. Success goes to onRequestCompleteContacts with "hasSkip", while
    // an exception goes to onRequestComplete.
    fun getContacts3(search: String, isGroup: Boolean) {
        val contactList = ArrayList<ParentContactNew>()
        try {
            for(parent in Manager.getInstance().parentContactNews) {
                if(parent.fullname.lowercase(Locale.getDefault()).contains(search)) contactList.add(parent)
                else {
                    if(parent.kid.getFullName().lowercase(Locale.getDefault()).contains(search)) contactList.add(parent)
                }
            }
            // An empty search returns the shared Manager list itself rather than the filtered
            // copy.
            onRequestCompleteContacts(true, if(search.isEmpty()) Manager.getInstance().parentContactNews else contactList, "hasSkip", isGroup)
        } catch (e: Exception) {
            Log.e("Exception Request", e.message ?: "")
            onRequestComplete(false, contactList, "Lo sentimos, ha ocurrido un error")
        }
    }

    // Sends a synchronous POST with the older com.squareup.okhttp client, two-minute timeouts and
    // the bearer token of me. execute blocks until the response arrives, so the caller must
    // already be off the main thread.
    private fun pushVoiceMessage(url: String?, formBody: RequestBody): com.squareup.okhttp.Response {
        var httpClient = com.squareup.okhttp.OkHttpClient()
        val request: com.squareup.okhttp.Request = com.squareup.okhttp.Request.Builder()
            .url(url)
            .post(formBody)
            .header("Authorization", "Bearer " + me.token)
            .build()
        httpClient.setConnectTimeout(2, TimeUnit.MINUTES)
        httpClient.setReadTimeout(2, TimeUnit.MINUTES)
        return httpClient.newCall(request).execute()
    }

    // These default no-op hooks receive every result. They are called on an OkHttp or worker
    // thread, so an implementer must post any UI work to the main thread.
    fun onRequestComplete(completed: Boolean, contactList: ArrayList<ParentContactNew>, message: String) {}

    // Receives contact lists. A message of "hasSkip" marks a paged or local-search success, and
    // isGroup is true only for per-kid entries or when getContacts3 passes it through.
    fun onRequestCompleteContacts(completed: Boolean, contactList: ArrayList<ParentContactNew>, message: String, isGroup: Boolean) {}

    // Receives the groups model from getGroups or getGroups2; on a failure it gets an empty
    // ContactsModel.
    fun onRequestCompleteGroups(completed: Boolean, contactList: ContactsModel, message: String) {}

    companion object {
        /**
         * Must be called before any method that reads me. It sets the logged user on Manager from
         * ContactsAgent, opens the local database and reads the stored user from it.
         */
        fun init(_context: Context) {
            Manager.getInstance().loggedUser = ContactsAgent(_context).me
            db = LocalDatabase(_context)
            me = db.me
        }
    }
}
