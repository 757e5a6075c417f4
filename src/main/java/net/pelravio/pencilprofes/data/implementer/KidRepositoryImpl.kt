/*
 * Fetches the active kids whose group array contains a given group id from the Kids Firestore
 * collection, sorted by name, and emits them as one list through an RxJava Single. Each matching
 * document is mapped to a Kid stamped with its document id. Firestore failures are rewrapped as
 * ServerResponseException, while synchronous exceptions go straight to ErrorUtil.check, and both
 * are reported via tryOnError.
 */
package net.pelravio.pencilprofes.data.implementer

import com.google.firebase.firestore.FirebaseFirestore
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Singleton
import net.pelravio.pencilclass.exception.ServerResponseException
import net.pelravio.pencilprofes.domain.clazz.Kid
import net.pelravio.pencilprofes.domain.repository.KidRepository
import net.pelravio.pencilprofes.domain.util.ErrorUtil

/**
 * Kid repository implementation
 */
@Singleton
class KidRepositoryImpl @Inject constructor() : KidRepository {

    override fun getKids(idGroup: String): Single<List<Kid>> {

        return Single.create { emitter ->

            try {

                // Kids on Firestore
                val database = FirebaseFirestore.getInstance()
                val kids = database.collection("Kids")

                // Ordering by name together with array-contains and an equality filter relies on a
                // composite index. Without it the failure listener fires.
                kids.whereArrayContains("group", idGroup)
                        .whereEqualTo("active", true)
                        .orderBy("name")
                        .get()
                        .addOnSuccessListener { groupDocuments ->

                            // Kid entities
                            val entities = arrayListOf<Kid>()

                            // Parsing entities
                            for (groupDocument in groupDocuments) {

                                // Documents in a query result always exist, so toObject returns
                                // non-null here, unlike the single-document reads. No matches
                                // gives an empty list.
                                val entity = groupDocument.toObject(Kid::class.java)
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
