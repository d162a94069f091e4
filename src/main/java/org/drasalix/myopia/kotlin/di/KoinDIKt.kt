/*
 * Declares the Koin modules that wire the app's objects: a Gson-backed Retrofit client, the social
 * login providers, a network handler, preferences and cache, the use cases, and the view models
 * for the weekly data, center directory and chat screens. Each get() takes its type from the local
 * builder parameter it feeds, so that type must be registered in some loaded module before first
 * lookup. single gives one shared instance per Koin container, factory a new instance per request,
 * and viewModel an instance kept by the requesting screen's ViewModel store.
 */
package org.drasalix.myopia.kotlin.di

import android.app.Application
import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.drasalix.myopia.kotlin.data.cache.UserAccountCache
import org.drasalix.myopia.kotlin.data.server.ApiService
import org.drasalix.myopia.kotlin.data.server.NetworkHandler
import org.drasalix.myopia.kotlin.data.server.ServerResponseMapper
import org.drasalix.myopia.kotlin.data.social.GoogleLogin
import org.drasalix.myopia.kotlin.data.social.SamsungLogin
import org.drasalix.myopia.kotlin.data.social.SocialLogin
import org.drasalix.myopia.kotlin.data.social.SocialLoginServiceProvider
import org.drasalix.myopia.kotlin.domain.SchedulersProvider
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.AuthenticationRepository
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.repository.UserAccountRepository
import org.drasalix.myopia.kotlin.domain.uc.authentication.CheckEmail
import org.drasalix.myopia.kotlin.domain.uc.authentication.Login
import org.drasalix.myopia.kotlin.domain.uc.authentication.Logout
import org.drasalix.myopia.kotlin.domain.uc.authentication.Recover
import org.drasalix.myopia.kotlin.domain.uc.authentication.Register
import org.drasalix.myopia.kotlin.domain.uc.authentication.ValidateUser
import org.drasalix.myopia.kotlin.domain.uc.center.AddCenter
import org.drasalix.myopia.kotlin.domain.uc.center.DisconnectCenter
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainCenter
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainCenters
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfileData
import org.drasalix.myopia.kotlin.domain.uc.profile.UpdateProfile
import org.drasalix.myopia.kotlin.domain.uc.user.UserAccess
import org.drasalix.myopia.kotlin.domain.uc.user.UserLogin
import org.drasalix.myopia.kotlin.presentation.centers.CenterDirectoryFragmentViewModel
import org.drasalix.myopia.kotlin.presentation.centers.ChatActivityViewModel
import org.drasalix.myopia.kotlin.presentation.profile.weekly.WeeklyDataFragmentViewModel
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val retrofitModule = module {
    // Pretty printing only adds whitespace to JSON that Gson writes, such as request bodies from
    // the converter; parsing responses is unaffected.
    fun provideGson(): Gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    // Retrofit.Builder throws IllegalArgumentException when the base URL's path does not end in a
    // slash, so ApiService.FEATURES_SERVER_URL must keep its trailing slash; relative endpoint
    // paths resolve against it.
    fun provideRetrofit(gson: Gson): Retrofit = Retrofit.Builder()
        .baseUrl(ApiService.FEATURES_SERVER_URL)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    single { provideGson() }
    // get() resolves the Gson single above, so every Retrofit call shares one converter
    // configuration.
    single { provideRetrofit(get()) }
}

/**
 * Provides social login singletons.
 */
val socialLogin = module {
    // Declared as a Scope extension because get() needs a Koin scope receiver, which the single
    // lambda below supplies; the list puts Google before Samsung.
    fun Scope.servicesList() = listOf<SocialLogin>(
            get<GoogleLogin>(),
            get<SamsungLogin>()
    )
    fun socialLoginServiceProvider(list: List<SocialLogin>) = SocialLoginServiceProvider(list)

    single { GoogleLogin() }
    single { SamsungLogin() }

    // The provider receives the same GoogleLogin and SamsungLogin singles that any other consumer
    // gets.
    single { socialLoginServiceProvider(servicesList()) }
}

val networkModule = module {
    single {
        fun provideHandler(context: Context) = NetworkHandler(context)

        // get() resolves a Context, so Koin must have been started with one registered, for
        // instance through androidContext.
        provideHandler(get())
    }
}

val dataModule = module {
    single {
        // Asks for Application rather than Context, so startup must have registered the
        // Application instance itself; this single keeps the manager returned by the first
        // getInstance call.
        ServerSharedPreferencesManager.getInstance(get<Application>())
    }

    // The first constructor parameter keeps its default value
    single {
        // As a single, every consumer shares this one cache instance.
        UserAccountCache(timeToLive = 10L)
    }

    single {
        fun packageManager(context: Context)= context.packageManager

        // androidContext() throws if Koin was started without an Android context; registering
        // PackageManager lets classes request it by type instead of holding a Context.
        packageManager(androidContext())
    }
}

val useCaseModule = module {

    // Every use case in this module is a factory, so each lookup builds a new instance; its
    // repository and schedulers come from whatever definitions Koin holds for those types.
    factory {
        fun checkEmail(repository: AuthenticationRepository) = CheckEmail(repository)

        checkEmail(get())
    }

    factory {
        fun acceptTerms(repository: AuthenticationRepository) = AcceptTerms(repository)

        acceptTerms(get())
    }

    factory {
        fun logout(repository: AuthenticationRepository, schedulers: SchedulersProvider) =
                Logout(repository, schedulers)

        logout(get(), get())
    }

    factory {
        fun getProfileData(repository: AuthenticationRepository,
                           schedulers: SchedulersProvider,
                           serverResponseMapper: ServerResponseMapper) =
                GetProfileData(repository, schedulers, serverResponseMapper)

        // ServerResponseMapper is passed as the object itself rather than resolved through Koin,
        // so it needs no definition of its own.
        getProfileData(get(),
                get(),
                ServerResponseMapper)
    }

    factory {
        fun updateProfile(repository: AuthenticationRepository, schedulers: SchedulersProvider) =
                UpdateProfile(repository, schedulers)

        updateProfile(get(), get())
    }

    factory {
        fun login(repository: AuthenticationRepository, schedulers: SchedulersProvider) =
                Login(repository, schedulers)

        login(get(), get())
    }

    factory {
        fun register(repository: AuthenticationRepository, schedulers: SchedulersProvider) =
                Register(repository, schedulers)

        register(get(), get())
    }

    factory {
        fun recover(repository: AuthenticationRepository, schedulers: SchedulersProvider) =
                Recover(repository, schedulers)

        recover(get(), get())
    }

    factory {
        fun validate(repository: AuthenticationRepository, schedulers: SchedulersProvider) =
                ValidateUser(repository, schedulers)

        validate(get(), get())
    }
}

val userModule = module {

    factory {
        fun login(repository: UserAccountRepository, schedulers: SchedulersProvider) =
                UserLogin(repository, schedulers)

        login(get(), get())
    }

    factory {
        // This factory builds UserAccess; the local function name plays no part, since Koin
        // resolves by type, and CenterDirectoryFragmentViewModel receives the result as
        // accessInteractor.
        fun logout(repository: UserAccountRepository, schedulers: SchedulersProvider) =
                UserAccess(repository, schedulers)

        logout(get(), get())
    }
}

val dashboardModule = module {

    viewModel {
        fun weeklyDataFragmentViewModel(profileInteractor: GetProfileData)
                = WeeklyDataFragmentViewModel(profileInteractor)

        // GetProfileData is a factory, so each view model gets its own interactor.
        weeklyDataFragmentViewModel(get())
    }
}

val centerModule = module {

    // Registered under the CenterRepository type, so requests for CenterRepository get this
    // Network implementation, while a request for CenterRepository.Network itself would not match.
    single<CenterRepository> {

        fun centerRepository(handler: NetworkHandler)
                = CenterRepository.Network(handler, get(named("application")), ServerResponseMapper)

        centerRepository(get())
    }

    viewModel {
        fun centerDirectoryFragmentViewModel(
                listInteractor: ObtainCenters,
                obtainInteractor: ObtainCenter,
                addInteractor: AddCenter,
                disconnectInteractor: DisconnectCenter,
                accessInteractor: UserAccess,
                termsInteractor: AcceptTerms) =
            CenterDirectoryFragmentViewModel(listInteractor,
                    obtainInteractor,
                    addInteractor,
                    disconnectInteractor,
                    accessInteractor,
                    termsInteractor)

        // The six get() calls take their types from the parameters above; UserAccess and
        // AcceptTerms come from factories, so this view model gets its own instances of them.
        centerDirectoryFragmentViewModel(get(),
                get(),
                get(),
                get(),
                get(),
                get())
    }

    viewModel {
        fun chatActivityViewModel()
                = ChatActivityViewModel()

        // Takes no dependencies, so nothing is resolved from Koin here.
        chatActivityViewModel()
    }
}
