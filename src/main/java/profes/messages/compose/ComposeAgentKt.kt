/*
 * Holds file-private, mutable state: a database handle, the logged user, query snapshots and
 * contacts.
 */
package profes.messages.compose

import com.google.firebase.firestore.QuerySnapshot
import profes.database.LocalDatabase
import profes.model.LoggedUser
import profes.model.ParentContactNew

private var db: LocalDatabase? = null

private var me: LoggedUser? = null

private var querySnapshots = ArrayList<QuerySnapshot>()

private var contacts = ArrayList<ParentContactNew>()
