/*
 * Dagger provider methods that build each of the five interactors from its repository interface.
 * The component must also hold a binding for each repository, such as those in RepositoryModule.
 * None of these providers carries a scope, so every injection point receives a fresh interactor.
 */
package net.pelravio.pencilprofes.module

import dagger.Module
import dagger.Provides
import net.pelravio.pencilprofes.domain.interactor.DaycareInteractor
import net.pelravio.pencilprofes.domain.interactor.GroupInteractor
import net.pelravio.pencilprofes.domain.interactor.KidInteractor
import net.pelravio.pencilprofes.domain.interactor.LocationInteractor
import net.pelravio.pencilprofes.domain.interactor.StaffInteractor
import net.pelravio.pencilprofes.domain.repository.DaycareRepository
import net.pelravio.pencilprofes.domain.repository.GroupRepository
import net.pelravio.pencilprofes.domain.repository.KidRepository
import net.pelravio.pencilprofes.domain.repository.LocationRepository
import net.pelravio.pencilprofes.domain.repository.StaffRepository

@Module
class InteractorModule {

    @Provides
    internal fun provideDaycareInteractor(repository: DaycareRepository) : DaycareInteractor {
        return DaycareInteractor(repository)
    }

    @Provides
    internal fun provideGroupInteractor(repository: GroupRepository) : GroupInteractor {
        return GroupInteractor(repository)
    }

    @Provides
    internal fun provideKidInteractor(repository: KidRepository) : KidInteractor {
        return KidInteractor(repository)
    }

    @Provides
    internal fun provideLocationInteractor(repository: LocationRepository) : LocationInteractor {
        return LocationInteractor(repository)
    }

    @Provides
    internal fun provideStaffInteractor(repository: StaffRepository) : StaffInteractor {
        return StaffInteractor(repository)
    }
}
