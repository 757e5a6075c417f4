/*
 * Contract for fetching a group's kids as a Single list.
 */
package net.pelravio.pencilprofes.domain.repository

import io.reactivex.Single
import net.pelravio.pencilprofes.domain.clazz.Kid

interface KidRepository {

    fun getKids(idGroup: String) : Single<List<Kid>>
}
