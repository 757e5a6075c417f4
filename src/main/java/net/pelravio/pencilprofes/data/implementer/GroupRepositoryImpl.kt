/*
 * Queries the active groups linked to either a staff member or a location from the Groups
 * Firestore collection, ordered by position, and delivers them through an RxJava Single as one
 * list. The query runs asynchronously. Each returned document is mapped to a Group carrying its
 * document id. Asynchronous and synchronous failures both pass through ErrorUtil.check before
 * tryOnError.
 */
package net.pelravio.pencilprofes.data.implementer

import com.google.firebase.firestore.FirebaseFirestore
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Singleton
import net.pelravio.pencilclass.exception.ServerResponseException
import net.pelravio.pencilprofes.domain.clazz.Group
import net.pelravio.pencilprofes.domain.repository.GroupRepository
import net.pelravio.pencilprofes.domain.util.ErrorUtil

/**
 * Group repository implementation
 */
@Singleton
class GroupRepositoryImpl @Inject constructor() : GroupRepository {

    override fun getGroups(idStaff: String, idLocation: String?): Single<List<Group>> {

        return Single.create { emitter ->

            try {

                // Group on Firestore
                val idStaffLabel = if (idLocation == null) "staff" else "location"
                // When idLocation is null the filter is staff array-contains idStaff. When it is
                // set, for example to "L1", the filter becomes location array-contains "L1" and
                // idStaff is not used at all.
                val idStaffValue = if (idLocation == null) idStaff else idLocation
                val database = FirebaseFirestore.getInstance()
                val groups = database.collection("Groups")

                // Combining array-contains, an equality filter and orderBy on a different field
                // needs a matching composite index in Firestore. Without that index the query
                // fails and the failure listener runs.
                groups.whereArrayContains(idStaffLabel, idStaffValue)
                        .whereEqualTo("active", true)
                        .orderBy("position")
                        .get()
                        .addOnSuccessListener { groupDocuments ->

                            // Group entities
                            val entities = arrayListOf<Group>()

                            // Parsing entities
                            for (groupDocument in groupDocuments) {

                                val entity = groupDocument.toObject(Group::class.java)
                                // The document id is not one of the stored fields, so it is copied
                                // onto each entity after mapping. An empty result emits an empty
                                // list.
                                entity.id = groupDocument.id
                                entities.add(entity)
                            }

                            // Notify success
                            emitter.onSuccess(entities)
                        }
                        .addOnFailureListener { exception ->

                            // Notify error
                            emitter.tryOnError(ErrorUtil.check(ServerResponseException(exception.message)))
                        }

            } catch (exception: Exception) {

                // Notify exception
                emitter.tryOnError(ErrorUtil.check(exception))
            }
        }
    }

}
