package org.drasalix.myopia.kotlin.di

import android.content.Context
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.drasalix.myopia.R
import org.drasalix.myopia.kotlin.data.server.ServerResponseMapper
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.repository.CoreRepository
import org.drasalix.myopia.kotlin.presentation.access.SplashViewModel
import org.drasalix.myopia.kotlin.presentation.barscan.BarScanActivityViewModel
import org.drasalix.myopia.kotlin.presentation.centers.CenterDirectoryFragmentViewModel
import org.drasalix.myopia.kotlin.presentation.centers.ChatActivityViewModel
import org.drasalix.myopia.kotlin.presentation.dashboard.tabs.dashboard.DashboardOverviewViewModel
import org.drasalix.myopia.kotlin.presentation.profile.weekly.WeeklyDataFragmentViewModel

/**
 * The modules that App starts, built from the module blocks and definitions of this package.
 */
fun getRetrofitModule(): Module = module { RetrofitModuleConfig(this) }

fun getNetworkModule(): Module = module { NetworkModuleConfig(this) }

fun getDataModule(): Module = module {
    single { ServerSharedPreferencesManager.getInstance(get()) }
    single<CenterRepository> { CenterRepository.Network(get(), get(named("application")), ServerResponseMapper) }
    single<CoreRepository> { CoreRepository.Network(get(), get(named("core")), ServerResponseMapper) }
}

fun getUseCaseModule(): Module = module { UseCaseModuleBlock(this) }

fun getUserModule(): Module = module {
    UserModuleDeclaration(this)
    viewModel { BarScanActivityViewModel(get(), get(), get(), get(), get()) }
    viewModel { SplashViewModel() }
}

fun getSocialLogin(): Module = module { SocialLoginConfig(this) }

fun getCenterModule(): Module = module {
    viewModel { CenterDirectoryFragmentViewModel(get(), get(), get(), get(), get(), get()) }
    viewModel { ChatActivityViewModel() }
}

fun getDashboardModule(): Module = module {
    viewModel { WeeklyDataFragmentViewModel(get()) }
    viewModel { DashboardOverviewViewModel(get()) }
}

fun getParentModule(): Module = parentModule

/**
 * Where the backend is: the system property "backend.url" if set (tests), else R.string.backend_url.
 */
fun backendUrl(context: Context): String =
    System.getProperty("backend.url") ?: context.getString(R.string.backend_url)
