/*
 * Contract for fetching a daycare's locations as a Single list.
 */
package net.pelravio.pencilprofes.domain.repository

import io.reactivex.Single
import net.pelravio.pencilprofes.domain.clazz.Location

interface LocationRepository {

    fun getLocations(idDaycare: String): Single<List<Location>>
}
