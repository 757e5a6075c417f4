/*
 * Contract for fetching one Staff record by id as a Single.
 */
package net.pelravio.pencilprofes.domain.repository

import io.reactivex.Single
import net.pelravio.pencilprofes.domain.clazz.Staff

interface StaffRepository {

    fun getStaff(id: String): Single<Staff>
}
