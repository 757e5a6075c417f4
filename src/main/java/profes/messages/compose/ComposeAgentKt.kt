package profes.messages.compose

import com.google.firebase.firestore.QuerySnapshot
import profes.database.LocalDatabase
import profes.model.LoggedUser
import profes.model.ParentContactNew

/**
 * Package-level mutable state shared by every Compose screen. db and me start null.
 */
var db: LocalDatabase? = null

var me: LoggedUser? = null

var querySnapshots = ArrayList<QuerySnapshot>()

var contacts = ArrayList<ParentContactNew>()
