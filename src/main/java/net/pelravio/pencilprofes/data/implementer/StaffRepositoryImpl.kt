/*
 * Reads a single staff document by id from the Staff Firestore collection and emits it through an
 * RxJava Single, using the same listener-to-emitter flow and error handling as the other
 * repositories.
 */
package net.pelravio.pencilprofes.data.implementer

import com.google.firebase.firestore.FirebaseFirestore
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Singleton
import net.pelravio.pencilclass.exception.ServerResponseException
import net.pelravio.pencilprofes.domain.clazz.Staff
import net.pelravio.pencilprofes.domain.repository.StaffRepository
import net.pelravio.pencilprofes.domain.util.ErrorUtil

/**
 * Staff repository implementation
 */
@Singleton
class StaffRepositoryImpl @Inject constructor() : StaffRepository {

    override fun getStaff(id: String): Single<Staff> {

        return Single.create { emitter ->

            try {

                // Staff on Firestore
                val database = FirebaseFirestore.getInstance()
                val staff = database.collection("Staff")

                // Firestore completes the get asynchronously, so the Single only finishes when one
                // of the two listeners runs.
                staff.document(id)
                        .get()
                        .addOnSuccessListener { staffDocument ->

                            // Staff entity
                            val entity = staffDocument.toObject(Staff::class.java)
                            // toObject yields null for a document that does not exist, so an
                            // unknown id skips the id assignment and emits a default Staff()
                            // rather than failing.
                            entity?.id = staffDocument.id

                            // Notify success
                            emitter.onSuccess(entity ?: Staff())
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
