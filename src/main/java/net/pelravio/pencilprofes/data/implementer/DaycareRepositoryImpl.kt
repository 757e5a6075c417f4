/*
 * Reads one daycare document by id from the Daycares Firestore collection and delivers it through
 * an RxJava Single. The Firestore listeners complete the emitter asynchronously, and any exception
 * thrown synchronously while building the request reaches the same error path through the catch
 * block.
 */
package net.pelravio.pencilprofes.data.implementer

import com.google.firebase.firestore.FirebaseFirestore
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Singleton
import net.pelravio.pencilclass.exception.ServerResponseException
import net.pelravio.pencilprofes.domain.clazz.Daycare
import net.pelravio.pencilprofes.domain.repository.DaycareRepository
import net.pelravio.pencilprofes.domain.util.ErrorUtil

/**
 * Staff's daycare repository implementation
 */
@Singleton
class DaycareRepositoryImpl @Inject constructor() : DaycareRepository {

    override fun getDaycare(id: String): Single<Daycare> {

        // Errors are reported with tryOnError, which drops them quietly if the subscriber has
        // already been disposed instead of rethrowing.
        return Single.create { emitter ->

            try {

                // Daycare on Firestore
                val database = FirebaseFirestore.getInstance()
                val daycares = database.collection("Daycares")

                daycares.document(id)
                        .get()
                        .addOnSuccessListener { daycareDocument ->

                            // Daycare entity
                            val daycare = daycareDocument.toObject(Daycare::class.java)
                            // For a missing document toObject returns null, so the id copy is
                            // skipped and an empty Daycare() is emitted instead of an error.
                            daycare?.id = daycareDocument.id

                            // Notify success
                            emitter.onSuccess(daycare ?: Daycare())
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
