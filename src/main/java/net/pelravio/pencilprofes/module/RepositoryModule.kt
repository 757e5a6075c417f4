/*
 * Dagger module that maps each domain repository interface to its data-layer implementation with
 * @Binds. Dagger then hands out the implementation instance directly, and no method body is
 * needed. The module is abstract and holds only @Binds methods, so it is never instantiated. Each
 * Impl class must be constructible by Dagger, for example through an @Inject constructor.
 */
package net.pelravio.pencilprofes.module

import dagger.Binds
import dagger.Module
import net.pelravio.pencilprofes.data.implementer.DaycareRepositoryImpl
import net.pelravio.pencilprofes.data.implementer.GroupRepositoryImpl
import net.pelravio.pencilprofes.data.implementer.KidRepositoryImpl
import net.pelravio.pencilprofes.data.implementer.LocationRepositoryImpl
import net.pelravio.pencilprofes.data.implementer.StaffRepositoryImpl
import net.pelravio.pencilprofes.domain.repository.DaycareRepository
import net.pelravio.pencilprofes.domain.repository.GroupRepository
import net.pelravio.pencilprofes.domain.repository.KidRepository
import net.pelravio.pencilprofes.domain.repository.LocationRepository
import net.pelravio.pencilprofes.domain.repository.StaffRepository

@Module
abstract class RepositoryModule {

    /**
     * These bindings carry no scope annotation, so any scoping of a repository comes from its
     * implementation class.
     */
    @Binds internal abstract fun bindDaycareRepository(implementer: DaycareRepositoryImpl)
            : DaycareRepository

    @Binds internal abstract fun bindGroupRepository(implementer: GroupRepositoryImpl)
            : GroupRepository

    @Binds internal abstract fun bindKidRepository(implementer: KidRepositoryImpl)
            : KidRepository

    @Binds internal abstract fun bindLocationRepository(implementer: LocationRepositoryImpl)
            : LocationRepository

    @Binds internal abstract fun bindStaffRepository(implementer: StaffRepositoryImpl)
            : StaffRepository

}
