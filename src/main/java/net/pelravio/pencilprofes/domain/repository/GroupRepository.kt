/*
 * Contract for fetching a staff member's groups, with an optional location id.
 */
package net.pelravio.pencilprofes.domain.repository

import io.reactivex.Single
import net.pelravio.pencilprofes.domain.clazz.Group

interface GroupRepository {

    fun getGroups(idStaff: String, idLocation: String?): Single<List<Group>>
}
