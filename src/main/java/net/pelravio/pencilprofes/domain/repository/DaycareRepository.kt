/*
 * Contract for fetching one Daycare by id as a Single.
 */
package net.pelravio.pencilprofes.domain.repository

import io.reactivex.Single
import net.pelravio.pencilprofes.domain.clazz.Daycare

interface DaycareRepository {

    fun getDaycare(id: String): Single<Daycare>
}
