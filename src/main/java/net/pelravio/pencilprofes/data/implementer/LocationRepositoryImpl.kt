/*
 * Lists every location whose daycare field equals a given daycare id from the Locations Firestore
 * collection and emits them through an RxJava Single. With one equality filter and no orderBy,
 * Firestore returns them in its default order, by document id. Each document becomes a Location
 * carrying its document id.
 */
package net.pelravio.pencilprofes.data.implementer

import com.google.firebase.firestore.FirebaseFirestore
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Singleton
import net.pelravio.pencilclass.exception.ServerResponseException
import net.pelravio.pencilprofes.domain.clazz.Location
import net.pelravio.pencilprofes.domain.repository.LocationRepository
import net.pelravio.pencilprofes.domain.util.ErrorUtil

/**
 * Location repository implementation
 */
@Singleton
class LocationRepositoryImpl @Inject constructor() : LocationRepository {

    override fun getLocations(idDaycare: String): Single<List<Location>> {

        return Single.create { emitter ->

            try {

                // Location on Firestore
                val database = FirebaseFirestore.getInstance()
                val locations = database.collection("Locations")

                // A Firestore failure keeps only its message, inside a ServerResponseException.
                // Exceptions thrown synchronously while building the query skip that wrapping and
                // go directly to ErrorUtil.check.
                locations.whereEqualTo("daycare", idDaycare)
                        .get()
                        .addOnSuccessListener { locationDocuments ->

                            // Location entities
                            val entities = arrayListOf<Location>()

                            // Parsing entities
                            for (locationDocument in locationDocuments) {

                                val entity = locationDocument.toObject(Location::class.java)
                                // The id is assigned after mapping because the document id is not
                                // part of the stored fields. Zero matches emit an empty list.
                                entity.id = locationDocument.id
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
