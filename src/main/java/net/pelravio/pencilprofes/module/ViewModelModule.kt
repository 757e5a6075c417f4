/*
 * Dagger multibinding module that adds each of the five ViewModels to a map, keyed by the class
 * named in ViewModelKey. It also binds ViewModelFactory as the ViewModelProvider.Factory that
 * consumers receive. A new ViewModel needs its own @Binds @IntoMap entry with a distinct key, and
 * a duplicate key makes Dagger fail at build time.
 */
package net.pelravio.pencilprofes.module

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap
import net.pelravio.pencilprofes.annotation.ViewModelKey
import net.pelravio.pencilprofes.common.ViewModelFactory
import net.pelravio.pencilprofes.viewmodel.DaycareViewModel
import net.pelravio.pencilprofes.viewmodel.GroupViewModel
import net.pelravio.pencilprofes.viewmodel.KidViewModel
import net.pelravio.pencilprofes.viewmodel.LocationViewModel
import net.pelravio.pencilprofes.viewmodel.StaffViewModel

@Module
abstract class ViewModelModule {

    /**
     * The parameter type is the concrete ViewModel that Dagger constructs, while the return type
     * ViewModel sets the map's value type.
     */
    @Binds
    @IntoMap
    @ViewModelKey(DaycareViewModel::class)
    internal abstract fun bindDaycareViewModel(viewModel: DaycareViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(GroupViewModel::class)
    internal abstract fun bindGroupViewModel(viewModel: GroupViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(KidViewModel::class)
    internal abstract fun bindKidViewModel(viewModel: KidViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(LocationViewModel::class)
    internal abstract fun bindLocationViewModel(viewModel: LocationViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(StaffViewModel::class)
    internal abstract fun bindStaffViewModel(viewModel: StaffViewModel): ViewModel

    /**
     * Anything that asks for ViewModelProvider.Factory receives the injected ViewModelFactory
     * instance.
     */
    @Binds
    internal abstract fun bindViewModelFactory(factory: ViewModelFactory): ViewModelProvider.Factory
}
