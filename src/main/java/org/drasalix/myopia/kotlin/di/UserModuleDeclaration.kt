/*
 * Fills a Koin module passed in by the caller with the user repository, its local data source and
 * the screen view models. Each definition lambda hands Koin's resolving scope and the parameters
 * supplied by the caller to a separate factory function, so the construction logic lives in those
 * functions. Koin runs definitions only when they are first resolved, so the order of registration
 * does not set dependency order.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.drasalix.myopia.kotlin.domain.repository.UserLocalDataSource
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.presentation.access.AccessActivityViewModel
import org.drasalix.myopia.kotlin.presentation.access.AccessFragmentViewModel
import org.drasalix.myopia.kotlin.presentation.access.login.EmailLoginFragmentViewModel
import org.drasalix.myopia.kotlin.presentation.access.login.LoginChildViewModel
import org.drasalix.myopia.kotlin.presentation.access.login.LoginViewModel
import org.drasalix.myopia.kotlin.presentation.access.signup.SignUpFragmentViewModel
import org.drasalix.myopia.kotlin.presentation.calibration.CalibrationViewModel
import org.drasalix.myopia.kotlin.presentation.centers.ActivityCentersViewModel
import org.drasalix.myopia.kotlin.presentation.dialogs.NewProfileDialogViewModel
import org.drasalix.myopia.kotlin.presentation.dialogs.benefits.BenefitsCenterFragmentViewModel
import org.drasalix.myopia.kotlin.presentation.eyecheck.ActivityBlinkViewModel
import org.drasalix.myopia.kotlin.presentation.eyecheck.MyopiaControlFragmentViewModel
import org.drasalix.myopia.kotlin.presentation.eyecheck.ReadingGlassesFragmentViewModel
import org.drasalix.myopia.kotlin.presentation.eyecheck.VisualAcuityFragmentViewModel
import org.drasalix.myopia.kotlin.presentation.home.ActivityHomeChildViewModel
import org.drasalix.myopia.kotlin.presentation.home.ActivityHomeViewModel
import org.drasalix.myopia.kotlin.presentation.onboarding.ActivityOnboardingViewModel
import org.drasalix.myopia.kotlin.presentation.profile.ProfileDetailActivityViewModel
import org.drasalix.myopia.kotlin.presentation.profile.ProfileEditFragmentViewModel
import org.drasalix.myopia.kotlin.presentation.profile.ProfileFragmentViewModel

/**
 * The object implements the function type (Module) -> Unit, so it can be invoked directly with a
 * module to populate it.
 */
object UserModuleDeclaration : (Module) -> Unit {
    override fun invoke(module: Module) {
        // A single definition keeps one instance per Koin application and builds it on first
        // lookup; this is the resolving Scope, and it holds any parameters passed to get or
        // inject.
        module.single { UserRepositoryFactory(this, it) }


        module.single { UserLocalDataSourceDefinition(this, it) }

        // viewModel definitions give each ViewModel owner its own instance, kept across
        // configuration changes by Android's ViewModelStore, so screens do not share state the way
        // singletons do.
        module.viewModel { ActivityHomeViewModelDefinition(this, it) }
        module.viewModel { LoginViewModelDefinition(this, it) }
        module.viewModel { EmailLoginFragmentViewModelDefinition(this, it) }
        module.viewModel { SignUpViewModelDefinition(this, it) }
        module.viewModel { AccessActivityViewModelDefinition(this, it) }
        module.viewModel { NewProfileDialogViewModelDefinition(this, it) }
        module.viewModel { CalibrationViewModelDefinition(this, it) }
        module.viewModel { VisualAcuityViewModelFactory(this, it) }
        module.viewModel { ActivityBlinkViewModelFactory(this, it) }
        module.viewModel { ProfileViewModelFactory(this, it) }
        module.viewModel { ProfileEditViewModelFactory(this, it) }
        module.viewModel { AccessViewModelFactory(this, it) }
        module.viewModel { MyopiaControlViewModelFactory(this, it) }
        module.viewModel { ReadingGlassesViewModelFactory(this, it) }
        module.viewModel { ActivityHomeChildViewModelFactory(this, it) }
        module.viewModel { LoginChildViewModelDefinition(this, it) }
        module.viewModel { ProfileDetailActivityViewModelDefinition(this, it) }
        module.viewModel { BenefitsCenterFragmentViewModelDefinition(this, it) }
        module.viewModel { ActivityOnboardingViewModelDefinition(this, it) }
        // Koin keys each definition by the inferred return type of its lambda, so two factories
        // that return the same type would compete for one key, subject to the module's override
        // setting.
        module.viewModel { ActivityCentersViewModelDefinition(this, it) }
    }
}
